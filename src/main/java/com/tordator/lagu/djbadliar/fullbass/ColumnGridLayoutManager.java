package com.tordator.lagu.djbadliar.fullbass;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView LayoutManager that adjusts column count to keep grid items close to a
 * preset width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * Weak so a detached RecyclerView is not kept alive. An empty reference makes computeSpanCount
     * return the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * defaultSpanCount must be positive, since both widths below are divided by it.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // this method gets called again after views have been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        int spanCount = defaultSpanCount;
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int spaceWidth = recyclerView.getWidth();
            int itemMaxWidth = DisplayUtils.getMaxGridWidth(context) / defaultSpanCount;
            // number of columns producing a column width closest to itemMaxWidth
            int prevDiff = Integer.MAX_VALUE, curDiff = Integer.MAX_VALUE;
            // Tries defaultSpanCount up to defaultSpanCount + 8 columns and stops as soon as the
            // difference grows. A tie keeps the smaller count. Example: width 1200 and
            // itemMaxWidth 300, starting at 3, give differences 100, 0 and 60, so the result is 4
            // columns.
            for (int i = 0; i < 9; ++i) {
                int spans = defaultSpanCount + i;
                curDiff = Math.abs((spaceWidth / spans) - itemMaxWidth);
                if (curDiff < prevDiff) {
                    prevDiff = curDiff;
                    spanCount = spans;
                } else if (curDiff > prevDiff) {
                    break;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        // columnCount holds the preset count given to the constructor, the first one set.
        int spanCount = computeSpanCount(columnCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Only the first count is kept, so a computed count never becomes the next default.
        if (columnCount == 0)
            columnCount = count;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        @SuppressWarnings("deprecation")    // Recommended replacement does not exist before Jelly Bean
        public final void onGlobalLayout() {
            // Removes itself first, so each registration triggers one recomputation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int itemColumns = computeSpanCount(columnCount);
            layoutManager.setSpanCount(itemColumns);
        }
    }
}
