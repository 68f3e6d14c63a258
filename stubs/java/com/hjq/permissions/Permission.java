// Stand-in for the XXPermissions library (com.hjq.permissions): only the permission constants this app uses.
package com.hjq.permissions;

public final class Permission {

    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Permission() {
    }
}
