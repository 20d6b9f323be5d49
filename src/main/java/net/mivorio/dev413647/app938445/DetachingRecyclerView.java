/*
 * A RecyclerView that removes its adapter whenever it is detached from its window.
 */
package net.mivorio.dev413647.app938445;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true asks RecyclerView to remove and recycle the current item views while the
        // adapter is cleared.
        swapAdapter(null, true);
    }
}
