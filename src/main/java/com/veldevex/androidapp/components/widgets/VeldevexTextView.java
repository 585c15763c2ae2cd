/*
 * Label whose typeface is picked by the custom typeface attribute in XML, mapping 0 to normal, 1
 * to heavy and 2 to black from the shared Fonts instance, with unset or unknown values using
 * normal. A label created from code with only a context gets no face from here.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.framework.Fonts;

public class VeldevexTextView extends TextView {

    public VeldevexTextView(Context context) {
        super(context);
    }

    public VeldevexTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context, attrs);
    }

    public VeldevexTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray values =
                context.obtainStyledAttributes(
                        attrs, R.styleable.VeldevexTextView);

        // The typeface reads as -1 when unset, which falls to the default branch and gets the
        // normal face.
        int typeface = values.getInt(R.styleable.VeldevexTextView_typeface, -1);
        // Unknown values such as 3 take the default branch, the same as unset.
        switch (typeface) {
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
                this.setTypeface(Fonts.getInstance().getNormal());
        }
        // Recycling hands the attribute array back to the platform; it must not be read after
        // this.
        values.recycle();
    }
}
