/*
 * Holds one HTTP request's settings as mutable state that is filled in before the request is sent.
 * The base url is fixed at construction, while options, headers, body and timeouts are set
 * afterwards. getOptions and getHeaders return the live maps, so callers add entries to them
 * directly.
 */
package com.beldavel.LLActivity.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What HttpTask sends: the base url with its query options, headers and an optional post body. A
 * negative timeout leaves the connection's own.
 */
public class HttpRequest {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private final String baseUrl;
    private final Map<String, String> options = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private byte[] postBody;
    /**
     * The -1 defaults are the "leave the connection's own" value; setting zero or more replaces
     * them.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;

    public HttpRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() { return baseUrl; }

    public Map<String, String> getOptions() { return options; }

    public Map<String, String> getHeaders() { return headers; }

    public byte[] getPostBody() { return postBody; }

    /**
     * The array is kept as given, not copied, so changes made to it after this call show through
     * getPostBody.
     */
    public void setPostBody(byte[] postBody) { this.postBody = postBody; }

    /**
     * Stored under the fixed Content-Type name in the headers map, so a later call replaces the
     * earlier value instead of adding a second header.
     */
    public void setContentType(String contentType) { headers.put(HEADER_CONTENT_TYPE, contentType); }

    public int getConnectTimeout() { return connectTimeout; }

    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }

    public int getReadTimeout() { return readTimeout; }

    public void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }
}
