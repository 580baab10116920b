/*
 * A grid layout manager that, on large screens, changes the number of columns to fit the
 * RecyclerView's width. It aims for columns about as wide as the requested count would make them
 * across the full screen. The requested count is kept in spanCount, and recalculations start from
 * it; calculated counts are passed only to the superclass. If the view has not been laid out yet,
 * a one-time layout listener runs the calculation again once the view has a width.
 */
package com.sollania.animemusicostnightcore;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/**
	 * Held weakly, set on attach and cleared on detach, so the manager does not keep the view
	 * alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	protected final class SpanAdjustListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanAdjustListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected final int calculateSpanCount(int defaultSpanCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return defaultSpanCount;
		}
		// A width of 0 means the view has not been laid out yet, so the default count is used
		// until the listener recalculates.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanAdjustListener(recyclerView));
			return defaultSpanCount;
		}

		Context context = recyclerView.getContext();

		if (ScreenUtils.isLargeScreen(context)) {
			int width = recyclerView.getWidth();
			int screenWidth = ScreenUtils.getScreenWidth(context);
			int columnWidth = screenWidth / defaultSpanCount;
			int spanCountStep = 0;
			int spanCount = defaultSpanCount;
			int minDiff = Integer.MAX_VALUE;
			int previousDiff = minDiff;
			// pick the span count whose column width is closest to the default column width
			while (spanCountStep < 9) {
				int diff = Math.abs(width / (defaultSpanCount + spanCountStep) - columnWidth);
				if (diff < minDiff) {
					minDiff = diff;
					spanCount = defaultSpanCount + spanCountStep;
					previousDiff = minDiff;
				} else if (diff > previousDiff) {
					break;
				} else {
					previousDiff = diff;
				}
				spanCountStep++;
			}
			return spanCount;
		}

		return defaultSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerViewRef = new WeakReference<>(recyclerView);
		// The calculation starts from the stored requested count, not from the count currently
		// set.
		super.setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The requested count is stored so that each recalculation starts from it; a calculated
		// count is set on the superclass alone.
		this.spanCount = spanCount;
	}
}
