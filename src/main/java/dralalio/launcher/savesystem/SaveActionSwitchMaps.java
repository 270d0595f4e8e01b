/*
 * Gives each listed LauncherAppsCallback.ChangeType a case number from 1 to 4, indexed by the
 * constant's ordinal, for switches that branch on the kind of app change.
 */
package dralalio.launcher.savesystem;

public final class SaveActionSwitchMaps {
    /**
     * Ordinal to case number for LauncherAppsCallback.ChangeType. Types added later map to 0 and
     * fall through to no case.
     */
    public static final int[] $SwitchMap$dralalio$launcher$savesystem$LauncherAppsCallback$ChangeType = new int[LauncherAppsCallback.ChangeType.values().length];

    static {
        $SwitchMap$dralalio$launcher$savesystem$LauncherAppsCallback$ChangeType[LauncherAppsCallback.ChangeType.ADD.ordinal()] = 1;
        // The three REMOVE kinds get distinct numbers, 2 to 4, so a switch can tell them apart.
        $SwitchMap$dralalio$launcher$savesystem$LauncherAppsCallback$ChangeType[LauncherAppsCallback.ChangeType.REMOVE_DISABLE.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$savesystem$LauncherAppsCallback$ChangeType[LauncherAppsCallback.ChangeType.REMOVE_HIDE.ordinal()] = 3;
        $SwitchMap$dralalio$launcher$savesystem$LauncherAppsCallback$ChangeType[LauncherAppsCallback.ChangeType.REMOVE_DELETE.ordinal()] = 4;
    }
}
