package com.prilerex.hivecore;

import java.util.Map;
import java.util.TreeMap;

/** The reply to a Request. Header names are case-insensitive; success = a 2xx reply whose result is still a success. */
public class Response {
    private Result result;
    private final int statusCode;
    /**
     * Case-insensitive, so get("content-type") finds "Content-Type".
     */
    private final Map<String, String> header = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] content;

    /**
     * header and content are null when no reply came. The header map then stays empty, and content
     * stays null.
     */
    public Response(Result result, int statusCode, Map<String, String> header, byte[] content) {
        this.result = result;
        this.statusCode = statusCode;
        if (header != null) this.header.putAll(header);
        this.content = content;
    }

    public boolean isSuccess() { return result.isSuccess(); }
    public Result getResult() { return result; }
    /**
     * Lets the protocol layer mark a 2xx reply as failed afterwards, for example with
     * DecryptionFailed.
     */
    public void setResult(Result result) { this.result = result; }
    public int getStatusCode() { return statusCode; }
    public Map<String, String> getHeader() { return header; }
    public byte[] getContent() { return content; }

    @Override
    public String toString() {
        return "Response(" + result + ", status=" + statusCode + ", header=" + header + ", content="
                + (content == null ? "null" : new String(content)) + ")";
    }
}
