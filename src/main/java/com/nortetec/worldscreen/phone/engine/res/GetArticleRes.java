/*
 * Response holding a single article record in result, with a getter and setter around the public
 * field.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;

public class GetArticleRes extends CommonRes{
    public ArticleDbWarpper result;

    public ArticleDbWarpper getResult() {
        return result;
    }

    public void setResult(ArticleDbWarpper result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Prints result only, leaving out any inherited fields.
        return "GetArticleRes [result=" + result + "]";
    }
    
    
}
