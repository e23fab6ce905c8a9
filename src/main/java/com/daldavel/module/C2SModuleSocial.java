/*
 * Adapts JSON or argument-map calls onto the ActiveUser library and the sibling sns, inapp, push
 * and promotion modules, sharing state through static fields inherited from C2SModule (social,
 * sns, inapp, push, promotion, hivePromotion, tracking, delegate, completionHandlerList). The
 * static Initialize sets up the configuration singleton, creates the modules, queues the
 * completion handler, and calls the instance initialize, which starts ActiveUser. ActiveUser
 * reports back through FnActiveUserCB; on success, InitNext initializes sns, then inapp, push and
 * a promotion module in that order, popping the queued handler with the first error. Show, Info,
 * SendData and SetGameInfo each dispatch on a "type" value and reply either through the handler
 * list or by calling the handler directly on the UI thread.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.C2SModuleSns.C2SModuleSnsInitCompletionHandler;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUser.REQUEST_PERMISSION_STATE;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;
import com.daldavel.module.manager.ModuleManager;
import com.prilerex.hivecore.Configuration;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.auth.AuthImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.permission.CheckPermission;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class C2SModuleSocial extends C2SModule 
{
	/**
	 * Built from the recent activity in the constructor and reached through the shared social
	 * instance by every static entry point; initialize attaches its notifiers before starting it.
	 */
	public ActiveUser libActiveUser;
	/**
	 * initialize moves None to Progress; any failed init step moves it back to None so Initialize
	 * can be retried; only InitNext sets Initted.
	 */
	public enum C2SModuleSocialInitStatus {None, Progress, Initted};
	public C2SModuleSocialInitStatus initStatus;
	/**
	 * isAuthorized and autoLoginType are copied into the argument that InitNext passes to
	 * sns.PGSLoginProcInternal.
	 */
	public boolean isAuthorized;
	public String vid;
	public String uid;
	public String autoLoginType;
	public boolean checkAgreement;
	public int agreementColorType;
	/**
	 * Set by the static Initialize from "useDevelop"; when sandbox is off, it selects the TEST
	 * zone and STAGING_SERVER. The instance initialize reads whatever value the last static call
	 * left.
	 */
	public static boolean useDevelop; 
	
	/**
	 * Sub-argument blocks taken from the Initialize arguments and kept so InitNext can hand each
	 * one to its module after ActiveUser finishes.
	 */
	public C2SModuleArgument argSns;
	public C2SModuleArgument argInapp;
	/**
	 * When this block is present, Initialize skips the Inapp block, so argInapp and inapp are not
	 * set up by that call.
	 */
	public C2SModuleArgument argHiveIAP;
	public C2SModuleArgument argPostBox;
	public C2SModuleArgument argPush;
	public C2SModuleArgument argPromotion;
	public C2SModuleArgument argHivePromotion;
	public boolean useHivePromotion;
	
	/**
	 * Both are overwritten on every instance initialize call from the top-level "useStaging" and
	 * "useSandbox" keys.
	 */
	public static boolean useStaging = false;
	public static boolean useSandBox = false;
	
	/**
	 * Needs HiveActivity's recent activity to be available, since the ActiveUser is constructed
	 * from it.
	 */
	public C2SModuleSocial()
	{
		super();
		
		libActiveUser = null;
		initStatus = C2SModuleSocialInitStatus.None;
		isAuthorized = false;
		autoLoginType = "";
		libActiveUser = new ActiveUser(HiveActivity.INSTANCE.getRecentActivity());
		argSns = null;
		argInapp = null;
		argHiveIAP = null;
		argPostBox = null;
		argPush = null;
		argPromotion = null;
		argHivePromotion = null;
		useHivePromotion = false;
	}
	
	/**
	 * Sets the callback (delegate) function for the common result processing. <br>
	 * It is called with the result of an API when no completion handler is given. <br>
	 * 
	 * @param delegate call back function
	 */	
	public static void SetCommonResultDelegate(C2SModuleResultDelegate delegate)
	{
		// Every default handler built in this class calls C2SModule.delegate, so this must be set
		// before any API is called without a handler.
		C2SModule.delegate = delegate;
	}
	
	/**
	 * It is main activity set function.
	 *
	 * @param activity main activity
	 */
	public static void SetMainActivity(Activity activity)
	{
		// Held weakly so this static field does not keep the activity alive after it is destroyed.
		weakActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * A null or empty string means default arguments; a parse failure returns InvalidJsonFormat
	 * with the parser message and changes nothing. The other String overloads below follow the
	 * same pattern.
	 */
	public static C2SModuleError Initialize(String jsonString)
	{
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return Initialize(args, null);
	}
	public static C2SModuleError Initialize(String jsonString, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat); 
			}
		}
		
		return Initialize(args, handler);
	}
	public static C2SModuleError Initialize(C2SModuleArgument args)
	{
		return Initialize(args, null);
	}
	public static C2SModuleError Initialize(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		if(args == null)
			args = new C2SModuleArgument();
		
		// With no handler, the result goes to the common delegate tagged SocialInitialize.
		if(handler == null)
		{
			handler = new C2SModuleCompletionHandler()
			{
				public void onComplete(C2SModuleArgument data, C2SModuleError error)
				{
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, data, error);
				}
			};
		}
		
		// The whole argument set is given to the configuration first, so the explicit app id,
		// timeout and zone settings below are applied on top of it.
		ConfigurationImpl.INSTANCE.parseArgConfigurationData(HiveActivity.INSTANCE.getRecentActivity(), args.toJSONObject());
		
		String AppId = args.getString("appId");
		// Without "appId", only C2SModuleAppInfo receives the package name; ConfigurationImpl is
		// given no app id here.
		if(AppId == null)
		{
			C2SModuleAppInfo.getInstance().setAppId(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().getPackageName());
		}
		else
		{
			ConfigurationImpl.INSTANCE.setAppId(AppId);
			C2SModuleAppInfo.getInstance().setAppId(AppId);
		}
		
		int timeout = args.getInteger("timeoutSeconds");
		// Only a positive value changes the HTTP connect timeout; zero or a negative value leaves
		// it as configured.
		if(timeout > 0)
			ConfigurationImpl.INSTANCE.setHttpConnectTimeout(timeout);
		
		// sns is rebuilt on every call; a null result returns Broken before social is created or
		// any handler is queued.
		sns = C2SModuleSnsFactory.create();
		if(sns == null)
			return new C2SModuleError("sns lib is missing", Code.Broken);

		// social is created once and reused, so its initStatus carries across calls; that is what
		// makes a second call during Progress return OperationPending.
		if(social == null)
		{
			social = new C2SModuleSocial();
		}
		
		String mServerId = args.getString("serverId");
		String mGameLanguage = args.getString("gameLanguage");
		
		if(!TextUtils.isEmpty(mServerId) && social.libActiveUser != null)
			social.libActiveUser.setServerId(mServerId);
		if(!TextUtils.isEmpty(mGameLanguage) && social.libActiveUser != null)
			social.libActiveUser.setGameLanguage(mGameLanguage);
		
		// The handler is queued under SocialInitialize here, unless an init is already in
		// progress. It is popped later by the ActiveUser callback or by InitNext, not by this method.
		if(social.initStatus != C2SModuleSocialInitStatus.Progress)
			C2SModule.completionHandlerList.Push(C2SModuleApi.SocialInitialize, handler);

		// A missing Sns block becomes an empty argument so InitNext never passes null to
		// sns.Initialize; the sns log flag and the network staging flag come from this block, not
		// from the top level.
		social.argSns = (C2SModuleArgument) args.getObject("Sns");
		if(social.argSns == null)
			social.argSns = new C2SModuleArgument();
		sns.isShowLog = social.argSns.getBoolean("showLog");
		C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");
		
		// This local shadows the static useSandBox field. Sandbox takes precedence:
		// {"useSandbox":true,"useDevelop":true} gives SANDBOX, {"useDevelop":true} gives TEST, and
		// neither gives REAL.
		boolean useSandBox = args.getBoolean("useSandbox");
		useDevelop = args.getBoolean("useDevelop");
		
		if(useSandBox){
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.SANDBOX);
		}else if(useDevelop){
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
		}else{
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);
		}
				
		social.argHiveIAP = (C2SModuleArgument) args.getObject("HiveIAP");
		if(social.argHiveIAP == null)
		{
			social.argInapp = (C2SModuleArgument) args.getObject("Inapp");
			if(social.argInapp == null)
				social.argInapp = new C2SModuleArgument();
			if(inapp == null)
				inapp = new C2SModuleInapp();
		}
		
		// push is created only once, from the first Push block it sees; argPush is refreshed each
		// call and passed again to push.initialize in InitNext.
		social.argPush = (C2SModuleArgument) args.getObject("Push");
		if(social.argPush == null)
			social.argPush = new C2SModuleArgument();
		if(push == null)
			push = new C2SModulePush(social.argPush);
		
		// HivePromotion and Promotion are alternatives: with a HivePromotion block, the Promotion
		// block is not read. InitNext initializes promotion when it exists and hivePromotion
		// otherwise.
		social.argHivePromotion = (C2SModuleArgument) args.getObject("HivePromotion");
		if(social.argHivePromotion != null)
		{
			if(hivePromotion == null)
				hivePromotion = new C2SModuleHivePromotion();
		}
		else
		{
			social.argPromotion = (C2SModuleArgument) args.getObject("Promotion");
			if(social.argPromotion == null)
				social.argPromotion = new C2SModuleArgument();
			if(promotion == null)
				promotion = new C2SModulePromotion();
		}
		
		C2SModuleArgument Tracking = (C2SModuleArgument) args.getObject("Tracking");
		// The tracker is built only once, from the first call that carries a Tracking block; later
		// Tracking blocks are ignored.
		if (tracking == null && Tracking != null)		{
			tracking = new C2SModuleTracker(Tracking);
		}
		
		boolean isShowDebugLog = args.getBoolean("showLog");
		
		// The instance result is returned as is: OperationPending while an init is in progress,
		// otherwise a default error object.
		C2SModuleError error = social.initialize(args, handler);
		
		return error;
	}
	
	/**
	 * Called by the static Initialize after the handler is queued; the notifiers are replaced on
	 * every call, so ActiveUser results always reach a fresh FnActiveUserCB.
	 */
	public C2SModuleError initialize(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		boolean isShowLog = args.getBoolean("showLog");
		useStaging = args.getBoolean("useStaging");
		useSandBox = args.getBoolean("useSandbox");
		// When set, ActiveUser is asked to request storage permission as part of its start.
		boolean isUsePermission = args.getBoolean("permissionWriteExternalStorage");
		
		C2SModuleNetwork.isShowLog = isShowLog;
		libActiveUser.setLogged(isShowLog);
		
		libActiveUser.setActiveUserNotifier(new FnActiveUserCB());
		libActiveUser.setUserAgreeNotifier(new FnUserAgreeCB());
		
		if(isUsePermission){
			libActiveUser.setEnableRequestStoragePermission();
		}
		
		// None starts ActiveUser and marks Progress; Progress refuses without starting again;
		// Initted starts ActiveUser again but leaves the status and agreementColorType unchanged.
		switch(initStatus)
		{
		case None:
			initStatus = C2SModuleSocialInitStatus.Progress;
			checkAgreement = args.getBoolean("checkAgreement");
			agreementColorType = args.getInteger("agreementColorType");
			
			// The permission view is turned off only when the key is present and false; an absent
			// key leaves the ActiveUser default.
			if(args.containsKey("showHivePermissionView")){
				if(!args.getBoolean("showHivePermissionView")) 
					libActiveUser.setIsShowPermissionView(false);
			}
			
			// Server choice mirrors the zone choice: sandbox, then develop, then live. Only an
			// explicit "showNotice": false uses the two-argument start with false; e.g.
			// {"useDevelop":true,"showNotice":false} calls start(STAGING_SERVER, false), while
			// {"useDevelop":true} calls start(STAGING_SERVER).
			if(useSandBox){
				if(args.containsKey("showNotice")){
					if(!args.getBoolean("showNotice")){
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
				}else{
					libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
				}
			}else if(useDevelop){
				if(args.containsKey("showNotice")){
					if(!args.getBoolean("showNotice")){
						libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
					}
				}else{
					libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
				}
			}else{
				if(args.containsKey("showNotice")){
					if(!args.getBoolean("showNotice")){
						libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
					}else{
						libActiveUser.start();
					}
				}else{
					libActiveUser.start();
				}
			}
			break;
		case Progress:
			return new C2SModuleError("init progress", Code.OperationPending);
			
		case Initted:
			checkAgreement = args.getBoolean("checkAgreement");
			if(useSandBox){
				if(args.containsKey("showNotice")){
					if(!args.getBoolean("showNotice")){
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
				}else{
					libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
				}
				
			}else if(useDevelop){
				if(args.containsKey("showNotice")){
					if(!args.getBoolean("showNotice")){
						libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
					}else{
						libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
					}
				}else{
					libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);	
				}
				
			}else{
				if(args.containsKey("showNotice")){
					if(!args.getBoolean("showNotice")){
						libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
					}else{
						libActiveUser.start();
					}
				}else{
					libActiveUser.start();	
				}
			}	

			break;
		
		}
		
		return new C2SModuleError();
	}
	
	/**
	 * Only logs the agreement answer; the value is not forwarded to any handler.
	 */
	private class FnUserAgreeCB implements UserAgreeNotifier {
		@Override
		public void onUserAgreeResult(int answer) {
			Log.e("UserAgreeNotifier","onUserAgreeResult");
		}
	}

	/**
	 * A loading_status of 0 continues with InitNext; any other value resets the status to None and
	 * completes the queued SocialInitialize handler with ACTIVE_USER_GETDID_FAIL.
	 */
	private class FnActiveUserCB implements ActiveUserNotifier {
		@Override
		public void onActiveUserResult(int loading_status) {
			Log.e("ActiveUserNotifier","onActiveUserResult");
			if(loading_status != 0)
			{
				social.initStatus = C2SModuleSocialInitStatus.None;
				C2SModule.completionHandlerList.Pop(
						C2SModuleApi.SocialInitialize, 
						null, 
						new C2SModuleError("ACTIVE_USER_GETDID_FAIL",
								Code.FailOperation));
			}
			else
			{
				InitNext();
			}
		}
	}

	/**
	 * Runs the module chain inside the sns completion callback: sns, then inapp if present, push,
	 * then promotion or hivePromotion. Each failure resets the status to None, pops the
	 * SocialInitialize handler with that error and returns, so later modules are not initialized.
	 */
	public void InitNext()
	{
		final C2SModuleSocial current = this;
		
		sns.Initialize(argSns, new C2SModuleSnsInitCompletionHandler(){
			public void onComplete(C2SModuleError error)
			{
				// For the sns step, a null error counts as success.
				if(error != null && error.getCode() != Code.Success)
				{
					current.initStatus = C2SModuleSocialInitStatus.None;
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
					return;
				}

				// These results are read without a null check, so each module's initialize must
				// return an error object carrying Code.Success on success.
				if(C2SModule.inapp != null)
				{
					error = C2SModule.inapp.initialize(argInapp);
					if(error.getCode() != Code.Success)
					{
						current.initStatus = C2SModuleSocialInitStatus.None;
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
						return;
					}
				}
					
				error = C2SModule.push.initialize(argPush);
				if(error.getCode() != Code.Success)
				{
					current.initStatus = C2SModuleSocialInitStatus.None;
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
					return;
				}
					
				if(C2SModule.promotion != null)
				{
					error = C2SModule.promotion.initialize(argPromotion);
					if(error.getCode() != Code.Success)
					{
						current.initStatus = C2SModuleSocialInitStatus.None;
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
						return;
					}
				}
				else
				{
					error = C2SModule.hivePromotion.initialize(argHivePromotion);
					if(error.getCode() != Code.Success)
					{
						current.initStatus = C2SModuleSocialInitStatus.None;
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
						return;
					}
				}
				// The status becomes Initted and the PGS login starts only when inapp exists and
				// initializes synchronously; otherwise the status stays Progress at this point.
				// The login argument carries isAuthorized, autoLoginType and the device id, with
				// no handler.
				if(C2SModule.inapp != null && C2SModule.inapp.asyncInitialize == false)
				{
					current.initStatus = C2SModuleSocialInitStatus.Initted;
					
					C2SModuleArgument arg = new C2SModuleArgument();
					arg.put("isAuthorized", C2SModule.social.isAuthorized);
					arg.put("autoLoginType", C2SModule.social.autoLoginType);
					arg.put("did", ActiveUser.getDID());
					sns.PGSLoginProcInternal(arg, null);
				}	
			}
		});
	}

	static public C2SModuleError Show(String jsonString) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return Show(args, null);
	}
	
	static public C2SModuleError Show(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return Show(args, handler);
	}

	static public C2SModuleError Show(C2SModuleArgument args) {
		return Show(args, null);
	}
	
	/**
	 * Dispatches on "type". Every branch except adultAuth and notice queues the handler and
	 * completes it through the handler list. adultAuth and notice call the handler directly on the
	 * UI thread.
	 */
	static public C2SModuleError Show(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		if(args == null)
			args = new C2SModuleArgument();
		
		// With no handler, the result goes to the common delegate tagged SocialShow.
		if(handler == null)
		{
			handler = new C2SModuleCompletionHandler()
			{
				public void onComplete(C2SModuleArgument data, C2SModuleError error)
				{
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.SocialShow, data, error);
				}
			};
		}
		
		String type = args.getString("type");
		// The handler is pushed before the terms view opens, so its completion arrives later
		// through the handler list under SocialShow. A missing or empty redirectURL shows the
		// default terms page.
		if("terms".equals(type))
		{
			String redirectURL = args.getString("redirectURL");
			
			C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handler);
			if(redirectURL == null || redirectURL.length() == 0){
				social.libActiveUser.showUserAgreeTerms();
			}else{
				social.libActiveUser.showUserAgreeTerms(redirectURL);
			}
			
		}
		else if("adultAuth".equals(type))
		{
			// The call is refused only when both uid and vid are null; either one is enough. The
			// handler is not queued: the answer goes straight to it on the UI thread, with isAdult
			// true only for a Success code, the result message as description, and a null error in
			// both cases.
			String uid = AuthImpl.INSTANCE.getAccount().getUid();
			String vid = AuthImpl.INSTANCE.getAccount().getVid();
			if(uid == null && vid == null)
				return new C2SModuleError("Invalid argument.(uid is null, vid is null.)", Code.InvalidArg);
			
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			AuthImpl.INSTANCE.showAdultConfirm(new Auth.AuthAdultConfirmListener() {
				@Override
				public void onAuthAdultConfirm(@NotNull final ResultAPI result) {
					if(result.getCode() == ResultAPI.Code.Success){
						HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run(){
								C2SModuleArgument args = new C2SModuleArgument();
								args.put("type", "adultAuth");
								args.put("isAdult", true);
								args.put("description", result.getErrorMessage());
								
								handlerForCompletion.onComplete(args, null);
							}
						});

					}else{
						HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run(){
								C2SModuleArgument args = new C2SModuleArgument();
								args.put("type", "adultAuth");
								args.put("isAdult", false);
								args.put("description", result.getErrorMessage());
								
								handlerForCompletion.onComplete(args, null);
							}
						});
					}							
				}
			});
		}
		else if("notice".equals(type))
		{
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			// States are compared by value: CLOSE reports "close", UNSHOWN reports "unshown", and
			// any other state reports FailOperation with only "type" in the data.
			ActiveUser.NoticeShowPopupCBWithData cbListener = new ActiveUser.NoticeShowPopupCBWithData()
			{
				@Override
				public void noticeShowPopupCBWithData(final ActiveUser.POPUP_STATE state)
				{
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
							C2SModuleArgument args = new C2SModuleArgument();
							args.put("type", "notice");
							if(state.getValue() == ActiveUser.POPUP_STATE.CLOSE.getValue()) 
							{
								args.put("state", "close");
								handlerForCompletion.onComplete(args, null);
							}
							else if(state.getValue() == ActiveUser.POPUP_STATE.UNSHOWN.getValue())
							{
								args.put("state", "unshown");
								handlerForCompletion.onComplete(args, null);
							}
							else
							{
								handlerForCompletion.onComplete(args, new C2SModuleError("C2SSocialShow notice error", Code.FailOperation));
							}
						}
					});
		        }
			};
			social.libActiveUser.showNoticePopup(cbListener);
		}
		else if("requestPermission".equals(type))
		{
			// On API 23 and later, an earlier completed check pops the handler at once with
			// isChecked; otherwise the permission request runs first. Below API 23, isChecked is
			// reported as true right away, since runtime permission requests began with that
			// version.
			C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handler);
				
			boolean isShowPermissionStorage = args.getBoolean("permissionWriteExternalStorage");
			
			final C2SModuleArgument dataForCompletionHandler = new C2SModuleArgument();
			dataForCompletionHandler.put("type", "requestPermission");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(CheckPermission.INSTANCE.isChecked()) {
					dataForCompletionHandler.put("isChecked", CheckPermission.INSTANCE.isChecked());
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
				}else {
					if(isShowPermissionStorage) {
						CheckPermission.INSTANCE.setEnableRequestStoragePermission();
					}

					AuthImpl.INSTANCE.requestHivePermission(isShowPermissionStorage, new CheckPermission.RequestHivePermissionListener() {
						@Override
						public void onCompleteCheckPermission(int i) {
							// Only a listener result of 0 marks the check as done and pops the
							// handler; any other value leaves the handler on the list.
							if(i == 0) {
								CheckPermission.INSTANCE.checked();
								dataForCompletionHandler.put("type", "requestPermission");
								dataForCompletionHandler.put("isChecked", CheckPermission.INSTANCE.isChecked());
								C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
							}
						}
					});
				}
			} else {
				dataForCompletionHandler.put("isChecked", true);
				C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
			}
		}
		else if("requestPermissionList".equals(type))
		{
			// Every path below pops this handler exactly once, either right away for bad input or
			// an old OS, or from cbListener after ActiveUser answers.
			C2SModule.completionHandlerList.Push(C2SModuleApi.SocialShow, handler);

				
			final C2SModuleArgument dataForCompletionHandler = new C2SModuleArgument();
			dataForCompletionHandler.put("type", "requestPermissionList");
			ActiveUser.RequestPermissionCBWithData cbListener = new ActiveUser.RequestPermissionCBWithData()
			{
				@Override
				public void requestPermissionCBWithData(final REQUEST_PERMISSION_STATE state, final String GrantedData, final String DeniedData)
				{
					JSONObject jsonParcedGrantedData = null;
					JSONObject jsonParcedDeniedData = null;
					
					// Both strings are parsed; if parsing fails, the affected object stays null
					// and its list is reported as null. E.g. a granted string of
					// {"grantedList":["A","B"]} becomes String[]{"A","B"}, and an empty JSON array
					// becomes a zero-length array rather than null.
					if(state == REQUEST_PERMISSION_STATE.SUCCESS)
					{
						try {
							jsonParcedGrantedData = new JSONObject(GrantedData);
							jsonParcedDeniedData = new JSONObject(DeniedData);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dataForCompletionHandler.put("state", REQUEST_PERMISSION_STATE.SUCCESS);
						
						if(jsonParcedGrantedData != null && jsonParcedGrantedData.has("grantedList"))
						{
							try {
								String[] array = new String[jsonParcedGrantedData.getJSONArray("grantedList").length()];
								
								if(jsonParcedGrantedData.getJSONArray("grantedList").length() >= 1) {
					                for(int i = 0; i < jsonParcedGrantedData.getJSONArray("grantedList").length(); i++) {
					                	array[i] = jsonParcedGrantedData.getJSONArray("grantedList").getString(i);
					                }
								}
								dataForCompletionHandler.put("grantedList", array);
							} catch (Exception e) {
								e.printStackTrace();
								dataForCompletionHandler.put("grantedList", null);
							}
						}
						else
						{
							dataForCompletionHandler.put("grantedList", null);
						}
						if(jsonParcedDeniedData != null && jsonParcedDeniedData.has("deniedList"))
						{
							try {
								String[] array = new String[jsonParcedDeniedData.getJSONArray("deniedList").length()];
								
								if(jsonParcedDeniedData.getJSONArray("deniedList").length() >= 1) {
					                for(int i = 0; i < jsonParcedDeniedData.getJSONArray("deniedList").length(); i++) {
					                	array[i] = jsonParcedDeniedData.getJSONArray("deniedList").getString(i);
					                }
								}
								dataForCompletionHandler.put("deniedList", array);
							} catch (Exception e) {
								e.printStackTrace();
								dataForCompletionHandler.put("deniedList", null);
							}
						}
						else
						{
							dataForCompletionHandler.put("deniedList", null);
						}
						
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
					}
					else
					{
						// Any state other than SUCCESS is reported as ERROR with both lists null;
						// the error argument is still null, so callers must read "state".
						dataForCompletionHandler.put("state", REQUEST_PERMISSION_STATE.ERROR);
						dataForCompletionHandler.put("grantedList", null);
						dataForCompletionHandler.put("deniedList", null);
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
					}
		        }
			};
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// "requests" must hold only strings: ["A","B"] is sent to ActiveUser, while
				// ["A",5] or a missing key reports WRONG_TYPE_DATA without calling ActiveUser.
				Object[] permissionRequests = (Object[])args.getObject("requests");
				boolean err = false;
				if(permissionRequests != null)
				{
					JSONArray requestsArr = new JSONArray();
					
					for(Object obj : permissionRequests)
					{
						if(obj instanceof String == false)
						{
							err = true;
							break;
						}
						requestsArr.put((String) obj);
					}
					
					if(err == false)
					{
						JSONObject json = new JSONObject();
						try {
							json.put("requests", requestsArr);
						} catch (Exception e) {
							e.printStackTrace();
							json = null;
						}
						
						if(json == null)
						{
							dataForCompletionHandler.put("state", REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
							C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
						}
						else
						{
							// The valid list is sent as the JSON text {"requests":[...]};
							// cbListener pops the handler once ActiveUser answers.
							social.libActiveUser.requestUserPermissions(json.toString(), cbListener);
						}
					}
					else
					{
						dataForCompletionHandler.put("state", REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
					}
				}
				else
				{
					dataForCompletionHandler.put("state", REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
				}
			} else {
				dataForCompletionHandler.put("state", REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION);
				C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialShow, dataForCompletionHandler, null);
			}
		}
		else
		{
			// A missing or unknown type returns InvalidArg, and the handler is never called or
			// queued.
			return new C2SModuleError("type is missing", Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}
	
	static public C2SModuleError Info(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return Info(args, handler);
	}
	
	static public C2SModuleError Info(C2SModuleArgument args) {
		return Info(args, null);
	}
	
	static public C2SModuleError Info(String jsonString) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return Info(args, null);
	}
	
	static public C2SModuleError SendData(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return SendData(args, handler);
	}
	
	static public C2SModuleError SendData(C2SModuleArgument args) {
		return SendData(args, null);
	}
	
	static public C2SModuleError SendData(String jsonString) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return SendData(args, null);
	}
			
	
	/**
	 * Creates social if needed, so Info works before Initialize; the handler is not queued, and
	 * each branch calls it directly on the UI thread.
	 */
	static public C2SModuleError Info(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		
		if(social == null)
		{
			social = new C2SModuleSocial();
		}
		if(args == null)
			args = new C2SModuleArgument();
		
		if(handler == null)
		{
			handler = new C2SModuleCompletionHandler()
			{
				public void onComplete(C2SModuleArgument data, C2SModuleError error)
				{
					C2SModule.delegate.C2SModuleResult(C2SModuleApi.SocialInfo, data, error);
				}
			};
		}
		
		String type = args.getString("type");
		if("notice".equals(type))
		{
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			ActiveUser.NoticePopupInfoCBWithData cbListener = new ActiveUser.NoticePopupInfoCBWithData()
			{
				@Override
				public void noticePopupInfoCBWithData(final ActiveUser.SHOW_POPUP state, final String jsonParcedData)
				{		
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
							C2SModuleArgument args = new C2SModuleArgument();
							args.put("type", "notice");
							// For SHOW, the data string is parsed into a Gson JsonObject; a parse
							// failure or a non-object value reports FailOperation. NOT_SHOW
							// reports show false with null data, and any other state reports
							// FailOperation.
							if(state.getValue() == ActiveUser.SHOW_POPUP.SHOW.getValue()) 
							{
								JsonObject jsonOb = new JsonObject();
								
								try {
									jsonOb = new Gson().fromJson(jsonParcedData, JsonElement.class).getAsJsonObject();
								} catch (Exception e) {
									e.printStackTrace();
									handlerForCompletion.onComplete(args, new C2SModuleError("C2SSocialInfo notice jsonParcedData error", Code.FailOperation));
									return;
								}
								
								args.put("show", true);
								args.put("data", jsonOb);
								
								handlerForCompletion.onComplete(args, null);
							}
							else if(state.getValue() == ActiveUser.SHOW_POPUP.NOT_SHOW.getValue())
							{
								args.put("show", false);
								args.put("data", null);
								
								handlerForCompletion.onComplete(args, null);
							}
							else
							{
								handlerForCompletion.onComplete(args, new C2SModuleError("C2SSocialInfo notice error", Code.FailOperation));
							}
						}
					});
		        }
			};
			social.libActiveUser.getNoticePopupInfo(cbListener);
		}
		else if("permission".equals(type))
		{
			final C2SModuleCompletionHandler handlerForCompletion = handler;
			ActiveUser.PermissionViewDataCBWithData cbListener = new ActiveUser.PermissionViewDataCBWithData()
			{
				@Override
				public void permissionViewDataCBWithData(final String viewData)
				{		
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
							C2SModuleArgument args = new C2SModuleArgument();
							args.put("type", "permission");
							// An empty or null viewData reports only the type; otherwise the view
							// data string is passed on unparsed under "data".
							if(TextUtils.isEmpty(viewData)) 
							{
								args.put("type", "permission");
	
								handlerForCompletion.onComplete(args, null);
							}
							else if(!TextUtils.isEmpty(viewData))
							{
								args.put("type", "permission");
								args.put("data", viewData);
								
								handlerForCompletion.onComplete(args, null);
							}
							else
							{
								handlerForCompletion.onComplete(args, new C2SModuleError("C2SSocialInfo permission error", Code.FailOperation));
							}
						}
					});
		        }
			};
			
			social.libActiveUser.requestPermissionViewData(cbListener);
		}
		else
		{
			return new C2SModuleError("type is missing", Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}
	
	/**
	 * Only "funnelsLogs" is handled; the log goes to ActiveUser and the call completes
	 * synchronously, so the return value is the only result. A missing or empty optionTag is sent
	 * as "", while funnelsId is passed exactly as read, even when absent.
	 */
	static public C2SModuleError SendData(C2SModuleArgument args, C2SModuleCompletionHandler handler) 
	{	
		if(social == null)
			social = new C2SModuleSocial();
		
		if(args == null)
			args = new C2SModuleArgument();
		
		String type = args.getString("type");
		if("funnelsLogs".equals(type))
		{
			String funnelsId = args.getString("funnelsId");
			String optionTag;
			if(TextUtils.isEmpty(args.getString("optionTag")))
				optionTag = "";
			else
				optionTag = args.getString("optionTag");
			
			social.libActiveUser.sendFunnelsLogs(funnelsId, optionTag);
		}
		else
		{
			return new C2SModuleError("type is missing", Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}

	public void onResumeInternal()
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onPauseInternal()
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data)
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onStartInternal()
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onStopInternal()
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onRestartInternal()
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onWindowFocusChangedInternal(boolean hasFocus)
	{
		if(libActiveUser != null){
			
		}
	}
	
	public void onNewIntentInternal(Intent intent)
	{
		if(libActiveUser != null){

		}
	}
	
	public void onDestroyInternal()
	{
		if(libActiveUser != null){
			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	}
	
	/**
	 * Sets the server id and game language of ActiveUser.
	 * 
	 * @param jsonString arguments as JSON
	 */
	static public C2SModuleError SetGameInfo(String jsonString) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return SetGameInfo(args, null);
	}
	
	
	/**
	 * Sets the server id and game language of ActiveUser.
	 * 
	 * @param jsonString arguments as JSON
	 * @param handler not used
	 */
	static public C2SModuleError SetGameInfo(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument args = null;
		
		if(jsonString != null && !jsonString.isEmpty())
		{
			try 
			{
				args = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
			catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
			}
		}
		
		return SetGameInfo(args, handler);
	}
	
	/**
	 * Sets the server id and game language of ActiveUser.
	 * 
	 * @param args arguments
	 */
	static public C2SModuleError SetGameInfo(C2SModuleArgument args) {
		return SetGameInfo(args, null);
	}
	
	/**
	 * Sets the server id and game language of ActiveUser.
	 * 
	 * @param args arguments
	 * @param handler not used
	 */
	static public C2SModuleError SetGameInfo(C2SModuleArgument args, C2SModuleCompletionHandler handler) {
		// At least one of serverId, gameLanguage or vid must be non-empty, or InvalidArg is
		// returned; only serverId and gameLanguage are then applied to ActiveUser, each only when
		// non-empty. E.g. {"vid":"x"} passes the check and returns success without changing
		// ActiveUser.
		if(args == null)
			args = new C2SModuleArgument();
		
		if(social == null)
			social = new C2SModuleSocial();
		
		String serverId = args.getString("serverId");
		String gameLanguage = args.getString("gameLanguage");
		String vid = args.getString("vid");
		
		if(TextUtils.isEmpty(serverId)
				&& TextUtils.isEmpty(gameLanguage)
				&& TextUtils.isEmpty(vid)
				){
			return new C2SModuleError("Invalid argument." , Code.InvalidArg);
		}
			
		if(!TextUtils.isEmpty(serverId))
		{
			if(social.libActiveUser == null){
				return new C2SModuleError("ActiveUser need initialize." , Code.FailOperation);
			}
			social.libActiveUser.setServerId(serverId);
		}
		if(!TextUtils.isEmpty(gameLanguage))
		{
			if(social.libActiveUser == null){
				return new C2SModuleError("ActiveUser need initialize." , Code.FailOperation);
			}
			social.libActiveUser.setGameLanguage(gameLanguage);
		}

		return new C2SModuleError();
	}
	
		
	/**
	 * It is to retrieve country information.
	 *
	 * @return country string value
	 */
	public static String GetHiveCountryCode(){
		// Returns "UNKNOWN" until social exists, which Initialize, Info, SendData or SetGameInfo
		// creates; after that it reads the country from the configuration singleton.
		if(social == null){
			return "UNKNOWN";
		}else{
			return ConfigurationImpl.INSTANCE.getHiveCountry();
		}
	}
	
	/**
	 * colors holds one packed ARGB int per pixel in row order, so it needs width times height
	 * entries; a 2 by 2 bitmap needs 4 ints.
	 */
	public static Bitmap createBitmap(int[] colors, int BitmapWidth, int BitmapHeight) {
		return Bitmap.createBitmap(colors, BitmapWidth, BitmapHeight, Bitmap.Config.ARGB_8888);
	}
}
