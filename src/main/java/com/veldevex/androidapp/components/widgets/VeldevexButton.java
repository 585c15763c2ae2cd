/*
 * A Button whose typeface comes from a custom XML attribute, using one of three fonts from the
 * shared Fonts instance: 0 is normal, 1 heavy, 2 black. Any other value, or a missing attribute,
 * also gives black. The one-argument constructor parses nothing, so a button built in code keeps
 * its default typeface.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.framework.Fonts;

public class VeldevexButton extends Button {
    public VeldevexButton(Context context) {
        super(context);
    }

    public VeldevexButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public VeldevexButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VeldevexButton);

        // -1 is returned when the attribute is absent and falls to the default branch.
        int usedTypeface = typedArray.getInt(R.styleable.VeldevexButton_typeface, -1);
        switch (usedTypeface) {
            case 0:
                this.setTypeface(Fonts.getInstance().getNormal());
                break;
            case 1:
                this.setTypeface(Fonts.getInstance().getHeavy());
                break;
            case 2:
                this.setTypeface(Fonts.getInstance().getBlack());
                break;
            default:
                this.setTypeface(Fonts.getInstance().getBlack());
        }

        // The TypedArray must not be read after recycle.
        typedArray.recycle();
    }
}
