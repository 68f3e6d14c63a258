// Stand-in for the XXPermissions library (com.hjq.permissions), old OnPermission API: only the members this app calls.
// Checks with ContextCompat; asks Android through an invisible fragment and passes the answer to the OnPermission.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private static final int REQUEST_CODE = 0x4d2;
    private static final String TAG = "com.hjq.permissions.request";

    private final Activity mActivity;
    private final List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermission callback) {
        List<String> denied = new ArrayList<>();
        for (String p : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, p) != PackageManager.PERMISSION_GRANTED) {
                denied.add(p);
            }
        }
        if (denied.isEmpty()) {
            callback.hasPermission(new ArrayList<>(mPermissions), true);
            return;
        }
        String[] asked = mPermissions.toArray(new String[0]);
        // every caller in the app is a support FragmentActivity
        SupportRequestFragment f = new SupportRequestFragment();
        // The activity is cast to FragmentActivity on the next line, so this stub works only from
        // a support FragmentActivity. The XXPermissions library instead adds its request fragment
        // through the activity's own fragment manager and accepts any Activity.
        f.setRequest(asked, callback);
        ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction()
                .add(f, TAG).commitAllowingStateLoss();
    }

    /** Opens the app's system settings page so the user can grant the denied permissions. */
    public static void startPermissionActivity(Context context, List<String> denied) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static void deliver(Activity activity, String[] permissions, int[] results, OnPermission callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean quick = false;
        for (int i = 0; i < permissions.length; i++) {
            if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    quick = true;
                }
            }
        }
        if (denied.isEmpty()) {
            callback.hasPermission(granted, true);
            return;
        }
        callback.noPermission(denied, quick);
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, false);
        }
    }

    public static class SupportRequestFragment extends android.support.v4.app.Fragment {

        private String[] mAsked;
        private OnPermission mCallback;

        void setRequest(String[] asked, OnPermission callback) {
            mAsked = asked;
            mCallback = callback;
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mAsked != null) {
                requestPermissions(mAsked, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mCallback == null) {
                return;
            }
            OnPermission callback = mCallback;
            mCallback = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            deliver(getActivity(), permissions, grantResults, callback);
        }
    }
}
