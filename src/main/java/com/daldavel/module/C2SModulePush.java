/*
 * Bridges a push-notification library to the module API, with settings read and written through
 * the shared push.libPush instance. A constructor configures that instance from flags, and
 * initialize() starts it. Each static entry point (Register, Unregister, Description) has four
 * overloads: the JSON-string ones parse into a C2SModuleArgument and forward to the
 * argument-plus-handler form, which does the work. Errors in input come back synchronously as the
 * return value. Success is reported later by posting the completion handler to the UI thread of
 * the most recent activity, while an empty C2SModuleError is returned at once.
 */
package com.daldavel.module;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.push.Push;
import com.daldavel.module.push.PushCallback;
import com.galvivo.HiveActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2SModulePush extends C2SModule {
	private class FnPushCallback implements PushCallback {

		@Override
		public void onReceivedGCMPush(int type, int noticeId) {
			
		}
		
		@Override
		public void onReceivedLocalPush(int type, int noticeId) {
			
		}
	}

	public Push libPush = null;

	public C2SModulePush(C2SModuleArgument arg) {
		// Each flag is read from the argument map by name; the resulting values are applied to the
		// library only after Push.getInstance below.
		boolean useTestServer = arg.getBoolean("useStaging");
		
		/*Amazon, JPush*/
		boolean useThirdPartyPush = arg.getBoolean("useJpush");
		// Third-party push is enabled if any of the three flags is true; later flags are read only
		// while the earlier ones are false.
		if(!useThirdPartyPush){
			useThirdPartyPush = arg.getBoolean("useAmazonPush");
			if(!useThirdPartyPush){
				useThirdPartyPush = arg.getBoolean("useThirdPartyPush");
			}
		}
		
		/*ExtendsSenderIDs*/
		String[] extendsIdList = null;
		Object[] tempIdList = (Object[]) arg.getObject("senderIdList");
		// Only the leading run of String entries is copied, and copying stops at the first
		// non-String. The array keeps the full input length, so ["a","b",5,"c"] yields
		// ["a","b",null,null]. A null input list is passed on as null.
		if (tempIdList != null) {
			extendsIdList = new String[tempIdList.length];
			int idx = 0;			
			for (Object obj : tempIdList) {
				if (obj instanceof String) {
					extendsIdList[idx] = (String) obj;
					idx++;
				} else {
					break;
				}
			}
		}
		
		libPush = Push.getInstance(HiveActivity.INSTANCE.getRecentActivity());
		libPush.setUseTestServer(useTestServer);
		libPush.setUseThirdPartyPush(useThirdPartyPush);
		libPush.setExtendsSenderIDs(extendsIdList);
	}

	/**
	 * Acquires the library instance without applying any configuration; the flag argument is not
	 * read.
	 */
	public C2SModulePush(boolean flag) {
		libPush = Push.getInstance(HiveActivity.INSTANCE.getRecentActivity());
	}

	public C2SModuleError initialize(C2SModuleArgument arg) {
		boolean showLog = arg.getBoolean("showLog");
		
		// The library is started before logging is set and the callback handler is registered, so
		// this method must run after a constructor has set libPush.
		libPush.start();
		libPush.setLogged(showLog);

		libPush.registerCallbackHandler(new FnPushCallback());

		return new C2SModuleError();
	}
	
	/**
	 * A null or empty string leaves arg null, which the main overload replaces with an empty
	 * argument that then fails the pushId check. Any parse exception is returned as
	 * InvalidJsonFormat without calling a handler.
	 */
	public static C2SModuleError Register(String jsonString) {
		C2SModuleArgument arg = null;
		try {
			if(jsonString != null && !jsonString.isEmpty()) {
				arg = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
		}
		catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		
		return Register(arg, null);
	}

	public static C2SModuleError Register(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if(jsonString != null && !jsonString.isEmpty()) {
				arg = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
		}
		catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}

		return Register(arg, handler);
	}
	
	public static C2SModuleError Register(C2SModuleArgument arg) {
		return Register(arg, null);
	}

	/**
	 * Schedules a local notification from the argument. Both "pushId" and "after" are required,
	 * and a missing one returns InvalidArg immediately without invoking the handler. On success
	 * the handler receives the same argument object unchanged.
	 */
	public static C2SModuleError Register(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		// Without a caller-supplied handler, the result goes to the shared delegate tagged as
		// PushRegister.
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {

				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushRegister, arg, error);
				}
			};
		}
		
		if (arg.getObject("pushId") != null) {
			if (arg.getObject("after") == null) {
				return new C2SModuleError("after is missing", C2SModuleError.Code.InvalidArg);
			}
		}
		else {
			return new C2SModuleError("pushId is missing", C2SModuleError.Code.InvalidArg);
		}
		
		final C2SModuleArgument argf = arg;
		final C2SModuleCompletionHandler handlerf = handler;
		
		// Optional keys that are absent are still read and placed in the bundle, with whatever
		// default these getters return.
		final int noticeId = arg.getInteger("pushId");
		final long after = arg.getLong("after");
		final String title = arg.getString("title");
		final String msg = arg.getString("message");
		final String sound = arg.getString("sound");
		final String bigmsg = arg.getString("bigMessage");
		final String ticker = arg.getString("ticker");
		final String type= arg.getString("type");
		final String icon = arg.getString("icon");
		final String active = arg.getString("active");
		final String broadcastAction = arg.getString("broadcastAction");
		
		/*IntegrationBucket*/
		final int buckettype = arg.getInteger("bucketType");
		final int bucketsize = arg.getInteger("bucketSize");
		
		/*BigPicture*/
		final String bigpicturePath = arg.getString("bigPicture");
		
		/*IconColor*/
		final int color = arg.getInteger("iconColor");

		// The bundle keys differ from the argument keys (for example "pushId" becomes "noticeID"
		// and "message" becomes "msg"), so the two sets of names must be changed together with the
		// library that reads the bundle.
		Bundle b = new Bundle();
		b.putInt("noticeID", noticeId);
		b.putString("title", title);
		b.putString("msg", msg);
		b.putString("bigmsg", bigmsg);
		b.putString("ticker", ticker);
		b.putString("type", type);

		b.putString("icon", icon);
		b.putString("sound", sound);
		b.putString("active", active);

		b.putLong("after", after);
		b.putString("broadcastAction", broadcastAction);
		
		/*IntegrationBucket*/
		b.putInt("buckettype", buckettype);
		b.putInt("bucketsize", bucketsize);
		
		/*BigPicture*/
		b.putString("bigpicture", bigpicturePath);
		
		/*IconColor*/
		JSONObject color_json = new JSONObject();
		// iconColor is split as packed 0xRRGGBB, and any bits above bit 23 are dropped. For
		// example 0x336699 gives r=51, g=102, b=153.
		int color_r= (color & 0xff0000) >> 16;
		int color_g = (color & 0x00ff00) >> 8;
		int color_b = (color & 0x0000ff);
		try {
			color_json.put("r", color_r);
			color_json.put("g", color_g);
			color_json.put("b", color_b);
		} catch (Exception e) {
			e.printStackTrace();
		}
		b.putString("icon_color", color_json.toString());

		// Registration with the library happens on the calling thread before the completion is
		// posted, so the handler runs only after the bundle has been handed over.
		push.libPush.registerLocalpush(b);

		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				handlerf.onComplete(argf, null);
			}
		});
		return new C2SModuleError();
	}
	
	public static C2SModuleError Unregister(String jsonString) {
		C2SModuleArgument arg = null;
		try {
			if(jsonString != null && !jsonString.isEmpty()) {
				arg = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
		}
		catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		
		return Unregister(arg, null);
	}

	public static C2SModuleError Unregister(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if(jsonString != null && !jsonString.isEmpty()) {
				arg =  gson.fromJson(jsonString, C2SModuleArgument.class);
			}
		}
		catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}

		return Unregister(arg, handler);
	}
	
	public static C2SModuleError Unregister(C2SModuleArgument arg) {
		return Unregister(arg, null);
	}

	/**
	 * Cancels one or more local notifications by "pushId", which may be a single Integer, Double
	 * or numeric String, or an array of ids. The handler always receives the cancelled ids under
	 * "pushId" as a collection of ints.
	 */
	public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {

				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushUnregister, arg, error);
				}
			};
		}
		
		// pushId is read twice: once as a plain object for the single-id case and once cast to an
		// array. For a scalar the array cast throws, which is caught and logged, leaving idList
		// null.
		Object singleId = null;
		try {
			singleId = arg.getObject("pushId");
		}
		catch (ClassCastException e) {
			Log.d("Push", "Unregister pushId parse fail.");
		}
		
		Object[] idList = null; 
		int count = 0;
		try {
			idList = (Object[])arg.getObject("pushId");
			if (idList != null) {
				count = idList.length;
			}
		}
		catch (ClassCastException e) {
			Log.d("Push", "Unregister pushIdList parse fail.");
		}
		
		// InvalidArg is returned only when pushId is absent. An empty array gets past this check
		// with count 0, so it falls to the single-id branch, where the array matches no scalar
		// type and yields "idList type is invalid".
		if (singleId == null && idList == null) {
			return new C2SModuleError("idList is missing", C2SModuleError.Code.InvalidArg);
		}
		
		if (count > 0) {
			if (idList instanceof Object[]) {
				for (Object id : idList) {
					// Numbers parsed from JSON may arrive as Double or Float; intValue()
					// truncates, so 7.9 cancels id 7. Any other element is cast to Integer and
					// throws ClassCastException if it is not one.
					if (id instanceof Double) {
						push.libPush.unRegisterLocalpush(((Double)id).intValue());
					}
					else if(id instanceof Float) {
						push.libPush.unRegisterLocalpush(((Float)id).intValue());
					}
					else {
						push.libPush.unRegisterLocalpush((Integer) id);
					}
				}
			}
			else {
				return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
			}
			
			// Final copies are needed because the anonymous Runnable can only capture effectively
			// final locals.
			final Object[] idListf = idList;
			final C2SModuleCompletionHandler handlerf = handler;
			
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The id list is rebuilt on the UI thread from the original array, converting
					// Doubles the same way as the cancellation loop above.
					ArrayList<Integer> idList = new ArrayList<Integer>();
					for (Object idObj : idListf) {
						if (idObj instanceof Double) {
							idList.add(((Double)idObj).intValue());
						}
						else {
							idList.add((Integer) idObj);
						}
					}
					
					C2SModuleArgument ret = new C2SModuleArgument();
					ret.put("pushId", idList);
					handlerf.onComplete(ret, null);
				}
			});
		}
		else {
			if (singleId instanceof Integer) {
				push.libPush.unRegisterLocalpush((Integer) singleId);
				final Object singleIdf = singleId;
				final C2SModuleCompletionHandler handlerf = handler;
				
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						C2SModuleArgument ret = new C2SModuleArgument();
						ret.put("pushId", new Object[] { (Integer) singleIdf });
						handlerf.onComplete(ret, null);
					}
				});
			}
			else if (singleId instanceof Double) {
				push.libPush.unRegisterLocalpush(((Double) singleId).intValue());
				final Object singleIdf = singleId;
				final C2SModuleCompletionHandler handlerf = handler;
				
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						C2SModuleArgument ret = new C2SModuleArgument();
						ret.put("pushId", new Object[] { ((Double) singleIdf).intValue() });
						handlerf.onComplete(ret, null);
					}
				});
			}
			else if (singleId instanceof String) {
				// The string must parse as a decimal int; otherwise Integer.parseInt throws
				// NumberFormatException out of this method before anything is posted.
				push.libPush.unRegisterLocalpush(Integer.parseInt((String) singleId));
				final Object singleIdf = singleId;
				final C2SModuleCompletionHandler handlerf = handler;
				
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						C2SModuleArgument ret = new C2SModuleArgument();
						ret.put("pushId", new Object[] { Integer.parseInt((String) singleIdf) });
						handlerf.onComplete(ret, null);
					}
				});
			}
			else {
				return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
			}
		}

		return new C2SModuleError();
	}
	
	public static C2SModuleError Description(String jsonString) {
		C2SModuleArgument arg = null;
		try {
			if(jsonString != null && !jsonString.isEmpty()) {
				arg = gson.fromJson(jsonString, C2SModuleArgument.class);
			}
		}
		catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}
		
		return Description(arg, null);
	}

	public static C2SModuleError Description(String jsonString, C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;
		try {
			if(jsonString != null && !jsonString.isEmpty()) {
				arg =  gson.fromJson(jsonString, C2SModuleArgument.class);
			}
		}
		catch (Exception e) {
			return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
		}

		return Description(arg, handler);
	}
	
	public static C2SModuleError Description(C2SModuleArgument arg) {
		return Description(arg, null);
	}

	/**
	 * Reads the push settings, applies any keys present in the argument, then writes the stored
	 * state back into that same argument object along with the registration token. It then posts
	 * the argument to the handler.
	 */
	public static C2SModuleError Description(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			handler = new C2SModuleCompletionHandler() {

				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushDescription, arg, error);
				}
			};
		}

		boolean bPush = false;
		boolean bSound = false;
		boolean bVibrate = false;
		boolean bNotice = false;
		boolean bNightMsg = false;
		int tempValue;

		// The library encodes push as 3 for on and 2 for off, and the notice and night agreements
		// as 1/0. Only the value 3 counts as push enabled here.
		int tempPush = push.libPush.getPush();
		int tempSound = push.libPush.getSound();
		int tempVibrate = push.libPush.getVib();
		int noticeAgree = 0;
		int tempNightMsg = 0;
		if (tempPush == 3) {
			bPush = true;
		}

		noticeAgree = push.libPush.getAgreeNotice();
		if (noticeAgree == 1) {
			bNotice = true;
		}

		tempNightMsg = push.libPush.getAgreeNight();
		if (tempNightMsg == 1) {
			bNightMsg = true;
		}
		
		boolean bOperationGCM = false;
		boolean bOperationLocal = false;
		bOperationGCM = push.libPush.getOperationGCMPushOnRunning();
		bOperationLocal = push.libPush.getOperationLocalPushOnRunning();

		// Keys that are absent keep the value read from the library. This makes a request with no
		// keys a pure query.
		if (arg.containsKey("usePush")) {
			bPush = arg.getBoolean("usePush");
		}

		if (arg.containsKey("sound")) {
			bSound = arg.getBoolean("sound");
			// Sound and vibration are written immediately as 3 (on) or 2 (off) whenever their key
			// is present, even if unchanged.
			tempValue = (bSound ? 3 : 2);
			push.libPush.setSound(tempValue);
		}

		if (arg.containsKey("vibrate")) {
			bVibrate = arg.getBoolean("vibrate");
			tempValue = (bVibrate ? 3 : 2);
			push.libPush.setVib(tempValue);
		}
		
		/*OperationTime*/
		if (arg.containsKey("operationGCM")) {
			bOperationGCM = arg.getBoolean("operationGCM");
			push.libPush.setOperationGCMPushOnRunning(bOperationGCM);
		}
		
		if (arg.containsKey("operationLocal")) {
			bOperationLocal = arg.getBoolean("operationLocal");
			push.libPush.setOperationLocalPushOnRunning(bOperationLocal);
		}
		
		if (arg.containsKey("useNotice")) {
			bNotice = arg.getBoolean("useNotice");
		}
		
		if (arg.containsKey("useNight")) {
			bNightMsg = arg.getBoolean("useNight");
		}

		// Push and agreement values are written only when they differ from the stored ones. The
		// two agreements are always written together through setAgree, so changing one resends the
		// other's current value.
		int _currentPush = ((bPush==true) ? 3 : 2);
		int _currentNoticeAgree = ((bNotice==true) ? 1 : 0);
		int _currentNightMsg = ((bNightMsg==true) ? 1 : 0);

		if (_currentPush != push.libPush.getPush()) {
			push.libPush.setPush(_currentPush);
		}
		
		if (_currentNoticeAgree != push.libPush.getAgreeNotice() || _currentNightMsg != push.libPush.getAgreeNight()) {
			push.libPush.setAgree(_currentNoticeAgree, _currentNightMsg);
		}

		// Everything is re-read from the library instead of echoing the requested values, so the
		// response reflects what the library actually stored.
		tempSound = push.libPush.getSound();
		tempVibrate = push.libPush.getVib();
		tempPush = push.libPush.getPush();
		
		bPush = tempPush == 3;
		
		bNotice = push.libPush.getAgreeNotice() == 1;
		bNightMsg = push.libPush.getAgreeNight() == 1;
		bOperationGCM = push.libPush.getOperationGCMPushOnRunning();
		bOperationLocal = push.libPush.getOperationLocalPushOnRunning();
		// Sound and vibration count as enabled for stored value 1 or 3, which is wider than the
		// 3/2 values written above.
		bSound = tempSound == 1 || tempSound == 3;
		bVibrate = tempVibrate == 1 || tempVibrate == 3;

		arg.putData("usePush", bPush);
		arg.putData("useNotice", bNotice);
		arg.putData("useNight", bNightMsg);
		arg.putData("sound", bSound);
		arg.putData("vibrate", bVibrate);
		arg.putData("operationGCM", bOperationGCM);
		arg.putData("operationLocal", bOperationLocal);
		arg.putData("pushToken", push.libPush.getRegistrationId());
		
		final C2SModuleArgument argf = arg;
		final C2SModuleCompletionHandler handlerf = handler;
		
		HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				handlerf.onComplete(argf, null);
			}
		});
		return new C2SModuleError();
	}

	/**
	 * The activity lifecycle hooks below take no action for this module.
	 */
	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	public void onStartInternal() {
	}

	@Override
	public void onStopInternal() {
	}

	@Override
	public void onRestartInternal() {
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}
	
	@Override
	public void onDestroyInternal() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		
	}
}
