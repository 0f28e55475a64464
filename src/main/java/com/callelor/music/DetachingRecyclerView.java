/*
 * A RecyclerView that, after the usual window-detach work, swaps its adapter for null with removal
 * of views, so the adapter is dropped and current item views are recycled each time the list
 * leaves its window.
 */
package com.callelor.music;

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
        // release the adapter and recycle its views once the list leaves the window
        swapAdapter(null, true);
    }
}
