package com.volcengine.android.smarteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.ImageView;

import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.smarteye.SmartEyeServerStub;

/**
 * Recording a case through the operation panel's buttons, with the JaCoCo agent running.
 */
public class RecordTest extends HostTestBase {

    @Test
    public void endUploadsTheCoverageOfTheCaseAndMovesToTheNext() throws Exception {
        startAssistant(host);
        final SmartEyeRepo repo = SmartEyeRepo.getInstance(app);
        repo.setName("alice");
        loadPlan("p100");
        View panel = openPanel();
        click(panel, R.id.start_record_button);
        assertEquals("请先选择用例，再开始录制", ShadowToast.getTextOfLatestToast());

        repo.selectCase(repo._testCasesWithStatus.getValue().get(0));
        click(panel, R.id.start_record_button);
        assertEquals(TestCaseWithStatus.RECORDING, repo.currentTestCase.getValue().status);
        assertEquals(Color.RED, ImageViewCompat.getImageTintList((ImageView) assistIcon()).getDefaultColor());
        assertNull("the panel closes", window(R.id.current_path));

        panel = openPanel();
        click(panel, R.id.start_record_button);
        assertEquals("上一条case 还在录制，请先结束", ShadowToast.getTextOfLatestToast());

        click(panel, R.id.end_record_button);
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "c102".equals(repo.currentTestCase.getValue().testCase.caseId);
            }
        });
        SmartEyeServerStub.Upload upload = server.uploads().get(0);
        Map<String, String> fields = upload.fields;
        assertEquals("c101", fields.get("case_id"));
        assertEquals("p100", fields.get("plan_id"));
        assertEquals("1024", fields.get("project_id"));
        assertEquals("smarteye-example", fields.get("repo_name"));
        assertEquals("alice", fields.get("user"));
        assertEquals("android", fields.get("os"));
        assertEquals("3f2c1a9", fields.get("commit_id"));
        assertTrue(upload.file.getName(), upload.file.getName().matches("c101_t_\\d+\\.ec"));
        Set<String> classes = classesIn(upload.file);
        assertTrue("ran during the case", classes.contains("com/volcengine/android/smarteye/SmartEyeRecorderHelper"));
        assertFalse("ran only before its start", classes.contains("com/volcengine/android/smarteye/repo/ApiManager"));

        assertEquals(TestCaseWithStatus.RECORDED, repo._testCasesWithStatus.getValue().get(0).status);
        assertNull(ImageViewCompat.getImageTintList((ImageView) assistIcon()));
    }

    @Test
    public void aFailedUploadTurnsTheCaseBack() throws Exception {
        startAssistant(host);
        final SmartEyeRepo repo = loadPlan("p100");
        repo.selectCase(repo._testCasesWithStatus.getValue().get(0));
        View panel = openPanel();
        click(panel, R.id.start_record_button);
        server.stop();

        click(openPanel(), R.id.end_record_button);
        waitFor("the failed upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestCaseWithStatus.NOT_RECORD.equals(repo.currentTestCase.getValue().status);
            }
        });
        assertEquals("c101", repo.currentTestCase.getValue().testCase.caseId);
    }

    @Test
    public void stopDiscardsTheRecordingAndAnEndAfterItIsRefused() throws Exception {
        startAssistant(host);
        SmartEyeRepo repo = loadPlan("p100");
        repo.selectCase(repo._testCasesWithStatus.getValue().get(0));
        click(openPanel(), R.id.start_record_button);

        View panel = openPanel();
        click(panel, R.id.stop_record_button);
        assertEquals(TestCaseWithStatus.NOT_RECORD, repo.currentTestCase.getValue().status);
        click(panel, R.id.end_record_button);
        assertEquals("当前并未在录制，请先点击开始录制", ShadowToast.getTextOfLatestToast());
        Thread.sleep(200);
        idle();
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void aRestartRestoresTheNameTheCurrentCaseAndPreloadsThePlan() throws Exception {
        ServiceController<FloatWindowService> service = startAssistant(host);
        SmartEyeRepo repo = SmartEyeRepo.getInstance(app);
        repo.setName("alice");
        loadPlan("p100");
        repo.selectCase(repo._testCasesWithStatus.getValue().get(1));
        service.destroy();

        restartProcess();
        startAssistant(host);
        final SmartEyeRepo restored = SmartEyeRepo.getInstance(app);
        assertEquals("alice", restored._myName.getValue());
        assertEquals("c102", restored.currentTestCase.getValue().testCase.caseId);
        assertEquals("完整路径：密码错误给出提示", text(openPanel(), R.id.current_path));
        assertNull(restored._testCasesWithStatus.getValue());

        restored.loadTestPlan();
        waitFor("the saved plan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return restored._testCasesWithStatus.getValue() != null;
            }
        });
        assertEquals("p100", restored._currentPlanId.getValue());
        assertEquals(5, restored._testCasesWithStatus.getValue().size());
    }

    @Test
    public void aRepoFirstMadeFromAnActivityKeepsNoneOfIt() throws Exception {
        SmartEyeAndroid.getInstance(app).setTestEnv(host);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SmartEyeRepo.getInstance(controller.get());
        WeakReference<Activity> closed = new WeakReference<>(controller.get());
        controller.pause().stop().destroy();
        controller = null;
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull("the closed Activity is still held", closed.get());
    }
}
