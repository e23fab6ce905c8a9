package com.daldavel.module;

/**
 * Common result receiver, set by C2SModuleSocial.SetCommonResultDelegate: gets the results of calls
 * made without a completion handler, and the events that have no request (SnsSession, playback,
 * engagement). A null error means success.
 */
public interface C2SModuleResultDelegate {
    /**
     * api names the call or event the result belongs to; MAX is never reported.
     */
    void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
}
