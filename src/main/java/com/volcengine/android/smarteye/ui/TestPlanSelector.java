/*
 * Shows a full-screen overlay where the user enters a name, sees that name's test plans and picks
 * one to load. A search passes the name to the repo, whose plan stream feeds the adapter through
 * updateData. Picking a plan asks the repo to load its suite and closes the overlay once that
 * succeeds. show() adds the window, subscribes to the plan, loading and message streams and fills
 * the name field; dismiss() removes the window and unsubscribes. A loading view is added to and
 * removed from root while the repo reports loading.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.volcengine.android.smarteye.R;
import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.data.TestPlan;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class TestPlanSelector {

    private WindowManager windowManager;

    private Context context;

    private FloatingDecorView root;
    private ViewWithAttachedStatus ui;

    private EditText myName;
    private Button load;
    private RecyclerView recyclerView;

    private TestPlanAdapter testPlanAdapter;

    public TestPlanSelector(Context context){
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.context = context;
        initView();
    }

    private void initView(){
        // Inflated with a null parent, so the layout's own root params are ignored;
        // FloatingDecorView.wrap then provides the window root and its back handling.
        root = FloatingDecorView.wrap(LayoutInflater.from(context).inflate(R.layout.precise_test_plan_selecter, null));
        ui = new ViewWithAttachedStatus(root);

        // These ids must exist in precise_test_plan_selecter, or the calls below fail on null.
        myName = (EditText) root.findViewById(R.id.name);
        load = (Button) root.findViewById(R.id.load);
        load.setTextColor(Color.WHITE);

        recyclerView = (RecyclerView) root.findViewById(R.id.list);

        testPlanAdapter = new TestPlanAdapter(context, new DiffUtil.ItemCallback<TestPlan>() {
            @Override
            public boolean areItemsTheSame(@NonNull TestPlan testPlan, @NonNull TestPlan t1) {
                // Plans are matched by id; a change of name or of either case count counts as
                // changed content, since the row shows all three. id and name must be non-null.
                return testPlan.id.equals(t1.id);
            }

            @Override
            public boolean areContentsTheSame(@NonNull TestPlan testPlan, @NonNull TestPlan t1) {
                // completeNum is compared with TextUtils.equals, which also treats two nulls as
                // equal; name must be non-null for equals.
                return testPlan.name.equals(t1.name) && testPlan.totalCaseNum == t1.totalCaseNum
                        && TextUtils.equals(testPlan.completeNum, t1.completeNum);
            }
        });

        recyclerView.setAdapter(testPlanAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        testPlanAdapter.setItemClick(new TestPlanAdapter.ItemClickListener() {
            @Override
            public void click(TestPlan t) {
                selectTestPlan(t);
            }
        });

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground,typedValue,true);
        int backGroundColor = typedValue.data;

        // The theme's window background keeps the list from being see-through; data is read as a
        // color.
        root.setBackgroundColor(backGroundColor);

        root.setListener(new FloatingDecorView.OnDecorViewListener() {
            @Override
            public void onBack() {
                TestPlanSelector.this.dismiss();
            }

            @Override
            public void onTouchOutSide() {

            }
        });
        myName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search and consumes the event; other
                // actions return false so the editor's default handling continues.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                    return true;
                }
                return false;
            }
        });
        load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        loading = new ProgressDialog(context);
        loading.setMessage("加载中...");
    }

    private Subscription testplan;
    private Subscription loadingStatus;
    private Subscription errorMessage;
    private Subscription testSuite;

    /**
     * Called from show(); dismiss() unsubscribes the three streams created here.
     */
    public void initSubscription(){
        testplan = SmartEyeRepo.getInstance(context)._myTestPlan.subscribe(new Action1<List<TestPlan>>() {
            @Override
            public void call(List<TestPlan> testPlans) {
                // submitList diffs the new plans against the shown ones using the callback in
                // initView.
                updateData(testPlans);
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
                if(!TextUtils.isEmpty(message)){
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Only a success callback is passed, so the toast with the plan id and the dismiss happen
     * after the suite has loaded; otherwise the overlay stays open.
     */
    private void selectTestPlan(final TestPlan testPlan){
        SmartEyeRepo.getInstance(context).loadTestSuite(testPlan.id, new SmartEyeRepo.SuiteLoadStatusListener() {
            @Override
            public void onloadSuiteSuccess(List<TestCaseWithStatus> testSuiteWithStatus) {
                Toast.makeText(context, "测试计划： " + testPlan.id, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    private void updateData(List<TestPlan> testPlans){
        testPlanAdapter.submitList(testPlans);
    }

    private ProgressDialog loading;
    private boolean loadingVisible = false;
    /**
     * Skips repeated values, so loading is never added while it already has a parent and never
     * removed twice.
     */
    private void setLoadingVisible(boolean status){
        if(loadingVisible == status){
            return;
        }
        loadingVisible = status;
        if(status){
            root.addView(loading);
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

    /**
     * Removes the window only while attached, so calling this again or before show() skips
     * removeView.
     */
    public void dismiss(){
        if(ui.isAttachedToWindow()) {
            windowManager.removeView(ui.getView());
        }
        if(errorMessage != null){
            errorMessage.unsubscribe();
        }
        if(testplan != null) {
            testplan.unsubscribe();
        }
        if(loadingStatus != null){
            loadingStatus.unsubscribe();
        }
    }

    /**
     * An empty field does nothing; otherwise the name goes to the repo, which drives the plan
     * stream subscribed in initSubscription().
     */
    private void search(){
        if(TextUtils.isEmpty(myName.getText())){
            return;
        }
        else
        {
            SmartEyeRepo.getInstance(context).setName(myName.getText().toString());
        }
    }

    public void show(){
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.format = PixelFormat.RGBA_8888;
        // Flags start at 0 on a new LayoutParams, so += sets both bits: outside touches reach the
        // windows behind, and this window is still told about them.
        p.flags += WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        p.flags += WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // TYPE_APPLICATION_OVERLAY from Android O on and TYPE_SYSTEM_ALERT earlier; either needs
        // the overlay permission.
        p.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        p.windowAnimations = android.R.style.Animation_Dialog;
        windowManager.addView(ui.getView(), p);
        initSubscription();

        // Filled after subscribing, from the repo's current _myName value.
        myName.setText(SmartEyeRepo.getInstance(context)._myName.getValue());
    }
}
