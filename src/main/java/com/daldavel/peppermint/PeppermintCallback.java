package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Answer of a Peppermint request: the response JSON with "type" (the request's path or api name),
 * "error_code" (0 on success), "error_msg", and "service" for social requests.
 */
public interface PeppermintCallback {
    /**
     * data is never null, even on failure. Test error_code for 0 instead.
     */
    void run(JSONObject data);
}
