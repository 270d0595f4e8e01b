package app.launcher;

/**
 * A widget of a constraint layout as a chain sees it: its size and size behaviour per orientation
 * (0 horizontal, 1 vertical), its four anchors (left, right, top, bottom), its visibility
 * (0 visible, 4 invisible, 8 gone) and its match-constraint settings.
 */
public class LayoutWidget {
    public enum SizeBehaviour { FIXED, WRAP_CONTENT, MATCH_CONSTRAINT, MATCH_PARENT }

    /**
     * Anchors are indexed 0 left, 1 right, 2 top and 3 bottom.
     */
    final LayoutAnchor[] anchors = { new LayoutAnchor(this), new LayoutAnchor(this), new LayoutAnchor(this), new LayoutAnchor(this) };
    /**
     * Size behaviours are indexed by orientation, and both start FIXED.
     */
    final SizeBehaviour[] sizeBehaviours = { SizeBehaviour.FIXED, SizeBehaviour.FIXED };
    final int[] matchDefaults = new int[2];
    /**
     * Weights are indexed by orientation and start at -1 in both.
     */
    final float[] weights = { -1f, -1f };
    final LayoutWidget[] nextChainWidgets = new LayoutWidget[2];
    final LayoutWidget[] nextMatchWidgets = new LayoutWidget[2];
    int matchDefaultWidth;
    int matchMinWidth;
    int matchMaxWidth;
    int matchDefaultHeight;
    int matchMinHeight;
    int matchMaxHeight;
    float dimensionRatio;
    int width;
    int height;
    int visibility;

    int getVisibility() {
        return visibility;
    }

    SizeBehaviour getSizeBehaviour(final int orientation) {
        return sizeBehaviours[orientation];
    }

    /**
     * Any orientation other than 0 reads the height.
     */
    int getLength(final int orientation) {
        return orientation == 0 ? width : height;
    }
}
