/*
 * Callers fill a MsgEventInfo through its setters and pass it, with a trace id, to track, which
 * turns it into JSON and logs it as one line. trackEvent logs a bare step number. The single
 * shared instance keeps one piece of state, the login error code. setLoginErrorCode stores it and
 * onLoginSuccess prints it, so the code has to be set first; otherwise the field's starting value
 * 0, or an older code, is printed.
 */
package im.xinda.youdu.analytics;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.UUID;

/**
 * Usage events (messages sent, calls, login steps). They are written to the log only; nothing is
 * sent anywhere.
 */
public class YDAnalytics {
    /**
     * toJson writes this value under the "type" key; MESSAGE is its only constant.
     */
    public enum EventType {
        MESSAGE
    }

    public enum EventContentType {
        PLAIN_TEXT, IMG_TEXT, FILE, VOTE, REVOCATION, LOCATION, SMS, AT, VOICE, COMPOUND_MESSAGES,
        APP_FILE, APP_TEXT, APP_IMG, VOIP
    }

    /**
     * The outcome of sending one message or making one call.
     */
    public static class MsgEventInfo {
        private EventType eventType;
        private EventContentType contentType;
        private String subtype;
        /**
         * Written to JSON as err_co; it stays 0 unless setErr_co is called.
         */
        private int errCo;
        private boolean receipt;
        private boolean success;
        private int number;
        private long size;
        private long useTime;

        public void setEventType(EventType eventType) {
            this.eventType = eventType;
        }

        public void setContentType(EventContentType contentType) {
            this.contentType = contentType;
        }

        public void setSubtype(String subtype) {
            this.subtype = subtype;
        }

        /**
         * The underscored setter names match the JSON keys that toJson writes, so setErr_co fills
         * err_co and setUse_time fills use_time.
         */
        public void setErr_co(int errCo) {
            this.errCo = errCo;
        }

        public void setIs_receipt(boolean receipt) {
            this.receipt = receipt;
        }

        public void setIs_success(boolean success) {
            this.success = success;
        }

        /**
         * How many people the message or call reached.
         */
        public void setNumber(int number) {
            this.number = number;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setUse_time(long useTime) {
            this.useTime = useTime;
        }

        /**
         * Every field is put, including ones never set: unset numbers go in as 0 and unset
         * booleans as false. The method is package-private, so only code in
         * im.xinda.youdu.analytics can call it.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("type", eventType);
            json.put("content_type", contentType);
            json.put("subtype", subtype);
            json.put("err_co", errCo);
            json.put("is_receipt", receipt);
            json.put("is_success", success);
            json.put("number", number);
            json.put("size", size);
            json.put("use_time", useTime);
            return json;
        }
    }

    /**
     * Created eagerly when the class loads; getInstance always returns this object, so every
     * caller shares loginErrorCode.
     */
    private static final YDAnalytics instance = new YDAnalytics();
    private int loginErrorCode;

    public static YDAnalytics getInstance() {
        return instance;
    }

    /**
     * Each call returns a fresh random UUID string of 36 characters, so callers must keep the id
     * to tie several track calls to the same trace.
     */
    public String newTraceId() {
        return UUID.randomUUID().toString();
    }

    public void track(String traceId, MsgEventInfo event) {
        // The line reads "analytics <traceId> <json>"; a null traceId is printed as the text null
        // by string concatenation, while a null event throws NullPointerException.
        LogUtils.info("analytics " + traceId + " " + event.toJson().toJSONString());
    }

    /**
     * A numbered step of a screen (login attempts and the like).
     */
    public void trackEvent(int event) {
        LogUtils.info("analytics event " + event);
    }

    /**
     * 0 after a successful login, the server's code after a failed one.
     */
    public void setLoginErrorCode(int code) {
        loginErrorCode = code;
    }

    public void onLoginSuccess() {
        // Only prints the stored code and does not reset it, so a second success without an
        // intervening setLoginErrorCode prints the same code again.
        LogUtils.info("analytics login success, previous error " + loginErrorCode);
    }
}
