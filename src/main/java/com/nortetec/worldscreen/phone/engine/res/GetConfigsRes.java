/*
 * Response wrapping a DynamicConfigsBody in result.
 */
package com.nortetec.worldscreen.phone.engine.res;

import com.nortetec.worldscreen.phone.engine.data.DynamicConfigsBody;

public class GetConfigsRes extends CommonRes{

    /**
     * Package-private, so code outside this package reaches it only through getResult and
     * setResult.
     */
    DynamicConfigsBody result;

    public DynamicConfigsBody getResult() {
        return result;
    }

    public void setResult(DynamicConfigsBody result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Prints result plus the inherited isSuc and message.
        return "GetChoiceArticlesRes [result=" + result + ", isSuc=" + isSuc
                + ", message=" + message + "]";
    }
    
}
