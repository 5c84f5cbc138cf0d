/*
 * Linear layout that treats its children as one-of-many choices. Each added child gets a click
 * handler that selects it by index. setPosition marks exactly that child selected and reports the
 * new and old index to the listener.
 */
package com.zennetec.radiorealbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of RadioRealButton children of which one is selected: a tap or setPosition selects a
 * child and tells the listener.
 */
public class RadioRealButtonGroup extends LinearLayout {
    public interface OnPositionChangedListener {
        void onPositionChanged(RadioRealButton button, int currentPosition, int lastPosition);
    }

    private OnPositionChangedListener listener;
    /**
     * Stays -1 until the first selection, so the first listener call gets lastPosition -1.
     */
    private int position = -1;

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The index is looked up at click time, so it stays correct after earlier children are
        // removed.
        child.setOnClickListener(v -> setPosition(indexOfChild(v)));
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    public void setPosition(int position) {
        int lastPosition = this.position;
        this.position = position;
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setSelected(index == position);
        }
        // The listener fires even when position equals lastPosition. The chosen child is cast to
        // RadioRealButton, so the group expects only such children.
        if (listener != null) {
            listener.onPositionChanged((RadioRealButton) getChildAt(position), position, lastPosition);
        }
    }
}
