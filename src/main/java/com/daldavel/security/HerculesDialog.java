package com.daldavel.security;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class HerculesDialog extends Dialog {
	public static Activity mActivity;
	private MyWebView mWebView = null;
	private static String mURL = null;
	private static HerculesDialog mDialog = null;
	private static String mUserID;
	private static String mUserPW;
	private static String mSession;
	
	private static class MyWebView extends WebView {
		public MyWebView(Context context) {
			super(context);
		}
			
		private boolean clicked = false;
			
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean ret = super.onTouchEvent(event);
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				clicked = true;
			}
			else if (action == MotionEvent.ACTION_UP && clicked == true) {
				clicked = false;
				performClick();
			}
			return ret;
		}
			
		@Override
		public boolean performClick() {
			super.performClick();
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		mWebView = new MyWebView(mActivity);
		
		RelativeLayout.LayoutParams RLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(RLP);

		ViewGroup.LayoutParams LP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addContentView(mWebView, LP);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface( mDialog, "AndroidWebKit" );
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setBackgroundColor(0xFF282823);
		
		final String USER_ID = loadProp("user-id");
		final String SESSION = loadProp("session");
		final String postData = USER_ID + "\n" + SESSION;
		mWebView.setWebViewClient(new WebViewClient() {
			@Override  
		      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				message("The connection to the server failed!\nPlease try again later.");
				mWebView.loadUrl("about:blank");
				// Retry loading the page after a short delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mWebView.postUrl(mURL + Hercules.mVersion, postData.getBytes());
					}
				}, 4000);
		      }
			
			@TargetApi(23)
			@Override
		      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
		      }
		});

		mWebView.postUrl(mURL + Hercules.mVersion, postData.getBytes());
	}
	
	private HerculesDialog() {
		super(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
	    setCancelable(false);            
	    setCanceledOnTouchOutside(false);        
	}

	@JavascriptInterface
	public static void setUserInfo(final String id, final String pw, final String session) {
		mUserID = (id != null ? id : "");
		mUserPW = (pw != null ? pw : "");
		mSession = (session != null ? session : "");
		saveProp("user-id", mUserID);
		saveProp("session", mSession);
		close();
	}

	public static void start(int level) {
		if (level < 1) {
			saveProp("user-id", "");
		}
		if (level < 2) {
			saveProp("session", "");
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDialog = new HerculesDialog();
				mDialog.show();
			}
		});
	}
	
	private static void message(final String msg) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private static void close() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});
	}

	private static void saveProp(final String key, final String value) {
		mActivity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
	
	private static String loadProp(final String key) {
		String ret = mActivity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE).getString(key, "");
		return ret != null ? ret : "";
	}
}
