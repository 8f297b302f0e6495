/*
 * Response holding one user info record in result, readable directly or through getResult; no
 * toString of its own.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.UserInfoDbWarpper;

public class PostUserInfoRes extends CommonRes{
    public UserInfoDbWarpper result;

    public UserInfoDbWarpper getResult() {
        return result;
    }

    public void setResult(UserInfoDbWarpper result) {
        this.result = result;
    }
    
}
