package com.pelvivex.syncnow;

import android.content.Context;

/**
 * Static helpers only; creation and release both go through Core.
 */
public class AwmSyncDetectorFactory {
    
    /**
     * Create an AwmSyncDetector
     * @param context Application context
     * @return the detector, or null if context is null
     */
    public static AwmSyncDetector createAwmSyncDetector(Context context) {
        // A null context gives a null detector rather than an exception, so callers must check the
        // result.
        if (context == null)
            return null;
        return Core.createNew(context);
    }

    /**
     * Releases the Detector
     * @see com.pelvivex.syncnow.AwmSyncDetector#release(AwmSyncDetector)
     */
    public static void destroy( AwmSyncDetector d ) {
        if( d == null )
            return;
        // The detector releases itself by being passed as its own argument; the returned null is
        // dropped.
        d.release (d);
    }
}
