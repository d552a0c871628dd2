/*
 * Loads the two native libraries the first time the class is initialized, which Core triggers from
 * its static block before its native methods run.
 */
package com.pelvivex.syncnow;

class Init { 
    static {
	    System.loadLibrary("SyncNow");
	    System.loadLibrary("SyncNowJNI");
    }
}
