// Stand-in for the XUpdate library (com.xuexiang.xupdate): only the members this app calls.
// Keeps the global update settings; this app never asks it to check for updates.
package com.xuexiang.xupdate;

import android.app.Application;

import com.xuexiang.xupdate.listener.OnUpdateFailureListener;
import com.xuexiang.xupdate.proxy.IUpdateHttpService;

import java.util.Map;
import java.util.TreeMap;

public final class XUpdate {

    private static XUpdate sInstance;

    Application mContext;
    boolean mIsDebug;
    boolean mIsWifiOnly = true;
    boolean mIsGet;
    boolean mIsAutoMode;
    boolean mSupportSilentInstall;
    final Map<String, Object> mParams = new TreeMap<>();
    OnUpdateFailureListener mOnUpdateFailureListener;
    IUpdateHttpService mIUpdateHttpService;

    private XUpdate() {
    }

    public static synchronized XUpdate get() {
        if (sInstance == null) {
            sInstance = new XUpdate();
        }
        return sInstance;
    }

    public XUpdate debug(boolean isDebug) {
        mIsDebug = isDebug;
        return this;
    }

    public XUpdate isWifiOnly(boolean isWifiOnly) {
        mIsWifiOnly = isWifiOnly;
        return this;
    }

    public XUpdate isGet(boolean isGet) {
        mIsGet = isGet;
        return this;
    }

    public XUpdate isAutoMode(boolean isAutoMode) {
        mIsAutoMode = isAutoMode;
        return this;
    }

    public XUpdate param(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    public XUpdate setOnUpdateFailureListener(OnUpdateFailureListener listener) {
        mOnUpdateFailureListener = listener;
        return this;
    }

    public XUpdate supportSilentInstall(boolean supportSilentInstall) {
        mSupportSilentInstall = supportSilentInstall;
        return this;
    }

    public XUpdate setIUpdateHttpService(IUpdateHttpService updateHttpService) {
        mIUpdateHttpService = updateHttpService;
        return this;
    }

    public void init(Application application) {
        mContext = application;
    }
}
