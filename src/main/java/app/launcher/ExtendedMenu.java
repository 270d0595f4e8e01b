/*
 * Extends Android's Menu without adding any members, so implementers need only satisfy Menu.
 */
package app.launcher;

import android.view.Menu;

public interface ExtendedMenu extends Menu {
}
