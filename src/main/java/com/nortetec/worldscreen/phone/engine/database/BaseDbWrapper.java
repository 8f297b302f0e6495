/*
 * Base for the provider-backed wrappers. Each subclass sets mBaseUri, converts itself to
 * ContentValues, rebuilds itself from a cursor, and names the key column its update and isExist
 * match on. save combines these steps: it checks whether a row exists and then updates it or
 * inserts a new one. count is a static helper that returns the row count under any URI.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * @className    BaseDbWrapper
 * @description  wrapper接口基类
 */
public abstract class BaseDbWrapper {

    /**
     * Set by subclass constructors; every instance method here sends its provider calls to this
     * URI.
     */
    protected Uri mBaseUri;

    /**
     * 保存
     * @param context
     * @return
     */
    public boolean save(Context context) {
        boolean result = false;
        // The existence check and the write are two separate provider calls.
        if (isExist(context)) {
            result = (update(context) > 0);
        } else {
            // Counts as success when the provider returns a non-null row URI.
            result = null != context.getContentResolver().insert(mBaseUri,
                    toContentValues());
        }
        return result;
    }

    /**
     * 删除mBaseUri下的全部数据
     * @param context
     * @return
     */
    public int delete(Context context) {
        // The selection is null, so every row under mBaseUri is removed, not just this object's
        // row.
        return context.getContentResolver().delete(mBaseUri, null, null);
    }

    /**
     * 更新数据库
     * @param context 上下文
     * @return int
     */
    public int update(Context context, String primaryKey, String primaryKeyValue) {
        // The key column name is put into the SQL text, while its value is bound as an argument.
        String where = primaryKey + " = ?";
        String[] selectionArgs = {primaryKeyValue};
        return context.getContentResolver().update(mBaseUri, toContentValues(), where, selectionArgs);
    }

    /**
     * 序列化存储数据库方法，子类需覆写该方法来序列化存储数据
     *
     * @return 要存储的ContentValues对象
     * @category 序列化存储数据库方法
     */
    public abstract ContentValues toContentValues();

    /**
     * 反序列化方法，子类需覆写并恢复数据
     *
     * @param c 游标
     * @return 恢复出来的对象
     * @category 反序列化方法
     */
    public abstract <T extends BaseDbWrapper> T restore(Cursor c);

    /**
     * 判定当前对象是否存在
     *
     * @param context 上下文
     * @return 是否存在
     * @category 判定方法
     */
    public abstract boolean isExist(Context context);

    /**
     * 判定当前对象是否存在
     *
     * @param context 上下文
     * @return 是否存在
     * @category 判定方法
     */
    public boolean isExist(Context context, String primaryKey, String primaryKeyValue) {
        String where = primaryKey + " = ?";
        String[] selectionArgs = {primaryKeyValue};
        String[] projection = {primaryKey};
        // Projects only the key column, since the query just needs to know whether any row
        // matches.
        Cursor c = context.getContentResolver().query(mBaseUri, projection, where, selectionArgs, null);
        boolean result = false;
        // moveToFirst is true if at least one row matches; the cursor is closed on both branches,
        // and a null cursor counts as not existing.
        if (null != c && c.moveToFirst()) {
            c.close();
            result = true;
        } else if (null != c) {
            c.close();
        }
        return result;
    }

    /**
     * 更新方法，子类需覆写该方法来定义更新
     *
     * @param context 上下文
     * @return 影响的行数
     * @category 更新方法
     */
    public abstract int update(Context context);

    private static final String[] COUNT_COLUMNS = new String[]{"count(*)"};

    public static int count(Context context, Uri targetUri) {
        Cursor c = context.getContentResolver().query(targetUri, COUNT_COLUMNS,
                null, null, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    // Returns count(*) from the single result row; the finally block still closes
                    // the cursor on this path, and a null or empty cursor gives 0.
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return 0;
    }

}
