/*
 * Takes each message as a JSON string, reads its class, method and targetObject, and hands the
 * parsed message to the handler object for that class. Logger, Configuration and Analytics are
 * called by reflection on a public method with the message's method name; the other handlers
 * receive the method name through their own executeNative. createResponse builds the common reply
 * header that handlers use. Failures end in an empty string rather than an exception reaching the
 * caller.
 */
package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import java.lang.reflect.Method;

import org.json.JSONObject;

public abstract class HivePlugin implements ICallEngine {

    private Configuration configuration;
    private Analytics analytics;
    private Auth auth;
    private SocialHive socialHive;
    private SocialFacebook socialFacebook;
    private SocialGoogle socialGoogle;
    private Promotion promotion;
    private Push push;
    private IAP iap;
    private Logger logger;
    private PlatformHelper platforHelper;
    private AuthV4 authV4;
    private ProviderGoogle providerGoogle;
    private IAPV4 iapV4;

    /**
     * Each handler is created once, here, and given this plugin as its ICallEngine; executeNative
     * uses these fields directly on every call.
     */
    public HivePlugin() {
        configuration = new Configuration(this);
        analytics = new Analytics(this);
        auth = new Auth(this);
        socialHive = new SocialHive(this);
        socialFacebook = new SocialFacebook(this);
        socialGoogle = new SocialGoogle(this);
        promotion = new Promotion(this);
        push = new Push(this);
        iap = new IAP(this);
        logger = new Logger(this);
        platforHelper = new PlatformHelper(this);
        authV4 = new AuthV4(this);
        providerGoogle = new ProviderGoogle(this);
        iapV4 = new IAPV4(this);
    }
    
    /**
     * Returns the handler's string, or an empty string for an unknown class, malformed JSON or any
     * exception. It returns null when a reflected method is void. A reflected method returning a
     * non-String value makes the cast throw, which also yields an empty string.
     */
    public String executeNative(String jsMessage) {
        try {
            JSONObject json = new JSONObject(jsMessage);
            String hiveAPI = json.optString("class");
            String method = json.optString("method");
            String targetObject = json.optString("targetObject");
            
            if ("Logger".equals(hiveAPI)) {
                return (String) invokeMethod(logger, method, new Object[]{targetObject, json});
            } else if ("Configuration".equals(hiveAPI)) {
                return (String) invokeMethod(configuration, method, new Object[]{targetObject, json});
            } else if ("Analytics".equals(hiveAPI)) {
                return (String) invokeMethod(analytics, method, new Object[]{targetObject, json});
            } else if ("Auth".equals(hiveAPI)) {
                return auth.executeNative(method, targetObject, json);
            } else if ("SocialHive".equals(hiveAPI)) {
                return socialHive.executeNative(method, targetObject, json);
            } else if ("SocialFacebook".equals(hiveAPI)) {
                return socialFacebook.executeNative(method, targetObject, json);
            } else if ("SocialGoogle".equals(hiveAPI)) {
                return socialGoogle.executeNative(method, targetObject, json);
            } else if ("Promotion".equals(hiveAPI)) {
                return promotion.executeNative(method, targetObject, json);
            } else if ("Push".equals(hiveAPI)) {
                return push.executeNative(method, targetObject, json);
            } else if ("IAP".equals(hiveAPI)) {
                return iap.executeNative(method, targetObject, json);
            } else if ("PlatformHelper".equals(hiveAPI)) {
                return platforHelper.executeNative(method, targetObject, json);
            } else if ("AuthV4".equals(hiveAPI)) {
                return authV4.executeNative(method, targetObject, json);
            } else if ("ProviderGoogle".equals(hiveAPI)) {
                return providerGoogle.executeNative(method, targetObject, json);
            } else if ("IAPV4".equals(hiveAPI)) {
                return iapV4.executeNative(method, targetObject, json);
            } else if ("AuthV4Helper".equals(hiveAPI)) {
                // AuthV4Helper has no field of its own; it is routed to the helper object held by
                // authV4.
                return authV4.helper.executeNative(method, targetObject, json);
            }
        } catch (Exception e) {
        }
        return "";
    }
    
    /**
     * Echoes class, method and handler from the request so the caller can match the reply to its
     * call. A missing handler makes opt return null, which put drops, so the key is absent.
     * resultAPI is added only when a result is given; Configuration always passes null.
     */
    public static JSONObject createResponse(ResultAPI result, JSONObject json) {
        JSONObject jsonResponse = new JSONObject();
        try {
            jsonResponse.put("class", json.optString("class"));
            jsonResponse.put("method", json.optString("method"));
            jsonResponse.put("handler", json.opt("handler"));
            if (result != null) {
                jsonResponse.put("resultAPI", result.toJson());
            }
        } catch (Exception e) {
        }
        return jsonResponse;
    }
    
    /**
     * The static variant loads the class by name and calls the first public method with the given
     * name, using null as the receiver. Overloads are not told apart, and getMethods has no
     * defined order. A void method returns null. No match, a wrong argument list, or an exception
     * thrown by the method returns an empty string.
     */
    public static Object invokeMethod(String className, String methodName, Object[] args) {
        try {
            Class targetClass = Class.forName(className);
            Method[] methods = targetClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    if (("void").equals(methods[i].getReturnType().getName())) {
                        methods[i].invoke(null, args);
                        return null;
                    }
                    return methods[i].invoke(null, args);
                }
            }
        } catch (Exception e) {}
        return "";
    }
    
    /**
     * This instance variant is used by executeNative. getMethods also lists inherited public
     * methods, so a name such as toString matches Object's method, fails on the two arguments and
     * returns an empty string.
     */
    public static Object invokeMethod(Object targetObject, String methodName, Object[] args) {
        try {
            Class targetClass = targetObject.getClass();
            Method[] methods = targetClass.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    if (("void").equals(methods[i].getReturnType().getName())) {
                        methods[i].invoke(targetObject, args);
                        return null;
                    }
                    return methods[i].invoke(targetObject, args);
                }
            }
        } catch (Exception e) {}
        return "";
    }
}
