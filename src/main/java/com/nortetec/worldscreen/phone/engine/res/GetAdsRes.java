/*
 * Response holding a list of ad records in result, on top of whatever CommonRes carries.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.database.AdInfoDbWarpper;

import java.util.List;

public class GetAdsRes extends CommonRes {
    public List<AdInfoDbWarpper> result;

    public List<AdInfoDbWarpper> getResult() {
        return result;
    }

    public void setResult(List<AdInfoDbWarpper> result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Only result is printed; inherited fields are left out.
        return "GetAdsRes [result=" + result + "]";
    }
}
