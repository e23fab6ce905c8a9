/*
 * Bridges caller requests into the analytics and configuration singletons. The static SendEvent
 * and SetEnable families parse a JSON string into a C2SModuleArgument with the inherited gson.
 * Each then hands off to the overload that takes an argument and a completion handler, which
 * checks the input, calls AnalyticsImpl.INSTANCE and returns a C2SModuleError instead of throwing.
 * Creating an instance runs setTrackingArg, which rewrites the Singular, Adjust and Partytrack
 * settings into an attribute-style JSON array and passes it to ConfigurationImpl.INSTANCE. An
 * instance also holds a product id and a market number for callers, and its lifecycle hooks do
 * nothing.
 */
package com.daldavel.module;

import android.content.Intent;
import android.util.Log;

import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.configuration.ConfigurationImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public class C2SModuleTracker extends C2SModule {

    /**
     * Log tag used by the constructor.
     */
    private static String TAG = "C2STracking";


    /**
     * String entry point with no handler: a null or empty string skips parsing, and the call
     * carries on with a null argument, which the final overload replaces with an empty one.
     */
    public static C2SModuleError SendEvent(String args) {
        C2SModuleArgument arg = null;
        if (null != args && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                // Malformed JSON stops here with the parser's message, so no analytics call is
                // made.
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SendEvent(arg, null);
    }
    
    public static C2SModuleError SendEvent(String args, C2SModuleCompletionHandler completion) {
        C2SModuleArgument arg = null;
        if (null != args && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SendEvent(arg, completion);
    }

    public static C2SModuleError SendEvent(C2SModuleArgument arg) {
        return SendEvent(arg, null);
    }

    /**
     * Final overload that the other three SendEvent forms funnel into; its result is returned
     * synchronously to the caller.
     */
    public static C2SModuleError SendEvent(C2SModuleArgument arg, final C2SModuleCompletionHandler completion) {
        if (null == arg) {
            arg = new C2SModuleArgument();
        }

        // Chooses the caller's handler, or a default one that reports to the inherited delegate
        // tagged as TrackingSendEvent.
        final C2SModuleCompletionHandler _complete = (null == completion) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.TrackingSendEvent, arg, error);
            }
        } : completion;

        String eventName = arg.getString("event");
        // The "event" key is required; an empty argument from a null or empty string lands here
        // with InvalidArg.
        if(null == eventName) {
            return new C2SModuleError("Tracking event name is missing", C2SModuleError.Code.InvalidArg);
        }
        
        // Without a "revenue" entry the event goes out as a plain named event, and the event name
        // is not passed on to the revenue path.
        if(null == arg.getObject("revenue")) {
            AnalyticsImpl.INSTANCE.sendEvent(eventName);
        } else {
            try {
                // The revenue value must itself be a C2SModuleArgument; any other type throws a
                // ClassCastException, which the catch below turns into InvalidArg.
                JSONObject obj = ((C2SModuleArgument)arg.getObject("revenue")).toJSONObject();

                AnalyticsImpl.AnalyticsRevenue revenue = new AnalyticsImpl.AnalyticsRevenue();
                // getString and getInt throw when a key is missing, so title, description,
                // itemCount, currency and price are all required; for example, omitting "currency"
                // returns "Tracking revenue info is missing".
                revenue.setTitle(obj.getString("title"));
                revenue.setDescription(obj.getString("description"));
                revenue.setItemCount(obj.getInt("itemCount"));
                revenue.setCurrency(obj.getString("currency"));
                revenue.setPrice(obj.getString("price"));
                // transactionId is optional: isNull is true both when the key is absent and when
                // it is JSON null, and either way no reference id is set.
                if(!obj.isNull("transactionId")) {
                    revenue.setRefId(obj.getString("transactionId"));
                }

                AnalyticsImpl.INSTANCE.sendRevenueEvent(revenue);
            } catch (Exception e) {
                return new C2SModuleError("Tracking revenue info is missing", C2SModuleError.Code.InvalidArg);
            }
        }
        
        // The shown code returns a no-argument C2SModuleError on every path that found no problem.
        return new C2SModuleError();
    }

    /**
     * Same parsing front end as SendEvent, but the argument is read as provider names mapped to
     * booleans.
     */
    public static C2SModuleError SetEnable(String args) {
        C2SModuleArgument arg = null;
        if (null != args && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetEnable(arg, null);
    }

    public static C2SModuleError SetEnable(String args, C2SModuleCompletionHandler completion) {
        C2SModuleArgument arg = null;
        if (null != args && !args.isEmpty()) {
            try {
                arg = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return SetEnable(arg, completion);
    }

    public static C2SModuleError SetEnable(C2SModuleArgument arg) {
        return SetEnable(arg, null);
    }

    public static C2SModuleError SetEnable(C2SModuleArgument arg, final C2SModuleCompletionHandler completion) {
        if (null == arg) {
            arg = new C2SModuleArgument();
        }

        final C2SModuleCompletionHandler _complete = (null == completion) ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.TrackingSetEnable, arg, error);
            }
        } : completion;

        // An empty map, including one from a null or empty string, is rejected because there is no
        // provider to switch.
        if (0 == arg.keySet().size()) {
            return new C2SModuleError("Tracking module name is missing.", C2SModuleError.Code.InvalidArg);
        }

        // Each key is taken as a provider name. For example, {"Adjust":true,"Singular":false}
        // makes two setEnableProvider calls, one enabling and one disabling.
        for (String key : arg.keySet()) {
            boolean isEnable = arg.getBoolean(key);
            AnalyticsImpl.INSTANCE.setEnableProvider(key, isEnable);
        }
        
        return new C2SModuleError();
    }


    /**
     * Product id kept for callers through setItemPid and getItemPid; nothing in this class reads
     * it.
     */
    private String pid = null;

    /**
     * Market number kept for callers, starting at 0 until setCurrentMarket is called.
     */
    private int currentMarket = 0;

    private static String TRACKING_UPDATE_CHECK = "trackingupdateeventcheck";

    /**
     * Configuring trackers is a side effect of construction, so every new instance replaces the
     * tracker list held by ConfigurationImpl.
     */
    public C2SModuleTracker(C2SModuleArgument arg) {
        Log.d(TAG, "C2SModuleTracker create.");
        setTrackingArg(arg);
    }

    private void setTrackingArg(C2SModuleArgument arg) {
        JSONObject json = new JSONObject();
        JSONArray trackingArray = new JSONArray();
        try {
            JSONObject singular = null;
            JSONObject adjust = null;
            JSONObject partytrack = null;
            // With a null argument no provider is built, and an empty array is still passed to
            // setTrackers.
            if(arg != null) 
            {
                json = arg.toJSONObject();
                // Singular's apiKey becomes "@id" and its secretKey becomes "@key". A key that is
                // missing from the input is left out of the entry rather than set to an empty
                // value.
                if(json.has("Singular")) {
                    singular = new JSONObject();
                    singular.put("@name", "Singular");
                    // If "Singular" is present but is not a JSON object, optJSONObject returns
                    // null and the call throws; the catch at the end then skips setTrackers.
                    if(json.optJSONObject("Singular").has("apiKey")) {
                        singular.put("@id", json.optJSONObject("Singular").optString("apiKey"));
                    }
                    if(json.optJSONObject("Singular").has("secretKey")) {
                        singular.put("@key", json.optJSONObject("Singular").optString("secretKey"));
                    }
                    // Only Update, Purchase and TutorialComplete are copied from Matching, in that
                    // order, and any other matching keys are dropped.
                    if(json.optJSONObject("Singular").has("Matching")) {
                        JSONObject event = new JSONObject();
                        JSONArray events = new JSONArray();
                        if(json.optJSONObject("Singular").optJSONObject("Matching").has("Update")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "Update");
                            matching.put("@value", json.optJSONObject("Singular").optJSONObject("Matching").optString("Update"));
                            events.put(matching);
                        }
                        if(json.optJSONObject("Singular").optJSONObject("Matching").has("Purchase")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "Purchase");
                            matching.put("@value", json.optJSONObject("Singular").optJSONObject("Matching").optString("Purchase"));
                            events.put(matching);
                        }
                        if(json.optJSONObject("Singular").optJSONObject("Matching").has("TutorialComplete")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "TutorialComplete");
                            matching.put("@value", json.optJSONObject("Singular").optJSONObject("Matching").optString("TutorialComplete"));
                            events.put(matching);
                        }
                        event.put("event", events);
                        singular.put("events", event);
                    }
                }
                // Adjust has only a key, taken from appToken, and no "@id".
                if(json.has("Adjust")) {
                    adjust = new JSONObject();
                    adjust.put("@name", "Adjust");
                    if(json.optJSONObject("Adjust").has("appToken")) {
                        adjust.put("@key", json.optJSONObject("Adjust").optString("appToken"));
                    }
                    if(json.optJSONObject("Adjust").has("Matching")) {
                        JSONObject event = new JSONObject();
                        JSONArray events = new JSONArray();
                        if(json.optJSONObject("Adjust").optJSONObject("Matching").has("Update")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "Update");
                            matching.put("@value", json.optJSONObject("Adjust").optJSONObject("Matching").optString("Update"));
                            events.put(matching);
                        }
                        if(json.optJSONObject("Adjust").optJSONObject("Matching").has("Purchase")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "Purchase");
                            matching.put("@value", json.optJSONObject("Adjust").optJSONObject("Matching").optString("Purchase"));
                            events.put(matching);
                        }
                        if(json.optJSONObject("Adjust").optJSONObject("Matching").has("TutorialComplete")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "TutorialComplete");
                            matching.put("@value", json.optJSONObject("Adjust").optJSONObject("Matching").optString("TutorialComplete"));
                            events.put(matching);
                        }
                        event.put("event", events);
                        adjust.put("events", event);
                    }
                }
                // Partytrack maps appID to "@id" and appKey to "@key".
                if(json.has("Partytrack")) {
                    partytrack = new JSONObject();
                    partytrack.put("@name", "Partytrack");
                    if(json.optJSONObject("Partytrack").has("appID")) {
                        partytrack.put("@id", json.optJSONObject("Partytrack").optString("appID"));
                    }
                    if(json.optJSONObject("Partytrack").has("appKey")) {
                        partytrack.put("@key", json.optJSONObject("Partytrack").optString("appKey"));
                    }
                    // Partytrack's Matching carries only Purchase and TutorialComplete; an Update
                    // key here is ignored.
                    if(json.optJSONObject("Partytrack").has("Matching")) {
                        JSONObject event = new JSONObject();
                        JSONArray events = new JSONArray();
                        if(json.optJSONObject("Partytrack").optJSONObject("Matching").has("Purchase")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "Purchase");
                            matching.put("@value", json.optJSONObject("Partytrack").optJSONObject("Matching").optString("Purchase"));
                            events.put(matching);
                        }
                        if(json.optJSONObject("Partytrack").optJSONObject("Matching").has("TutorialComplete")) {
                            JSONObject matching = new JSONObject();
                            matching.put("@name", "TutorialComplete");
                            matching.put("@value", json.optJSONObject("Partytrack").optJSONObject("Matching").optString("TutorialComplete"));
                            events.put(matching);
                        }
                        event.put("event", events);
                        partytrack.put("events", event);
                    }
                }
            }
            // Entries are appended in a fixed order, Singular, Adjust, Partytrack, whatever order
            // the input keys had.
            if(null != singular) {
                trackingArray.put(singular);
            }
            if(null != adjust) {
                trackingArray.put(adjust);
            }
            if(null != partytrack) {
                trackingArray.put(partytrack);
            }
            ConfigurationImpl.INSTANCE.setTrackers(trackingArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves pid and currentMarket as they are.
     */
    public void reset() {
    }

    public void setItemPid(String pid) {
        this.pid = pid;
    }
    public String getItemPid() { return this.pid; }

    public void setCurrentMarket(int currentMarket) { this.currentMarket = currentMarket; }
    public int getCurrentMarket() { return this.currentMarket; }

    /**
     * The lifecycle and activity callbacks from here to the end of the class are empty, so the
     * tracker does no work per activity state.
     */
    @Override
    public void onStartInternal() {
    }

    @Override
    public void onRestartInternal() {
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onPauseInternal() {
    }

    @Override
    public void onStopInternal() {
    }

    @Override
    public void onDestroyInternal() {
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
    }
    
    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }
    
    /**
     * Permission results are ignored as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCodes, String permissions[], int[] grantResults) {
    }

}
