// Stand-in for the permission library's callback (lib.permissions.core.PermissionCallback).
package lib.permissions.core;

import java.util.List;

public interface PermissionCallback {
    /** Called with the permissions that were granted; {@code all} when none was refused. */
    void onGranted(List<String> permissions, boolean all);

    /** Called with the permissions that were refused; {@code never} when the system will not ask again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
