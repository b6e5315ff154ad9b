/*
 * Opens the Country.sqlite database shipped in the app's assets; SQLiteAssetHelper copies it into
 * place on first use, at version 1.
 */
package com.obtetix.checkout;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class CountryDatabase extends SQLiteAssetHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Country.sqlite";

    public CountryDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
