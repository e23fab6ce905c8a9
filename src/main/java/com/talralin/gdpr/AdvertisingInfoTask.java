package com.talralin.gdpr;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id info off the main thread and hands it to the listener on the main thread.
 * The info is null when it cannot be read (no Play services, an error), which ADXGDPR counts as
 * limited ad tracking.
 */
public class AdvertisingInfoTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {
    public interface AdvertisingInfoListener {
        void onInfoReceived(AdvertisingIdClient.Info info);
    }

    private final AdvertisingInfoListener mListener;

    public AdvertisingInfoTask(AdvertisingInfoListener listener) {
        mListener = listener;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Context... contexts) {
        try {
            // execute must be given a context. With none, the index throws, and that is caught
            // like any other failure.
            return AdvertisingIdClient.getAdvertisingIdInfo(contexts[0]);
        } catch (Exception e) {
            // Every failure gives null, never an exception, so the listener always gets called.
            return null;
        }
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info info) {
        // This runs on the main thread, so the listener may touch views.
        mListener.onInfoReceived(info);
    }
}
