/*
 * Maps one article between its fields and the ArticlesContent.ArticlesInfo provider table, and
 * also keeps the article's raw server response in jsonString. toContentValues writes every scalar
 * field plus jsonString, and restore reads them back by fixed column index. The nested lists and
 * the vote are not columns: the load methods parse them out of jsonString's "result" object on
 * demand. saveGroupArticles writes the in-memory GroupArticles back into that JSON and stores only
 * the json_string column. The inherited save, update and isExist are all keyed by article_id.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nortetec.worldscreen.phone.provider.ArticlesContent;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className    ArticleDbWarpper
 * @description  杂志数据warpper
 */

public class ArticleDbWarpper extends BaseDbWrapper implements Serializable {
    private static final String SERVER_BACK_KEY_RESULT = "result";
    private static final String SERVER_BACK_KEY_GROUPARTICLES = "GroupArticles";
    private static final String SERVER_BACK_KEY_ARTICLEPREVIEWPICTURES = "ArticlePreviewPictures";
    private static final String SERVER_BACK_KEY_ARTICLEPICTURES = "ArticlePictures";
    private static final String SERVER_BACK_KEY_SPECIALLIST = "SpecialList";
    private static final String SERVER_BACK_KEY_VOTE = "vote";
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ArticleDbWarpper";

    /**
     * Row id from column 0 of the table; toContentValues never writes it, and it stays -1 until
     * restore sets it.
     */
    public int id = -1;
    public int AdId = -1;
    public int AdminId = -1;
    public int ArticleId = -1;
    public int ArticleType;
    public String Author;
    public int ChannelId;
    public String ChannelName; // 频道名称
    public String Content;
    public String CreateDate;
    public String GroupPic;
    public String Ico;
    public int IcoHeight;
    public int IcoWidth;
    public int Inspecial;
    public int IsTop;
    public int ItemId;
    public int MagazineId;
    public int ModelType;
    public int PressId;
    public float Price;
    public String ProductLink;
    public String PublishDate;
    public int ShowStyle;
    public String Source;
    public int State;
    public String Summary;
    public String Tags;
    public String Tips;
    public String Title;
    public int Type;
    public int ViewCount;
    public int VoteId;
    public int CommentCount;
    /**
     * Stored in one text column as the paths joined by "@@" (see listToString and stringToList).
     */
    public ArrayList<String> ContentPics;

    /**
     * 杂志期号
     */
    public String Issue;

    /**
     * 单杂志图片
     */
    public String ItemCover;

    /**
     * 杂志描述
     */
    public String ItemDescription;

    /**
     * 杂志名称
     */
    public String ItemTitle;

    /**
     * 杂志年份
     */
    public String ItemYear;

    /**
     * 服务器返回的json数据
     */
    public String jsonString;
    /**
     * The fields from here down are not columns; they stay null until the matching load method
     * finds a non-empty array or value in jsonString.
     */
    public ArrayList<ArticlePicturesDbWarpper> ArticlePictures;
    public ArrayList<ArticlePicturesDbWarpper> ArticlePreviewPictures;
    public ArrayList<GroupArticlesDbWarpper> GroupArticles;
    public ArrayList<ArticleDbWarpper> SpecialList;
    public VoteDbWarpper vote;
    /**
     * Points the inherited provider calls at the article table.
     */
    public ArticleDbWarpper() {
        mBaseUri = ArticlesContent.ArticlesInfo.CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // Numeric fields are put as numbers, but restore reads every column as a string and parses
        // it.
        contentValues.put("ad_id", AdId);
        contentValues.put("admin_id", AdminId);
        contentValues.put("article_id", ArticleId);
        contentValues.put("article_type", ArticleType);
        contentValues.put("author", Author);
        contentValues.put("channel_id", ChannelId);
        contentValues.put("content", Content);
        contentValues.put("create_date", CreateDate);
        contentValues.put("group_pic", GroupPic);
        contentValues.put("ico", Ico);
        contentValues.put("ico_height", IcoHeight);
        contentValues.put("ico_width", IcoWidth);
        contentValues.put("inspecial", Inspecial);
        contentValues.put("is_top", IsTop);
        contentValues.put("item_id", ItemId);
        contentValues.put("magazine_id", MagazineId);
        contentValues.put("model_type", ModelType);
        contentValues.put("press_id", PressId);
        contentValues.put("price", Price);
        contentValues.put("product_link", ProductLink);
        contentValues.put("publish_date", PublishDate);
        contentValues.put("show_style", ShowStyle);
        contentValues.put("source", Source);
        contentValues.put("state", State);
        contentValues.put("summary", Summary);
        contentValues.put("tags", Tags);
        contentValues.put("tips", Tips);
        contentValues.put("title", Title);
        contentValues.put("type", Type);
        contentValues.put("view_count", ViewCount);
        contentValues.put("vote_id", VoteId);
        contentValues.put("comment_count", CommentCount);
        // A null or empty list is stored as "", which stringToList turns back into an empty list,
        // so a restored article never has a null ContentPics.
        contentValues.put("content_pics", listToString(ContentPics));
        contentValues.put("issue", Issue);
        contentValues.put("item_cover", ItemCover);
        contentValues.put("item_description", ItemDescription);
        contentValues.put("item_title", ItemTitle);
        contentValues.put("item_year", ItemYear);
        contentValues.put("json_string", jsonString);
        contentValues.put("channel_name", ChannelName);
        return contentValues;
    }

