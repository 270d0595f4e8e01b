package dralalio.launcher.savesystem;

public final class SaveActionSwitchMaps {
    /**
     * Ordinal to case number for AppChange.Kind. Kinds added later map to 0 and fall through to no
     * case.
     */
    public static final int[] $SwitchMap$dralalio$launcher$savesystem$AppChange$Kind = new int[LauncherAppsCallback.ChangeType.values().length];

    static {
        $SwitchMap$dralalio$launcher$savesystem$AppChange$Kind[LauncherAppsCallback.ChangeType.ADD.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$savesystem$AppChange$Kind[LauncherAppsCallback.ChangeType.REMOVE_DISABLE.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$savesystem$AppChange$Kind[LauncherAppsCallback.ChangeType.REMOVE_HIDE.ordinal()] = 3;
        $SwitchMap$dralalio$launcher$savesystem$AppChange$Kind[LauncherAppsCallback.ChangeType.REMOVE_DELETE.ordinal()] = 4;
    }
}
