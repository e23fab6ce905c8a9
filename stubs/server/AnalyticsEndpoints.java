// Stand-in for the game's server: the analytics log upload (area base), registered by StandInServer.start().
package server;

import org.json.JSONArray;
import org.json.JSONObject;

final class AnalyticsEndpoints {

    AnalyticsEndpoints(StandInServer server) {
        // Keeps every log of logBody with the app and device fields of its upload; success only when
        // the upload names its app and carries at least one log.
        server.on("/Analytics/analyticsLog", (request, headers) -> {
            JSONArray logBody = request.optJSONArray("logBody");
            String appId = StandInServer.text(request, "appId");
            if (appId.isEmpty() || logBody == null || logBody.length() == 0) {
                return new JSONObject().put("success", false).put("message", appId.isEmpty() ? "no appId" : "no logs");
            }
            for (int i = 0; i < logBody.length(); i++) {
                server.analyticsLogs.add(new JSONObject(logBody.getJSONObject(i).toString())
                        .put("appId", appId).put("os", StandInServer.text(request, "os")));
            }
            return new JSONObject().put("success", true).put("message", logBody.length() + " logs stored");
        });
    }
}
