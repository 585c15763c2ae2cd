/*
 * Obtains the app's DatabaseHelper through ORMLite's OpenHelperManager, which hands back one
 * shared, reference-counted helper for the given context.
 */
package com.veldevex.androidapp.business.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands every repository the one shared DatabaseHelper.
 */
public class DatabaseManager {

    public DatabaseHelper getHelper(Context context) {
        return OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }
}
