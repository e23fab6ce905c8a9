package com.galvivo.push;

import com.google.firebase.FirebaseApp;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.Metadata;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Firebase's token service, which would ask Google's servers: it hands out a token of its own for the
 * sender ids asked, and keeps which sender ids were asked. Needs instrumentedPackages "com.google.firebase.iid".
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {
    /** The sender ids of each token asked for, oldest first. */
    public static final List<String> asked = new CopyOnWriteArrayList<>();

    /**
     * A token depends only on the sender ids, so a test can work out which token should reach the
     * server.
     */
    public static String tokenFor(String senderIds) {
        return "fcm-token-for-" + senderIds;
    }

    /**
     * Does nothing, so the nulls passed by getInstance are never used.
     */
    @Implementation
    protected void __constructor__(FirebaseApp app, Metadata metadata, Executor taskExecutor, Executor fileExecutor,
            Provider<UserAgentPublisher> userAgent, Provider<HeartBeatInfo> heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected static FirebaseInstanceId getInstance(FirebaseApp app) {
        // Built through the shadowed constructor above, with none of Firebase's own setup and no
        // network.
        return Shadow.newInstance(FirebaseInstanceId.class,
                new Class<?>[] {FirebaseApp.class, Metadata.class, Executor.class, Executor.class, Provider.class, Provider.class, FirebaseInstallationsApi.class},
                new Object[] {app, null, null, null, null, null, null});
    }

    @Implementation
    protected String getToken(String senderIds, String scope) {
        // Recorded on every call, repeats included, before the token is handed out.
        asked.add(senderIds);
        return tokenFor(senderIds);
    }
}
