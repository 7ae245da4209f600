package com.beldavel.LLActivity.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.beldavel.LLActivity.LLActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Get response from server and use it
 */
public class HttpTask extends AsyncTask<HttpRequest, Void, String> {
    private static final String TAG = HttpTask.class.getSimpleName();

    private static final String GET = "GET";
    private static final String POST = "POST";

    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";
    private static final String RP_PLATFORM = "platform";
    private static final String RP_PLATFORM_VALUE = "android";

    /**
     * Set by the background request and read in onPostExecute. It stays 0 if the request failed
     * before a response code was received.
     */
    private int responseCode;

    private OnCompleteListener completeListener;

    public interface OnCompleteListener {
        /**
         * Invoked when the request has finished.
         * @param statusCode 200 is success
         * @param response server response
         */
        void onComplete(int statusCode, String response);
    }

    @Override
    protected String doInBackground(HttpRequest... params) {
        String serverResponse = null;

        if (params != null && params.length > 0) {
            HttpRequest request = params[0];
            try {
                serverResponse = getResponseFromServer(request);
            } catch (Exception ex) {
                LLCustomDebug.logDebug(TAG, "Error getting data from server:\n" + Log.getStackTraceString(ex));
            }
        }
        return serverResponse;
    }

    @Override
    protected void onPostExecute(String serverResponse) {
        // A null response means the request threw, and the status code may then be 0.
        if (completeListener != null) {
            completeListener.onComplete(responseCode, serverResponse);
        }
    }
    public HttpTask setCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
        return this;
    }

    /**
     * Get response from server.
     *
     * @param sendData all data content, that will be send on server. Can't be null.
     * @return server response.
     * @throws Exception if the request is null.
     */
    private String getResponseFromServer(HttpRequest sendData) throws Exception {
        if (sendData == null) {
            throw new Exception("Request can't be null");
        }

        BufferedReader reader = null;
        final String url = buildUrl(sendData.getBaseUrl(), sendData.getOptions());
        LLCustomDebug.logDebug(TAG, "Start request to url: " + url);

        String serverResponse;
        try {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) new URL(url).openConnection();
            setupConnection(httpsConnection, sendData);
            httpsConnection.connect();
            LLCustomDebug.logDebug(TAG, "Server response received");

            responseCode = httpsConnection.getResponseCode();
            // A 304 answer is served from the copy stored on the last 200 for this exact URL, or
            // an empty string if none was stored.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                LLCustomDebug.logDebug(TAG, "Data not modified, cached server response use.");
                serverResponse = LLCustomPreferences.getString(LLActivity.getSelfInstance(), CACHED_SERVER_RESPONSE_KEY.concat(url), "");
            } else {
                StringBuilder buf = new StringBuilder();
                reader = getReaderForResponse(httpsConnection);
                if (reader != null) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buf.append(line);
                        // Every line gets a trailing newline, so a body of "a" comes back as
                        // "a\n".
                        buf.append("\n");
                    }
                }
                serverResponse = buf.toString();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The cache key is the prefix plus the full URL with its query, so different
                    // parameters are cached apart.
                    LLCustomPreferences.putString(LLActivity.getSelfInstance(), CACHED_SERVER_RESPONSE_KEY.concat(url), serverResponse);
                    LLCustomDebug.logDebug(TAG, "Data received: " + serverResponse);
                } else {
                    LLCustomDebug.logDebug(TAG, "Data not received. Server response code " + httpsConnection.getResponseCode() + ", response: " + serverResponse);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return serverResponse;
    }

    /**
     * Create a URL.
     *
     * @param originalUrl   basic url address.
     * @param requestParams key-value list for the value can be added to the URL.
     * @return Created url. If basic url is null, only the query built from requestParams is returned;
     * if both are empty or null, an empty string is returned.
     */
    @NonNull
    private String buildUrl(String originalUrl, Map<String, String> requestParams) {
        StringBuilder buf = new StringBuilder();

        if (requestParams != null && !requestParams.isEmpty()) {
            for (String key : requestParams.keySet()) {
                // Keys and values are URL encoded. Each pair starts with "&", and the first "&" is
                // then removed: {a=1,b=2} gives "a=1&b=2", {q="a b&c"} gives "q=a%20b%26c".
                buf.append(String.format("&%s=%s", Uri.encode(key), Uri.encode(requestParams.get(key))));
            }
            buf.deleteCharAt(0);
        }

        if (originalUrl != null) {
            buf.insert(0, (buf.length() > 0 && !originalUrl.endsWith("?")) ? originalUrl + "?" : originalUrl);
        }

        return buf.toString();
    }

    /**
     * Additional options for request url.
     *
     * @param httpsConnection connection object for setting up parameters.
     * @param data            all data for additional options request.
     * @throws IOException in case of an input or output exception in OutputStream.
     */
    private void setupConnection(@NonNull HttpsURLConnection httpsConnection, @NonNull HttpRequest data) throws IOException {
        httpsConnection.setDoInput(true);

        httpsConnection.setRequestProperty(RP_PLATFORM, RP_PLATFORM_VALUE);

        // Negative values leave the connection's own timeout in place, and 0 is passed through.
        if (data.getReadTimeout() >= 0) {
            httpsConnection.setReadTimeout(data.getReadTimeout());
        }

        if (data.getConnectTimeout() >= 0) {
            httpsConnection.setConnectTimeout(data.getConnectTimeout());
        }

        Map<String, String> headers = data.getHeaders();
        if (headers != null) {
            for (String key : headers.keySet()) {
                httpsConnection.setRequestProperty(key, headers.get(key));
            }
        }

        byte[] body = data.getPostBody();
        // A null or empty body means GET. Any bytes switch to POST with a fixed-length body,
        // written before connect is called.
        if (body == null || body.length == 0) {
            httpsConnection.setRequestMethod(GET);
        } else {
            httpsConnection.setRequestMethod(POST);
            httpsConnection.setDoOutput(true);
            httpsConnection.setFixedLengthStreamingMode(body.length);
            OutputStream os = new BufferedOutputStream(httpsConnection.getOutputStream());
            os.write(body);
            os.flush();
            os.close();
        }
    }

    /**
     * Get reader for response content.
     *
     * @param httpsConnection connection object for reading the response error stream.
     * @return BufferedReader for the response InputStream or ErrorStream if it is exist. Or null if aren't them.
     */
    private BufferedReader getReaderForResponse(@NonNull HttpsURLConnection httpsConnection) throws IOException {
        BufferedReader reader = null;
        // A body other than 200 is read from the error stream. A null reader yields an empty
        // response.
        if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
        } else if (httpsConnection.getErrorStream() != null) {
            reader = new BufferedReader(new InputStreamReader(httpsConnection.getErrorStream()));
        }
        return reader;
    }
}
