/*
 * Holds two lookup tables that turn a MenuAction constant into a small case number through its
 * ordinal, so a switch can branch on an int; both are filled once in the static initializer.
 */
package app.launcher;

// ordinal-to-case tables for switches over page types
public final class ActionSwitchMap {
    /**
     * Sized to the full constant count, so any MenuAction not listed below keeps Java's default 0;
     * for example SETTINGS gives 1 and SESAME_EDIT_ACTIONS gives 8.
     */
    public static final int[] PAGE_TYPE_MAP = new int[MenuItem2.MenuAction.values().length];
    public static final int[] PAGE_TYPE_ALT_MAP;

    static {
        PAGE_TYPE_MAP[MenuItem2.MenuAction.SETTINGS.ordinal()] = 1;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.HIDDEN_APPS.ordinal()] = 2;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.SELECT_FAVORITES.ordinal()] = 3;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.STREAM.ordinal()] = 4;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.PRO_UPGRADE.ordinal()] = 5;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.MEDIA_PRO_REQUIRED.ordinal()] = 6;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.MEDIA_EDIT.ordinal()] = 7;
        PAGE_TYPE_MAP[MenuItem2.MenuAction.SESAME_EDIT_ACTIONS.ordinal()] = 8;
        PAGE_TYPE_ALT_MAP = new int[MenuItem2.MenuAction.values().length];
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.SETTINGS.ordinal()] = 1;
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.HIDDEN_APPS.ordinal()] = 2;
        // Same eight constants as the first table but ordered differently: MEDIA_PRO_REQUIRED is 3
        // here instead of 6, which moves SELECT_FAVORITES, STREAM and PRO_UPGRADE up by one.
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.MEDIA_PRO_REQUIRED.ordinal()] = 3;
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.SELECT_FAVORITES.ordinal()] = 4;
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.STREAM.ordinal()] = 5;
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.PRO_UPGRADE.ordinal()] = 6;
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.MEDIA_EDIT.ordinal()] = 7;
        PAGE_TYPE_ALT_MAP[MenuItem2.MenuAction.SESAME_EDIT_ACTIONS.ordinal()] = 8;
    }
}
