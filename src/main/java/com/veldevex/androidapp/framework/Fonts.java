/*
 * Singleton that loads the app's three typefaces from assets once and hands them to the custom
 * widgets. getInstance builds it from the application context on the first call, and later calls
 * return the same object and ignore the context.
 */
package com.veldevex.androidapp.framework;

import android.content.Context;
import android.graphics.Typeface;

import com.veldevex.androidapp.components.application.VeldevexApplication;

public class Fonts {

    private static Fonts self;
    private Typeface normal;
    private Typeface heavy;
    private Typeface black;
    private Context mContext;

    public static Fonts getInstance() {
        Context context = VeldevexApplication.getContext();
        // self is static, so the faces stay loaded for as long as the process lives.
        if (self == null) {
            self = new Fonts(context);
        }
        return self;
    }

    public Fonts(Context context) {
        mContext = context;
        normal = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Medium.otf");
        heavy = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Heavy.otf");
        black = Typeface.createFromAsset(context.getAssets(), "fonts/AvenirLTStd-Black.otf");
    }

    public Typeface getNormal() {
        return normal;
    }

    public Typeface getHeavy() {
        return heavy;
    }

    public Typeface getBlack() {
        return black;
    }
}
