package com.galvivo.plugin;

import com.galvivo.Logger.HiveLogType;

import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Logger. HivePlugin finds each public method by name and
 * passes (targetObject, json); every method returns a String.
 */
public class Logger {
    private ICallEngine callEngine;

    public Logger(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /** {"type": a HiveLogType name (Debug if missing), "tag": ..., "msg": ...} */
    public String log(String targetObject, JSONObject json) {
        String tag = json.optString("tag");
        String msg = json.optString("msg");
        // valueOf is exact and case-sensitive, so a "type" that names no HiveLogType throws
        // IllegalArgumentException. The Debug default applies only when the key is missing.
        switch (HiveLogType.valueOf(json.optString("type", HiveLogType.Debug.name()))) {
            // Trace has no level of its own here and is written as verbose.
            case Trace:
            case Verbose:
                com.galvivo.Logger.INSTANCE.v(tag, msg);
                break;
            case Debug:
                com.galvivo.Logger.INSTANCE.d(tag, msg);
                break;
            case Info:
                com.galvivo.Logger.INSTANCE.i(tag, msg);
                break;
            case Warning:
                com.galvivo.Logger.INSTANCE.w(tag, msg);
                break;
            case Error:
                com.galvivo.Logger.INSTANCE.e(tag, msg);
                break;
        }
        return "";
    }

    /** Every SDK log line then goes to the engine as {"type", "tag", "message"}. */
    public String setLoggerListener(final String targetObject, final JSONObject json) {
        com.galvivo.Logger.INSTANCE.setLoggerListener(new com.galvivo.Logger.HiveLoggerListener() {
            @Override
            public void onLogEvent(HiveLogType type, String tag, String message) {
                // A log event has no ResultAPI, so the response is built with null. A failed put
                // only leaves out that key, and the message is still sent.
                JSONObject jsonResponse = HivePlugin.createResponse(null, json);
                try {
                    jsonResponse.put("type", type.name());
                    jsonResponse.put("tag", tag);
                    jsonResponse.put("message", message);
                } catch (Exception e) {}
                callEngine.callEngine(targetObject, jsonResponse.toString());
            }
        });
        return "";
    }

    public String removeLoggerListener(String targetObject, JSONObject json) {
        // After this, SDK log lines are no longer forwarded to the engine.
        com.galvivo.Logger.INSTANCE.removeLoggerListener();
        return "";
    }
}
