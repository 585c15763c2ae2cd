/*
 * Stand-in for com.appscumen.example.MySwitch (a custom switch widget), written for this app from
 * its caller AlarmSettingsRow, which finds it in a layout and uses setChecked / isChecked /
 * setVisibility. A CompoundButton with the three view constructors; a click toggles it, and its
 * text shows the state: android:textOn / android:textOff when the layout sets them, otherwise
 * "ON" / "OFF".
 */
package com.appscumen.example;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

public class MySwitch extends CompoundButton {

    private static final String DEFAULT_TEXT_ON = "ON";
    private static final String DEFAULT_TEXT_OFF = "OFF";

    private CharSequence textOn;
    private CharSequence textOff;

    public MySwitch(Context context) {
        super(context);
        init(context, null);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Kept in ascending id order, as obtainStyledAttributes needs.
            int[] wanted = {android.R.attr.textOn, android.R.attr.textOff};
            TypedArray values = context.obtainStyledAttributes(attrs, wanted);
            textOn = values.getText(0);
            textOff = values.getText(1);
            values.recycle();
        }
        setGravity(Gravity.CENTER);
        showState();
    }

    @Override
    public void setChecked(boolean checked) {
        // Also called by CompoundButton's constructor, before init has run.
        super.setChecked(checked);
        showState();
    }

    private void showState() {
        if (isChecked()) {
            setText(textOn != null ? textOn : DEFAULT_TEXT_ON);
        } else {
            setText(textOff != null ? textOff : DEFAULT_TEXT_OFF);
        }
    }
}
