/*
 * Groups constants for a social request layer: string request types, each a "social/" path naming
 * one action, and integer result codes. Both groups are inner classes, but their members are
 * static final compile-time constants, so callers read them through the class name without an
 * instance. None of the shown code uses them, so they only hold meaning for code that matches
 * requests or results against these exact values.
 */
package com.galvivo.social;

public class SocialPeppermintConstant {

	/**
	 * Every value shares the "social/" prefix and differs only in the final segment, so the full
	 * string has to match exactly.
	 */
	public class SocialRequestType{			
		public static final String SOCIAL_REQUEST_UNKNOWN  = "social/unknown"; 	
		public static final String SOCIAL_REQUEST_QUERY  = "social/query"; 	
		public static final String SOCIAL_REQUEST_IS_AUTHORIZED  = "social/is_authorized"; 	
		public static final String SOCIAL_REQUEST_LOGOUT  = "social/logout"; 
		public static final String SOCIAL_REQUEST_CONNECT  = "social/connect"; 
		public static final String SOCIAL_REQUEST_FRIENDS  = "social/request_friends"; 
		public static final String SOCIAL_REQUEST_SEND_APP_MESSAGE  = "social/send_app_message"; 
		public static final String SOCIAL_REQUEST_SEND_APP_INVITATION  = "social/send_app_invitation"; 
		public static final String SOCIAL_REQUEST_BUSINESS_MODEL  = "social/business_model"; 
		public static final String SOCIAL_REQUEST_INVITATION_LIST  = "social/request_invitation_list"; 
		public static final String SOCIAL_REQUEST_RECEIVED_INVITE  = "social/received_invite"; 
		public static final String SOCIAL_REQUEST_SHARE_APP_ACTIVITY  = "social/share_app_activity"; 
		public static final String SOCIAL_REQUEST_INVITE_DIALOG  = "social/invite_dialog";
		public static final String SOCIAL_REQUEST_USER_PROFILE_IMAGE  = "social/user_profile_image";
		public static final String SOCIAL_REQUEST_USER_TOKEN  = "social/request_user_token";
		public static final String SOCIAL_REQUEST_USER_PROFILE  = "social/request_user_profile";	
	}
	
	/**
	 * General result codes are small negatives, such as -8 or -100, and the other codes fall in
	 * bands: 1100s, 1200s, 1300, 1400s, 1500s, 2000s, 2100s and 3000.
	 */
	public class ReturnType{
		public static final int HUB_E_FBNOTOPEN = -100;
		public static final int HUB_E_SOCIAL_NOTSUP = -101;
		public static final int HUB_E_INUSE = -8;
		public static final int HUB_E_INVALID = -9;
		public static final int HUB_E_NOMEMORY = -17;
		public static final int HUB_E_NOTEXIS = -28;
		public static final int HUB_E_SUCCESS = 0;
		/**
		 * This has the same value, 0, as HUB_E_SUCCESS, so a result of 0 cannot tell success apart
		 * from a false answer.
		 */
		public static final int HUB_E_SOCIAL_PGS_FALSE = 0;
		public static final int HUB_E_SOCIAL_PGS_TRUE = 1;
		public static final int HUB_E_NOTSUP = -16;
		public static final int HUB_E_UNKNOWN = 1100;
		public static final int HUB_E_INVALID_URL = 1200;
		public static final int HUB_E_INVALID_JSON = 1201;
		public static final int HUB_E_NOT_CONNECT_DB = 1101;
		public static final int HUB_E_AUTH_FAIL = 1300;
		public static final int HUB_E_DEVICE_DENIED = 1400;
		public static final int HUB_E_USER_DENIED = 1401;
		public static final int HUB_E_GUEST_API_DENIED = 1402;
		public static final int HUB_E_GATEWAY_TIMEOUT = 1500;
		public static final int HUB_E_GATEWAY_BAD_RESPONSE = 1501;
		public static final int HUB_E_NETWORK_TIMEOUT = 2100;
		public static final int HUB_E_NETWORK_BAD_RESPONSE = 2101;
		public static final int HUB_E_SSL_ERROR = 2102;
		public static final int HUB_E_SYSTEM_ERROR = 2000;
		public static final int HUB_E_SOCIAL_AUTH_FAIL = 2002;
		public static final int HUB_E_SOCIAL_REQUEST_FAIL = 2003;
		public static final int HUB_E_SOCIAL_DIALOG_CLOSE = 2004;
		public static final int HUB_E_SOCIAL_AUTH_CANCEL = 3000;	
		
		/**
		 * At 2001 this fills the gap between HUB_E_SYSTEM_ERROR and HUB_E_SOCIAL_AUTH_FAIL, even
		 * though it is declared last.
		 */
		public static final int HUB_E_DIALOG_CLOSE =2001;
	
	}
}
