/*
 * Wires promotion engagement events to the shared result delegate. SetReady installs a listener
 * that converts each event's JSON into a C2SModuleArgument, works out an api identifier and its
 * params, wraps them under "engagementArg", and reports them as EngagementStart or EngagementEnd.
 * The string overloads first parse JSON with the shared Gson. The lifecycle hooks inherited from
 * C2SModule do nothing here.
 */
package com.daldavel.module;

import android.content.Intent;
import android.util.Log;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.promotion.PromotionImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class C2SModuleEngagement extends C2SModule{
	
	private static C2SModuleEngagement instance = null;

    private static boolean isShowLog = false;

    private static final String LOG_TAG = "C2SModule";

    private final static String UA_COMPANION_READY = "ua_companion_ready";

    /**
     * Null or empty input gives a null argument. Malformed JSON returns InvalidJsonFormat before
     * any listener is installed.
     */
    public static C2SModuleError SetReady(String arg) {
    	C2SModuleArgument moduleArg;
    	if (arg == null || arg.isEmpty()) {
                moduleArg = null;
            } else {
                try {
                    moduleArg = gson.fromJson( arg, C2SModuleArgument.class );
                } catch ( Exception e ) {
                    return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
                }
        
            }
        return SetReady(moduleArg, null);
    }
    public static C2SModuleError SetReady(String arg, C2SModuleCompletionHandler callback) {
		C2SModuleArgument moduleArg;
        if (arg == null || arg.isEmpty()) {
            moduleArg = null;
        } else {
            try {
                moduleArg = gson.fromJson( arg, C2SModuleArgument.class );
            } catch ( Exception e ) {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat );
            }

        }
		return SetReady(moduleArg, callback);
	}    

	public static C2SModuleError SetReady(C2SModuleArgument arg) {
		return SetReady(arg, null);
	}

	/**
	 * Installs the listener, then sets the ready flag, and always returns a Success error.
	 */
	public static C2SModuleError SetReady(C2SModuleArgument arg, C2SModuleCompletionHandler callback) {

		PromotionImpl.INSTANCE.setEngagementListener( new Promotion.EngagementListener() {
            @Override
            public void onEngagement( @NotNull ResultAPI resultApi, @NotNull Promotion.EngagementEventType type,
                        @NotNull Promotion.EngagementEventState state, @Nullable JSONObject obj ) {
                    C2SModuleArgument paramDic = new C2SModuleArgument();
                    try{
                            // obj may be null, in which case convert throws, the exception is
                            // caught, and paramDic stays an empty map. The type then resolves to
                            // "" and params to an empty map.
                            paramDic = paramDic.convert(obj);
                            LoggerImpl.INSTANCE.i( LOG_TAG ,"SetReady, paramDic : "+paramDic.toJSONObject().toString() );
                    } catch ( Exception e ) {
                            e.printStackTrace();
                    }
                    engagementStartAndEndProc(type, state, paramDic );
            }
        });
		PromotionImpl.INSTANCE.setEngagementReady( true );
        return new C2SModuleError();
	}

	/**
	 * START reports EngagementStart and END reports EngagementEnd; any other state reports
	 * nothing. The delegate receives {"engagementArg": {"type": ..., "params": ...}} with a null
	 * error.
	 */
	private static void engagementStartAndEndProc(Promotion.EngagementEventType type,
			Promotion.EngagementEventState state, C2SModuleArgument paramDic) {

		if ( state == Promotion.EngagementEventState.START ) {
                    LoggerImpl.INSTANCE.i( LOG_TAG ,"C2SModuleEngagement engagementStartAndEndProc, event start" );
                    C2SModuleArgument result = attachResultToEngagementParamDictionary( new C2SModuleArgument() ,getEngagementResultArg( getApiFromEngagementEventType( paramDic ),paramDic ));
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementStart, result, null);
		}else if ( state == Promotion.EngagementEventState.END ) {
                    LoggerImpl.INSTANCE.i( LOG_TAG, "C2SModuleEngagement engagementStartAndEndProc, event end" );
                    C2SModuleArgument result = attachResultToEngagementParamDictionary( new C2SModuleArgument() ,getEngagementResultArg( getApiFromEngagementEventType( paramDic ),paramDic ));
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.EngagementEnd, result, null);
		}   


	}
	
	/**
	 * Round-trips through JSON. When "events" exists, only events[0].event.path is read, and "api"
	 * is not consulted even if it is present. Otherwise the top-level "api" value is used.
	 * Example: {"events":[{"event":{"path":"/x"}}]} gives "/x". A missing path gives "", and a
	 * missing events[0] throws inside the try, which also gives "".
	 */
	private static String getApiFromEngagementEventType( C2SModuleArgument paramDic ) {

        LoggerImpl.INSTANCE.i( LOG_TAG, "C2SModuleEngagement getApiFromEngagementEventType" );
        JSONObject jsonPramDic;
        try{
            jsonPramDic = paramDic.toJSONObject();
            if ( jsonPramDic.has( "events" ) ) {

            JSONArray events = jsonPramDic.getJSONArray("events" );
            JSONObject json1 = events.optJSONObject(0);

            if( json1.has("event") && json1.optJSONObject("event").has("path")) {
                LoggerImpl.INSTANCE.i( LOG_TAG, "C2SModuleEngagement getApiFromEngagementEventType, get path data" );
                return json1.optJSONObject("event").optString("path");
            }

        }
        else if( jsonPramDic.has( "api" ) ) {

            LoggerImpl.INSTANCE.i( LOG_TAG ,"C2SModuleEngagement getApiFromEngagementEventType, get api data" );

            return jsonPramDic.optString("api");
        }

        } catch ( Exception e ) {
            e.printStackTrace();
        }
        

        return "";
    }

    /**
     * Always gives a map with "type" and "params". params comes from events[0].event.query (as a
     * C2SModuleArgument, so it serialises as plain JSON), from the param field as a string, or
     * defaults to an empty C2SModuleArgument.
     */
    private static C2SModuleArgument getEngagementResultArg(String type , C2SModuleArgument param ) {
        LoggerImpl.INSTANCE.i( LOG_TAG ,"C2SModuleEngagement getEngagementResultArg" );
        C2SModuleArgument retParam = new C2SModuleArgument();
        retParam.putData("type", type);

        JSONObject jsonParam;

        try {
            if( param != null )
            {
                jsonParam = param.toJSONObject();
                if( jsonParam.has( "events" ) ) {

                JSONArray events = jsonParam.getJSONArray("events" );
                JSONObject json1 = events.optJSONObject(0);

                if( json1.has("event") ) {
                    if( json1.optJSONObject("event").has("query") ){
                        LoggerImpl.INSTANCE.i( LOG_TAG , "C2SModuleEngagement getEngagementResultArg, get query(param) data") ;
                        // getJSONObject throws if query is not an object. The exception is caught
                        // and "params" is then filled with the default below.
                        retParam.putData("params", new C2SModuleArgument(json1.optJSONObject("event").getJSONObject("query")) );
                    }
                }
            }
            else if( jsonParam.has( "api" ) ) {
                if( jsonParam.has("param") )
                {
                    LoggerImpl.INSTANCE.i( LOG_TAG, "C2SModuleEngagement getEngagementResultArg, get query(param) data" );
                    // optString stores the param field as text, whatever its JSON type.
                    retParam.putData("params", jsonParam.optString("param"));
                }

            }

        }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        try {
        if( !retParam.toJSONObject().has("params") )
        {
            retParam.putData("params", new C2SModuleArgument());
        }

        } catch ( Exception e ) {
            e.printStackTrace();
        }


        return retParam;
    }

	/**
	 * The first map is copied before "engagementArg" is added, so the caller's map is never
	 * modified. Either null argument is replaced by an empty map.
	 */
	private static C2SModuleArgument attachResultToEngagementParamDictionary(
			C2SModuleArgument paramDic, final C2SModuleArgument paramDic2) {
		LoggerImpl.INSTANCE.i( LOG_TAG ,"C2SModuleEngagement attachResultToEngagementParamDictionary" );

        C2SModuleArgument retParam;
        if (paramDic == null) {
            retParam = new C2SModuleArgument();
        }else{
            retParam = paramDic;
        }

        C2SModuleArgument resultParam;
        if( paramDic2 == null ) {
            resultParam = new C2SModuleArgument();
        }else{
            resultParam = paramDic2;
        }

        retParam = new C2SModuleArgument(retParam);
        retParam.put("engagementArg", resultParam);

        return retParam;

	}
	
	
	/**
	 * Logs only after setLogged(true); the flag starts false.
	 */
	public static void LogD(String msg) {
        if (isShowLog == true){
            Log.d("C2SModuleEngagement", msg);
        }
    }
	public static boolean getLogged(){
        return isShowLog;
    }
    public static void setLogged(boolean chk){
        isShowLog = chk;
    }


    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode,
            Intent data) {

    }

    @Override
    public void onStartInternal() {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {

    }

}
