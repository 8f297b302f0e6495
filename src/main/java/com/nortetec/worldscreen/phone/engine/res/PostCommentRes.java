/*
 * Response holding one comment record in result; it overrides nothing, so printing uses the
 * inherited toString.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;

public class PostCommentRes extends CommonRes{
    public CommentDbWarpper result;

    public CommentDbWarpper getResult() {
        return result;
    }

    public void setResult(CommentDbWarpper result) {
        this.result = result;
    }
    
}
