/*
 * Enlarges the digits of a NumberPicker by resizing its inner EditText whenever the picker adds it
 * as a child.
 */
package com.quabevan.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * This class serves to change size of number in number picker.
 */
public class CustomNumberPicker1 extends NumberPicker {
    public CustomNumberPicker1(Context context) {
        super(context);
    }

    public CustomNumberPicker1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        enlargeEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        enlargeEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        enlargeEditText(child);
    }

    /**
     * Overriding all three addView overloads catches the EditText whichever overload NumberPicker
     * uses while building itself. setTextSize(float) takes scaled pixels, so 40 follows the user's
     * font scale.
     */
    private void enlargeEditText(View child) {
        if (child instanceof EditText) {
            ((EditText) child).setTextSize(40);
        }
    }
}
