/*
 * Pairs a TestCase with a local recording state for display. The state is derived once in the
 * constructor from the server status. RECORDING and PUBLISHING can only be reached by assigning
 * the public status field. Equality and hashing delegate to the wrapped TestCase, which has no
 * equals override, so two wrappers are equal only when they share the same TestCase instance.
 */
package com.volcengine.android.smarteye.data;

import java.util.ArrayList;
import java.util.List;

public class TestCaseWithStatus {

    /**
     * RECORDING_BY_OTHER has no branch in getStatusDesp, so it is shown with the fallback label.
     */
    public static String NOT_RECORD = "NOT_RECORD";
    public static String RECORDING_BY_OTHER = "RECORDING_BY_OTHER";

    public static String RECORDING = "RECORDING";
    public static String PUBLISHING = "PUBLISHING";
    public static String RECORDED = "RECORDED";

    public TestCase testCase;

    public String status = null;


    public TestCaseWithStatus(TestCase testCase) {
        this.testCase = testCase;
        // The status is computed only here, so changing testCase.status later does not update it.
        status = getStatus();
    }


    /**
     * Builds one wrapper per case, in input order. An empty list gives an empty result.
     */
    public static List<TestCaseWithStatus> buildList(List<TestCase> list) {
        List<TestCaseWithStatus> mList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            mList.add(new TestCaseWithStatus(list.get(i)));
        }
        return mList;
    }

    /**
     * "success" and "process" both map to RECORDED. "fail", "not_start" and any other value map to
     * NOT_RECORD. A null server status throws NullPointerException, because equals is called on
     * it.
     */
    private String getStatus() {
        String caseStatus = testCase.status;
        if (caseStatus.equals(TestCase.STATUS_SUCCESS) || caseStatus.equals(TestCase.STATUS_PROCESS)) {
            return RECORDED;
        } else if (caseStatus.equals(TestCase.STATUS_FAIL)) {
            return NOT_RECORD;
        } else {
            return NOT_RECORD;
        }
    }

    /**
     * Maps the current status to its display label, with a fallback for unmatched values. A null
     * status throws NullPointerException.
     */
    public String getStatusDesp() {
        if (status.equals(NOT_RECORD)) {
            return "待录制";
        } else if (status.equals(RECORDING)) {
            return "录制中";
        } else if (status.equals(PUBLISHING)) {
            return "上传中";
        } else if (status.equals(RECORDED)) {
            return "录制完成";
        } else {
            return "未知";
        }
    }

    @Override
    public String toString() {
        return "TestCaseWithStatus{" +
                "testCase=" + testCase +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestCaseWithStatus)) return false;

        TestCaseWithStatus that = (TestCaseWithStatus) o;

        return testCase != null ? testCase.equals(that.testCase) : that.testCase == null;
    }

    @Override
    public int hashCode() {
        return testCase != null ? testCase.hashCode() : 0;
    }
}
