/*
 * Button that paints its own selected state. Every setSelected call sets either a dark background
 * with white text or a light grey one with black text.
 */
package com.zennetec.radiorealbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button of a RadioRealButtonGroup; the selected one is drawn dark with light text.
 */
public class RadioRealButton extends AppCompatButton {
    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calling setSelected here gives a new button the unselected colors before any group
        // selects one.
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? Color.rgb(0x1E, 0x3A, 0x5F) : Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(selected ? Color.WHITE : Color.BLACK);
    }
}
