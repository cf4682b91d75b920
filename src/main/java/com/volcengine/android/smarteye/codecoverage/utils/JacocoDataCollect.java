/*
 * Appends the JaCoCo agent's current execution data to a local file. The agent is found by
 * reflection through org.jacoco.agent.rt.RT, so this code compiles without a JaCoCo dependency. If
 * the agent is absent, the call fails at runtime with a reflective exception. All exceptions
 * propagate to the caller.
 */
package com.volcengine.android.smarteye.codecoverage.utils;

import com.volcengine.android.smarteye.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * 覆盖率收集与写入本地文件
 */

public class JacocoDataCollect {

    private static final String LOGTAG = JacocoDataCollect.class.getSimpleName();

    /**
     * 获取代码覆盖率大的工具类
     * RT是jacoco.jar库中的方法
     * 这里将二进制数据写入本地文件
     *
     * @param covFilePath 覆盖率本地路径
     */
    @SuppressWarnings("all")
    public static void writeCoverageData(String covFilePath) throws Exception {
        OutputStream dstream = null;

        try {
            // getAgent is static, which is why invoke takes null as its target.
            Object agent = Class.forName("org.jacoco.agent.rt.RT")
                    .getMethod("getAgent")
                    .invoke(null);
            FileChannel fc = null;
            try {
                // Both streams open the file in append mode, so repeated calls add to the end of
                // the file instead of overwriting it. A file that does not exist yet is created.
                fc = new FileOutputStream(covFilePath, true).getChannel();
                LogUtils.i(LOGTAG, "write data lock file start！");
                dstream = new FileOutputStream(covFilePath, true);
                // Passing true as the argument asks the agent to reset its counters after the
                // dump, so the next call writes only data gathered since this one.
                dstream.write((byte[]) agent.getClass()
                        .getMethod("getExecutionData", boolean.class)
                        .invoke(agent, true));
                LogUtils.i(LOGTAG, "writeData success ！");
            } catch (FileNotFoundException fnfe) {
                throw fnfe;
            } catch (IOException ioe) {
                throw ioe;
            } finally {
                if (fc != null) {
                    fc.close();
                }
            }
        } catch (Throwable e) {
            throw e;
        } finally {
            // A failure while closing dstream is only printed, so it never hides an earlier
            // exception.
            try {
                if (null != dstream) {
                    dstream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
