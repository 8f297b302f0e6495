/*
 * Adds the typed comment list to the common envelope. Gson fills result from the key of the same
 * name, and a missing key leaves it null.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;

import java.util.ArrayList;

/**
 * Response whose result is a list of comments (the latest, hot and my-comment lists); an
 * ArrayList, since receivers clone it.
 */
public class GetArticleCommentRes extends CommonRes {
    public ArrayList<CommentDbWarpper> result;

    public ArrayList<CommentDbWarpper> getResult() {
        return result;
    }
}
