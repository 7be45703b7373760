package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the material design widget library's floating button, which no registry here
 * serves: a plain button that shows the word the layout gives it.
 */
public class ButtonFloat extends Button {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
