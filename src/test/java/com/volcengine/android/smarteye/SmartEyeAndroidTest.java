package com.volcengine.android.smarteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.volcengine.android.smarteye.codecoverage.JacocoUtils;
import com.volcengine.android.smarteye.codecoverage.utils.AppMessageLoad;
import com.volcengine.android.smarteye.data.TestPlan;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;
import com.volcengine.android.smarteye.ui.DraggedContainer;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

public class SmartEyeAndroidTest extends HostTestBase {

    @Test
    public void startNeedsTheFlagAndTheOverlayPermissionThenShowsTheButton() {
        SmartEyeAndroid smartEye = SmartEyeAndroid.getInstance(app);
        smartEye.setTestEnv(host);
        Activity activity = activity();

        smartEye.start(activity);
        idle();
        assertEquals("精准测试处于disable的状态，请先开启再使用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        smartEye.enable(activity, true);
        ShadowSettings.setCanDrawOverlays(false);
        smartEye.start(activity);
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());

        ServiceController<FloatWindowService> service = startAssistant(host);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("精准测试", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.ic_test_icon, notification.getSmallIcon().getResId());
        assertNotNull("the floating button window", assistButton());

        // A second start request adds no second button.
        service.startCommand(0, 2);
        int buttons = 0;
        for (View window : windows()) {
            buttons += window instanceof DraggedContainer ? 1 : 0;
        }
        assertEquals(1, buttons);
    }

    @Test
    public void enableIsStoredAndDisableStopsTheService() throws Exception {
        startAssistant(host);
        restartProcess();
        SmartEyeAndroid smartEye = SmartEyeAndroid.getInstance(app);
        assertTrue(smartEye.isEnable(app));

        smartEye.enable(app, false);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FloatWindowService.class.getName(), stopped.getComponent().getClassName());
        restartProcess();
        assertFalse(SmartEyeAndroid.getInstance(app).isEnable(app));
    }

    @Test
    public void testEnvPointsTheCaseApiAtTheServerAndDebugOnLetsLogsThrough() throws Exception {
        SmartEyeAndroid smartEye = SmartEyeAndroid.getInstance(app);
        smartEye.setTestEnv(host);
        final SmartEyeRepo repo = SmartEyeRepo.getInstance(app);
        repo.setAppMessageLoad(new AppMessageLoad(app));
        repo.setName("alice");
        waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return repo._myTestPlan.getValue().size() == 2;
            }
        });
        List<TestPlan> plans = repo._myTestPlan.getValue();
        assertEquals("p100", plans.get(0).id);
        assertEquals(5, plans.get(0).totalCaseNum);
        assertEquals("1", plans.get(0).completeNum);

        smartEye.setDebugOn(false);
        JacocoUtils.writeCoverageData(app, null);
        assertTrue(ShadowLog.getLogsForTag("CodeCoverageMonitor").isEmpty());
        smartEye.setDebugOn(true);
        JacocoUtils.writeCoverageData(app, null);
        assertFalse(ShadowLog.getLogsForTag("CodeCoverageMonitor").isEmpty());
    }

    @Test
    public void destroyRemovesTheButtonItsSubscriptionsAndTheNotification() {
        ServiceController<FloatWindowService> service = startAssistant(host);
        SmartEyeRepo repo = SmartEyeRepo.getInstance(app);
        assertTrue(repo.currentTestCase.hasObservers());

        service.destroy();
        assertNull(assistButton());
        assertFalse(repo.currentTestCase.hasObservers());
        assertFalse(repo.nextTestCase.hasObservers());
        assertFalse(repo._myTestPlan.hasObservers());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
    }
}
