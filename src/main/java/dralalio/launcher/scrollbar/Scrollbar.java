package dralalio.launcher.scrollbar;

import app.launcher.AbstractLauncherItem;
import app.launcher.ItemHolder;
import dralalio.launcher.core.LauncherCore;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a screen's list: the rows in order and, beside them, the scrollbar sections, one for
 * each run of rows of the same category.
 */
public class Scrollbar {
    private final LauncherCore launcher;
    private final ArrayList<AbstractLauncherItem> items;
    private final ArrayList<ScrollListener> sections = new ArrayList<>();

    public Scrollbar(LauncherCore launcher, int capacity) {
        this.launcher = launcher;
        this.items = new ArrayList<>(capacity);
    }

    /** Starts a section at the next row, whatever the rows' own categories. */
    public void addSection(ItemCategory category) {
        // The section points at the row added next, whether or not one follows.
        sections.add(new ScrollListener(category, items.size()));
    }

    /** Appends a row; a row whose category differs from the last section starts a new one. */
    public void add(AbstractLauncherItem item) {
        ItemCategory category = categoryOf(item);
        // NONE rows never open a section. Any other row opens one when there is no section yet or
        // the last one's category is not equal. Rows of categories A, A, B, A give sections at 0,
        // 2 and 3.
        if (category.getCategory() != SectionType.NONE
                && (sections.isEmpty() || !sections.get(sections.size() - 1).getItem().equals(category))) {
            // The position is read before the row is added, so it is the index that row gets.
            sections.add(new ScrollListener(category, items.size()));
        }
        items.add(item);
    }

    public List<AbstractLauncherItem> getItems() {
        return items;
    }

    public List<ScrollListener> getSections() {
        return sections;
    }

    /**
     * An ItemHolder's scrollbar category takes precedence over its own item category.
     */
    static ItemCategory categoryOf(AbstractLauncherItem item) {
        if (item instanceof ItemHolder) {
            return ((ItemHolder) item).getScrollbar();
        }
        return item.getItemCategory();
    }

    /** One scrollbar section: its category and the list position of its first row. */
    public static class ScrollListener {
        private final ItemCategory item;
        private final int position;

        public ScrollListener(ItemCategory item, int position) {
            this.item = item;
            this.position = position;
        }

        public ItemCategory getItem() {
            return item;
        }

        public int getPosition() {
            return position;
        }
    }
}
