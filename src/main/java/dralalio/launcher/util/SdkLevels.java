/*
 * Records once, at class load, whether the running device's API level is at least each listed
 * release, so checks elsewhere read a constant.
 */
package dralalio.launcher.util;

import android.os.Build;

public class SdkLevels {
    /**
     * The flags nest: on an API 26 device hasApi22 through hasApi26 are true and hasApi27 onward
     * false.
     */
    public static final boolean hasApi22 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static final  boolean hasApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean hasApi24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final  boolean hasApi25 = Build.VERSION.SDK_INT >=Build.VERSION_CODES.N_MR1;
    public static final boolean hasApi26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean hasApi27 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
    public static final  boolean hasApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final  boolean hasApi29 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /** onNotificationRemoved with a reason exists from API 26. */
    public static final boolean hasRemovalReason = hasApi26;
}
