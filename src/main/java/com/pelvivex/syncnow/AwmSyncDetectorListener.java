package com.pelvivex.syncnow;

/**
 * Core is itself a listener and forwards each callback to the listener that was set, so one
 * implementation can be wrapped by another.
 */
public interface AwmSyncDetectorListener {
    
    /**
     * alarm type for the event alarm
     */

    public enum AlarmEventType {
        /**
         * The native alarm type is also read as an index into values(), so this order is fixed as
         * well.
         */
        TYPE_INFO,
        TYPE_WARNING,
        TYPE_ERROR
    }

     /*  Error code  */
        
    
    public enum AlarmEventCode { 
        /**
         * Codes received from the native side that are not listed below fall back to INFO_NOTHING,
         * so INFO_NOTHING can also mean an unknown code.
         */
        INFO_NOTHING(-401),
        INFO_CONFIDENCE_VALUE(-406),       
        ERROR_INIT_PROCESS(-402),
        ERROR_DURING_PROCESS(-403),
        ERROR_SDK_GENERAL(-404),
        ERROR_LICENSE(-204),
        ERROR_CONFIGURATION_PROCESS(-405),
        WARNING_FLUSH_QUEUE(-400);     
        

        /**
         * The numeric value is stored but Core maps codes with its own switch, so a new constant
         * needs a matching case there.
         */
        private int mValue;

        private AlarmEventCode(int value){
            this.mValue = value;
        }
    }
    
 
    /**
     * The native payloadType number is used as an index into values(), so the order of these
     * constants must not change.
     */
    public enum PayloadType {
        /**
         * the watermark has successfully decoded 
         */
        TYPE_IDENTIFIED,
        /*
         * the watermark has NOT been decoded
         */
        TYPE_NOT_IDENTIFIED,
        /**
         * the watermark is present but has NOT been decoded
         */
        TYPE_MARKED_BUT_NOT_IDENTIFIED
    }


    public class AlarmEvent {
        public AlarmEventType type;
        public AlarmEventCode code;
        public String message;

        /**
         * These defaults stay in place when a field is missing from the JSON that Core parses.
         */
        public AlarmEvent() { 
            type = AlarmEventType.TYPE_INFO; 
            code = AlarmEventCode.INFO_NOTHING;
            message = null;
        } 
    }

    
    public class PayloadEvent {
        /**
        *  one of the value of PAYLOADTYPE
        */
        public PayloadType payloadType; 
        
        public static final long VALUE_NOT_DEFINED = -1;
        
        /** 
        **   contentId value, default is 0
        **/
        public long contentID; 
        
        /**
        * timestamp value, default is 0
        */

        public double timeStamp;   
        
        /**
         * confidence of the detection
         */
        public float confidence;

        /**
         * time reference when the watermark has been decoded
         */
        public int referenceTime;
        /**
         * offset of the payload
         */
        public int offset;       	

        /**
         * Each field keeps its default when its JSON key is missing or has the wrong type; an
         * unusable JSON string yields null instead of an event.
         */
        public PayloadEvent() {
            payloadType = PayloadType.TYPE_NOT_IDENTIFIED;
            contentID = 0;
            timeStamp = 0;
            confidence = 0.0f;
            referenceTime = 0;
            offset = 0;
        }
    }

    /**
     * Called when the detector raises an alarm
     */
       
    public void onAlarm(AlarmEvent alarmEvent); 

   /**
    * Called with debug messages
    */     
    
    public void onDebug(String info);
    
    /**
     * Called when the detector delivers a payload
     * @see com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadEvent
     */

    public void onPayload(PayloadEvent payloadEvent);
}
