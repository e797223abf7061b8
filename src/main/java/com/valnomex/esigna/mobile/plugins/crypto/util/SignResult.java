/*
 * A mutable holder that pairs an integer result code with a list of SignResponse entries. Both are
 * set in the constructor and can be replaced through the setters. The list reference is stored as
 * given rather than copied, so later changes to the caller's list show through getTaskResults.
 */
package com.valnomex.esigna.mobile.plugins.crypto.util;

import com.valnomex.esigna.mobile.crypto.apirest.model.SignResponse;

import java.util.List;

public class SignResult {
    private int result;
    private List<SignResponse> taskResults;

    public SignResult(int result,List<SignResponse> results){
        this.result=result;
        this.taskResults=results;
    }
    public int getResult() {
        return result;
    }

    public List<SignResponse> getTaskResults() {
        return taskResults;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setTaskResults(List<SignResponse> taskResults) {
        this.taskResults = taskResults;
    }
}
