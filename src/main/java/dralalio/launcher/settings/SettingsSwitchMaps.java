package dralalio.launcher.settings;

import common.SettingsAction;

public final class SettingsSwitchMaps {
    /**
     * Only two actions get case numbers. Every other SettingsAction maps to 0.
     */
    public static final int[] $SwitchMap$common$SettingsAction = new int[SettingsAction.values().length];

    static {
        $SwitchMap$common$SettingsAction[SettingsAction.OPEN_LOCATION_CHOOSER.ordinal()] = 1;
        $SwitchMap$common$SettingsAction[SettingsAction.LAUNCH_PRO_UPGRADE.ordinal()] = 2;
    }
}
