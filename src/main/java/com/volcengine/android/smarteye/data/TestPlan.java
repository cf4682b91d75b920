/*
 * Gson-mapped test plan from the case_plan endpoint. @SerializedName supplies the JSON keys, and
 * @Keep preserves the class through shrinking.
 */
package com.volcengine.android.smarteye.data;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class TestPlan {


    @SerializedName("plan_id")
    public String id;

    @SerializedName("case_num")
    public int totalCaseNum;

    /**
     * This count is kept as a String while totalCaseNum is an int, so any arithmetic between them
     * must parse it first.
     */
    @SerializedName("case_complete_num")
    public String completeNum;

    @SerializedName("plan_name")
    public String name;

    @SerializedName("create_time")
    public String createTime;

    @SerializedName("update_time")
    public String updateTime;

    @Override
    public String toString() {
        return "TestPlan{" +
                "id='" + id + '\'' +
                ", totalCaseNum=" + totalCaseNum +
                ", completeNum='" + completeNum + '\'' +
                ", name='" + name + '\'' +
                ", createTime='" + createTime + '\'' +
                ", updateTime='" + updateTime + '\'' +
                '}';
    }
}
