/*
 * Connects a promotion SDK's offerwall to the app. showEx opens the offerwall through
 * PromotionImpl and turns its OPENED and CLOSED results into negative event codes, and
 * getOfferwallState maps the SDK state to activation or deactivation. Events go through callback
 * and rewards through rewardCallback, and each picks one route: the Mercury listener first, then
 * either a Java listener or a native handle. The Java listeners are set only by initialize or
 * initializeEx.
 */
package com.daldavel.module.offerwall;

import android.app.Activity;
import android.text.TextUtils;

import com.prilerex.hivecore.Logger;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.configuration.ModuleConst;
import com.galvivo.promotion.PromotionImpl;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public class Offerwall {
	private static final String LOG_TAG = "Offerwall";
	
	/**
	 * Reward status codes are positive, while the event codes below run from -11 to -15, so the
	 * two sets never overlap.
	 */
	public static final int OFFERWALL_REWARD_CANCEL	= 1;
	public static final int OFFERWALL_REWARD_FINISH	= 2;
	public static final int OFFERWALL_REWARD_IN_PROGRESS	= 3;
	public static final int OFFERWALL_REWARD_SUCCESS = 4;
	
	public static final int OFFERWALL_OPEN = -11;
	public static final int OFFERWALL_CLOSE = -12;
	public static final int OFFERWALL_NETWORK_DISCONNECT = -13;
	public static final int OFFERWALL_ACTIVATION = -14;
	public static final int OFFERWALL_DEACTIVATION = -15;
	
	private static Offerwall instance;
	private OfferwallCBforMercury mCBforMercury = null;
	private OfferwallCB mCB = null;
	private OfferwallCB mCBforShowRequest = null;
	private OfferwallRewardCB mRewardCB = null;

	String[] PERMISSION = {
			"android.permission.INTERNET",
			};
	
	/**
	 * Native callback handles, where 0 means none; callback and rewardCallback test against 0 to
	 * choose between the native and Java routes.
	 */
	private long mNativeCB = 0;
	private long mNativeRewardCB = 0;
	
	public Offerwall(Activity pact) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[Offerwall]");
		// Each construction replaces the shared instance, so getInstance returns the most recent
		// object, or null before the first one is built.
		instance = this;
	}
	
	public static Offerwall getInstance() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[getInstance]");
		return instance;
	}
	
	public void initialize(String pkey, boolean bVertical, OfferwallCB pcb) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[initialize]");
		// The listener is stored before the private initialize runs, so it receives the current
		// state event at once.
		this.mCB = pcb;
		initialize();
	}
	
	public void initializeEx( String pkey, boolean bVertical, OfferwallCB pcb, OfferwallRewardCB prcb) {	
		LoggerImpl.INSTANCE.i(LOG_TAG, "[initializeEx]");
		this.mCB = pcb;
		this.mRewardCB = prcb;
		initialize();
	}
	
	/**
	 * Sends the getOfferwallState result (ACTIVATION -14 or DEACTIVATION -15) as the first event,
	 * then a reward callback in which reward, quantity and hashKey parse to 1 and the other
	 * arguments pass on as "1".
	 */
	private void initialize() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[initialize](private)");
		callback(getOfferwallState());
		rewardCallback("1", "1", String.valueOf(1), "1", "1", "1");
	}
	
	public void setLogged(boolean flag) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[setLogged]");
		Logger.INSTANCE.setLogEnable(flag);
	}
	
	public void showEx(String pstrUserData) {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[showEx]");
		
		// TextUtils.isEmpty is true for null as well as "", so either one skips setAdditionalInfo.
		if(!TextUtils.isEmpty(pstrUserData)) {
			PromotionImpl.INSTANCE.setAdditionalInfo(pstrUserData);
		}
			
		PromotionImpl.INSTANCE.showOfferwall(new Promotion.PromotionViewListener() {
			
			@Override
			public void onPromotionView(@NotNull ResultAPI result, @NotNull Promotion.PromotionViewResultType resultType) {
				LoggerImpl.INSTANCE.i(LOG_TAG, "[showEx] onPromotionView");
				
				if(resultType != null) {
					// Offerwall activity open
					if (resultType == Promotion.PromotionViewResultType.OPENED) {
						callback(Offerwall.OFFERWALL_OPEN);
					}
					
					// On close, the reward callback runs before OFFERWALL_CLOSE, so listeners see
					// the reward first. Result types other than OPENED and CLOSED send nothing.
					if (resultType == Promotion.PromotionViewResultType.CLOSED) {
						rewardCallback("1", "1", String.valueOf(1), "1", "1", "1");
						callback(Offerwall.OFFERWALL_CLOSE);
					}
				}
			}
		});
	}
	
	public void rewardFinish()  throws JSONException {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[rewardFinish]");
		
	}

	public int getOfferwallState() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[getOfferwallState]");
		// Starts at DEACTIVATION, so any state outside the three checked ones also yields -15;
		// only ENABLED gives ACTIVATION (-14).
		int rv = OFFERWALL_DEACTIVATION;

		Promotion.OfferwallState offerwallState = PromotionImpl.INSTANCE.getOfferwallState();

		if(offerwallState == Promotion.OfferwallState.ENABLED) {
			LoggerImpl.INSTANCE.i(LOG_TAG, "[getOfferwallState] case ENABLED");
			rv = OFFERWALL_ACTIVATION;
		} else if (offerwallState == Promotion.OfferwallState.DISABLED) {	
			LoggerImpl.INSTANCE.i(LOG_TAG, "[getOfferwallState] case DISABLED");
			rv = OFFERWALL_DEACTIVATION;
		} else if (offerwallState == Promotion.OfferwallState.UNKNOWN) {	
			LoggerImpl.INSTANCE.i(LOG_TAG, "[getOfferwallState] case UNKNOWN");
			rv = OFFERWALL_DEACTIVATION;
		}
		else {
			LoggerImpl.INSTANCE.i(LOG_TAG, "[getOfferwallState] not in case");
		}

		return rv;
	}
	
	public String getName() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[getName]");
		return "Offerwall";
	}
	
	public String getVersion() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[getVersion]");
		return ConfigurationImpl.INSTANCE.getModuleVersion(ModuleConst.ModuleVersion.Offerwall);
    }
	
	public String[] getPermission() {
		LoggerImpl.INSTANCE.i(LOG_TAG, "[getPermission]");
		// Returns the field array itself, so a caller that changes an element changes it for later
		// calls too.
		return PERMISSION;
	}
	
	/**
	 * The Mercury listener wins whenever it is set. Otherwise the native handle is used only when
	 * no Java listener is set, and the Java listener only when the handle is 0. With both a Java
	 * listener and a nonzero handle, only a log line is written.
	 */
	private void callback(int event) {	
		LoggerImpl.INSTANCE.i(LOG_TAG, "[callback]");

        if (mCBforMercury != null) {
        	mCBforMercury.offerwallCallBackforMercury(event);
        }
        else if((mCB == null && 0 != mNativeCB)){
        	nativeOfferwallCallBack(mNativeCB, event);
        }
        else if(mCB !=null && 0 == mNativeCB) {
        	mCB.offerwallCallBack(event);
        	if (mCBforShowRequest !=null) {
        		mCBforShowRequest.offerwallCallBack(event);
        	}
        }
        else {
        	LoggerImpl.INSTANCE.i(LOG_TAG, "[callback] Offerwall-Callback didn't register");
        }
    }
    
    private void rewardCallback(String reward, String rewardType, String rewardQuantity, String itemID, String itemCount, String hashKey) {
    	LoggerImpl.INSTANCE.i(LOG_TAG, "[rewardCallback]");
    	// reward, rewardQuantity and hashKey go through Integer.valueOf, so a non-numeric string
    	// throws NumberFormatException to the caller; "1" becomes 1, while rewardType, itemID and
    	// itemCount stay strings. There is no Mercury route here.
    	if((mRewardCB == null && 0 != mNativeRewardCB)){
    		nativeOfferwallRewardCallBack(mNativeRewardCB, Integer.valueOf(reward).intValue(), rewardType, Integer.valueOf(rewardQuantity).intValue(), itemID, itemCount, Integer.valueOf(hashKey).intValue());
    	}
    	else if ( mRewardCB != null && 0 == mNativeRewardCB) {
    	mRewardCB.offerwallRewardCallBack(Integer.valueOf(reward).intValue(), rewardType, Integer.valueOf(rewardQuantity).intValue(), itemID, itemCount, Integer.valueOf(hashKey).intValue());
    	}
    	else {
    		LoggerImpl.INSTANCE.i(LOG_TAG, "[rewardCallback] Reward-Callback didn't register");
    	}
    }
    
    public native void nativeOfferwallInitialize();
    
    /**
     * nativeOfferwallCallBack
     * @param CB: native callback handle
     * @param param: offerwall state or event code
     */
    public native void nativeOfferwallCallBack(long CB, int param);
    
    /**
     * nativeOfferwallRewardCallBack
     * @param CB: native reward callback handle
     * @param reward: reward value
     * @param rewardType: reward type
     * @param rewardQuantity: reward quantity
     * @param itemID: item id
     * @param itemCount: item count
     * @param hashKey: hash key
     */
    public native void nativeOfferwallRewardCallBack(long CB, int reward, String rewardType, int rewardQuantity, String itemID, String itemCount, int hashKey);
    
	public interface OfferwallCBforMercury {
		public void offerwallCallBackforMercury(int result);
	}
	
    public interface OfferwallCB {
        public void offerwallCallBack(int result);
    }

    public interface OfferwallRewardCB {
        public void offerwallRewardCallBack(int reward, String type, int quantity, String itemID, String itemCount, int hashKey);
    }
}
