package com.daldavel.module;

/**
 * Every module API whose result reaches a completion handler or the common result delegate.
 * The ordinal is what native code receives (C2SModuleResultDelegateJNI), so the order is fixed:
 * append new values before MAX only. MAX sizes the handler queues and is never reported.
 */
public enum C2SModuleApi {
    /**
     * Entries are grouped by module; the ordinal still counts across all groups, so moving any
     * entry shifts every value after it.
     */
    SocialInitialize,
    SocialShow,
    SocialInfo,

    SnsPGSLoginProc,
    SnsSession,
    SnsConnect,
    SnsLogin,
    SnsLogout,
    SnsUnregister,
    SnsUser,
    SnsFriends,
    SnsMessage,
    SnsPost,
    SnsShow,

    InappPrepare,
    InappPurchase,
    InappRestore,
    InappFinish,
    InappDescription,
    InappRequestBalance,
    InappUpdated,

    PushRegister,
    PushUnregister,
    PushDescription,

    PromotionShow,
    PromotionInfo,
    PromotionAcquisition,
    PromotionPlayback,

    HivePromotionShow,
    HivePromotionInfo,
    HivePromotionGetOfferwallState,
    HivePromotionPlayback,

    TrackingSendEvent,
    TrackingSetEnable,

    EngagementStart,
    EngagementEnd,

    /**
     * Not an API: its ordinal equals the count of entries above it, which is why new values go
     * before it.
     */
    MAX
}
