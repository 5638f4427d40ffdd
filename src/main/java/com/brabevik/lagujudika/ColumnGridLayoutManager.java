/*
 * Grid layout manager that picks its column count from the RecyclerView's width. On attach it
 * computes the count at once, or, when the width is still 0, registers a one-shot global layout
 * listener that computes it after layout. The count is chosen by comparing the column width
 * against a target width per column from ScreenUtils, starting from the constructor's count and
 * never going below it.
 */
package com.brabevik.lagujudika;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirror of the span count, kept current by the setSpanCount override.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, from which every calculation starts.
     */
    protected final int defaultSpanCount;
    /**
     * Filled on attach and emptied on detach; while it is empty, calculateSpanCount returns the
     * default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Removes itself before doing anything, so it runs after a single layout pass only.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Casts whatever layout manager the RecyclerView holds at that moment to
            // GridLayoutManager.
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(defaultSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Called with the constructor's span count, so the same width always gives the same result.
     * Only counts from the default to default + 8 are tried, never fewer. defaultSpanCount must be
     * positive.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Waiting for actual width to be measured.
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.useAdaptiveColumns(context)) {
            // Example: a target width of 1200 with a default of 2 gives an ideal of 600 px per
            // column. At a width of 1800, two columns give 900 (diff 300), three give 600 (diff 0)
            // and four give 450 (diff 150), so the loop stops at four and returns 3.
            int idealWidth = ScreenUtils.getTargetWidth(context) / defaultSpanCount;
            int columns = defaultSpanCount;
            int bestColumns = defaultSpanCount;
            int leastDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            // Look through at most 9 column counts, starting from the default.
            for (int i = 0; i < 9; i++) {
                columns = defaultSpanCount + i;

                int diff = Math.abs((recyclerView.getWidth() / columns) - idealWidth);

                // The strict comparison keeps the smaller count on ties; the search stops as soon
                // as the difference grows after the last step.
                if (diff < leastDiff) {
                    leastDiff = diff;
                    bestColumns = columns;
                } else if (diff > lastDiff) {
                    // Look no further
                    return bestColumns;
                }

                lastDiff = diff;
            }

            return bestColumns;
        }

        // Keep the default.
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        // The count is recomputed each time the layout manager is attached, since the width may
        // have changed.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
