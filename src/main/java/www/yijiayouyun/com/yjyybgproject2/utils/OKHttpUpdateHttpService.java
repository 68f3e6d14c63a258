/*
 * Carries out the HTTP calls of the XUpdate library on one OkHttpClient: GET with params in the
 * query string, POST with params as a form body, and file download with progress. Every request is
 * tagged with its url string, which is how cancelDownload finds a running download. All callbacks
 * run on OkHttp's worker threads, not the main thread.
 */
package www.yijiayouyun.com.yjyybgproject2.utils;

import android.support.annotation.NonNull;

import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//XUpdate的网络请求  用OkHttp实现
public class OKHttpUpdateHttpService implements IUpdateHttpService {
    /**
     * One client for all requests, so they share its connection pool and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void asyncGet(@NonNull String url, @NonNull Map<String, Object> params, @NonNull final Callback callBack) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Values are turned into text with String.valueOf, so a null value becomes "null".
            builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        enqueue(new Request.Builder().url(builder.build()).tag(url).build(), callBack);
    }

    @Override
    public void asyncPost(@NonNull String url, @NonNull Map<String, Object> params, @NonNull final Callback callBack) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            body.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        enqueue(new Request.Builder().url(url).tag(url).post(body.build()).build(), callBack);
    }

    private void enqueue(Request request, final Callback callBack) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status reaches onSuccess with its body text; only network-level
                // failures reach onError.
                callBack.onSuccess(response.body().string());
            }
        });
    }

    @Override
    public void download(@NonNull String url, @NonNull final String path, @NonNull final String fileName, @NonNull final DownloadCallback callback) {
        // onStart is reported at once, before the request is even sent.
        callback.onStart();
        client.newCall(new Request.Builder().url(url).tag(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(path, fileName);
                // contentLength is -1 when the server sends no length, so progress stays 0 until
                // the download ends.
                long total = response.body().contentLength();
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        // Progress is a fraction from 0 to 1: 4096 of 16384 bytes gives 0.25.
                        callback.onProgress(total > 0 ? (float) done / total : 0, total);
                    }
                    // Called only after the loop reads end-of-stream, so the file is complete when
                    // onSuccess runs.
                    callback.onSuccess(file);
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public void cancelDownload(@NonNull String url) {
        for (Call call : client.dispatcher().runningCalls()) {
            // Matches the url tag set when the request was built; only calls already running are
            // examined.
            if (url.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
