package dralalio.launcher.util;

import common.AppListScope;

public final class HomeAllSwitchMaps {
    /**
     * HOME maps to 1 and ALL to 2. Any other scope maps to 0.
     */
    public static final int[] $SwitchMap$common$AppListScope = new int[AppListScope.values().length];

    static {
        $SwitchMap$common$AppListScope[AppListScope.HOME.ordinal()] = 1;
        $SwitchMap$common$AppListScope[AppListScope.ALL.ordinal()] = 2;
    }
}
