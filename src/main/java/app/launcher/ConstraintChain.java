/*
 * Walks a chain of mutually linked layout widgets along one orientation and caches in its fields
 * the totals a chain layout reads: visible count, summed lengths and margins, first and last
 * widgets, match-constrained widgets, weights and their signs. solve runs the walk at most once.
 * The walk also rewrites each widget's nextChainWidgets and nextMatchWidgets slot for this
 * orientation, leaving forward lists through the whole chain and through its match-constrained
 * members.
 */
package app.launcher;

import java.util.ArrayList;

public class ConstraintChain {
    int chainSize;
    protected LayoutWidget chainHead;
    protected float totalWeight = 0.0f;
    protected int matchCount;
    protected LayoutWidget firstWidget;
    protected LayoutWidget lastWidget;
    protected LayoutWidget firstVisibleWidget;
    protected LayoutWidget tailWidget;
    private int orientation;
    private boolean solved;
    protected LayoutWidget headWidget;
    int chainMargin;
    protected LayoutWidget resolvedWidget;
    protected boolean hasBothWeights;
    protected boolean hasPositiveWeight;
    protected boolean hasNegativeWeight;
    protected int visitedCount;
    protected ArrayList<LayoutWidget> matchConstraintWidgets;
    private boolean isHorizontalChain = false;
    int chainLength;

    public ConstraintChain(final LayoutWidget chainHead, final int orientation, final boolean isHorizontalChain) {
        this.chainHead = chainHead;
        this.orientation = orientation;
        this.isHorizontalChain = isHorizontalChain;
    }

    /**
     * True for a widget whose visibility is not 8, sized by MATCH_CONSTRAINT, with match default 0
     * or 3; default 2 still counts toward matchCount in the walk but is left out of the sign flags
     * and the list.
     */
    private static boolean isMatchConstrained(final LayoutWidget widget, final int orientation) {
        return widget.getVisibility() != 8 && widget.sizeBehaviours[orientation] == LayoutWidget.SizeBehaviour.MATCH_CONSTRAINT && (widget.matchDefaults[orientation] == 0 || widget.matchDefaults[orientation] == 3);
    }

    private void solveChain() {
        // Anchors come in pairs per orientation: index 2*orientation is the start side and the
        // next index the end side, so orientation 0 uses 0 and 1, orientation 1 uses 2 and 3.
        final int anchorIndex = this.orientation * 2;
        LayoutWidget widget = this.chainHead;
        LayoutWidget previous = this.chainHead;
        boolean bothWeights = false;
        int finished = 0;
        while (finished == 0) {
            ++this.visitedCount;
            widget.nextChainWidgets[this.orientation] = null;
            widget.nextMatchWidgets[this.orientation] = null;
            if (widget.getVisibility() != 8) {
                ++this.chainLength;
                if (widget.getSizeBehaviour(this.orientation) != LayoutWidget.SizeBehaviour.MATCH_CONSTRAINT) {
                    this.chainMargin += widget.getLength(this.orientation);
                }
                // Both margins of every visible widget go into chainMargin and chainSize; only
                // chainMargin also gets the lengths of fixed-size widgets, and it later loses the
                // two outer margins.
                this.chainMargin = this.chainMargin + widget.anchors[anchorIndex].getMargin() + widget.anchors[anchorIndex + 1].getMargin();
                this.chainSize = this.chainSize + widget.anchors[anchorIndex].getMargin() + widget.anchors[anchorIndex + 1].getMargin();
                if (this.firstWidget == null) {
                    this.firstWidget = widget;
                }
                this.lastWidget = widget;
                if (widget.sizeBehaviours[this.orientation] == LayoutWidget.SizeBehaviour.MATCH_CONSTRAINT) {
                    if (widget.matchDefaults[this.orientation] == 0 || widget.matchDefaults[this.orientation] == 3 || widget.matchDefaults[this.orientation] == 2) {
                        ++this.matchCount;
                        final float weight = widget.weights[this.orientation];
                        if (weight > 0.0f) {
                            this.totalWeight += widget.weights[this.orientation];
                        }
                        if (isMatchConstrained(widget, this.orientation)) {
                            // Zero counts as positive here, so weights 2 and 0 set only
                            // hasPositiveWeight, while 2 and -1 set both flags; only the 2 is
                            // added to totalWeight.
                            if (weight < 0.0f) {
                                this.hasNegativeWeight = true;
                            }
                            else {
                                this.hasPositiveWeight = true;
                            }
                            if (this.matchConstraintWidgets == null) {
                                this.matchConstraintWidgets = new ArrayList<>();
                            }
                            this.matchConstraintWidgets.add(widget);
                        }
                        if (this.firstVisibleWidget == null) {
                            this.firstVisibleWidget = widget;
                        }
                        // Appends to a singly linked list through nextMatchWidgets that starts at
                        // firstVisibleWidget, the first widget admitted to this branch.
                        if (this.tailWidget != null) {
                            this.tailWidget.nextMatchWidgets[this.orientation] = widget;
                        }
                        this.tailWidget = widget;
                    }
                    // the values read below are not used further
                    if (this.orientation == 0) {
                        if (widget.matchDefaultWidth == 0 && widget.matchMinWidth == 0) {
                            final int maxWidth = widget.matchMaxWidth;
                        }
                    }
                    else if (widget.matchDefaultHeight == 0 && widget.matchMinHeight == 0) {
                        final int maxHeight = widget.matchMaxHeight;
                    }
                    final float ratio = widget.dimensionRatio;
                    final int ratioSign = ratio > 0.0f ? 1 : (ratio == 0.0f ? 0 : -1);
                }
            }
            if (previous != widget) {
                previous.nextChainWidgets[this.orientation] = widget;
            }
            final LayoutAnchor target = widget.anchors[anchorIndex + 1].target;
            LayoutWidget next = null;
            if (target != null) {
                final LayoutWidget targetOwner = target.owner;
                // The next widget is accepted only when the link is mutual: this widget's end
                // anchor targets it and its start anchor targets back; otherwise the walk ends
                // with next set to the current widget.
                if (targetOwner.anchors[anchorIndex].target != null && targetOwner.anchors[anchorIndex].target.owner == widget) {
                    next = targetOwner;
                }
            }
            if (next == null) {
                next = widget;
                finished = 1;
            }
            previous = widget;
            widget = next;
        }
        // Outer margins are removed so chainMargin covers only the inside; e.g. visible fixed
        // widgets of length 100 and 50, each with margins 8 and 8, give 100+16+50+16 = 182, then
        // 182-8-8 = 166, while chainSize stays 32.
        if (this.firstWidget != null) {
            this.chainMargin -= this.firstWidget.anchors[anchorIndex].getMargin();
        }
        if (this.lastWidget != null) {
            this.chainMargin -= this.lastWidget.anchors[anchorIndex + 1].getMargin();
        }
        this.resolvedWidget = widget;
        // resolvedWidget is always the last widget reached; headWidget equals it only for a
        // horizontal-flagged chain in orientation 0, otherwise it is the starting widget.
        if (this.orientation == 0 && this.isHorizontalChain) {
            this.headWidget = widget;
        }
        else {
            this.headWidget = this.chainHead;
        }
        if (this.hasPositiveWeight && this.hasNegativeWeight) {
            bothWeights = true;
        }
        this.hasBothWeights = bothWeights;
    }

    public void solve() {
        // The counters are only ever added to and never reset, so a second walk would double them;
        // the flag turns repeat calls into no-ops.
        if (!this.solved) {
            this.solveChain();
        }
        this.solved = true;
    }
}