    @Override
    public ArticleDbWarpper restore(Cursor c) {
        mBaseUri = ArticlesContent.ArticlesInfo.CONTENT_URI;
        // Reads by position 0 to 40, so the table's column order must be id first and then the
        // same order toContentValues uses; a null numeric cell throws NumberFormatException.
        id = Integer.parseInt(c.getString(0));
        AdId = Integer.parseInt(c.getString(1));
        AdminId = Integer.parseInt(c.getString(2));
        ArticleId = Integer.parseInt(c.getString(3));
        ArticleType = Integer.parseInt(c.getString(4));
        Author = c.getString(5);
        ChannelId = Integer.parseInt(c.getString(6));
        Content = c.getString(7);
        CreateDate = c.getString(8);
        GroupPic = c.getString(9);
        Ico = c.getString(10);
        IcoHeight = Integer.parseInt(c.getString(11));
        IcoWidth = Integer.parseInt(c.getString(12));
        Inspecial = Integer.parseInt(c.getString(13));
        IsTop = Integer.parseInt(c.getString(14));
        ItemId = Integer.parseInt(c.getString(15));
        MagazineId = Integer.parseInt(c.getString(16));
        ModelType = Integer.parseInt(c.getString(17));
        PressId = Integer.parseInt(c.getString(18));
        // Price is the only float field; it goes through Float.parseFloat, so a value such as
        // "12.5" comes back as 12.5f.
        Price = Float.parseFloat(c.getString(19));
        ProductLink = c.getString(20);
        PublishDate = c.getString(21);
        ShowStyle = Integer.parseInt(c.getString(22));
        Source = c.getString(23);
        State = Integer.parseInt(c.getString(24));
        Summary = c.getString(25);
        Tags = c.getString(26);
        Tips = c.getString(27);
        Title = c.getString(28);
        Type = Integer.parseInt(c.getString(29));
        ViewCount = Integer.parseInt(c.getString(30));
        VoteId = Integer.parseInt(c.getString(31));
        CommentCount = Integer.parseInt(c.getString(32));
        ContentPics = stringToList(c.getString(33));
        Issue = c.getString(34);
        ItemCover = c.getString(35);
        ItemDescription = c.getString(36);
        ItemTitle = c.getString(37);
        ItemYear = c.getString(38);
        jsonString = c.getString(39);
        ChannelName = c.getString(40);
        return this;
    }

