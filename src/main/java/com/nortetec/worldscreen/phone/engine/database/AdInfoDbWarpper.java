/*
 * Maps one ad record between its Java fields and the ADContent.AdInfo content provider table.
 * toContentValues writes each field under a snake_case column, turning every int field into a
 * decimal string, and restore reads a cursor row back by column position and parses those strings
 * again. The inherited save calls isExist and then update or insert, and both are keyed by
 * recommend_id. Because restore reads by index rather than by column name, the cursor must return
 * columns in exactly the order it walks.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.ADContent;

import java.io.Serializable;

/**
 * @className    AdInfoDbWarpper
 * @description  广告信息warpper
 */

public class AdInfoDbWarpper extends BaseDbWrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 广告ID
     */
    public int id = -1;

    /**
     * 创建日期
     */
    public String CreateDate;

    /**
     * 描述
     */
    public String Description;

    /**
     * 图片地址
     */
    public String Img;

    /**
     * 子集ID
     */
    public int ItemId;

    /**
     * 杂志ID
     */
    public int MagazineId;

    /**
     * 修改日期
     */
    public String ModifyDate;

    /**
     * 标题名
     */
    public String Name;

    /**
     * 排序
     */
    public int OrderNum;

    /**
     * 推荐时间
     */
    public String RecommendDate;

    /**
     * 推送ID
     */
    public int RecommendId;

    /**
     * 网址
     */
    public String URL;

    /**
     * 类型
     */
    public int Type;

    /**
     * 文章ID
     */
    public int ArticleId;

    /**
     * 出版社ID
     */
    public int PressId;

    /**
     * 文章的评论数量
     */
    public int ArticleCommentCount;

    /**
     * 提示语
     */
    public String Tips;

    /**
     * 文章类型
     */
    public int ArticleType;

    /**
     * Every provider call inherited from BaseDbWrapper uses mBaseUri, so it must point at the ad
     * table before save, update or isExist runs.
     */
    public AdInfoDbWarpper() {
        mBaseUri = ADContent.AdInfo.CONTENT_URI;
    }

    @Override
    public String toString() {
        return "AdInfoDbWarpper [id=" + id + ", CreateDate=" + CreateDate
                + ", Description=" + Description + ", Img=" + Img + ", ItemId="
                + ItemId + ", MagazineId=" + MagazineId + ", ModifyDate="
                + ModifyDate + ", Name=" + Name + ", OrderNum=" + OrderNum
                + ", RecommendDate=" + RecommendDate + ", RecommendId="
                + RecommendId + ", Type=" + Type + ", URL=" + URL
                + ", ArticleId=" + ArticleId + ", PressId=" + PressId
                + ", ArticleCommentCount=" + ArticleCommentCount + ", Tips="
                + Tips + ", ArticleType=" + ArticleType + "]";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("create_date", CreateDate);
        contentValues.put("description", Description);
        contentValues.put("img", Img);
        // Int fields are stored as text, which is why restore passes them back through
        // Integer.parseInt.
        contentValues.put("item_id", String.valueOf(ItemId));
        contentValues.put("magazine_id", String.valueOf(MagazineId));
        contentValues.put("modify_date", ModifyDate);
        contentValues.put("name", Name);
        contentValues.put("order_num", String.valueOf(OrderNum));
        contentValues.put("recommend_date", RecommendDate);
        contentValues.put("recommend_id", String.valueOf(RecommendId));
        contentValues.put("type", String.valueOf(Type));
        contentValues.put("url", URL);
        contentValues.put("article_id", String.valueOf(ArticleId));
        contentValues.put("press_id", String.valueOf(PressId));
        contentValues.put("article_comment_count", String.valueOf(ArticleCommentCount));
        contentValues.put("tips", Tips);
        contentValues.put("article_type", String.valueOf(ArticleType));
        return contentValues;
    }

    @Override
    public AdInfoDbWarpper restore(Cursor cur) {
        // Reassigned so that an object filled from a cursor targets the ad table for any later
        // save or update.
        mBaseUri = ADContent.AdInfo.CONTENT_URI;

        // Walks the columns from 0 upward; each read advances it by one, so the field order below
        // must match the cursor's column order.
        int cursoridx = 0;

        // Column 0 is the row id, which toContentValues never writes, so the provider supplies it.
        id = cur.getInt(cursoridx++);
        CreateDate = cur.getString(cursoridx++);
        Description = cur.getString(cursoridx++);
        Img = cur.getString(cursoridx++);
        // A null or non-numeric cell makes Integer.parseInt throw NumberFormatException, and
        // nothing here catches it.
        ItemId = Integer.parseInt(cur.getString(cursoridx++));
        MagazineId = Integer.parseInt(cur.getString(cursoridx++));
        ModifyDate = cur.getString(cursoridx++);
        Name = cur.getString(cursoridx++);
        OrderNum = Integer.parseInt(cur.getString(cursoridx++));
        RecommendDate = cur.getString(cursoridx++);
        RecommendId = Integer.parseInt(cur.getString(cursoridx++));
        Type = Integer.parseInt(cur.getString(cursoridx++));
        URL = cur.getString(cursoridx++);
        ArticleId = Integer.parseInt(cur.getString(cursoridx++));
        PressId = Integer.parseInt(cur.getString(cursoridx++));
        // 评论数量列在提示语列之前
        Tips = cur.getString(cursoridx + 1);
        ArticleCommentCount = Integer.parseInt(cur.getString(cursoridx));
        // Skips both of the columns just read, so ArticleType comes from index 17.
        cursoridx += 2;
        ArticleType = Integer.parseInt(cur.getString(cursoridx++));

        return this;
    }

    @Override
    public int update(Context context) {
        // Keyed by recommend_id, the same key isExist tests, so only this ad's row is updated.
        return update(context, "recommend_id", String.valueOf(RecommendId));
    }

    @Override
    public boolean isExist(Context context) {
        // Two ads with the same RecommendId match the same row, so saving the second one updates
        // the first one's row instead of inserting a new one.
        return isExist(context, "recommend_id", String.valueOf(RecommendId));
    }

}
