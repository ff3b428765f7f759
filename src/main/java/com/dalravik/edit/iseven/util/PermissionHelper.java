package com.dalravik.edit.iseven.util;

import android.app.Activity;
import android.widget.Toast;

import java.util.List;

import lib.permissions.core.PermissionRequester;

/**
 * Asks for permissions and runs the callback once all of them are granted.
 */
public final class PermissionHelper {

    public interface PermissionCallback {
        void onGranted();
    }

    private PermissionHelper() {
    }

    /**
     * Runs callback at once when every permission is already granted; otherwise asks the user and
     * runs it only if all are granted, telling the user when they are not.
     */
    public static void requestPermissions(Activity activity, PermissionCallback callback, String... permissions) {
        if (PermissionRequester.isGranted(activity, permissions)) {
            callback.onGranted();
            return;
        }
        PermissionRequester.with(activity)
                .permission(permissions)
                .request(new lib.permissions.core.PermissionCallback() {
                    @Override
                    public void onGranted(List<String> granted, boolean all) {
                        // A partial grant also reaches onDenied, which tells the user.
                        if (all) {
                            callback.onGranted();
                        }
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean never) {
                        showDenied(activity);
                    }
                });
    }

    private static void showDenied(Activity activity) {
        Toast.makeText(activity, "未授予所需权限，无法使用该功能", Toast.LENGTH_SHORT).show();
    }
}
