/*
 * Response carrying an app version body in result; toString is inherited, not overridden here.
 */
package com.nortetec.worldscreen.phone.engine.res;

public class GetAppVersionRes extends CommonRes{
    public GetAppVersionResBody result;

    public GetAppVersionResBody getResult() {
        return result;
    }

    public void setResult(GetAppVersionResBody result) {
        this.result = result;
    }
    
}
