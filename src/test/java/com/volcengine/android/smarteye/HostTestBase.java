package com.volcengine.android.smarteye;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.volcengine.android.smarteye.repo.SmartEyeRepo;
import com.volcengine.android.smarteye.ui.DraggedContainer;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataReader;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.SessionInfoStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.smarteye.SmartEyeServerStub;

/**
 * Runs the library as a host app does, on Robolectric, against the SmartEye server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected SmartEyeServerStub server;
    protected String host;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts as a fresh process would.
        restartProcess();
        server = new SmartEyeServerStub(0, new File("stubs/smarteye-data.tsv"), temp.newFolder("uploads"));
        server.start();
        host = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Drops the process-wide singletons, as a process restart does; stored preferences stay.
     */
    protected static void restartProcess() throws Exception {
        clearStatic(SmartEyeAndroid.class, "smartEyeAndroid");
        clearStatic(SmartEyeRepo.class, "smartEyeRepo");
        clearStatic(SmartEyeRecorderHelper.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * An address on this machine where nothing listens.
     */
    protected static String deadHost() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/";
    }

    protected static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Enables the library and starts the floating assistant with the overlay permission granted;
     * then creates the service that startForegroundService asked for, as Android does.
     */
    protected ServiceController<FloatWindowService> startAssistant(String serverHost) {
        SmartEyeAndroid smartEye = SmartEyeAndroid.getInstance(app);
        smartEye.setTestEnv(serverHost);
        smartEye.enable(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        smartEye.start(activity());
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", intent);
        ServiceController<FloatWindowService> service =
                Robolectric.buildService(FloatWindowService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    /**
     * Loads a plan's cases into the repo, as tapping the plan in the selector does.
     */
    protected SmartEyeRepo loadPlan(String planId) throws Exception {
        final SmartEyeRepo repo = SmartEyeRepo.getInstance(app);
        // A load while another one runs is dropped.
        waitFor("the running load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !repo.loading.getValue();
            }
        });
        repo.loadTestSuite(planId, null);
        waitFor("the cases of " + planId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return repo._testCasesWithStatus.getValue() != null;
            }
        });
        return repo;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the library's threads and the server
     * work; fails after ten seconds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
    }

    /**
     * The overlay window holding the given view id, or null.
     */
    protected View window(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * The overlay window showing the given text, or null.
     */
    protected View windowWithText(String text) {
        for (View view : windows()) {
            if (findText(view, text) != null) {
                return view;
            }
        }
        return null;
    }

    protected DraggedContainer assistButton() {
        for (View view : windows()) {
            if (view instanceof DraggedContainer) {
                return (DraggedContainer) view;
            }
        }
        return null;
    }

    /**
     * The floating button's icon: DraggedContainer, then its card, then the icon.
     */
    protected View assistIcon() {
        return ((ViewGroup) assistButton().getChildAt(0)).getChildAt(0);
    }

    /**
     * Taps the floating button and returns the operation panel's window.
     */
    protected View openPanel() {
        assistIcon().performClick();
        idle();
        View panel = window(R.id.current_path);
        assertNotNull("the operation panel is not shown", panel);
        return panel;
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The classes with hits in a JaCoCo execution data file, as org.jacoco.core reads it.
     */
    protected static Set<String> classesIn(File execFile) throws Exception {
        ExecutionDataStore store = new ExecutionDataStore();
        InputStream in = new FileInputStream(execFile);
        try {
            ExecutionDataReader reader = new ExecutionDataReader(in);
            reader.setExecutionDataVisitor(store);
            reader.setSessionInfoVisitor(new SessionInfoStore());
            reader.read();
        } finally {
            in.close();
        }
        Set<String> names = new HashSet<>();
        for (ExecutionData data : store.getContents()) {
            names.add(data.getName());
        }
        return names;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