    /**
     * 反序列化方法，直接从收藏表格中复制所需数据即可
     *
     * @param c 游标
     * @return 恢复出来的对象
     * @category 反序列化方法
     */
    public ArticleDbWarpper restoreFavorite(Cursor c) {
        // restore
        ArticleId = Integer.parseInt(c.getString(c.getColumnIndex("article_id")));
        // Like article_id above, columns are looked up by name, so the favorite table's column
        // order doesn't matter. Only these five fields are set; all others keep their current
        // values. The four article columns are null when the article is not cached.
        Title = c.getString(c.getColumnIndex("title"));
        CreateDate = c.getString(c.getColumnIndex("create_date"));
        PublishDate = c.getString(c.getColumnIndex("publish_date"));
        // Only model_type is guarded because parseInt would throw on a null cell; when the cell is
        // null, ModelType keeps whatever value it had before.
        if (!c.isNull(c.getColumnIndex("model_type")))
            ModelType = Integer.parseInt(c.getString(c.getColumnIndex("model_type")));
        return this;
    }

    /**
     * 序列化并保存杂志GroupArticles数据
     *
     * @param context  上下文语境
     * @param response 服务端返回的杂志消息
     */
    public void saveGroupArticles(Context context, String response) {
        try {
            // Only fields with the protected modifier are skipped, such as BaseDbWrapper's
            // mBaseUri, so the provider URI does not end up in the stored JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.PROTECTED)
                    .create();
            // Re-parses the fresh server response, not the stored jsonString, so the other keys
            // under "result" come from that response.
            JSONObject jsonObject = new JSONObject(response);
            JSONObject result = jsonObject.getJSONObject(SERVER_BACK_KEY_RESULT);
            result.remove(SERVER_BACK_KEY_GROUPARTICLES);
            // Replaces the server's array with the current in-memory list. If GroupArticles is
            // null, Gson emits "null", which new JSONArray rejects with a JSONException; that
            // exception is only logged, and jsonString stays unchanged.
            result.put(SERVER_BACK_KEY_GROUPARTICLES, new JSONArray(gson.toJson(GroupArticles)));
            // Rebuilds the document with only the "result" key, so any other top-level keys in the
            // response are dropped. The single-quoted name is accepted by org.json's parser, which
            // the load methods use to read it back.
            jsonString = "{'result':" + result.toString() + "}";
            // Writes only the json_string column; the article's other columns keep their stored
            // values.
            updateJsonString(context);
        } catch (JSONException e) {
            Log.e(TAG, "saveGroupArticles exception:" + e);
        }
    }

    @Override
    public int update(Context context) {
        // Uses the same key as isExist, so save updates the one row whose article_id matches this
        // article.
        return update(context, "article_id", String.valueOf(ArticleId));
    }

    @Override
    public boolean isExist(Context context) {
        return isExist(context, "article_id", String.valueOf(ArticleId));
    }

    /**
     * 更新jsonString的方法
     *
     * @param context
     * @return
     */
    public int updateJsonString(Context context) {
        ContentValues values = new ContentValues();
        values.put("json_string", jsonString);
        // The value is bound as a selection argument rather than concatenated into the SQL.
        String where = "article_id = ?";
        String[] selectionArgs = {String.valueOf(ArticleId)};
        // Returns the number of rows changed: 0 when no row has this ArticleId, because no insert
        // is attempted here.
        return context.getContentResolver().update(mBaseUri, values, where, selectionArgs);
    }

