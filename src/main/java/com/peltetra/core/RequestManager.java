/*
 * Runs form-encoded POST requests for the SDK. purchaseOrder merges its two maps into one ordered
 * form and starts a new thread for each call. On that thread, post opens the connection through
 * serverUrl, writes the body built by encode, and reads the reply with read. Every outcome goes
 * back through a Handler on the main looper, so the callback runs on the main thread, never on the
 * worker. The only shared state is the singleton itself and the system property read on each
 * request.
 */
package com.peltetra.core;

import android.os.Handler;
import android.os.Looper;

import com.peltetra.msdk.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends the SDK's requests off the main thread and hands each result to its callback on the main
 * looper. The system property "peltetra.server" (such as http://127.0.0.1:8123), when set, takes
 * the place of the scheme, host and port of each URL requested.
 */
public class RequestManager {
    /**
     * Applies to connect and read separately, so a silent server can hold a request for about 10 s
     * at each stage.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private static final RequestManager INSTANCE = new RequestManager();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * POSTs payMap and params form-encoded to url. The last argument is accepted and has no effect.
     */
    public void purchaseOrder(String url, HashMap<String, String> payMap, RequestParams params,
                              RequestCallBack callBack, boolean flag) {
        // The copy is taken on the caller's thread before the worker starts. Keys in params
        // override the same keys in payMap, and payMap's entries come first, in HashMap order. A
        // null params throws here, on the caller, before any thread exists.
        Map<String, String> form = new LinkedHashMap<>(payMap);
        form.putAll(params.getParams());
        new Thread(() -> post(url, form, callBack)).start();
    }

    private void post(String url, Map<String, String> form, RequestCallBack callBack) {
        // Every result, including exceptions, is posted through this Handler so the game sees
        // callbacks on its main thread.
        Handler main = new Handler(Looper.getMainLooper());
        try {
            HttpURLConnection connection = (HttpURLConnection) serverUrl(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(form).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200, such as 201 or 500, is reported as an error like "HTTP
            // 500", and its body is not read.
            if (status == HttpURLConnection.HTTP_OK) {
                String body = read(connection.getInputStream());
                main.post(() -> callBack.onRequestSuccess(body));
            } else {
                main.post(() -> callBack.onRequestError("HTTP " + status));
            }
            connection.disconnect();
        } catch (SocketTimeoutException e) {
            // String.valueOf turns a null message into the text "null" rather than passing null.
            main.post(() -> callBack.onRequestTimeout(String.valueOf(e.getMessage())));
        } catch (Exception e) {
            // A refused connection, a bad URL or a null form key all end here as onRequestError
            // with the exception's toString.
            main.post(() -> callBack.onRequestError(e.toString()));
        }
    }

    private static URL serverUrl(String url) throws Exception {
        URL requested = new URL(url);
        String server = System.getProperty("peltetra.server");
        if (server == null || server.isEmpty()) {
            return requested;
        }
        // getFile is the path plus the query, so both survive the swap while any fragment is
        // dropped. The property is prepended as is, with no slash added.
        return new URL(server + requested.getFile());
    }

    private static String encode(Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as an empty value. Keys are not defaulted, so a null key throws
            // and ends as an error callback.
            String value = entry.getValue() == null ? "" : entry.getValue();
            // URLEncoder writes a space as + and & as %26, so {money=6.00, "a b"="x&y"} becomes
            // money=6.00&a+b=x%26y.
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        }
        return body.toString();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded only once all are read, so a UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }
}
