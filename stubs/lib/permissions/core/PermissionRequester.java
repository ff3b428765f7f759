// Stand-in for the runtime-permission library (lib.permissions.core.PermissionRequester): checks
// permissions, asks the system for those not granted through a headless fragment, and reports the
// answer to a PermissionCallback. MANAGE_EXTERNAL_STORAGE is all-files access on Android 11+
// (asked on its settings screen) and the two storage permissions before that. With scoped storage
// set, on Android 11+ the two storage permissions are also met by all-files access and are asked
// as all-files access.
package lib.permissions.core;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PermissionRequester {
    private static final String MANAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";
    private static final String TAG = "lib.permissions.core.request";

    private static volatile boolean scopedStorage;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private PermissionRequester(Activity activity) {
        this.activity = activity;
    }

    /** Whether the app is adapted to scoped storage (see the class comment). */
    public static void setScopedStorage(boolean scoped) {
        scopedStorage = scoped;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!granted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static PermissionRequester with(Activity activity) {
        return new PermissionRequester(activity);
    }

    public PermissionRequester permission(String... permissions) {
        for (String p : permissions) {
            if (!this.permissions.contains(p)) {
                this.permissions.add(p);
            }
        }
        return this;
    }

    public void request(PermissionCallback callback) {
        Set<String> runtime = new LinkedHashSet<>();
        boolean manage = false;
        for (String p : permissions) {
            if (granted(activity, p)) {
                continue;
            }
            if (asksAllFilesAccess(p)) {
                manage = true;
            } else if (MANAGE.equals(p)) {
                runtime.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                runtime.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                runtime.add(p);
            }
        }
        if ((runtime.isEmpty() && !manage) || !(activity instanceof FragmentActivity)) {
            // nothing to ask (or no fragment host to ask through): report the present state
            report(activity, new ArrayList<>(permissions), callback);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.requested = new ArrayList<>(permissions);
        fragment.runtime = new ArrayList<>(runtime);
        fragment.manage = manage;
        fragment.callback = callback;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, TAG).commitAllowingStateLoss();
    }

    /** Opens the system screen where the user can grant these permissions by hand. */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent;
        if (Build.VERSION.SDK_INT >= 30 && Arrays.asList(permissions).contains(MANAGE)) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        }
    }

    private static boolean granted(Context context, String permission) {
        boolean storage = Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
        if (MANAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT >= 30) {
                return allFilesAccess(context);
            }
            return checked(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && checked(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (storage && scopedStorage && Build.VERSION.SDK_INT >= 30
                && allFilesAccess(context)) {
            return true;
        }
        return checked(context, permission);
    }

    /** All-files access (Android 11+), asked for the primary shared storage. */
    private static boolean allFilesAccess(Context context) {
        try {
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        } catch (RuntimeException e) {
            // no shared storage to ask about: fall back to the permission's own grant
            return checked(context, MANAGE);
        }
    }

    private static boolean checked(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Whether this permission is asked on the all-files access screen rather than by a dialog. */
    private static boolean asksAllFilesAccess(String permission) {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        return MANAGE.equals(permission) || (scopedStorage
                && (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)));
    }

    private static void report(Activity activity, List<String> requested, PermissionCallback callback) {
        List<String> grantedList = new ArrayList<>();
        List<String> deniedList = new ArrayList<>();
        boolean never = false;
        for (String p : requested) {
            if (granted(activity, p)) {
                grantedList.add(p);
            } else {
                deniedList.add(p);
                // a refused dialog permission the system will no longer explain is refused for good
                if (!asksAllFilesAccess(p) && !MANAGE.equals(p)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    never = true;
                }
            }
        }
        if (!grantedList.isEmpty()) {
            callback.onGranted(Collections.unmodifiableList(grantedList), deniedList.isEmpty());
        }
        if (!deniedList.isEmpty()) {
            callback.onDenied(Collections.unmodifiableList(deniedList), never);
        }
    }

    /** Headless fragment that asks the system and hands the answer back. */
    public static class RequestFragment extends Fragment {
        List<String> requested;
        List<String> runtime;
        boolean manage;
        PermissionCallback callback;

        private final ActivityResultLauncher<String[]> runtimeLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> askAllFilesAccess());
        private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> finish());

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // recreated by the system after the request was lost: nothing to answer
                remove();
            } else if (savedInstanceState == null) {
                if (!runtime.isEmpty()) {
                    runtimeLauncher.launch(runtime.toArray(new String[0]));
                } else {
                    askAllFilesAccess();
                }
            }
        }

        private void askAllFilesAccess() {
            if (!manage || allFilesAccess(requireContext())) {
                finish();
                return;
            }
            Uri uri = Uri.parse("package:" + requireContext().getPackageName());
            try {
                settingsLauncher.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
            } catch (ActivityNotFoundException e) {
                settingsLauncher.launch(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        }

        private void finish() {
            PermissionCallback cb = callback;
            callback = null;
            if (cb != null && getActivity() != null) {
                report(getActivity(), requested, cb);
            }
            remove();
        }

        private void remove() {
            if (!isAdded()) {
                return;
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
