package com.galvivo.iapv4.lebi;

/**
 * WeChat Pay settings of the Lebi store: the WeChat app id and payment key that the game sets
 * through IAPV4 for the Lebi charge flow.
 */
public class LebiOnWXPay {
    /**
     * These are static, so one app id and key hold for the whole process. Both start empty and are
     * not stored here.
     */
    private static String wechatAppId = "";
    private static String wechatPaymentKey = "";

    public static String getWechatAppId() {
        return wechatAppId;
    }

    public static void setWechatAppId(String appId) {
        wechatAppId = appId;
    }

    public static String getWechatPaymentKey() {
        return wechatPaymentKey;
    }

    public static void setWechatPaymentKey(String paymentKey) {
        wechatPaymentKey = paymentKey;
    }
}
