// Stand-in for the zhangke WebSocket library (com.zhangke.websocket): only the members this app calls.
package com.zhangke.websocket;

public class WebSocketSetting {

    private String connectUrl;
    private int connectTimeout;
    private boolean reconnectWithNetworkChanged;
    private int reconnectFrequency;

    public String getConnectUrl() {
        return connectUrl;
    }

    public void setConnectUrl(String connectUrl) {
        this.connectUrl = connectUrl;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * The reconnect settings are only stored here; nothing reads them, so no automatic reconnect
     * follows.
     */
    public void setReconnectWithNetworkChanged(boolean reconnectWithNetworkChanged) {
        this.reconnectWithNetworkChanged = reconnectWithNetworkChanged;
    }

    public void setReconnectFrequency(int reconnectFrequency) {
        this.reconnectFrequency = reconnectFrequency;
    }
}
