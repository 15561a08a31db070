/*
 * Lays out a RecyclerView like LinearLayoutManager, but scales each child down the farther its
 * center is from the middle of the list along the layout orientation. Scales are recomputed after
 * every layout pass and, for horizontal lists, after every horizontal scroll.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterZoomLayoutManager extends LinearLayoutManager {

    public CenterZoomLayoutManager(Context context) {
        super(context);
    }
    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Largest shrink: children at or beyond the ramp distance render at 0.85 of full size.
     */
    private final float mShrinkAmount = 0.15f;
    /**
     * Fraction of half the list's extent over which the shrink ramps linearly from none to full.
     */
    private final float mShrinkDistance = 0.9f;

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);

        if(getOrientation() == HORIZONTAL){
            float midpoint = getWidth() / 2.f;
            float d1 = mShrinkDistance * midpoint;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.f;
                float d = Math.min(d1, Math.abs(midpoint - childMid));
                // Reduces to 1 - 0.15 * d / d1. For example, a width of 1000 gives a midpoint of
                // 500 and d1 of 450; a child centered at 275 has d of 225 and a scale of 0.925,
                // while one centered at 0 is clamped to d of 450 and a scale of 0.85.
                float scale = 1f + (((1f - mShrinkAmount) - 1f) * (d - 0) / (d1 - 0));
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }else{
            float midpoint = getHeight() / 2.f;
            float d1 = mShrinkDistance * midpoint;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMid = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2.f;
                float d = Math.min(d1, Math.abs(midpoint - childMid));
                float scale = 1f + (((1f - mShrinkAmount) - 1f) * (d - 0) / (d1 - 0));
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if(getOrientation() == HORIZONTAL){
            // The parent scroll runs first, so the decorated positions read below are those after
            // the move.
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            float midpoint = getWidth() / 2.f;
            float d1 = mShrinkDistance * midpoint;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.f;
                float d = Math.min(d1, Math.abs(midpoint - childMid));
                float scale = 1f + (((1f - mShrinkAmount) - 1f) * (d - 0) / (d1 - 0));
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        }else{
            // A vertical list does not scroll horizontally, so it reports 0 pixels consumed.
            return 0;
        }

    }
}
