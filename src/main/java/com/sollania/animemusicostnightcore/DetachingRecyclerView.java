/*
 * A RecyclerView that clears its adapter each time it is detached from its window, recycling the
 * item views it currently shows.
 */
package com.sollania.animemusicostnightcore;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the existing views as the adapter is dropped; after a reattach the
        // list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
