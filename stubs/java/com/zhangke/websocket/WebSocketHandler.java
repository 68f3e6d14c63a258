// Stand-in for the zhangke WebSocket library (com.zhangke.websocket): only the members this app calls.
package com.zhangke.websocket;

import android.content.Context;

public final class WebSocketHandler {

    private static WebSocketManager sDefault;

    private WebSocketHandler() {
    }

    /** Creates the default manager for this setting; start() connects it. */
    public static synchronized WebSocketManager init(WebSocketSetting setting) {
        if (sDefault == null) {
            sDefault = new WebSocketManager(setting);
        }
        return sDefault;
    }

    public static synchronized WebSocketManager getDefault() {
        return sDefault;
    }

    /** The stand-in does not watch the network; reconnecting is left to the app. */
    public static void registerNetworkChangedReceiver(Context context) {
    }
}
