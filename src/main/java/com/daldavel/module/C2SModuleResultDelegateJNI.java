/*
 * Forwards module results to native code: it serializes the argument with the shared Gson
 * instance, reduces the error to a code and message, and passes both along with the stored native
 * pointer and the API's ordinal.
 */
package com.daldavel.module;

public class C2SModuleResultDelegateJNI implements C2SModuleResultDelegate {
	private long p = 0;

	private static native void JNIResultDelegate(long p, int api, String arg, int errorCode, String errorMessage);
	
	@Override
	public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error) {
		String argString = null;
		try  {
			argString = C2SModule.gson.toJson(arg);
		}
		catch (Exception e) {

		}
		
		int errorCode = 0;
		String errorMessage = null;
		
		// A null error is sent as code 0 with a null message.
		if (error != null) {
			errorCode = error.getCode().getValue();
			errorMessage = error.getMessage();
		}
		
		JNIResultDelegate(p, api.ordinal(), argString, errorCode, errorMessage);
	}
	
	public C2SModuleResultDelegateJNI(long p) {
		this.p = p;
	}
}
