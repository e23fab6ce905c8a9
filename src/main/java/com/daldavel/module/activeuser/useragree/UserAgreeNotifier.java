package com.daldavel.module.activeuser.useragree;

/**
 * Result of the terms agreement (AuthImpl.USER_AGREE_SUCCESS or USER_AGREE_PRIVACY_SUCCESS).
 */
public interface UserAgreeNotifier {
    void onUserAgreeResult(int answer);
}
