// Stand-in for the Fast Android Networking library (com.androidnetworking): only the members this app calls, over OkHttp.
// Requests run on OkHttp's threads; the listener is called on the Android main thread.
// System property app.server (e.g. http://127.0.0.1:43210) replaces every URL's scheme, host and port.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private final Headers headers;
    private final RequestBody body;

    ANRequest(String url, Headers headers, RequestBody body) {
        this.url = url;
        this.headers = headers;
        this.body = body;
    }

    static String rewrite(String url) {
        String server = System.getProperty("app.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        HttpUrl to = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(rewrite(url)).headers(headers).post(body).build();
        } catch (IllegalArgumentException e) {
            final ANError error = new ANError("bad url: " + url);
            main.post(() -> listener.onError(error));
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ANError error = new ANError(String.valueOf(e.getMessage()));
                main.post(() -> listener.onError(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    // A non-2xx reply yields only this message, while the library's ANError for an
                    // HTTP error also carries the status code and response body.
                    final ANError error = new ANError("HTTP " + response.code() + ": " + text);
                    main.post(() -> listener.onError(error));
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(text);
                    main.post(() -> listener.onResponse(json));
                } catch (JSONException e) {
                    final ANError error = new ANError("bad JSON: " + e.getMessage());
                    main.post(() -> listener.onError(error));
                }
            }
        });
    }

    /** What both builders share: headers; tag and priority change nothing here. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        final String url;
        final Headers.Builder headers = new Headers.Builder();

        Builder(String url) {
            this.url = url;
        }

        public T addHeaders(String key, String value) {
            if (value != null) {
                headers.set(key, value);
            }
            return (T) this;
        }

        public T setTag(Object tag) {
            return (T) this;
        }

        public T setPriority(Priority priority) {
            return (T) this;
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        private String json = "{}";

        public PostRequestBuilder(String url) {
            super(url);
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject body) {
            json = body.toString();
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(),
                    RequestBody.create(MediaType.get("application/json; charset=utf-8"), json));
        }
    }

    public static class MultiPartBuilder extends Builder<MultiPartBuilder> {
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);

        public MultiPartBuilder(String url) {
            super(url);
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            parts.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.get("application/octet-stream"), file));
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, headers.build(), parts.build());
        }
    }
}
