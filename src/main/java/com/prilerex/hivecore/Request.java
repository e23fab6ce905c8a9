package com.prilerex.hivecore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** One HTTP POST to the server. request() is blocking: Protocol calls it off the main thread. */
public class Request {
    public enum ContentType {
        JSON("application/json"), TEXT_PLAIN("text/plain"), GZIP("gzip");

        public final String value;

        ContentType(String value) {
            this.value = value;
        }
    }

    private String url = "";
    private final Map<String, String> header = new LinkedHashMap<>();
    private byte[] body = new byte[0];
    private ContentType contentType = ContentType.JSON;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public Map<String, String> getHeader() { return header; }
    public byte[] getBody() { return body; }
    public void setBody(byte[] body) { this.body = body; }
    public ContentType getContentType() { return contentType; }
    public void setContentType(ContentType contentType) { this.contentType = contentType; }

    public Response request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception e) {
            // No connection was made. Status 0 with no header or content marks a reply that never
            // came.
            return new Response(new Result(Result.Code.InvalidUrl, "invalid url: " + url), 0, null, null);
        }
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(Configuration.httpConnectTimeout);
            connection.setReadTimeout(Configuration.httpReadTimeout);
            connection.setDoOutput(true);
            // "; charset=utf-8" is appended to every content type, gzip included.
            connection.setRequestProperty("Content-Type", contentType.value + "; charset=utf-8");
            // The custom headers are set after Content-Type, so a Content-Type entry in the map
            // replaces it.
            for (Map.Entry<String, String> entry : header.entrySet())
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            Logger.INSTANCE.protocolLog("request " + url + "\n" + header + "\n" + new String(body), Logger.LogType.Debug);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int status = connection.getResponseCode();
            Map<String, String> replyHeader = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
                if (entry.getKey() != null) replyHeader.put(entry.getKey(), String.join(",", entry.getValue()));
            // Bodies of 4xx and 5xx replies come from the error stream, which can be null, giving
            // empty content.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] content = new byte[0];
            if (in != null) {
                // The body is unzipped only when the reply's Content-Encoding says gzip.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) in = new GZIPInputStream(in);
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = stream.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
                    content = buffer.toByteArray();
                }
            }
            // Only 2xx counts as success. Any other status becomes HttpError, but its content is
            // kept.
            Result result = status / 100 == 2 ? new Result(Result.Code.Success, "")
                    : new Result(Result.Code.HttpError, "HTTP " + status + " " + connection.getResponseMessage());
            Logger.INSTANCE.protocolLog("response " + status + " " + url + "\n" + new String(content), Logger.LogType.Debug);
            return new Response(result, status, replyHeader, content);
        } catch (SocketTimeoutException e) {
            // A timeout is reported apart from other I/O failures. Both end with status 0 and no
            // content.
            return new Response(new Result(Result.Code.Timeout, e.toString()), 0, null, null);
        } catch (Exception e) {
            return new Response(new Result(Result.Code.NetworkError, e.toString()), 0, null, null);
        } finally {
            // Runs on every path once the connection object exists, including failures.
            connection.disconnect();
        }
    }
}
