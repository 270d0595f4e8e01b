package dralalio.launcher.util;

import app.launcher.ItemKey;

public final class HomeAllSwitchMaps {
    /**
     * HOME maps to 1 and ALL to 2. Any other scope maps to 0.
     */
    public static final int[] $SwitchMap$common$AppListScope = new int[ItemKey.values().length];

    static {
        $SwitchMap$common$AppListScope[ItemKey.HOME.ordinal()] = 1;
        $SwitchMap$common$AppListScope[ItemKey.ALL.ordinal()] = 2;
    }
}
