package com.galvivo.authv4;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's Google Play services: the Google account signed in on the device (null: none). */
@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {
    /**
     * A static field, so it is shared by every test in the JVM. Set it before the code under test
     * asks for the account.
     */
    public static GoogleSignInAccount account;

    /** The user signs in to Google on the device with this account id. */
    public static void signIn(String id) throws Exception {
        // expirationTime is Long.MAX_VALUE / 1000, so read as seconds and scaled by 1000 it still
        // fits in a long.
        account = GoogleSignInAccount.zaa(new JSONObject().put("id", id).put("tokenId", "id-token-" + id)
                .put("expirationTime", String.valueOf(Long.MAX_VALUE / 1000)).put("obfuscatedIdentifier", id)
                .put("grantedScopes", new JSONArray()).toString());
    }

    @Implementation
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Every context gets the same account.
        return account;
    }
}
