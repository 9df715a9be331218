/*
 * Sends the two FaceID form requests: getBizToken and verify each fill an ordered parameter map
 * and pass it to post, which runs on one shared background thread. post writes the map as a
 * multipart body and reads the status and response bytes. deliver then posts the outcome to the
 * main looper, so callbacks always run on the main thread. The executor has a single thread, so
 * requests run one at a time in the order they were submitted.
 */
package com.reactlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The FaceID API calls: multipart POSTs made off the main thread, their outcome handed to the callback
 * on the main thread. A failure always carries a body (empty when the server sent none).
 */
public class HttpRequestManager {
    /**
     * Written between parts; it must not occur inside any value, or the server would split a part
     * early.
     */
    private static final String BOUNDARY = "----FaceIdBoundary7MA4YWxkTrZu0gW";
    private static HttpRequestManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily created singleton; synchronized so that concurrent first calls still share one
     * executor and so one request queue.
     */
    public static synchronized HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    public void getBizToken(Context context, String url, String sign, String signVersion, String livenessType,
                            int comparisonType, String idcardName, String idcardNum, String uuid, byte[] imageRef,
                            HttpRequestCallBack callBack) {
        // LinkedHashMap keeps insertion order, so the parts go out in exactly the order they are
        // put here.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sign", sign);
        params.put("sign_version", signVersion);
        params.put("liveness_type", livenessType);
        params.put("comparison_type", String.valueOf(comparisonType));
        params.put("idcard_name", idcardName);
        params.put("idcard_number", idcardNum);
        params.put("uuid", uuid);
        // The reference image is optional; when it is null, no image_ref1 part is written at all,
        // not even an empty one.
        if (imageRef != null) {
            params.put("image_ref1", imageRef);
        }
        post(url, params, callBack);
    }

    public void verify(Context context, String url, String sign, String signVersion, String bizToken, byte[] megliveData,
                       HttpRequestCallBack callBack) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("sign", sign);
        params.put("sign_version", signVersion);
        params.put("biz_token", bizToken);
        params.put("meglive_data", megliveData);
        post(url, params, callBack);
    }

    private void post(final String url, final Map<String, Object> params, final HttpRequestCallBack callBack) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the connection or upload fails before a response code is read;
                // deliver then reports a failure with an empty body.
                int status = -1;
                byte[] body = new byte[0];
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                    writeParts(out, params);
                    out.close();
                    status = conn.getResponseCode();
                    // Statuses of 400 and above carry their body on the error stream, which may be
                    // null and then leaves the body empty.
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null) {
                        body = readAll(in);
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                deliver(status, body, callBack);
            }
        });
    }

    private void deliver(final int status, final byte[] body, final HttpRequestCallBack callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only 2xx counts as success and is decoded as UTF-8 text; any other status, -1
                // included, reaches onFailure with the raw bytes.
                if (status >= 200 && status < 300) {
                    callBack.onSuccess(new String(body, StandardCharsets.UTF_8));
                } else {
                    callBack.onFailure(status, body);
                }
            }
        });
    }

    private static void writeParts(DataOutputStream out, Map<String, Object> params) throws IOException {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            out.writeBytes("--" + BOUNDARY + "\r\n");
            // Byte arrays become file parts whose filename repeats the field name; every other
            // value is sent as the UTF-8 text of its String.valueOf form.
            if (e.getValue() instanceof byte[]) {
                out.writeBytes("Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + e.getKey() + "\"\r\n");
                out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                out.write((byte[]) e.getValue());
            } else {
                out.writeBytes("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n");
                out.write(String.valueOf(e.getValue()).getBytes("UTF-8"));
            }
            out.writeBytes("\r\n");
        }
        // The closing boundary with its trailing double dash ends the body; without it the
        // multipart form is incomplete.
        out.writeBytes("--" + BOUNDARY + "--\r\n");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream, which stops the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
