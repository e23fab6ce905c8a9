package com.galvivo.authv4;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Facebook's sign-in: the access token it gave the app for the user's Facebook id (null: none). */
@Implements(AccessToken.class)
public class ShadowFacebookSignIn {
    /**
     * Tests set this before the code asks for a token; null makes getCurrentAccessToken answer no
     * token.
     */
    public static String userId;

    @Implementation
    public static AccessToken getCurrentAccessToken() {
        // The token string is built from the user id, so each id gives its own token.
        return userId == null ? null : new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                null, null, null, null, null, null, null);
    }
}
