/*
 * Builds a full-screen overlay window that lists the current plan's test cases and lets the user
 * pick one, refresh the suite or toggle a filter. show() adds the window through WindowManager and
 * then subscribes to the repo's case-list, loading and message streams. dismiss() removes the
 * window if it is attached and drops those subscriptions. Each emitted list is cached in data so
 * the filter checkbox can resubmit it. A row tap, the back button and the decor view's back event
 * all end in dismiss().
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;
import com.volcengine.android.smarteye.utils.DisplayUtil;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class TestCaseListUI {
    private WindowManager windowManager;

    private Context context;

    private FloatingDecorView root;
    private ViewWithAttachedStatus ui;

    private Button backButton;
    private ProgressDialog loading;
    private Button refreshButton;
    private CheckBox filterCheckBox;
    private RecyclerView recyclerView;
    private TestCaseAdapter testCaseAdapter;

    /**
     * Last list emitted by the repo; stays null until the first emission, and the filter toggle
     * resubmits it.
     */
    private List<TestCaseWithStatus> data = null;

    public TestCaseListUI(Context context){
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.context = context;
        initView();
    }

    /**
     * Builds the view tree top to bottom: back, refresh and filter rows, then the list, all
     * wrapped in a FloatingDecorView whose back event dismisses the panel.
     */
    private void initView(){
        backButton = new Button(context);
        backButton.setText("返回");
        backButton.setPadding(DisplayUtil.dp2px(context, 16),DisplayUtil.dp2px(context, 8), DisplayUtil.dp2px(context, 16), DisplayUtil.dp2px(context, 8));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loading = new ProgressDialog(context);
        loading.setMessage("加载中...");

        refreshButton = new Button(context);
        refreshButton.setText("刷新");
        refreshButton.setPadding(DisplayUtil.dp2px(context, 16),DisplayUtil.dp2px(context, 8), DisplayUtil.dp2px(context, 16), DisplayUtil.dp2px(context, 8));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan id comes from the repo's current value; while it is null or empty no
                // plan has been picked, so refresh does nothing. The null listener means no
                // completion callback; new cases arrive through the case-list subscription.
                String planId = SmartEyeRepo.getInstance(context)._currentPlanId.getValue();
                if(! TextUtils.isEmpty(planId))
                {
                    SmartEyeRepo.getInstance(context).loadTestSuite(planId, null);
                }
            }
        });

        filterCheckBox = new AppCompatCheckBox(context);
        filterCheckBox.setText("只显示未完成的用例");
        // Checked by default, so the first list is submitted with the filter on.
        filterCheckBox.setChecked(true);
        filterCheckBox.setPadding(DisplayUtil.dp2px(context, 16),DisplayUtil.dp2px(context, 8), DisplayUtil.dp2px(context, 16), DisplayUtil.dp2px(context, 8));

        filterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Resubmits the cached list with the new checkbox state; before the first emission
                // data is null and updateData returns.
                updateData(data);
            }
        });

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(backButton);
        // addView without params makes the LinearLayout generate its own
        // LinearLayout.LayoutParams, which is what makes this cast valid; they are then edited in
        // place before the first layout pass.
        LinearLayout.LayoutParams backLp = (LinearLayout.LayoutParams) backButton.getLayoutParams();
        backLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        backLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        linearLayout.addView(refreshButton);
        LinearLayout.LayoutParams refreshLp = (LinearLayout.LayoutParams) refreshButton.getLayoutParams();
        refreshLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        refreshLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        linearLayout.addView(filterCheckBox);
        LinearLayout.LayoutParams filterCheckBoxLp = (LinearLayout.LayoutParams) filterCheckBox.getLayoutParams();
        filterCheckBoxLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        filterCheckBoxLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        recyclerView = new RecyclerView(context);
        linearLayout.addView(recyclerView);
        LinearLayout.LayoutParams recyclerViewLp = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        recyclerViewLp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // MATCH_PARENT in a vertical LinearLayout gives the list the height left below the three
        // rows above it.
        recyclerViewLp.height = LinearLayout.LayoutParams.MATCH_PARENT;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground,typedValue,true);
        // The theme's window background makes the overlay opaque; data is read as a color, so
        // colorBackground must resolve to a color value.
        int backGroundColor = typedValue.data;

        linearLayout.setBackgroundColor(backGroundColor);

        root = FloatingDecorView.wrap(linearLayout);
        root.setListener(new FloatingDecorView.OnDecorViewListener() {
            @Override
            public void onBack() {
                TestCaseListUI.this.dismiss();
            }

            @Override
            public void onTouchOutSide() {

            }
        });

        // Wraps root so dismiss() can ask whether it is attached on every API level.
        ui = new ViewWithAttachedStatus(root);

        testCaseAdapter = new TestCaseAdapter(context, new DiffUtil.ItemCallback<TestCaseWithStatus>() {
            @Override
            public boolean areItemsTheSame(@NonNull TestCaseWithStatus testCaseWithStatus, @NonNull TestCaseWithStatus t1) {
                // Rows are matched by caseId and count as unchanged while caseText is equal; both
                // fields must be non-null for these equals calls.
                return testCaseWithStatus.testCase.caseId.equals(t1.testCase.caseId);
            }

            @Override
            public boolean areContentsTheSame(@NonNull TestCaseWithStatus testCaseWithStatus, @NonNull TestCaseWithStatus t1) {
                return testCaseWithStatus.testCase.caseText.equals(t1.testCase.caseText);
            }
        });
        recyclerView.setAdapter(testCaseAdapter);

        testCaseAdapter.setItemClick(new TestCaseAdapter.ItemClickListener() {
            @Override
            public void click(final TestCaseWithStatus testCaseWithStatus) {
                // The repo's running case is cancelled before the tapped one is selected, then the
                // panel closes, which also drops its subscriptions.
                SmartEyeRepo.getInstance(context).cancelTestCase();
                SmartEyeRepo.getInstance(context).selectCase(testCaseWithStatus);
                TestCaseListUI.this.dismiss();
            }
        });

        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
    }

    /**
     * Null lists are ignored, so a toggle before any data has arrived changes nothing. The
     * checkbox state travels with the list, and the adapter decides which rows to show.
     */
    private void updateData(List<TestCaseWithStatus> testCaseWithStatuses){
        if(testCaseWithStatuses == null){
            return;
        }
        filterCheckBox.setText("只显示未完成的用例");
        testCaseAdapter.submitData(filterCheckBox.isChecked(), testCaseWithStatuses);
    }

    private Subscription loadingStatus;
    private Subscription errorMessage;

    private Subscription testSuite;
    /**
     * Called from show() after the window is added; each call creates fresh subscriptions, which
     * dismiss() later unsubscribes.
     */
    public void initSubscription(){
        testSuite = SmartEyeRepo.getInstance(context)._testCasesWithStatus.subscribe(new Action1<List<TestCaseWithStatus>>() {
            @Override
            public void call(List<TestCaseWithStatus> testCaseWithStatuses) {
                TestCaseListUI.this.data = testCaseWithStatuses;
                updateData(testCaseWithStatuses);
            }
        });
        loadingStatus = SmartEyeRepo.getInstance(context).loading.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                setLoadingVisible(aBoolean);
            }
        });
        errorMessage = SmartEyeRepo.getInstance(context).message.subscribe(new Action1<String>() {
            @Override
            public void call(String message) {
                // Null or empty messages are skipped, so only real text produces a toast.
                if(!TextUtils.isEmpty(message)){
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The view is removed only while attached, so a second call or a call before show() skips
     * removeView; null subscriptions are skipped for the same reason.
     */
    public void dismiss(){
        if(ui.isAttachedToWindow()) {
            windowManager.removeView(ui.getView());
        }
        if(errorMessage != null){
            errorMessage.unsubscribe();
        }
        if(testSuite != null) {
            testSuite.unsubscribe();
        }
        if(loadingStatus != null){
            loadingStatus.unsubscribe();
        }
    }

    /**
     * Mirrors whether loading is currently a child of root.
     */
    private boolean loadingVisible = false;
    private void setLoadingVisible(boolean status){
        // Repeated values from the stream return early, because adding the same view twice would
        // throw since it already has a parent. Example: the values true, true, false add the view
        // once and remove it once.
        if(loadingVisible == status){
            return;
        }
        loadingVisible = status;
        if(status){
            root.addView(loading);
            // root generates these params on addView; the cast relies on them being
            // FrameLayout.LayoutParams.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loading.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.CENTER;
        }
        else
        {
            root.removeView(loading);
        }
    }

    public void show(){
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.format = PixelFormat.RGBA_8888;
        // A fresh LayoutParams starts with flags 0, so adding two distinct flag bits sets both.
        // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
        p.flags += WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        p.flags += WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // The overlay window type is TYPE_APPLICATION_OVERLAY from Android O on and
        // TYPE_SYSTEM_ALERT before; either needs the draw-over-other-apps permission.
        p.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.windowAnimations = android.R.style.Animation_Dialog;
        windowManager.addView(ui.getView(), p);
        // Subscribing after addView means the first emissions arrive while the view is already
        // attached.
        initSubscription();
    }
}
