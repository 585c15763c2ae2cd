/*
 * Switch that, when inflated from XML, draws its text in the black face at the font_40pt size. The
 * two-argument constructor gathers views through getAllChildren and restyles each TextView among
 * them. Switch is itself a TextView and not a ViewGroup, so the list holds only this switch. The
 * other constructors apply no styling.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.framework.Fonts;

import java.util.ArrayList;

public class VeldevexSwitch extends Switch  {


    public VeldevexSwitch(Context context) {
        super(context);
    }

    public VeldevexSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<View> allViewsWithinMyTopView = getAllChildren(this);
        for (View child : allViewsWithinMyTopView) {
            if (child instanceof TextView) {
                TextView childTextView = (TextView) child;
                childTextView.setTypeface(Fonts.getInstance().getBlack());
                // getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to
                // keep it from being scaled a second time.
                childTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_40pt));
            }
        }
    }

    public VeldevexSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A non-group view yields a one-element list of itself; for a group, each child contributes v
     * followed by that child's recursive result, in child order.
     */
    private ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);

            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));

            result.addAll(viewArrayList);
        }
        return result;
    }
}
