package com.daldavel.security;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

public class Hercules {
	public static final int mVersion = 20200410;
	public static String mUniqueUserId = "";
	
	public static String getXigncodeVersion() {
		String ret = "";
		try {
			Class xigncodeClientClass = Class.forName("com.wellbia.xigncode.XigncodeClient");
			if (xigncodeClientClass == null) {
				return ret;
			}
			Object xigncodeClient = xigncodeClientClass.getMethod("getInstance").invoke(null);
			Field mXigncodeClientField = xigncodeClientClass.getDeclaredField("mXigncodeClient");
			mXigncodeClientField.setAccessible(true);
			Object mXigncodeClient = mXigncodeClientField.get(xigncodeClient);
			if (mXigncodeClient == null) {
				return ret;
			}
			Class mXigncodeClientClass = mXigncodeClient.getClass();
			Method zcwave_getRevisionMethod = mXigncodeClientClass.getDeclaredMethod("ZCWAVE_GetRevision");
			zcwave_getRevisionMethod.setAccessible(true);
			int revision = (Integer) zcwave_getRevisionMethod.invoke(mXigncodeClient);
			if (revision <= 0) {
				return ret;
			}
			ret = "Rev:" + revision;
			Field jarVersionField = mXigncodeClientClass.getDeclaredField("JAR_VERSION");
			jarVersionField.setAccessible(true);
			int jarVersion = jarVersionField.getInt(mXigncodeClient);
			ret += " Sdk:" + jarVersion;
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static void submitXigncodeLog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
			}
		}).start();
	}

	public static String getUniqueInstanceId(Activity activity) {
		if (mUniqueUserId == null || mUniqueUserId.equals("")) {
			mUniqueUserId = activity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE).getString("unique-instance-id", ""); 
			if (mUniqueUserId == null || mUniqueUserId.equals("")) {
				// Derive a 12-digit id from a random UUID, formatted as XXXX-XXXX-XXXX
				String uuid = UUID.randomUUID().toString();
				long id = Long.parseLong(uuid.substring(0, 8) + uuid.substring(9, 13), 16);
				id = Math.abs(id % 1000000000000L);
				uuid = String.format(Locale.US, "%012d", id);
				mUniqueUserId = uuid.substring(0, 4) + "-" + uuid.substring(4, 8) + "-" + uuid.substring(8, 12);
				activity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE).edit().putString("unique-instance-id", mUniqueUserId).apply();
			}
		}
		return mUniqueUserId;
	}
	
	public static byte[] HttpRequest(String url, byte[] data) {
		byte[] result = null;
		try {
			URL uri = new URL(url);
			HttpURLConnection http = (HttpURLConnection)uri.openConnection();
			try {
				http.setDoOutput(true);
				http.setUseCaches(false);
				http.setDefaultUseCaches(false);
				if (data == null) {
					http.setRequestMethod("GET");
				}
				else {
					http.setRequestMethod("POST");
					http.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream outStream = http.getOutputStream();
					outStream.write(data);
					outStream.close();
				}
				InputStream inStream = http.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int bytesRead = -1;
				while ((bytesRead = inStream.read(buffer)) >= 0) {
					outStream.write(buffer, 0, bytesRead);
				}
				result = outStream.toByteArray();
				inStream.close();
				outStream.close();
			}
			finally {
				http.disconnect();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getAppguardVersion() {
		String ret = "";
		try {
			Class appGuardClientClass = Class.forName("com.inca.security.AppGuard.AppGuardClient");
			if (appGuardClientClass == null) {
				return ret;
			}
			Method getVersionMethod = appGuardClientClass.getDeclaredMethod("getVersion");
			Object appGuardClient = appGuardClientClass.newInstance();
			ret = (String) getVersionMethod.invoke(appGuardClient);
			if (ret == null) {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
		try {
			Class mAppGuardSdkVersionClass = Class.forName("com.inca.security.AppGuard.Sdk.Version");
			Field sdkVersionField = mAppGuardSdkVersionClass.getField("SDK_VERSION");
			int sdkVersion = sdkVersionField.getInt(null);
			ret += " Sdk:" + String.format("%x", sdkVersion);
			Class mAppGuardExtraVersionClass = Class.forName("com.inca.security.AppGuard.Extra.Version");
			Field extraVersionField = mAppGuardExtraVersionClass.getField("EXTRA_VERSION");
			int extraVersion = extraVersionField.getInt(null);
			ret += " Extra:" + String.format("%x", extraVersion);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public static void setAppguardUserId(String usrId) {
		try {
			Class mAppGuardSdkVersionClass = Class.forName("com.inca.security.AppGuard.Sdk.Version");
			if (mAppGuardSdkVersionClass != null) {
				return;
			}
		} catch (Exception e) {
		}
		try {
			Class appGuardClientClass = Class.forName("com.inca.security.AppGuard.AppGuardClient");
			if (appGuardClientClass != null) {
				Method setUserIdMethod = appGuardClientClass.getDeclaredMethod("setUserId", String.class);
				Object appGuardClient = appGuardClientClass.newInstance();
				setUserIdMethod.invoke(appGuardClient, usrId);
			}
		} catch (Exception e) {
		}
	}
}
