/*
 * Exposes the public API for the host app as a process-wide singleton. It toggles logging, sets
 * the server host and starts periodic coverage upload. It also keeps an on/off switch in
 * SharedPreferences and shows or stops the floating ball. start checks the stored switch, then
 * overlay permission, and only then starts FloatWindowService on the UI thread; turning the switch
 * off stops that service.
 */
package com.volcengine.android.smarteye;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.widget.Toast;

import com.volcengine.android.smarteye.codecoverage.JacocoUtils;
import com.volcengine.android.smarteye.utils.ConfigUtils;
import com.volcengine.android.smarteye.utils.LogUtils;

/**
 * 精准测试外部入口
 * 对外开发api
 */
@Keep
public class SmartEyeAndroid {
    /**
     * mEnable caches the stored switch, and loaded records that isEnable has already read it from
     * SharedPreferences.
     */
    private boolean mEnable = false;
    private boolean loaded = false;
    private Context context;
    //sharedPreference config
    private static String SMARTEYE_CONFIG = "SMARTEYE_CONFIG";
    private static String ENABLE = "ENABLE";

    private static SmartEyeAndroid smartEyeAndroid = null;

    public static synchronized SmartEyeAndroid getInstance(Context context) {
        if (smartEyeAndroid == null) {
            smartEyeAndroid = new SmartEyeAndroid(context);
        }
        return smartEyeAndroid;
    }

    private SmartEyeAndroid(Context context) {
        // Holding the application context keeps the singleton from pinning the first caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 插件调试模式
     *
     * @param enable 插件调试是否打印日志
     */
    public void setDebugOn(boolean enable) {
        LogUtils.setIsLoggable(enable);
    }

    /**
     * 设置服务地址
     */
    public void setTestEnv(String host) {
        ConfigUtils.getInstance().setHost(host);
    }

    /**
     * 开始进行覆盖率上报
     */
    public void startCoverage() {
        // Coverage upload runs whether or not the enable switch is on.
        JacocoUtils.uploadCoverageFileTask(context);
    }

    /**
     * 设置精准测试功能的开启和关闭
     */
    public synchronized void enable(Context context, boolean enable) {
        mEnable = enable;
        // commit writes synchronously, so the value is stored before stop runs and before any
        // later isEnable reads it.
        context.getSharedPreferences(SMARTEYE_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(ENABLE, enable).commit();
        if (!enable) {
            stop(context);
        }
    }

    /**
     * 返回精准测试功能开启状态
     */
    public boolean isEnable(Context context) {
        // Only the first call reads SharedPreferences, defaulting to false; enable keeps the
        // cached value in step by setting mEnable as well.
        if (!loaded) {
            mEnable = context.getSharedPreferences(SMARTEYE_CONFIG, Context.MODE_PRIVATE).getBoolean(ENABLE, false);
            loaded = true;
        }
        return mEnable;
    }

    private void stop(Context context) {
        FloatWindowService.stop(context);
    }

    /**
     * 添加精准测试悬浮球
     */
    public void start(Activity activity) {
        if (!isEnable(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "精准测试处于disable的状态，请先开启再使用", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }
        //判断悬浮球权限是否开启
        if (ensureOverlayPermission(activity)) {
            doStart(activity);
        }
    }

    private void doStart(final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureOverlayPermission(context);
                FloatWindowService.start(context);
            }
        });
    }


    /**
     * 悬浮球权限检查
     */
    private boolean ensureOverlayPermission(Activity activity) {
        // Before Android 6 the overlay permission is granted at install, so no runtime check
        // applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Settings.canDrawOverlays(activity)) {
            return true;
        }
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 0);
        return Settings.canDrawOverlays(activity);
    }

}
