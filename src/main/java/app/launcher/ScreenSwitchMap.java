package app.launcher;

/**
 * Maps each {@link MenuItem2.MenuAction} constant to its case index for switch statements.
 */
public final class ScreenSwitchMap {
    /**
     * Sized by values().length, so constants not listed below stay 0, which no case index uses; a
     * switch over this array then falls to its default branch for them.
     */
    public static final int[] SCREEN_MAP = new int[MenuItem2.MenuAction.values().length];

    static {
        // Indices start at 1 and follow this fixed order, not the ordinals, so reordering
        // MenuAction constants keeps each case index stable.
        SCREEN_MAP[MenuItem2.MenuAction.SETTINGS.ordinal()] = 1;
        SCREEN_MAP[MenuItem2.MenuAction.HIDDEN_APPS.ordinal()] = 2;
        SCREEN_MAP[MenuItem2.MenuAction.STREAM.ordinal()] = 3;
        SCREEN_MAP[MenuItem2.MenuAction.PRO_UPGRADE.ordinal()] = 4;
        SCREEN_MAP[MenuItem2.MenuAction.MEDIA_PRO_REQUIRED.ordinal()] = 5;
        SCREEN_MAP[MenuItem2.MenuAction.SELECT_FAVORITES.ordinal()] = 6;
        SCREEN_MAP[MenuItem2.MenuAction.MEDIA_EDIT.ordinal()] = 7;
    }
}
