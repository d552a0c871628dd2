/*
 * Holds the app's GCM cloud-to-device message permission name as a constant.
 */
package it.peldatra.deagostini;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.peldatra.deagostini.gcm.permission.C2D_MESSAGE";
    }
}
