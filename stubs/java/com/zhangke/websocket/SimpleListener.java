// Stand-in for the zhangke WebSocket library (com.zhangke.websocket): only the members this app calls.
package com.zhangke.websocket;

public abstract class SimpleListener {

    public void onConnected() {
    }

    public void onConnectFailed(Throwable e) {
    }

    public void onDisconnect() {
    }

    public <T> void onMessage(String message, T data) {
    }
}
