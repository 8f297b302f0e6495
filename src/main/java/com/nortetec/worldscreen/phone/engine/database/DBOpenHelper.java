/*
 * Gives DBManager its SQLiteOpenHelper. The file is opened on the first getReadableDatabase or
 * getWritableDatabase call. Both callbacks do nothing, so the schema is whatever callers create.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBManager's own database. It lives in a file of its own, apart from WorldScreenProvider's, so
 * opening it first can never keep the provider's tables from being created. Tables are made by
 * whoever uses DBManager; none is created here.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "WorldScreenPhoneDao.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing, so existing tables
     * stay as they are.
     */
    private static final int DATABASE_VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
