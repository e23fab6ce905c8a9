package com.prilerex.hiveprotocol;

import com.prilerex.hivecore.Response;
import com.prilerex.hivecore.Result;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The reply of one server call. contentString starts as the raw body; a family that decrypts the
 * body replaces it. contentJSONObject parses the current contentString and never throws (an empty
 * object when it is not JSON).
 */
public class ProtocolResponse {
    private final Response coreResponse;
    private String contentString;
    private JSONObject contentJSONObject;

    public ProtocolResponse(Response coreResponse) {
        this.coreResponse = coreResponse;
        byte[] content = coreResponse.getContent();
        // A missing body becomes an empty string, so contentString is never null and parsing it
        // falls back to an empty object.
        contentString = content == null ? "" : new String(content, StandardCharsets.UTF_8);
    }

    public boolean isSuccess() { return coreResponse.isSuccess(); }

    public Result getResult() { return coreResponse.getResult(); }

    public String getContentString() { return contentString; }

    public void setContentString(String contentString) {
        this.contentString = contentString;
        // Clears the parsed cache so the next getContentJSONObject parses the new text instead of
        // returning the old object.
        contentJSONObject = null;
    }

    public JSONObject getContentJSONObject() {
        if (contentJSONObject == null) {
            try {
                contentJSONObject = new JSONObject(contentString);
            } catch (Exception e) {
                // A parse failure caches an empty object, so callers see missing keys rather than
                // an exception; it is not retried until setContentString.
                contentJSONObject = new JSONObject();
            }
        }
        return contentJSONObject;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(success=" + isSuccess() + ", " + getResult() + ", content=" + contentString + ")";
    }
}
