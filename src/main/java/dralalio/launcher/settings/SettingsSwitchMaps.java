/*
 * Maps HomeAction ordinals to case numbers: OPEN_LOCATION_CHOOSER to 1, LAUNCH_PRO_UPGRADE to 2,
 * and any other action to 0.
 */
package dralalio.launcher.settings;

import app.launcher.HomeAction;

public final class SettingsSwitchMaps {
    public static final int[] $SwitchMap$app$launcher$HomeAction = new int[HomeAction.values().length];

    static {
        $SwitchMap$app$launcher$HomeAction[HomeAction.OPEN_LOCATION_CHOOSER.ordinal()] = 1;
        $SwitchMap$app$launcher$HomeAction[HomeAction.LAUNCH_PRO_UPGRADE.ordinal()] = 2;
    }
}
