package dralalio.launcher.settings;

import app.launcher.HomeAction;

public final class SettingsSwitchMaps {
    /**
     * Only two actions get case numbers. Every other SettingsAction maps to 0.
     */
    public static final int[] $SwitchMap$common$SettingsAction = new int[HomeAction.values().length];

    static {
        $SwitchMap$common$SettingsAction[HomeAction.OPEN_LOCATION_CHOOSER.ordinal()] = 1;
        $SwitchMap$common$SettingsAction[HomeAction.LAUNCH_PRO_UPGRADE.ordinal()] = 2;
    }
}
