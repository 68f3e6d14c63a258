// Stand-in for the zhangke WebSocket library (com.zhangke.websocket): only the members this app calls.
// Runs over OkHttp's WebSocket and calls the listeners on the Android main thread.
package com.zhangke.websocket;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketManager {

    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<SimpleListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile WebSocketSetting mSetting;
    private volatile WebSocket mWebSocket;
    private volatile boolean mConnected;

    WebSocketManager(WebSocketSetting setting) {
        mSetting = setting;
    }

    public WebSocketManager addListener(SimpleListener listener) {
        mListeners.add(listener);
        return this;
    }

    /** Connects with the current setting unless a connection is already open or opening. */
    public synchronized WebSocketManager start() {
        if (mWebSocket != null) {
            return this;
        }
        OkHttpClient client = BASE_CLIENT.newBuilder()
                .connectTimeout(mSetting.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .build();
        mWebSocket = client.newWebSocket(request(mSetting.getConnectUrl()), new Listener());
        return this;
    }

    /** Closes the connection without telling the listeners. */
    public synchronized WebSocketManager disConnect() {
        WebSocket ws = mWebSocket;
        mWebSocket = null;
        mConnected = false;
        if (ws != null) {
            ws.close(1000, null);
        }
        return this;
    }

    public WebSocketManager reconnect(WebSocketSetting setting) {
        disConnect();
        mSetting = setting;
        return start();
    }

    public boolean isConnect() {
        return mConnected;
    }

    public void send(String text) {
        WebSocket ws = mWebSocket;
        if (ws != null && mConnected) {
            ws.send(text);
        }
    }

    /** With system property app.server.ws set, replaces the URL's scheme, host and port by it. */
    static Request request(String url) {
        // OkHttp reads ws: and wss: URLs as http: and https:.
        Request request = new Request.Builder().url(url).build();
        String base = System.getProperty("app.server.ws");
        if (base == null || base.isEmpty()) {
            return request;
        }
        HttpUrl to = new Request.Builder().url(base).build().url();
        return request.newBuilder()
                .url(request.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build())
                .build();
    }

    private class Listener extends WebSocketListener {

        private boolean mOpened;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (WebSocketManager.this) {
                if (webSocket != mWebSocket) {
                    return;
                }
                mOpened = true;
                mConnected = true;
            }
            mMainHandler.post(() -> {
                for (SimpleListener l : mListeners) {
                    l.onConnected();
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (webSocket != mWebSocket) {
                return;
            }
            mMainHandler.post(() -> {
                for (SimpleListener l : mListeners) {
                    l.onMessage(text, null);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            ended(webSocket, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            ended(webSocket, t);
        }

        /**
         * A closed or failed connection is not retried here; it stays down until start() or
         * reconnect() is called. The library reconnects by itself at the setting's reconnect
         * frequency.
         */
        private void ended(WebSocket webSocket, Throwable t) {
            boolean wasOpen;
            synchronized (WebSocketManager.this) {
                if (webSocket != mWebSocket) {
                    return;
                }
                mWebSocket = null;
                mConnected = false;
                wasOpen = mOpened;
            }
            mMainHandler.post(() -> {
                for (SimpleListener l : mListeners) {
                    if (wasOpen) {
                        l.onDisconnect();
                    } else {
                        l.onConnectFailed(t);
                    }
                }
            });
        }
    }
}
