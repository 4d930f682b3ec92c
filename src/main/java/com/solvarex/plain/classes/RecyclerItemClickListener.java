package com.solvarex.plain.classes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells a tap, a long press and a double tap on a RecyclerView row apart and hands on the row's
 * view and adapter position. Touches outside the rows are ignored.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongPress(View view, int position);

        void onDoubleTap(View view, int position);
    }

    private OnItemClickListener listener;
    private GestureDetector gestureDetector;
    // The list the current gesture happens in, kept for the detector's callbacks
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                View row = findRow(e);
                if (row != null) {
                    RecyclerItemClickListener.this.listener.onItemClick(row, recyclerView.getChildAdapterPosition(row));
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View row = findRow(e);
                if (row != null) {
                    RecyclerItemClickListener.this.listener.onItemLongPress(row, recyclerView.getChildAdapterPosition(row));
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View row = findRow(e);
                if (row != null) {
                    RecyclerItemClickListener.this.listener.onDoubleTap(row, recyclerView.getChildAdapterPosition(row));
                    return true;
                }
                return false;
            }
        });
    }

    // The row under the touch, or null when it is outside the rows or not bound to an item
    private View findRow(MotionEvent e) {
        if (recyclerView == null)
            return null;
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null || recyclerView.getChildAdapterPosition(row) == RecyclerView.NO_POSITION)
            return null;
        return row;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        recyclerView = view;
        gestureDetector.onTouchEvent(e);
        // The rows and the list still get every touch, so scrolling and links keep working
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A view in the row (a tag's link) took the touch, so it is no tap or press on the row
        if (disallowIntercept) {
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            gestureDetector.onTouchEvent(cancel);
            cancel.recycle();
        }
    }
}
