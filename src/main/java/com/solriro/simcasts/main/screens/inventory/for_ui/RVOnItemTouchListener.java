package com.solriro.simcasts.main.screens.inventory.for_ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView row as that row's adapter position. Touches are never
 * consumed, so scrolling and the rows' own views keep working.
 */
public abstract class RVOnItemTouchListener implements RecyclerView.OnItemTouchListener {

    @NonNull private final GestureDetector gestureDetector;

    public RVOnItemTouchListener(@NonNull Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Called on the finger lifting after a single tap on a row, with the row's adapter position.
     */
    public abstract void onListItemTouch(int itemPosition);

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // The detector sees every event, so it can tell a tap from a scroll; a tap outside any row
        // or on a row that is being removed (no adapter position) is not reported.
        boolean isSingleTap = gestureDetector.onTouchEvent(e);
        if (isSingleTap) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                int position = rv.getChildAdapterPosition(child);
                if (position != RecyclerView.NO_POSITION) onListItemTouch(position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
