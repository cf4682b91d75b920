/*
 * Drives the windows of the floating assistant as a user would. Each test starts
 * FloatWindowService through HostTestBase.startAssistant, opens the panel with the button, finds
 * windows by view id or shown text, and clicks. It then polls with waitFor while the library's
 * threads and the server work. The tests share SmartEyeRepo's LiveData fields with the windows, so
 * they check both the repo's values and the panel's texts. Recycler rows exist only after a
 * measure and layout pass, so every check that reads rows lays the window out first.
 */
package com.volcengine.android.smarteye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.recyclerview.extensions.AsyncListDiffer;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;
import com.volcengine.android.smarteye.ui.DraggedContainer;
import com.volcengine.android.smarteye.ui.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The floating button, its operation panel and the windows it opens, as FloatWindowService builds
 * them.
 */
public class PanelTest extends HostTestBase {

    @Test
    public void dragMovesTheButtonTapOpensThePanelBackAndCancelCloseIt() {
        startAssistant(host);
        DraggedContainer button = assistButton();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = lp.x;
        int y = lp.y;
        // One time base for the whole gesture, so all its events belong to one stream.
        long t = SystemClock.uptimeMillis();
        // Down at (10,300), five moves of (+20,+10), then up at (110,350): 100 px right and 50 px
        // down in total, far enough to count as a drag.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int i = 1; i <= 5; i++) {
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10 + i * 20, 300 + i * 10, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 110, 350, 0));
        lp = (WindowManager.LayoutParams) assistButton().getLayoutParams();
        assertTrue("moved right", lp.x > x);
        // The window sits on the bottom edge, so a finger moving down lowers y.
        assertTrue("moved down", lp.y < y);
        // The panel window is found by the current_path view, which it alone holds.
        assertNull("a drag is no tap", window(R.id.current_path));

        View panel = openPanel();
        // A full key press, down then up, is sent, and the panel must close after it.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(window(R.id.current_path));

        panel = openPanel();
        click(panel, R.id.btn_cancel);
        assertNull(window(R.id.current_path));
    }

    @Test
    public void searchListsTheUsersPlansAndTappingOneLoadsItsCases() throws Exception {
        startAssistant(host);
        final SmartEyeRepo repo = SmartEyeRepo.getInstance(app);
        final View selector = openPlanSelector(openPanel());
        EditText name = (EditText) selector.findViewById(R.id.name);

        // An empty name leaves the searched name at "" instead of starting a search.
        click(selector, R.id.load);
        assertEquals("an empty name searches nothing", "", repo._myName.getValue());

        name.setText("alice");
        // The keyboard's search action starts the same load as the load button.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The spinner is shown over the window while the request is still running.
        assertTrue("the spinner covers the window", hasChild(selector, ProgressDialog.class));
        final RecyclerView list = (RecyclerView) selector.findViewById(R.id.list);
        // The server returns two plans for this name; the window is laid out on each poll so the
        // rows get bound.
        waitFor("the plans", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(selector);
                return list.getChildCount() == 2;
            }
        });
        assertFalse(hasChild(selector, ProgressDialog.class));
        assertNotNull(findText(list, "登录与注册回归"));
        // Each row shows its plan's case count and how many are done: 5 and 1 for one plan, 3 and
        // 2 for the other.
        assertNotNull(findText(list, "共5 条用例，已经完成录制 1条"));
        assertNotNull(findText(list, "共3 条用例，已经完成录制 2条"));

        // Tapping the first row loads plan p100; the selector's window is gone once the load
        // finishes.
        list.getChildAt(0).performClick();
        waitFor("the plan's cases", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return window(R.id.list) == null;
            }
        });
        assertEquals("测试计划： p100", ShadowToast.getTextOfLatestToast());
        assertEquals(5, repo._testCasesWithStatus.getValue().size());

        // A case done since then: searching again rebinds the plan's row with its new count.
        repo.uploadCase(repo._testCasesWithStatus.getValue().get(0), temp.newFile("c101.ec"));
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.uploads().size() == 1;
            }
        });
        // Reopening the selector shows the earlier search's two rows; the test waits for them
        // before searching again.
        final View again = openPlanSelector(window(R.id.current_path));
        final RecyclerView rows = (RecyclerView) again.findViewById(R.id.list);
        waitForRows(again, rows, 2);
        ((EditText) again.findViewById(R.id.name)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the new count", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(again);
                // The first plan's row must now show 2 done out of 5.
                return findText(rows, "共5 条用例，已经完成录制 2条") != null;
            }
        });
    }

    @Test
    public void failedLoadsShowTheirMessages() throws Exception {
        // Nothing listens at this address, so both the plan search and the case load fail.
        startAssistant(deadHost());
        View selector = openPlanSelector(openPanel());
        ((EditText) selector.findViewById(R.id.name)).setText("alice");
        click(selector, R.id.load);
        waitForToast("获取测试计划失败");

        // Loading a plan directly through the repo shows its own failure message, which names the
        // plan id.
        SmartEyeRepo.getInstance(app).loadTestSuite("p100", null);
        waitForToast("用例获取失败，planId： p100");
    }

    @Test
    public void caseListFiltersUnfinishedCasesAndTappingOneMakesItCurrent() throws Exception {
        startAssistant(host);
        final SmartEyeRepo repo = loadPlan("p100");
        View panel = openPanel();
        final View caseList = openCaseList(panel);
        final RecyclerView list = findChild(caseList, RecyclerView.class);
        // Only 3 of p100's 5 cases are listed while the unfinished-only box is checked.
        waitForRows(caseList, list, 3);
        assertNotNull(findText(list, "账号密码登录成功"));
        assertNotNull(findText(list, "密码错误给出提示"));
        assertNotNull(findText(list, "退出登录"));

        // Each click toggles the filter: all 5 rows, then back to 3.
        findChild(caseList, CheckBox.class).performClick();
        waitForRows(caseList, list, 5);
        findChild(caseList, CheckBox.class).performClick();
        waitForRows(caseList, list, 3);

        ((View) findText(list, "密码错误给出提示").getParent()).performClick();
        idle();
        // Choosing a case closes the case list window.
        assertNull(windowWithText("只显示未完成的用例"));
        // The chosen case becomes current, with c101 before it and c105 after it.
        assertEquals("c102", repo.currentTestCase.getValue().testCase.caseId);
        assertEquals("c101", repo.preTestCase.getValue().testCase.caseId);
        assertEquals("c105", repo.nextTestCase.getValue().testCase.caseId);
        assertEquals("完整路径：密码错误给出提示", text(panel, R.id.current_path));
        assertEquals("下一条: 退出登录", text(panel, R.id.next_title));

        // 刷新 reloads the cases into new objects; a row the diff leaves unbound picks the new one.
        final View reopened = openCaseList(panel);
        final RecyclerView rows = findChild(reopened, RecyclerView.class);
        // Kept so the wait below can tell that the repo's list was replaced by a new object.
        final List<TestCaseWithStatus> before = repo._testCasesWithStatus.getValue();
        findText(reopened, "刷新").performClick();
        waitFor("the reloaded cases in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<TestCaseWithStatus> now = repo._testCasesWithStatus.getValue();
                // The adapter's list changes only after its diff finishes off the main thread, so
                // the test waits until it holds the reloaded first case.
                return now != before && shownCases(rows).contains(now.get(0));
            }
        });
        layout(reopened);
        ((View) findText(rows, "账号密码登录成功").getParent()).performClick();
        idle();
        // Tapping a row bound before the reload still makes its case current and updates the
        // panel's next title.
        assertEquals("c101", repo.currentTestCase.getValue().testCase.caseId);
        assertEquals("下一条: 密码错误给出提示", text(panel, R.id.next_title));
    }

    @Test
    public void previousAndNextStopAtEitherEndAndWhileACaseRecords() throws Exception {
        startAssistant(host);
        final SmartEyeRepo repo = loadPlan("p100");
        // Starts at the plan's first case, so previous has nothing before it.
        repo.selectCase(repo._testCasesWithStatus.getValue().get(0));
        View panel = openPanel();

        // At the first case, previous changes nothing and shows its message in the panel.
        click(panel, R.id.pre_case_button);
        assertNotNull(findText(panel, "这已经是第一条了"));
        // Next walks c101 → c102 → c105; after c105 it shows the end message instead.
        click(panel, R.id.next_case_button);
        assertEquals("c102", repo.currentTestCase.getValue().testCase.caseId);
        click(panel, R.id.next_case_button);
        assertEquals("c105", repo.currentTestCase.getValue().testCase.caseId);
        click(panel, R.id.next_case_button);
        assertNotNull(findText(panel, "这已经是最后一条了"));
        click(panel, R.id.pre_case_button);
        assertEquals("c102", repo.currentTestCase.getValue().testCase.caseId);

        // Starting a recording closes the panel, so it is opened again from the button.
        click(panel, R.id.start_record_button);
        panel = openPanel();
        click(panel, R.id.next_case_button);
        // While a case records, next and previous each refuse with a message, and the current case
        // stays c102.
        assertNotNull(findText(panel, "当前有case真正录制，无法切换下一条"));
        click(panel, R.id.pre_case_button);
        assertNotNull(findText(panel, "当前有case真正录制，无法切换上一条"));
        assertEquals("c102", repo.currentTestCase.getValue().testCase.caseId);

        // Another plan's only unfinished case has nothing before it.
        click(panel, R.id.stop_record_button);
        repo.loadTestSuite("p200", null);
        waitFor("the cases of p200", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the list's first case is c201, which shows that p200 has replaced
                // p100.
                return "c201".equals(repo._testCasesWithStatus.getValue().get(0).testCase.caseId);
            }
        });
        // Index 2 is c203, which the assertion below expects to stay current.
        repo.selectCase(repo._testCasesWithStatus.getValue().get(2));
        click(panel, R.id.pre_case_button);
        assertEquals("c203", repo.currentTestCase.getValue().testCase.caseId);
    }

    /**
     * Opens 选择 → 选择测试计划 from the panel and returns the plan selector's window.
     */
    private View openPlanSelector(View panel) {
        // The select button opens a menu window, and its plan entry is then found by its text.
        click(panel, R.id.case_select_button);
        findText(windowWithText("选择测试计划"), "选择测试计划").performClick();
        idle();
        // The plan selector is the only window here that holds the list id.
        View selector = window(R.id.list);
        assertNotNull("the plan selector is not shown", selector);
        return selector;
    }

    /**
     * Opens 选择 → 查看测试用例 from the panel and returns the case list's window.
     */
    private View openCaseList(View panel) {
        click(panel, R.id.case_select_button);
        findText(windowWithText("查看测试用例"), "查看测试用例").performClick();
        idle();
        // The case list's window is found by its filter checkbox label; this returns null if that
        // window did not open.
        return windowWithText("只显示未完成的用例");
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Each poll lays the window out first, because the list counts only the rows it has laid out.
     */
    private static void waitForRows(final View window, final RecyclerView list, final int rows) throws Exception {
        waitFor(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(window);
                return list.getChildCount() == rows;
            }
        });
    }

    /**
     * The cases the list's ListAdapter holds; it takes a submitted list in once its diff, run off
     * the main thread, is done.
     */
    private static List<?> shownCases(RecyclerView list) throws Exception {
        // ListAdapter keeps its AsyncListDiffer in the private mHelper field, which is read by
        // reflection; getCurrentList gives the list after the last diff was applied.
        Field helper = ListAdapter.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        return ((AsyncListDiffer<?>) helper.get(list.getAdapter())).getCurrentList();
    }

    private static void layout(View window) {
        // Measures at exactly 1080×1920 and lays out at that size, so the RecyclerView creates and
        // binds rows that fit in that area.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
    }

    private static boolean hasChild(View root, Class<?> type) {
        return findChild(root, type) != null;
    }

    /**
     * Depth-first search that checks the root first and returns the first view of the given type,
     * or null.
     */
    private static <T> T findChild(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findChild(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
