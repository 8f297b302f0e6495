/*
 * Maps one article picture between its fields and the ArticlePicturesContent.ArticlePictures
 * provider table, storing its id, article id, path and remark, and reading them back by column
 * position. Save, update and isExist all match on the picture's own id.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.ArticlePicturesContent;

import java.io.Serializable;

/**
 * @className    ArticlePicturesDbWarpper
 * @description  杂志页面数据warpper
 */

public class ArticlePicturesDbWarpper extends BaseDbWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The lowercase id is separate from Id: toContentValues never writes it, and only restore sets
     * it.
     */
    public int id = -1;
    public int Id;
    public int ArticleId;
    public String PicPath;
    public String Remark;

    public ArticlePicturesDbWarpper() {
        mBaseUri = ArticlePicturesContent.ArticlePictures.CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // The "id" column takes the picture's own Id; the lowercase id field is not stored.
        contentValues.put("id", Id);
        contentValues.put("article_id", ArticleId);
        contentValues.put("picpath", PicPath);
        contentValues.put("remark", Remark);
        return contentValues;
    }

    @Override
    public ArticlePicturesDbWarpper restore(Cursor cur) {
        mBaseUri = ArticlePicturesContent.ArticlePictures.CONTENT_URI;
        // Both id and Id are read from column 1, one with getInt and one by parsing the string, so
        // after restore they hold the same number; column 0 is never read.
        id = cur.getInt(1);
        ArticleId = Integer.parseInt(cur.getString(2));
        Id = Integer.parseInt(cur.getString(1));
        PicPath = cur.getString(3);
        Remark = cur.getString(4);
        return this;
    }

    @Override
    public int update(Context context) {
        // Keyed by the picture's own id, so the other pictures of its article keep their rows.
        return update(context, "id", String.valueOf(Id));
    }

    @Override
    public boolean isExist(Context context) {
        return isExist(context, "id", String.valueOf(Id));
    }
}
