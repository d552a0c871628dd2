package com.pelvivex.syncnow;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public call goes to native code except parameter packing, license mapping and JSON
 * parsing, which are done here in Java.
 */
class Core implements AwmSyncDetector, AwmSyncDetectorListener {
    public static final int 	VERSION = 0 ; 
    public static final String 	VERSION_TEXT = "0.0.0";

    static boolean 				VERBOSE = false;
    static String  TAG 			= "SyncNow/Core";

    private static Context 		mAppContext 	= null;
    private AwmSyncDetectorListener mListener 	= null; 
    /**
     * The hash code is sent with each audio buffer so the native side can tell which Java instance
     * pushed it.
     */
    private int mJavaInstanceId = this.hashCode(); 

    
    private  Core() {
        println("#{ Core.Core() " );
        println("#} Core.Core() " );
    }
    
    private  Core(AwmSyncDetectorListener listener) {
        mListener = listener;
    }

    /*
    * get the device id 
    */    

    private String getDeviceId(){
           String deviceId = "";
            try {
                    // ANDROID_ID may be null, and the lookup needs createNew to have set the
                    // context first; any failure leaves an empty id.
                    deviceId = Settings.Secure.getString(mAppContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if(deviceId==null) 
                deviceId="";
            } 
            catch(Exception e2) {}

    return deviceId;
    }

    /*
    * Create a new instance of the sync detector
    */    

    public static Core createNew(Context context) {
    	// The context is static, so every instance uses the one from the last createNew call.
    	mAppContext = context;
        return new Core();
    }

    /*
    * release the native resources of the given detector
    * @see AwmSyncDetector#release(AwmSyncDetector)
    */    

    public AwmSyncDetector release(AwmSyncDetector sync) {
        println("#{ Core.release " + sync);
        // The cast assumes that every detector passed in is a Core; any other type throws
        // ClassCastException.
        Core s = (Core) sync;
        s.releaseNative();
        println("#} Core.release null");
        return null;
    }

    /*
    * exit program with status
    */

    public static void exit(int arg) {
        System.exit(arg);
    }

    /*
    * exit program with status 0
    */

    public static void exit() {
        Core.exit(0);
    }

    

    /**
     * Prints the debug message <CODE>inData</CODE> if the VERBOSE flag is enabled.
     */
    public String println (Object inData) {
        // The formatted text is always returned, even when VERBOSE is off and nothing is printed.
        String data = (inData == null ) ? "<null>" : inData.toString();
        data = TAG + " : " + data;
        if (VERBOSE) {
            System.out.println (data);
            if (mListener != null) {
	            mListener.onDebug(data);
            }
        }

        return data;
    }

    /*
    * set detections parameters
    * @see AwmSyncDetector#setDetectorParameters(DetectorParameters) 
    */

    public boolean setDetectorParameters(DetectorParameters dp) {
        if( dp != null ) {
            // The object's fields are copied one by one into the native call; a null object
            // returns false without calling native code.
            return setDetectorParameters(dp.mMode, dp.mNumIdentifierBits, dp.mNumTimeStampBits, dp.mTimeStampLoop);
        } 
        return false;
    }

    /*
    * set snap parameters
    * @see AwmSyncDetector#setSnapDetectorParameters(SnapDetectorParameters) 
    */

    public boolean setSnapDetectorParameters (SnapDetectorParameters sdp) {
        if( sdp != null ) 
            return setDetectorParameters(sdp.mMode, SNAP_CONTENT_ID_BITSIZE, SNAP_TIMESTAMP_BITSIZE, sdp.mTimeStampLoop);      
        return false;
    } 


    /*
    * check the license with the device id and map the native result to a detector type
    * @returns SdkDetectorType, DETECTOR_TYPE_ERROR if the license is null or the result is out of range
    */    

    public SdkDetectorType setLicense(String licenseStr) {
        SdkDetectorType res = SdkDetectorType.DETECTOR_TYPE_ERROR;
        if (licenseStr==null) {
            res = SdkDetectorType.DETECTOR_TYPE_ERROR;
        }else {
            // The native result is used as an index into SdkDetectorType: 0 is error, 1 is
            // syncnow, 2 is snap.
            int retCode = setLicenseJni(licenseStr, getDeviceId());
            try {
               // A negative or too large result throws here and is logged, and res stays
               // DETECTOR_TYPE_ERROR.
               res = SdkDetectorType.values()[retCode];
            }catch(Exception e) {
                android.util.Log.e("Core:setLicense()", "## Except: error in setLicenseJni() retCode=" + retCode + " Msg=" + e.getMessage());
                e.printStackTrace();    
            }
        }
        return res;
    }    
     
   /**
    * convert the payload into Java Object
    * @param jsonStr Json string
    * @returns a PayloadEvent, null if the string is not valid JSON
    */
      
    public static PayloadEvent convertPayloadJSONtoObject(  String jsonStr ) {
            PayloadEvent res = new PayloadEvent();
            try {
                JSONObject json = new JSONObject(jsonStr);

                try {
                   // Each field is read on its own so a missing or bad key leaves only that field
                   // at its default.
                   res.payloadType = PayloadType.values()[json.getInt("payloadType")];
                }catch(Exception e) {}

                try {
                   res.contentID = json.getLong("contentID");
                }catch(Exception e) {}

                try {
                   res.timeStamp = json.getDouble("timeStamp");
                }catch(Exception e) {}

                try {
                    res.confidence = (float)json.getDouble("confidence");
                }catch(Exception e) {}

                try {
                    res.referenceTime = json.getInt("referenceTime");
                }catch(Exception e) {}
                                
                try {
                    res.offset = json.getInt("offset");
                }catch(Exception e) {}
                
            } catch (JSONException je) {
                System.out.println("error: json: "+je);
                je.printStackTrace();
                res = null;
            }
    return res;
    }

    public static AlarmEvent convertAlarmJSONtoObject( String jsonStr) {
        AlarmEvent res = new AlarmEvent();
         JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (Exception e) {
            System.out.println("error: json: "+e);
            e.printStackTrace();
            return null;
        }

        try {
            int i = json.getInt("type");
            // A negative type is skipped and the default TYPE_INFO is kept; a value that is too
            // large throws and is also skipped.
            if (i>=0) res.type = AlarmEventType.values()[i];
        }catch(Exception e) {}
        
        try {
            int c = json.getInt("code");
       
            // Mapped by hand to the constants' numeric values, since AlarmEventCode offers no
            // lookup by value.
            switch( c ) {
            case -401 : res.code = AlarmEventCode.INFO_NOTHING; break; 
            case -406 : res.code = AlarmEventCode.INFO_CONFIDENCE_VALUE; break; 
            case -402 : res.code = AlarmEventCode.ERROR_INIT_PROCESS; break; 
            case -403 : res.code = AlarmEventCode.ERROR_DURING_PROCESS; break; 
            case -404 : res.code = AlarmEventCode.ERROR_SDK_GENERAL; break; 
            case -204 : res.code = AlarmEventCode.ERROR_LICENSE; break; 
            case -405 : res.code = AlarmEventCode.ERROR_CONFIGURATION_PROCESS; break; 
            case -400 : res.code = AlarmEventCode.WARNING_FLUSH_QUEUE; break;  
            default:
                        res.code = AlarmEventCode.INFO_NOTHING; break; 
            }
        }catch(Exception e) {}

        try {
            res.message = json.getString("message");
        }catch(Exception e) {}
        return res;
    }


    public void onDebugJni(String debugStr) 
    {
        onDebug(debugStr);
    }

    public void onAlarmJni(String alarmJson) 
    {
        // The event may be null if the JSON was invalid, and it is still passed on to the
        // listener.
        AlarmEvent e = Core.convertAlarmJSONtoObject(alarmJson);
        onAlarm(e);
    }

    public void onPayloadJni(String payloadJson) 
    {
        PayloadEvent e = Core.convertPayloadJSONtoObject(payloadJson);
        // As with alarms, a null payload from invalid JSON reaches the listener unchanged.
        onPayload(e);
    }

    // The listener is read once, as setListener may clear it from another thread meanwhile.
    public void onDebug(String data) {
        AwmSyncDetectorListener listener = mListener;
        if (listener != null) listener.onDebug(data);
    }

    public void onAlarm(AlarmEvent e) {  
        AwmSyncDetectorListener listener = mListener;
        if (listener != null) listener.onAlarm(e);
    }

    public void onPayload(PayloadEvent e) {
        AwmSyncDetectorListener listener = mListener;
        if (listener != null) listener.onPayload(e);
    }


    /*
    * fill an UtcAbsoluteDateAndTime from its JSON form
    * @param <CODE>utcJson</CODE> JSON string containing the date and time
    * @returns <CODE>UtcAbsoluteDateAndTime</CODE>, null if the string is not valid JSON
    */

    private UtcAbsoluteDateAndTime convertAbsoluteTimeToObject ( String utcJson) {
        UtcAbsoluteDateAndTime date = new UtcAbsoluteDateAndTime();  
        try {
        JSONObject json = new JSONObject(utcJson);
            // One catch covers all six keys, so a missing key leaves that field and every later
            // field at 0 while the object is still returned.
            try {
                date.year   = json.getInt(JSON_KEY_TIME_YEAR);
                date.month  = json.getInt(JSON_KEY_TIME_MONTH);
                date.day    = json.getInt(JSON_KEY_TIME_DAY);
                date.hour   = json.getInt(JSON_KEY_TIME_HOUR);
                date.minute = json.getInt(JSON_KEY_TIME_MINUTE);
                date.second = json.getInt(JSON_KEY_TIME_SECOND);
            } catch(Exception e) {
                android.util.Log.e("## Core::convertAbsoluteTimetoObject() ", "EXCEPT parsing keys Msg=" + e.getMessage());
                e.printStackTrace();
            }        
        } catch(JSONException je) {
            android.util.Log.e("## Core::convertAbsoluteTimetoObject() ", "EXCEPT Msg=" + je.getMessage());
            je.printStackTrace();
            date = null;    
        }        
        return date;
    }

    /*
    * push the audio buffer, 
    * @param <CODE>bytes</CODE> array of bytes 
    * @param <CODE>size</CODE> size of the buffer
    * @return boolean
    *  @see AwmSyncDetector#pushAudioBuffer(byte[],int)
    */
    
    public boolean pushAudioBuffer(byte[] bytes, int size) { 
        return pushAudioBufferJni(bytes, size, mJavaInstanceId);
    }
	
	/*
    * set <CODE>motion</CODE>  
    * @param <CODE>motion</CODE> motion type 
    * @return boolean
    */
    public boolean setCurrentMotion(MotionType motion){
        // The ordinal is sent to native code, so the order of MotionType constants is part of the
        // native contract; a null motion throws.
        return setCurrentMotionJni(motion.ordinal());
    }

    /**
     * Translate a timestamp to date and time.
     * @param timestamp
     * @return the Date, <CODE>null</CODE> if something fails
     */

    public UtcAbsoluteDateAndTime translateIntoAbsoluteDateAndTime(double timestamp  ) {
   
    String utc = translateIntoAbsoluteTimeStringFormat(timestamp);
    UtcAbsoluteDateAndTime date = null;
        // If native code returns null, the result is null and no parsing is attempted.
        if (utc!=null) {
         date = convertAbsoluteTimeToObject(utc);
         
        }
        return date;
    }
 
    /**
     * @param l listener implementation used to receive events and alarms
     */

    public synchronized void setListener (AwmSyncDetectorListener l) {
        mListener = l;
    }

    /**
     * @return the current listener.
     */

    public synchronized AwmSyncDetectorListener getListener () {
        return mListener;
    }

    public native String getVersion();
    public native boolean initialize();

    /**
     * Synchronized, like setLicenseJni, so release cannot run at the same time as a license check
     * on the same instance.
     */
    private synchronized native int releaseNative();

    public native boolean setLogFilename (String name);
    public native boolean setRecorderFilename (String name);
    private native boolean setDetectorParameters(int mode, int numIdentifierBits, int numTimeStampBits, boolean timeStampLoop );

    public synchronized native int setLicenseJni(String licenseStr, String uuid);
    public native boolean setCurrentMotionJni (int motion);

    private native String  translateIntoAbsoluteTimeStringFormat(double timestamp);
        
    public native String convertTimeStampToUtcStringFormat( double timeStamp );
    
    public native boolean resetHistoricDetection();
    
    public native boolean setAudioParameters (int sampleRate, int numChannels, int bitsPerSample, int circularQueueSizeInSec);
    
    /*
    * push the audio buffer
    * @param <CODE>bytes</CODE> array of bytes
    * @param <CODE>size</CODE> size of the buffer
    * @param <CODE>javaInstanceId</CODE> id of the calling instance
    */

    public native boolean pushAudioBufferJni(byte[] bytes, int size, int javaInstanceId);
    public native boolean getWatermarkPresence();

    static {
        // loads the native libraries
        new Init();
    }

    /*
    * private constants
    */    
    
    private static final int SNAP_CONTENT_ID_BITSIZE    = 16;
    private static final int SNAP_TIMESTAMP_BITSIZE     = 20;
    private static final String DEFAULT_DEVICE_ID       = ""; 
    
    public static final String  JSON_KEY_TIME_YEAR      = "year";
    public static final String  JSON_KEY_TIME_MONTH     = "month";
    public static final String  JSON_KEY_TIME_DAY       = "day";
    public static final String  JSON_KEY_TIME_HOUR      = "hour";
    public static final String  JSON_KEY_TIME_MINUTE    = "minute";
    public static final String  JSON_KEY_TIME_SECOND    = "second";

}
