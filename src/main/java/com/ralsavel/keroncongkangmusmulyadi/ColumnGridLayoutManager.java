package com.ralsavel.keroncongkangmusmulyadi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts its number of columns to the width
 * of the RecyclerView on tablets.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This field has no initializer. GridLayoutManager's constructor calls the overridden
     * setSpanCount, and an initializer would then overwrite the value stored there.
     */
    protected int spanCount;
    /**
     * A weak reference, so this manager does not keep a detached RecyclerView alive. It is cleared
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out
     * and therefore has a width.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // Wait for layout to be complete before calculating the span count.
        @SuppressWarnings("deprecation")
        @Override
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                // The listener removes itself first, so it runs only once per registration. Before
                // API 16, only removeGlobalOnLayoutListener exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This cast requires the RecyclerView's layout manager to be a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * On tablets, picks the number of columns whose width is closest to
     * the ideal column width; otherwise keeps the given count.
     *
     * @param defaultSpanCount The number of columns to start from.
     * @return The number of columns for the grid layout.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // Listen for layout to be complete before calculating the span count
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int smallestWidth = recyclerView.getWidth();
            // Example: a screen width of 1200 with 3 columns gives an ideal width of 400.
            int idealColumnWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;

            int spanCount = defaultSpanCount;
            int bestDeltaColumnWidth = Integer.MAX_VALUE;
            int lastDeltaColumnWidth = Integer.MAX_VALUE;

            // Add more spans while the column width gets closer to the ideal one.
            for (int i = 0; i < 9; i++) {
                int tempSpanCount = defaultSpanCount + i;
                int tempColumnWidth = smallestWidth / tempSpanCount;

                int deltaColumnWidth = Math.abs(tempColumnWidth - idealColumnWidth);
                // On an equal delta, the smaller count is kept. The loop stops early only when the
                // delta grows compared with the previous count.
                if (deltaColumnWidth < bestDeltaColumnWidth) {
                    spanCount = tempSpanCount;
                    bestDeltaColumnWidth = deltaColumnWidth;
                } else if (deltaColumnWidth > lastDeltaColumnWidth) {
                    break;
                }
                lastDeltaColumnWidth = deltaColumnWidth;
            }
            return spanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        int spanCount = computeSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // This keeps the field in step with the superclass, so later recomputes start from the
        // last count that was applied.
        this.spanCount = spanCount;
    }

}
