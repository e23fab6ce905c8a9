package com.daldavel.module;

/**
 * Network flags of the module layer, and the legacy login-center answers.
 */
public class C2SModuleNetwork {
    /**
     * Static and mutable: a change reaches every user of these flags from then on.
     */
    public static boolean useStaging = false;
    public static boolean isShowLog = false;

    /**
     * Both answer types carry the same fields: a vid and session key, plus the texts of a block
     * dialog.
     */
    public static class ResponseLoginData {
        public int errno;
        public String vid;
        public String sessionkey;
        public String block_title;
        public String block_message;
        public String block_button;
        public String block_action;
        public String block_customerLink;
        public String block_customerButton;
    }

    public static class ResponseUpdateData {
        public int errno;
        public String vid;
        public String sessionkey;
        public String block_title;
        public String block_message;
        public String block_button;
        public String block_action;
        public String block_customerLink;
        public String block_customerButton;
    }
}
