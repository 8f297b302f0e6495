/*
 * Response holding one page of article results, as a GetArticlesResBody, in result.
 */
package com.nortetec.worldscreen.phone.engine.res;

public class GetArticlesRes extends CommonRes{
    public GetArticlesResBody result;

    public GetArticlesResBody getResult() {
        return result;
    }

    public void setResult(GetArticlesResBody result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Prints result together with the inherited isSuc and message fields under the label
        // GetChoiceArticlesRes.
        return "GetChoiceArticlesRes [result=" + result + ", isSuc=" + isSuc
                + ", message=" + message + "]";
    }
    
    
    
}
