/*
 * Response holding one splash picture record in result, exposed as a public field and through
 * getResult and setResult.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.SplashPicDbWarpper;

public class GetSplashPicRes extends CommonRes{
    public SplashPicDbWarpper result;

    public SplashPicDbWarpper getResult() {
        return result;
    }

    public void setResult(SplashPicDbWarpper result) {
        this.result = result;
    }
    
}
