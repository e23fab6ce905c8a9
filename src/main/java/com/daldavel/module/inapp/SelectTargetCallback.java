package com.daldavel.module.inapp;

/**
 * Answer of InApp.iapSelectTarget: the market target chosen, or the failing code.
 */
public interface SelectTargetCallback {
    /**
     * Both pass a bare int. Only the method called tells a failure code from a chosen target.
     */
    void TARGETING_FAILED(int code);
    void TARGETING_SUCCESS(int target);
}
