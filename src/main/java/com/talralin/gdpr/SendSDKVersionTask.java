package com.talralin.gdpr;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/** Reports the ADX SDK version and the app's package to the server ("/ADXGDPR/sdkVersion"); the reply is not used. */
public class SendSDKVersionTask extends AsyncTask<Context, Void, Void> {
    @Override
    protected Void doInBackground(Context... contexts) {
        try {
            Context context = contexts[0];
            // A null context sends an empty package instead of failing. No context at all throws
            // on the index, and that is swallowed like a network error.
            CheckInEEATask.post("sdkVersion", new JSONObject()
                    .put("sdk_version", ADXGDPR.ADX_SDK_VERSION)
                    .put("package", context != null ? context.getPackageName() : ""));
        } catch (Exception e) {
            // The report is best effort.
        }
        return null;
    }
}