    /**
     * 从jsonString对象中反序列化并加载ArticlePictures对象
     *
     * @param context 上下文语境
     */
    public void loadArticlePictures(Context context) {
        try {
            // Each load method parses the JSON again from scratch; a missing "result" or a missing
            // array key raises JSONException, which is logged, and the target field keeps its
            // previous value.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject result = jsonObject.getJSONObject(SERVER_BACK_KEY_RESULT);
            JSONArray picturesArray = result.getJSONArray(SERVER_BACK_KEY_ARTICLEPICTURES);
            // An empty array also leaves the field as it was, so an earlier list is not cleared.
            if (picturesArray != null && picturesArray.length() > 0) {
                ArticlePictures = new ArrayList<ArticlePicturesDbWarpper>();
                Gson gson = new Gson();
                for (int i = 0; i < picturesArray.length(); i++) {
                    // getString(i) turns the element object back into JSON text, which Gson then
                    // maps onto the picture class with its default settings.
                    ArticlePictures.add(gson.fromJson(picturesArray.getString(i), ArticlePicturesDbWarpper.class));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadArticlePictures exception:" + e);
        }
    }

    /**
     * 从jsonString对象中反序列化并加载ArticlePreviewPictures对象
     *
     * @param context 上下文语境
     */
    public void loadArticlePreviewPictures(Context context) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject result = jsonObject.getJSONObject(SERVER_BACK_KEY_RESULT);
            JSONArray previewPicturesArray = result.getJSONArray(SERVER_BACK_KEY_ARTICLEPREVIEWPICTURES);
            // Same flow as loadArticlePictures, using the preview-pictures array.
            if (previewPicturesArray != null && previewPicturesArray.length() > 0) {
                ArticlePreviewPictures = new ArrayList<ArticlePicturesDbWarpper>();
                Gson gson = new Gson();
                for (int i = 0; i < previewPicturesArray.length(); i++) {
                    ArticlePreviewPictures.add(gson.fromJson(previewPicturesArray.getString(i), ArticlePicturesDbWarpper.class));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadArticlePreviewPictures exception:" + e);
        }
    }

    /**
     * 从jsonString对象中反序列化并加载GroupArticles对象
     *
     * @param context 上下文语境
     */
    public void loadGroupArticles(Context context) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject result = jsonObject.getJSONObject(SERVER_BACK_KEY_RESULT);
            JSONArray groupArticlesArray = result.getJSONArray(SERVER_BACK_KEY_GROUPARTICLES);
            // A new list is created on each successful load, so loading twice replaces the list
            // rather than appending to it.
            if (groupArticlesArray != null && groupArticlesArray.length() > 0) {
                GroupArticles = new ArrayList<GroupArticlesDbWarpper>();
                Gson gson = new Gson();
                for (int i = 0; i < groupArticlesArray.length(); i++) {
                    GroupArticles.add(gson.fromJson(groupArticlesArray.getString(i), GroupArticlesDbWarpper.class));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadGroupArticles exception:" + e);
        }
    }

    /**
     * 从jsonString对象中反序列化并加载SpecialList对象
     *
     * @param context 上下文语境
     */
    public void loadSpecialList(Context context) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject result = jsonObject.getJSONObject(SERVER_BACK_KEY_RESULT);
            JSONArray specialListArray = result.getJSONArray(SERVER_BACK_KEY_SPECIALLIST);
            if (specialListArray != null && specialListArray.length() > 0) {
                SpecialList = new ArrayList<ArticleDbWarpper>();
                Gson gson = new Gson();
                for (int i = 0; i < specialListArray.length(); i++) {
                    // Each special entry becomes a full ArticleDbWarpper built by Gson; its own
                    // nested lists stay null until its load methods run on its own jsonString.
                    SpecialList.add(gson.fromJson(specialListArray.getString(i), ArticleDbWarpper.class));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadSpecialList exception:" + e);
        }
    }

    /**
     * 从jsonString对象中反序列化并加载vote对象
     *
     * @param context 上下文语境
     */
    public void loadVote(Context context) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject result = jsonObject.getJSONObject(SERVER_BACK_KEY_RESULT);
            // getString converts a nested object to its JSON text. A JSON null comes back as the
            // text "null", which is non-empty, and Gson turns it into a null vote.
            String voteString = result.getString(SERVER_BACK_KEY_VOTE);
            if (!TextUtils.isEmpty(voteString)) {
                Gson gson = new Gson();
                vote = gson.fromJson(voteString, VoteDbWarpper.class);
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadVote exception:" + e);
        }
    }

    private String listToString(ArrayList<String> contentPics) {
        StringBuilder sb = new StringBuilder();
        if (contentPics != null && contentPics.size() > 0) {
            for (String str : contentPics) {
                sb.append(str).append("@@");
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    private ArrayList<String> stringToList(String contentPics) {
        ArrayList<String> contentPicture = new ArrayList<String>();
        String[] stringArray;
        if (!TextUtils.isEmpty(contentPics)) {
            stringArray = contentPics.split("@@");
            for (String imgPath : stringArray) {
                contentPicture.add(imgPath);
            }
            return contentPicture;
        } else {
            return contentPicture;
        }
    }
}
