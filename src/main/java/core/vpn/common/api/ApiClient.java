/*
 * A request passes through three steps. postForm writes the encoded parameters and reads the whole
 * body as UTF-8, post parses it with Gson into an ApiResult of the wanted data type, and send or
 * execute choose the thread. send takes the data type from the callback's declared type argument
 * and answers on the main looper. execute blocks the caller and parses AcquireResponse. A failure
 * inside postForm records the request's base URL before the error passes on.
 */
package core.vpn.common.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import core.vpn.common.model.AcquireResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends ApiRequests as form-encoded POSTs and parses the JSON answer with Gson.
 */
public class ApiClient {
    /**
     * 10 s to connect and 20 s per read, so an unresponsive gateway ends in an IOException rather
     * than a thread that waits forever.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final Gson GSON = new Gson();

    /**
     * Sends on a background thread. The data type is the callback's ApiCallback type argument;
     * the answer, or onNetworkError on a network or parse error, comes on the main thread.
     */
    public static <T> void send(final ApiRequest request, final ApiCallback<T> callback) {
        // Resolved on the calling thread before the worker starts. An anonymous class declared as
        // ApiCallback<Foo> yields Foo.
        final Type dataType = getDataType(callback.getClass());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResult<T> result = null;
                // Catches every exception, including Gson parse errors, so any failure leaves
                // result null.
                try {
                    result = post(request, dataType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ApiResult<T> answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure in post reaches the callback as onNetworkError; onResponse
                        // only receives a parsed, non-null result.
                        if (answer == null) {
                            callback.onNetworkError();
                        } else {
                            callback.onResponse(answer);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends on the calling thread; its only caller asks /api/acquire.json, whose data is an
     * AcquireResponse. A network or parse error throws.
     */
    public static ApiResult<AcquireResponse> execute(ApiRequest request) throws IOException {
        return post(request, AcquireResponse.class);
    }

    private static <T> ApiResult<T> post(ApiRequest request, Type dataType) throws IOException {
        String body;
        try {
            body = postForm(request);
        } catch (IOException e) {
            // Only failures in postForm are recorded: connection, transport or a non-200 status. A
            // body that fails to parse leaves the list unchanged.
            request.addFailedGateway(request.getBaseUrl());
            throw e;
        }
        // Builds the type ApiResult<dataType>, for example ApiResult<AcquireResponse>, so the data
        // field is parsed into that class rather than a generic map.
        ApiResult<T> result = GSON.fromJson(body, TypeToken.getParameterized(ApiResult.class, dataType).getType());
        // Gson returns null for an empty body; this turns that case into an IOException.
        if (result == null) {
            throw new IOException("empty answer");
        }
        return result;
    }

    private static String postForm(ApiRequest request) throws IOException {
        byte[] form = request.encodeParams().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The exact length is known in advance, so the body is streamed with a matching
            // Content-Length instead of being buffered.
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(form);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure, and its
            // body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                // The whole body is collected before decoding, so a multi-byte UTF-8 character
                // split across two 4096-byte chunks still decodes correctly.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // Runs on success and failure alike, after the streams have been closed.
            connection.disconnect();
        }
    }

    /**
     * The type argument T of ApiCallback<T> as the callback's class declares it; otherwise plain JSON.
     */
    static Type getDataType(Class<?> callbackClass) {
        for (Type type : callbackClass.getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == ApiCallback.class) {
                // Only a class that lists ApiCallback directly among its own interfaces matches. A
                // subclass of such a class, or a lambda, falls through to JsonElement.
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return JsonElement.class;
    }
}
