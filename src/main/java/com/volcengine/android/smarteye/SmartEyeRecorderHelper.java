/*
 * Tracks a single test-case recording at a time as a process-wide singleton with two states, and
 * shows a toast when a start or stop request does not fit the current state.
 */
package com.volcengine.android.smarteye;

import android.content.Context;
import android.widget.Toast;

public class SmartEyeRecorderHelper {

    private static SmartEyeRecorderHelper instance;

    public static synchronized SmartEyeRecorderHelper getInstance() {
        if (instance == null) {
            instance = new SmartEyeRecorderHelper();
        }
        return instance;
    }

    /**
     * Starts idle; recordCaseId holds a value only while RECORDING.
     */
    private RecordStatus recordStatus = RecordStatus.NOT_RECORDING;
    private String recordCaseId = null;

    /**
     * If a case is already recording, this returns false and leaves that case running.
     */
    public boolean startRecord(Context context, String testCaseId) {
        if (recordStatus == RecordStatus.NOT_RECORDING) {
            recordCaseId = testCaseId;
            recordStatus = RecordStatus.RECORDING;
            return true;
        } else {
            Toast.makeText(context, "上一条case 还在录制，请先结束", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public boolean stopRecord(Context context, String testcaseId) {
        // Stop succeeds only for the ID that started the recording: after startRecord(ctx, "A"),
        // stopRecord(ctx, "B") shows a toast, returns false, and "A" keeps recording. testcaseId
        // must be non-null while recording, since equals is called on it.
        if (recordStatus != RecordStatus.RECORDING || !testcaseId.equals(recordCaseId)) {

            String msg;
            if (recordStatus != RecordStatus.RECORDING) {
                msg = "当前并未在录制，请先点击开始录制";
            } else {
                msg = "结束异常case，请确定上一个case是否已经结束";
            }
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            recordCaseId = null;
            recordStatus = RecordStatus.NOT_RECORDING;
            return true;
        }
    }

    /**
     * Moving between cases is allowed only while idle.
     */
    public boolean switchNext() {
        return recordStatus == RecordStatus.NOT_RECORDING;
    }

    public boolean switchPrevious() {
        return recordStatus == RecordStatus.NOT_RECORDING;
    }

    public void reset() {
        recordStatus = RecordStatus.NOT_RECORDING;
        recordCaseId = null;
    }

    public enum RecordStatus {
        /**
         * 正在录制
         */
        RECORDING,
        /**
         * 没有录制
         */
        NOT_RECORDING,
    }
}
