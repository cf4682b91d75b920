/*
 * Generic wrapper whose data list holds the decoded items of an API response, such as test plans
 * or test cases.
 */
package com.volcengine.android.smarteye.data;

import java.util.List;

public class ResultData<T> {

    public List<T> data;


    @Override
    public String toString() {
        return "ResultData{" +
                "data=" + data +
                '}';
    }
}
