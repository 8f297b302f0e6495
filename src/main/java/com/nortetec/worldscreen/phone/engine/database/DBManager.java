/*
 * Wraps one shared SQLite database behind a lazily created singleton and maps plain Java objects
 * to rows by reflection. The database and helper handles are static: init opens them and destroy
 * releases them, so init must run again after destroy before any query. Writes go through
 * insertOrUpdate, which probes for a row with the given key and then calls the private update or
 * insert. Those read the table's column names and let objectToContentValue copy only the fields
 * whose names match a column. Reads go through selectDatas, which creates one object per row and
 * fills it with cursorToObject, with collection fields stored as Java-serialized blobs.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.nortetec.worldscreen.phone.engine.utils.JSONHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class DBManager {
    public static final String TABLE_EXAMPLE = "tbExample";

    private static SQLiteDatabase mDb;
    private static DBOpenHelper mDbHelper;
    private static DBManager sInstance;
    private Context mContext;

    private DBManager(Context ctx) {
        mContext = ctx;
        init(ctx);// 初始化数据库
    }

    /**
     * Only the first call builds the instance and runs init; later calls return it unchanged,
     * whatever context they pass.
     */
    public static synchronized DBManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DBManager(ctx);
        }
        return sInstance;
    }

    public void init(Context ctx) {
        mContext = ctx;
        // Reopens only when a handle is missing, so repeated calls reuse the open database.
        if (mDbHelper == null || mDb == null) {
            mDbHelper = new DBOpenHelper(ctx);

            try {
                mDb = mDbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
                // Falls back to getReadableDatabase so reads can still proceed when a writable
                // handle cannot be obtained.
                mDb = mDbHelper.getReadableDatabase();
            }
        }
    }

    public void destroy() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * The second argument is used as the WHERE clause, with args bound to its ? marks.
     */
    public synchronized void deleteAll(String tbName, String orderColum, String[] args) {
        mDb.delete(tbName, orderColum, args);// 缺省为删除全部
    }

    public synchronized <T> ArrayList<T> selectDatas(String tbName, Class<T> clz, int listSize) {
        return selectDatas(tbName, clz, listSize, null, null, null);
    }

    public synchronized <T> ArrayList<T> selectDatas(String tbName, Class<T> clz, int listSize, String selections,
            String[] selectionArgs, String orderBy) {
        ArrayList<T> list = new ArrayList<T>();
        // A listSize of 0 means no LIMIT, while a listSize of 20 becomes LIMIT "20".
        Cursor cursor = mDb.query(tbName, null, selections, selectionArgs, null, null, orderBy, listSize == 0 ? null
                : "" + listSize);
        while (cursor.moveToNext()) {
            T obj;
            try {
                // Needs a no-argument constructor that reflection can reach; a row whose object
                // cannot be created is skipped rather than added.
                obj = clz.newInstance();
                cursorToObject(cursor, obj);
                list.add(obj);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
        cursor.close();
        return list;
    }

    public synchronized <T> void insertOrUpdate(String tbName, T obj, String keyName, String keyValue) {
        boolean isExist = false;
        // Table and key names are concatenated into the SQL and only keyValue is bound. A match
        // leads to an update of every row carrying that key; otherwise one row is inserted.
        Cursor cursor = mDb.rawQuery("select " + keyName + " from " + tbName + " where " + keyName + " = ? LIMIT 1;",
                new String[] { keyValue });

        if (cursor != null && cursor.getCount() != 0) {
            isExist = true;
        }

        cursor.close();

        if (isExist) {
            update(tbName, obj, keyName, keyValue);
        } else {
            insert(tbName, obj);
        }
    }

    public synchronized <T> void insertOrUpdate(String tbName, T obj, String[] keyName, String[] keyValue) {
        // Null or empty keys write nothing.
        if (keyName == null || keyName.length == 0)
            return;

        boolean isExist = false;
        String sqlCmd = "select * from " + tbName + " where ";
        // Keys {"a","b"} give "select * from T where a = ? and b = ? LIMIT 1;", so keyValue must
        // hold one value per key, in the same order.
        for (int i = 0; i < keyName.length; i++) {
            if (i > 0) {
                sqlCmd += " = ? and " + keyName[i];
            } else {
                sqlCmd += keyName[i];
            }
        }
        sqlCmd += " = ? LIMIT 1;";
        Cursor cursor = mDb.rawQuery(sqlCmd, keyValue);

        if (cursor != null && cursor.getCount() != 0) {
            isExist = true;
        }

        cursor.close();

        if (isExist) {
            update(tbName, obj, keyName, keyValue);
        } else {
            insert(tbName, obj);
        }
    }

    public synchronized Cursor rawQuery(String sqlCmd, String[] params) {
        return mDb.rawQuery(sqlCmd, params);
    }

    public synchronized void execSQL(String sqlCmd) {
        mDb.execSQL(sqlCmd);
    }

    public synchronized <T> void delete(String tbName, T obj, String keyName, String keyValue) {
        mDb.delete(tbName, keyName + " = ?", new String[] { keyValue });
    }

    private synchronized <T> void update(String tbName, T obj, String[] keyName, String[] keyValue) {
        ContentValues cv = new ContentValues();
        // The one-row query only exposes the table's column names, which exist even when the table
        // is empty; objectToContentValue uses them to drop fields with no column.
        Cursor cursor = mDb.rawQuery("select * from " + tbName + " LIMIT 1", null);
        cv = objectToContentValue(cursor, obj);
        cursor.close();
        String sqlCmd = "";
        // Builds the same "k1 = ? and k2 = ?" clause as the multi-key insertOrUpdate, without the
        // LIMIT.
        for (int i = 0; i < keyName.length; i++) {
            if (i == 0) {
                sqlCmd += keyName[i];
            } else {
                sqlCmd += " = ? and " + keyName[i];
            }
        }
        sqlCmd += " = ?";
        mDb.update(tbName, cv, sqlCmd, keyValue);
    }

    private synchronized <T> void update(String tbName, T obj, String keyName, String keyValue) {
        ContentValues cv = new ContentValues();
        // Same column-name probe as the multi-key update.
        Cursor cursor = mDb.rawQuery("select * from " + tbName + " LIMIT 1", null);
        cv = objectToContentValue(cursor, obj);
        cursor.close();
        mDb.update(tbName, cv, keyName + " = ?", new String[] { keyValue });
    }

    private synchronized <T> void insert(String tbName, T obj) {
        ContentValues cv = new ContentValues();
        // Same column-name probe, so fields without a matching column are never inserted.
        Cursor cursor = mDb.rawQuery("select * from " + tbName + " LIMIT 1", null);
        cv = objectToContentValue(cursor, obj);
        cursor.close();
        mDb.insert(tbName, null, cv);
    }

    private <T> void cursorToObject(Cursor cursor, T obj) {
        // getDeclaredFields returns only the object's own class fields, so inherited fields are
        // never filled, and a field name must equal its column name exactly.
        Field fields[] = obj.getClass().getDeclaredFields();
        for (Field f : fields) {
            String name = f.getName();
            Class<?> type = f.getType();
            if (cursor.getColumnIndex(name) == -1) {
                // the column not exist
                continue;
            }

            try {
                // Only String, int, long, double and collection fields are filled; any other type
                // keeps its default. An exception on one field is printed and the loop continues
                // with the next field.
                if (type == String.class) {
                    String value = cursor.getString(cursor.getColumnIndex(name));
                    f.set(obj, value);
                } else if (type == int.class) {
                    int value = cursor.getInt(cursor.getColumnIndex(name));
                    f.setInt(obj, value);
                } else if (type == long.class) {
                    long value = cursor.getLong(cursor.getColumnIndex(name));
                    f.setLong(obj, value);
                } else if (type == double.class) {
                    double value = cursor.getDouble(cursor.getColumnIndex(name));
                    f.setDouble(obj, value);
                } else if (JSONHelper.isCollection(type)) {
                    // Expects the blob that serializeObject wrote for this column.
                    byte value[] = cursor.getBlob(cursor.getColumnIndex(name));
                    f.set(obj, deserializeObject(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private <T> ContentValues objectToContentValue(Cursor cursor, T obj) {
        ContentValues cv = new ContentValues();
        Field fields[] = obj.getClass().getDeclaredFields();
        for (Field f : fields) {
            String name = f.getName();
            if (!existsColumn(cursor, name)) {
                // column not exist
                continue;
            }

            Class<?> type = f.getType();

            try {
                if (JSONHelper.isString(type)) {
                    String value = (String) f.get(obj);
                    // Null or empty strings are left out, so an update keeps the column's old
                    // value and an insert leaves it to the column default.
                    if (!TextUtils.isEmpty(value))
                        cv.put(name, value);
                } else if (JSONHelper.isNumber(type)) {
                    // Only int, long and double are written; any other type that
                    // JSONHelper.isNumber accepts adds nothing.
                    if (int.class.isAssignableFrom(type)) {
                        int value = f.getInt(obj);
                        cv.put(name, value);
                    } else if (long.class.isAssignableFrom(type)) {
                        long value = f.getLong(obj);
                        cv.put(name, value);
                    } else if (double.class.isAssignableFrom(type)) {
                        double value = f.getDouble(obj);
                        cv.put(name, value);
                    }
                } else if (JSONHelper.isCollection(type)) {
                    Object value = f.get(obj);
                    // If serialization fails, blob is null and the column receives a null value.
                    byte blob[] = serializeObject(value);
                    cv.put(name, blob);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cv;
    }

    private boolean existsColumn(Cursor cursor, String colName) {
        boolean exist = false;
        try {
            // Any exception from the lookup counts as a missing column.
            exist = cursor.getColumnIndex(colName) != -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return exist;
    }

    /**
     * Uses standard Java serialization, so the collection and its elements must be Serializable.
     * An IOException is logged and null is returned.
     */
    private byte[] serializeObject(Object object) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bs = null;
        try {
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(object);
            out.close();

            // Get the bytes of the serialized object
            bs = bos.toByteArray();

        } catch (IOException ioe) {
            Log.e("serializeObject", "error", ioe);
        }
        return bs;
    }

    /**
     * Returns null when the bytes cannot be read or the stored class cannot be found.
     */
    private Object deserializeObject(byte[] b) {
        Object object = null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
            object = in.readObject();
            in.close();
        } catch (ClassNotFoundException cnfe) {
            Log.e("deserializeObject", "class not found error", cnfe);

        } catch (IOException ioe) {
            Log.e("deserializeObject", "io error", ioe);

        }
        return object;

    }

}
