/*
 * Gson-mapped test case whose JSON keys come from @SerializedName. @Keep keeps the class and its
 * members through code shrinking.
 */
package com.volcengine.android.smarteye.data;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TestCase {

    /**
     * These are the status values expected from the server. TestCaseWithStatus compares
     * testCase.status against them with equals.
     */
    public static String STATUS_NOT_START = "not_start";
    public static String STATUS_FAIL = "fail";
    public static String STATUS_SUCCESS = "success";
    public static String STATUS_PROCESS = "process";
    @SerializedName("case_id")
    public String caseId;
    @SerializedName("case_description")
    public String caseText;
    @SerializedName("status")
    public String status;

    @SerializedName("dir")
    public String dir;

    @Override
    public String toString() {
        // dir is left out of this text form.
        return "TestCase{" +
                ", caseId='" + caseId + '\'' +
                ", caseText='" + caseText + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

}
