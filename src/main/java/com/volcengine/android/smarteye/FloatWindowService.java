/*
 * Shows an AssistButton as an overlay window from a started, unbound service. onCreate themes the
 * context, fetches the WindowManager and, from Android 8, posts a notification and goes
 * foreground. onStartCommand builds and adds the button once, sharing one AppMessageLoad with
 * SmartEyeRepo, and onDestroy removes it. The static start uses startForegroundService on Android
 * 8 and later, which matches the startForeground call in onCreate.
 */
package com.volcengine.android.smarteye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.volcengine.android.smarteye.codecoverage.utils.AppMessageLoad;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;
import com.volcengine.android.smarteye.ui.AssistButton;

public class FloatWindowService extends Service {

    private Context context;
    private WindowManager windowManager;
    private AssistButton ui;
    private String CHANNEL_ID_STRING = "smart_float_service";
    private static String CONFIG = "config";
    private int NOTIFICATION_ID = 987;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Views built from this context get the Theme_PreciseTest style instead of the service's
        // default theme.
        context = new ContextThemeWrapper(this, R.style.Theme_PreciseTest);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        //用于在顶部创建前台服务通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android 8, so on older releases this block is
            // skipped and the service never goes foreground.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_STRING, "精准测试", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_STRING)
                    .setSmallIcon(R.drawable.ic_test_icon)
                    .setContentTitle("精准测试")
                    .setContentText("后台运行中")
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // ui doubles as the already-shown flag, so repeated start intents do not add a second
        // overlay view.
        if (ui == null) {
            AppMessageLoad appMessageLoad = new AppMessageLoad(context.getApplicationContext());
            // The repo and the button receive the same AppMessageLoad object.
            SmartEyeRepo.getInstance(context.getApplicationContext()).setAppMessageLoad(appMessageLoad);
            ui = new AssistButton(context, appMessageLoad);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.format = PixelFormat.RGBA_8888;
            // A fresh LayoutParams starts with flags at 0, so adding these two distinct bit flags
            // gives the same value as OR-ing them.
            lp.flags += WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            lp.flags += WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            // From Android 8, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
            // use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                lp.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            ui.onPrepareShow(lp);
            windowManager.addView(ui.getView(), lp);
        }
        // If the system kills the process, the service is not recreated, so the overlay comes back
        // only after another start call.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ui != null) {
            windowManager.removeView(ui.getView());
            ui.destory();
        }
        stopForeground(true);
    }


    public static void start(Context context) {
        Intent intent = new Intent(context, FloatWindowService.class);
        //安卓8之后的前台服务适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, FloatWindowService.class);
        context.stopService(intent);
    }
}
