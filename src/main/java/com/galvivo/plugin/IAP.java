package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Engine route for the IAP v1 API. This SDK has no IAP v1 API (IAPV4 replaces it), so every
 * method is answered as an unknown method is: "" and no callback.
 */
public class IAP {
    private ICallEngine callEngine;

    public IAP(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The engine gets "" for every method name. targetObject and jsonParam are never read, and
     * callEngine is never called.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        return "";
    }
}
