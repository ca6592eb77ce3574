/*
 * Grid layout manager for a RecyclerView that swaps the asked span count for the count whose
 * columns come closest to the width one column would have across the whole screen. Attaching
 * stores a weak reference to the view and recomputes. If the view has no width yet, a one-shot
 * global layout listener recomputes after layout. The asked count stays in a field while the
 * computed one goes straight to the superclass, so repeated recomputation never builds on an
 * earlier result.
 */
package com.gallerex.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The span count the calling class asked for. The computed count is applied through
     * super.setSpanCount, so each recomputation starts from the asked count.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns the asked count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Applied as given; adaptation happens only on the next attach or deferred layout pass.
        super.setSpanCount(spanCount);

        // Remember, what span count the calling class asked for.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);

        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Cleared so any recomputation after detaching falls back to the asked count.
        this.recyclerView = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int spanCount) {
        int bestSpanCount = spanCount;

        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet, so try again once the layout is known.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            } else {
                final Context context = recyclerView.getContext();

                if (DisplayUtils.usesAdaptiveColumns(context)) {
                    final int recyclerViewWidth = recyclerView.getWidth();

                    final int screenWidth = DisplayUtils.getScreenWidth(context);
                    // The asked span count must be nonzero here. Example: a screen 1080 wide with
                    // 3 asked gives a target of 360.
                    final int requestedColumnWidth = screenWidth / spanCount;

                    // Pick the span count whose column width comes closest to the requested
                    // column width; on a tie the smaller span count is kept.
                    int diffWidth = Integer.MAX_VALUE;
                    int prevDiffWidth = diffWidth;
                    int colSpanCount = spanCount;

                    // Tries at most nine counts, from the asked one upward, so the result never
                    // has fewer columns than asked. With a view 1500 wide and a target of 360: 3
                    // gives 500 (off by 140), 4 gives 375 (off by 15), 5 gives 300 (off by 60).
                    // The difference grew, so the loop stops and 4 is picked.
                    for (int offset = 0; offset < 9; ++offset) {
                        int newColSpanCount = spanCount + offset;
                        int newDiffWidth = Math.abs((recyclerViewWidth / newColSpanCount) - requestedColumnWidth);

                        if (newDiffWidth < diffWidth) {
                            diffWidth = newDiffWidth;
                            colSpanCount = newColSpanCount;
                        } else {
                            if (newDiffWidth > prevDiffWidth) {
                                break;
                            }
                        }

                        prevDiffWidth = newDiffWidth;
                    }

                    bestSpanCount = colSpanCount;
                }
            }
        }

        return bestSpanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public LayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Reads the field at callback time, so a setSpanCount call made in between is
            // honoured. If the width is still zero, another listener is registered.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
