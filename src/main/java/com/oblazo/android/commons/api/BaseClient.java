/*
 * Each call builds the final URL from the request's path placeholders and query string, then opens
 * an HttpURLConnection on a fresh thread. It sends the headers and any JSON body, and reads the
 * reply from the input stream or the error stream. Any exception becomes status 500 with the
 * exception's message and an empty JSON object, so failures reach the response as ordinary values.
 * The response, when one is given, is called through a Handler on the main looper.
 */
package com.oblazo.android.commons.api;

import android.os.Handler;
import android.os.Looper;

import com.oblazo.android.commons.api.requests.BaseRequest;
import com.oblazo.android.commons.api.responses.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a BaseRequest over HTTP on a background thread and hands the status code, status message
 * and JSON reply to the response's processData on the main thread.
 */
public class BaseClient {
    /**
     * Status passed to processData when the call fails before a reply arrives.
     */
    private static final int FAILURE_STATUS = 500;

    public static void get(String url, BaseRequest request, BaseResponse response) {
        send("GET", url, request, response);
    }

    public static void post(String url, BaseRequest request, BaseResponse response) {
        send("POST", url, request, response);
    }

    public static void put(String url, BaseRequest request, BaseResponse response) {
        send("PUT", url, request, response);
    }

    /**
     * A null response sends the request and drops the reply.
     */
    private static void send(final String method, final String url, final BaseRequest request, final BaseResponse response) {
        // One new thread per call, and nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int statusCode;
                String message;
                JSONObject data;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(buildUrl(url, request)).openConnection();
                    connection.setRequestMethod(method);
                    // Headers go first, so a body's Content-Type set below replaces any
                    // Content-Type header the request carried.
                    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (request.getBody() != null) {
                        connection.setRequestProperty("Content-Type", "application/json");
                        // setDoOutput has to come before getOutputStream, which opens the
                        // connection.
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(request.getBody().toString().getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    // getResponseCode sends the request if it has not gone yet, then waits for the
                    // status line.
                    statusCode = connection.getResponseCode();
                    message = connection.getResponseMessage();
                    // Non-2xx replies carry their body on the error stream.
                    InputStream in = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
                    // A null error stream reads as "", and parseJson turns that into an empty
                    // object.
                    data = parseJson(readText(in));
                } catch (Exception e) {
                    // Catching Exception covers malformed URLs and I/O errors alike. If the
                    // failure comes after a status was read, that status is replaced by 500.
                    statusCode = FAILURE_STATUS;
                    message = e.getMessage();
                    data = new JSONObject();
                } finally {
                    if (connection != null) {
                        // Runs on both paths: after the body has been read, or after the failure
                        // has been recorded.
                        connection.disconnect();
                    }
                }

                if (response != null) {
                    // statusCode and the others are assigned in both try and catch, so they are
                    // not effectively final. These copies are what the inner Runnable can capture.
                    final int replyCode = statusCode;
                    final String replyMessage = message;
                    final JSONObject replyData = data;
                    // processData runs on the main thread, so responses may touch views, while the
                    // HTTP work stays on this thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            response.processData(replyCode, replyMessage, replyData);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Replaces each path placeholder by its value and appends the query string.
     */
    private static String buildUrl(String url, BaseRequest request) {
        String result = url;
        for (Map.Entry<String, String> entry : request.getPath().entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        if (request.getParams() != null && !request.getParams().isEmpty()) {
            result += "?" + request.getParams();
        }
        return result;
    }

    /**
     * Reads the stream as UTF-8 text; a null stream (a reply without body) gives "".
     */
    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * An empty or non-JSON-object body gives an empty JSONObject.
     */
    private static JSONObject parseJson(String text) {
        try {
            // Example: "{\"a\":1}" gives that object, while "", "[1]" or "OK" each give {}.
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
