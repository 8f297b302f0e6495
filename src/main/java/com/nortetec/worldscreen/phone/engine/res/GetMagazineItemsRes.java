/*
 * Response whose result carries a MagazineListInfo with the magazine entries and cover; no
 * toString override.
 */
package com.nortetec.worldscreen.phone.engine.res;

public class GetMagazineItemsRes extends CommonRes{
    public MagazineListInfo result;

    public MagazineListInfo getResult() {
        return result;
    }

    public void setResult(MagazineListInfo result) {
        this.result = result;
    }
    
}
