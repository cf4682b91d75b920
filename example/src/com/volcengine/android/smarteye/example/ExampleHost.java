package com.volcengine.android.smarteye.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.volcengine.android.smarteye.FloatWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs ExampleActivity on Robolectric, which stands in for Android here. It does only Android's
 * part: the user grants the overlay permission, and the system creates the service that
 * startForegroundService asks for. Then it prints the overlay windows and the notification that
 * came up; the library's log lines print as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);

        Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            System.out.println("no service was started");
            return;
        }
        ServiceController<FloatWindowService> service =
                Robolectric.buildService(FloatWindowService.class, started).create().startCommand(0, 1);

        // The first coverage upload runs on the library's own thread.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("DataUploadUtils").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        System.out.println("== overlay windows ==");
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            if (lp.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                continue;
            }
            System.out.println(view.getClass().getName() + " type=" + lp.type + " x=" + lp.x + " y=" + lp.y
                    + " child=" + ((ViewGroup) view).getChildAt(0).getClass().getName());
        }
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("== foreground notification ==");
        System.out.println(notification == null ? "none"
                : shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText()
                + " (channel " + notification.getChannelId() + ")");
    }
}
