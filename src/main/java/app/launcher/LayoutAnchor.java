package app.launcher;

/**
 * One side of a {@link LayoutWidget}, connected to a target anchor at a margin.
 */
public class LayoutAnchor {
    final LayoutWidget owner;
    LayoutAnchor target;
    int margin;

    LayoutAnchor(final LayoutWidget owner) {
        this.owner = owner;
    }

    /** A gone widget keeps no margin. */
    int getMargin() {
        // 8 is gone in LayoutWidget; an invisible widget (4) keeps its margin.
        return owner.getVisibility() == 8 ? 0 : margin;
    }
}
