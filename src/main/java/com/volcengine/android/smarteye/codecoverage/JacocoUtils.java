/*
 * Creates one CodeCoverageMonitor on first use and drives its coverage write and upload on a
 * background thread, either once or in a loop. writeCoverageData and both upload methods call
 * jacocoInit while sHasJacocoUtilsInited is 0. jacocoInit builds the monitor in the external cache
 * directory and sets the flag to 1, and later work checks that flag and instrumentStatus before
 * touching sCoverageMonitor. uploadCoverageFileTask starts the repeating loop at most once per
 * process, while uploadCoverageFileNow spawns a one-shot thread on each call.
 */
package com.volcengine.android.smarteye.codecoverage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.volcengine.android.smarteye.utils.LogUtils;

import java.io.File;

public class JacocoUtils {
    private static volatile long sLastGetExternalStorageStateTime = -1L;
    private static volatile String sLastExternalStorageState = null;
    private static final String ANDROID_DATA_PACKAGE_PATH = "/Android/data/";
    private static final String JACOCO_TAG = JacocoUtils.class.getSimpleName();
    private static CodeCoverageMonitor sCoverageMonitor = null;
    private static boolean sReleaseMode = true;
    private static String sVersionCode = "001";
    private static boolean sUploadCoverageDataTaskInited = false;
    /**
     * One minute (60 × 1000 ms) between loop rounds.
     */
    private static final int sTimeInterval = 60 * 1000;

    /**
     * 置位，若为1，表示已经初始化了，不要再初始化了
     */
    private static int sHasJacocoUtilsInited = 0;

    /**
     * 判断是否为release包
     *
     * @param context 上下文
     * @return 非debuggable时为true
     */
    private static boolean envInspection(Context context) {
        // Refreshes sReleaseMode and sVersionCode on each call; on any exception the build counts
        // as release.
        try {
            ApplicationInfo info = context.getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                sReleaseMode = false;
            } else {
                sReleaseMode = true;
            }
            sVersionCode = getVersionCode(context);
        } catch (Exception e) {
            sReleaseMode = true;
        }
        return sReleaseMode;
    }

    public static String getVersionCode(Context mContext) {
        // Gives the numeric versionCode as text, so 12 becomes "12". It returns "" when there is
        // no PackageManager or the package is not found.
        String versionCode = "";
        PackageManager pm = mContext.getPackageManager();
        try {
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
                versionCode = pi.versionCode + "";
            } else {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 覆盖率插件初始化
     */
    private static void jacocoInit(Context context) {
        // Placed before the guard, so every call refreshes the release flag and version code even
        // when the monitor already exists.
        envInspection(context);
        if (sHasJacocoUtilsInited != 0) {
            return;
        }
        // The .ec file lives in the app's external cache directory. Without shared storage there
        // is none, and init is left to a later call.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return;
        }
        sCoverageMonitor = new CodeCoverageMonitor(externalCacheDir.getPath(), context);
        // Set only after the monitor exists, so a value of 1 means sCoverageMonitor is non-null.
        sHasJacocoUtilsInited = 1;
    }

    /**
     * Writes on the caller's thread, and does nothing if no cache directory was found at init or
     * instrumentation is off.
     */
    public static void writeCoverageData(Context context, String deviceId) {
        if (sHasJacocoUtilsInited == 0) {
            jacocoInit(context);
        }
        if (sHasJacocoUtilsInited == 1 && CodeCoverageMonitor.isInstrumentStatus()) {
            sCoverageMonitor.dataWriteNow();
        }
    }

    /**
     * 立即上传
     * @param context
     */
    public static void uploadCoverageFileNow(Context context) {
        if (sHasJacocoUtilsInited == 0) {
            jacocoInit(context);
        }
        // Each call starts a new one-shot thread, separate from the repeating task.
        uploadCoverageDataCore(true);
    }

    /**
     * 线程上传
     * @param context
     */
    public static void uploadCoverageFileTask(Context context) {
        if (sHasJacocoUtilsInited == 0) {
            jacocoInit(context);
        }

        if(sUploadCoverageDataTaskInited){
            return;
        }
        // The flag is set before uploadCoverageDataCore checks init and instrumentation, so later
        // calls return here even if that check kept the loop from starting.
        sUploadCoverageDataTaskInited = true;
        uploadCoverageDataCore(false);
    }
    /**
     * 上传覆盖率数据
     * @param  isNow 是否立即上传 如果不是立即上传则定时循环上传
     */
    private static void uploadCoverageDataCore(final boolean isNow) {
        // Returns without starting a thread unless init succeeded and instrumentation is still on.
        if (sHasJacocoUtilsInited != 1 || !CodeCoverageMonitor.isInstrumentStatus()) {
            return;
        }
        //在子线程中上传
        new Thread() {
            @Override
            public void run() {
                try {
                    LogUtils.d(JACOCO_TAG, "start run thread");
                    if (isNow) { //立即上传 只执行一次
                        sCoverageMonitor.dataWriteNow();
                        sCoverageMonitor.dataUpload();
                        return;
                    }
                    // Each round writes and then uploads, so every upload follows a fresh write
                    // attempt. The loop ends when a write turns instrumentation off or a Throwable
                    // reaches the outer catch.
                    while (true) {
                        LogUtils.d(JACOCO_TAG, "before upload file, instrumentStatus: " + CodeCoverageMonitor.isInstrumentStatus());

                        sCoverageMonitor.dataWriteNow();
                        sCoverageMonitor.dataUpload();

                        LogUtils.d(JACOCO_TAG, "after upload file, instrumentStatus: " + CodeCoverageMonitor.isInstrumentStatus());

                        if (!CodeCoverageMonitor.isInstrumentStatus()) {
                            LogUtils.d(JACOCO_TAG, "not instrum break");
                            break;
                        }
                        try {
                            sleep(sTimeInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
