package com.daldavel.module.activeuser;

/**
 * Result of ActiveUser.start: 0 once the device id is known, another value on failure.
 */
public interface ActiveUserNotifier {
    void onActiveUserResult(int loadingStatus);
}
