package com.pelvivex.syncnow;

/**
 * Only one implementation, Core, is created here, and it keeps a single static application
 * context, so the last created detector decides which context is used for the device id lookup.
 */
public interface AwmSyncDetector {

    /**
     * receive the detector type after verify the license
     * @see #setLicense(String)
     */
    public static enum SdkDetectorType {
    	/** no valid detector found in the license */
        DETECTOR_TYPE_ERROR,
        /** standard detector available */
        DETECTOR_TYPE_SYNCNOW, 
        /** snap detector is available in the license */
        DETECTOR_TYPE_SNAP
    }

    /**
     * Possible motion speed 
     */
    public static enum MotionType {
    	/**
    	 * Automatic detection of the motion type
    	 */
        MOTION_AUTOMATIC,
        /**
         * No motion on the mobile device
         */
        MOTION_NO,
        /**
         * Low motion of the mobile device
         */
        MOTION_LOW,
        /**
         * Normal motion of the mobile device
         */
        MOTION_NORMAL
    }

    /**
     * list of parameter 
     */
    public class DetectorParameters {
    	/**
         * number of bits used for the watermark IDENTIFIER, default = 8
    	 */
        public int mNumIdentifierBits   = 8; 
        /**
         * number of bits used for the watermark SEQUENCE, default = 16
         */
        public int mNumTimeStampBits    = 16; 
        /**
         * mode Live or File
         */
        public int mMode                = MODE_LIVE;
        /**
         * mTimeStampLoop, the default is FALSE
         */
        public boolean mTimeStampLoop   = false; 
    }

    /** 
    * parameter for the snap detector 
    */
    public class SnapDetectorParameters {
        /**
         * mode Live or File
         */
        public int mMode = MODE_LIVE;
        /**
         * if true, the sequence is decode in loop mode
         */	
        public boolean mTimeStampLoop = true;
    }


    /* mode list*/
    public static final int MODE_FILE = 1;
    /**
     * MODE_FILE and MODE_LIVE are the only mode values defined here; DetectorParameters and
     * SnapDetectorParameters both default to MODE_LIVE.
     */
    public static final int MODE_LIVE = 2;

    /**
     * date and absolute time
     */
    public class UtcAbsoluteDateAndTime {
        /**
         * Core fills these fields from the keys year, month, day, hour, minute and second of a
         * JSON string; a field stays 0 if parsing stops before its key.
         */
        public int  year;
        public int  month;
        public int  day;
        public int  hour;
        public int  minute;
        public int  second;
    }

    /**
     * get the version of the current watermark detector SDK
     */
    public String getVersion();

    /**
     * Initialize the detector
     * The initialization depends on the current parameters
     * @return TRUE if we are ready, else FALSE
     * @see #setAudioParameters(int, int, int, int)
     * @see #setDetectorParameters(DetectorParameters)
     */
    public boolean initialize();

    /**
     * Set the audio parameters.
     * @param sampleRate
     * @param numChannels 
     * @param bitPerSample
     * @param circularQueueSizeInSec
     * @return TRUE in case of success, FALSE for error
     */

    public boolean setAudioParameters(int sampleRate, int numChannels, int bitPerSample, int circularQueueSizeInSec);
    
    /**
     * Set the log file name.
     * @param filename name of the log file
     * @return TRUE in case of success, FALSE for error
     */
 
    public boolean setLogFilename(String filename);
    
    /**
     * Set the record file name.
     * @param filename name of the record file
     * @return TRUE in case of success, FALSE for error
     */
    
    public boolean setRecorderFilename(String filename);

    /**
    * @param dp detector parameters
    * @return TRUE in case of success, FALSE for error 
    */
    
    public boolean setDetectorParameters (DetectorParameters dp);
    
    /**
     * Core passes the snap mode and loop flag on with fixed bit sizes of 16 identifier bits and 20
     * timestamp bits, whatever DetectorParameters holds; null returns false.
     */
    public boolean setSnapDetectorParameters (SnapDetectorParameters dp); 

    /**
     * set the motion speed
     * @see MotionType
     * @param motion automatic, no, low or normal
     * @return TRUE in case of success, FALSE for error
     */
        
    public boolean setCurrentMotion(MotionType motion);

    /**
     * check the license and return the type of the detector it allows
     * @param license license string
     * @return the detector type, DETECTOR_TYPE_ERROR if the license is null or invalid
     * @see SdkDetectorType
     */    
 
    public SdkDetectorType setLicense(String license);

    /**
     * translate the timestamp into UTC 
     * @param referenceTimestamp timestamp of the event
     * @return UtcAbsoluteDateAndTime
     */
       
    public UtcAbsoluteDateAndTime translateIntoAbsoluteDateAndTime(double referenceTimestamp);

    /**
     * get state of watermark detection
     */
    
    public boolean getWatermarkPresence();    

    /**
     * push an audio buffer to the detector
     * @param buffer PCM audio data
     * @param bufferSize size of the buffer
     * @return TRUE in case of success, FALSE for error
     */

    public boolean pushAudioBuffer(byte[] buffer, int bufferSize);

    /**
     * reset the detection history
     * @return TRUE in case of success, FALSE for error
     */ 
    public boolean resetHistoricDetection();

    /**
     * release the sync detector instance
     * @param detector sync detector instance to release
     * @return null
     */

    public AwmSyncDetector release(AwmSyncDetector detector);

    /**
     * set the Listener instance allows the sync detector to 
     * fire event for callbacks
     * @param listener a listener instance
     * @see AwmSyncDetectorListener
     */

    public void setListener(AwmSyncDetectorListener listener);
}
