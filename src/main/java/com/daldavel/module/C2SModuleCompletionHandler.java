package com.daldavel.module;

/**
 * Receives the result of one module call. A null error means success.
 */
public interface C2SModuleCompletionHandler {
    /**
     * The argument is filled by the module that answers, for example "type" = "terms" for
     * SocialShow.
     */
    void onComplete(C2SModuleArgument argument, C2SModuleError error);
}
