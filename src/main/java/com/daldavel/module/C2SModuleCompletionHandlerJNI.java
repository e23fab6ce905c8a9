/*
 * Completion handler bound to a native handle. onComplete serializes the argument with the shared
 * Gson and passes the data, error code and message to the native side.
 */
package com.daldavel.module;

public class C2SModuleCompletionHandlerJNI implements C2SModuleCompletionHandler{
    private long handler = 0;

    public C2SModuleCompletionHandlerJNI(long handler) {
        this.handler = handler;
    }
    
    private native void JNIComplete(long handler, String data, int result, String message);
    
    @Override
    public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
        String data = null;
        try {
            data = C2SModule.gson.toJson( argument );
        } catch (Exception e) {}

        // When there is no error, code 0 and a null message are sent. data stays null if
        // serialization threw.
        JNIComplete(this.handler, data, error != null ? error.getCodeToInteger() : 0, error != null ? error.getMessage() : null);
    }
    
}
