package com.talralin.gdpr;

import android.os.AsyncTask;

import com.prilerex.hivecore.Configuration;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks the server whether the user is in the EEA, from the device's country, and answers on the main
 * thread: in the EEA (or a country the server cannot place), not in the EEA, or the check failed.
 * The address is the configured server (hivecore Configuration.serverUrl) + "/ADXGDPR/checkInEEA".
 */
public class CheckInEEATask extends AsyncTask<Void, Void, ADXGDPR.ADXLocate> {
    public interface CheckInEEAListener {
        void onResult(ADXGDPR.ADXLocate locate);
    }

    private final CheckInEEAListener mListener;

    public CheckInEEATask(CheckInEEAListener listener) {
        mListener = listener;
    }

    @Override
    protected ADXGDPR.ADXLocate doInBackground(Void... voids) {
        try {
            // The country is the default locale's region code, not a location fix.
            JSONObject reply = post("checkInEEA", new JSONObject().put("country", Locale.getDefault().getCountry()));
            // getBoolean throws when "eea" is missing or not a boolean. That counts as a failed
            // check, not as outside the EEA.
            return reply.getBoolean("eea") ? ADXGDPR.ADXLocate.ADXLocateInEEAorUnknown : ADXGDPR.ADXLocate.ADXLocateNotEEA;
        } catch (Exception e) {
            // Network, HTTP-status and JSON errors all end here as ADXLocateCheckFail.
            return ADXGDPR.ADXLocate.ADXLocateCheckFail;
        }
    }

    @Override
    protected void onPostExecute(ADXGDPR.ADXLocate locate) {
        mListener.onResult(locate);
    }

    /** POSTs a JSON body to the ADXGDPR path of the configured server and returns the JSON reply. */
    static JSONObject post(String name, JSONObject body) throws Exception {
        // serverUrl is joined with no separator check; a trailing slash would give "//ADXGDPR".
        HttpURLConnection http = (HttpURLConnection) new URL(Configuration.serverUrl + "/ADXGDPR/" + name).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status outside 200–299 throws: 304 / 100 is 3. getResponseCode also sends the
            // request if not yet sent.
            if (http.getResponseCode() / 100 != 2) {
                throw new Exception("HTTP " + http.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 only at end of stream, so a read of 0 bytes just loops.
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            // The reply is decoded as UTF-8 whatever charset the server declares. A body that is
            // not JSON throws JSONException.
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // disconnect runs on every path, including the HTTP-status throw.
            http.disconnect();
        }
    }
}
