package com.daldavel.module.push;

/**
 * Told of each push the game receives: type is the push's type, noticeId its number.
 */
public interface PushCallback {
    /**
     * The method called, not its arguments, tells which kind of push arrived.
     */
    void onReceivedGCMPush(int type, int noticeId);
    void onReceivedLocalPush(int type, int noticeId);
}
