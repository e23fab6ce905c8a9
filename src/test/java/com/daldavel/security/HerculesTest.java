package com.daldavel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** The Hercules helpers the native side calls: the saved instance id and the raw HTTP request. */
@RunWith(RobolectricTestRunner.class)
public class HerculesTest {
    @Test
    public void uniqueInstanceIdIsTwelveDigitsAndSaved() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An empty value clears the cached id, so the call must read or make one.
        Hercules.mUniqueUserId = "";
        String id = Hercules.getUniqueInstanceId(activity);
        // Twelve digits in three groups of four, e.g. "1234-5678-9012".
        assertTrue(id, id.matches("\\d{4}-\\d{4}-\\d{4}"));
        // The cache is cleared again: the same id must come from what was saved on the device.
        Hercules.mUniqueUserId = "";
        assertEquals(id, Hercules.getUniqueInstanceId(activity));
    }

    @Test
    public void httpRequestReturnsTheReplyBytesOrNull() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            byte[] page = Hercules.HttpRequest(server.baseUrl() + "/Hercules/20200410", "1001\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(new String(page, StandardCharsets.UTF_8).contains("\"1001\""));
            // An unknown path gives null, not an error page's bytes.
            assertNull(Hercules.HttpRequest(server.baseUrl() + "/Hercules/none", new byte[0]));
        } finally {
            server.stop();
        }
    }
}
