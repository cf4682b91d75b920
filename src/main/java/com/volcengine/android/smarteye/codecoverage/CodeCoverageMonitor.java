/*
 * Writes JaCoCo coverage data for the running app to a .ec file named after the build's repo,
 * branch and commit, and uploads that file. The constructor fixes the path from AppMessageLoad and
 * the debuggable flag. dataWriteNow dumps data to that file, and dataUpload sends it with the same
 * metadata. instrumentStatus is static and shared by every instance; once a write shows there are
 * no probes or no running agent, it turns both methods off for the rest of the process.
 */
package com.volcengine.android.smarteye.codecoverage;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.volcengine.android.smarteye.codecoverage.utils.AppMessageLoad;
import com.volcengine.android.smarteye.codecoverage.utils.DataUploadUtils;
import com.volcengine.android.smarteye.codecoverage.utils.JacocoDataCollect;
import com.volcengine.android.smarteye.utils.LogUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class CodeCoverageMonitor {

    /**
     * 插装文件存放路径
     */
    private String cacheFilePath;
    /**
     * 插装数据存放文件名
     */
    private String dataFilePath = "";
    /**
     * 插装状态
     */
    private static boolean instrumentStatus = true;
    private boolean releaseMode = true;
    private boolean miraMonitorStatus = true;
    private static final String LOGTAG = CodeCoverageMonitor.class.getSimpleName();
    private Context context;
    private AppMessageLoad pluginMessage;

    /**
     * @param cacheFilePath        必选 外部存储
     * @param context              必选 上下文
     */
    public CodeCoverageMonitor(String cacheFilePath, Context context) {
        this.context = context;
        this.pluginMessage = new AppMessageLoad(context);
        this.cacheFilePath = cacheFilePath;
        setDataCacheFilePath(context);
    }



    /**
     * The path has the form dir/repoId___repo___branch___commit___type.ec, with slashes in the
     * repo and branch names turned into dashes so the name stays one file. For example, repo
     * "team/app" on branch "feature/login" in a debuggable build gives "team-app" and
     * "feature-login" with the suffix "debug.ec".
     */
    private void setDataCacheFilePath(Context context) {
        // The separator makes the file name join onto the directory rather than extend its last
        // segment.
        if (!cacheFilePath.endsWith("/")) {
            cacheFilePath += "/";
        }
        String repoName = pluginMessage.getRepoName().replaceAll("/", "-");
        String gitBranchName = pluginMessage.getBranchName().replaceAll("/", "-");
        String packageType = isApkInDebug(context) ? "debug" : "release";
        dataFilePath = cacheFilePath+pluginMessage.getRepoId() + "___" + repoName + "___" + gitBranchName + "___" + pluginMessage.getCommitId() + "___" + packageType + ".ec";
    }

    /**
     * apk类型 debug/release
     */
    private static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * 写入一次.ec文件
     */
    public synchronized void dataWriteNow() {
        // Once instrumentStatus is false, every later call returns without touching the file.
        if (instrumentStatus) {
            try {
                File path = new File(cacheFilePath);
                if (!path.exists()) {
                    path.mkdirs();
                }
                    LogUtils.i(LOGTAG, "Start file Path: " + cacheFilePath);
                    JacocoDataCollect.writeCoverageData(dataFilePath);
                    File fileStart = new File(dataFilePath);
                    LogUtils.i(LOGTAG, "Start and file length(): " + fileStart.length());
            } catch (Throwable e) {
                e.printStackTrace();
                // Both types mean a retry cannot succeed: the probe classes are absent or the
                // agent call failed.
                if (e instanceof ClassNotFoundException) {
                    LogUtils.i(LOGTAG, "There is no byteCov probes in APK！");
                    instrumentStatus = false;
                }
                if (e instanceof InvocationTargetException) {
                    LogUtils.i(LOGTAG, "JacocoAgent is not start!!");
                    instrumentStatus = false;
                }
            }


        }
    }

    public static boolean isInstrumentStatus() {
        return instrumentStatus;
    }


    /**
     * 上传.ec文件
     */
    public boolean dataUpload() {
        if (instrumentStatus) {
            boolean isRelease = !isApkInDebug(context);
            // Returns the uploader's result; the method returns false without uploading when
            // instrumentation is off.
            return DataUploadUtils.uploadCovFile(dataFilePath, pluginMessage.getRepoId(), pluginMessage.getRepoName(), pluginMessage.getCommitId(), pluginMessage.getBranchName(), isRelease);
        }
        return false;
    }
}
