/*
 * Builds a floating, draggable record button and keeps the operation panel it opens in step with
 * the repository's test-case streams. The constructor creates the icon, wraps it in a
 * DraggedContainer, creates an OperationDialog and then subscribes to the current case, the next
 * case and the test-plan list. Each current-case emission updates the panel's path text and status
 * image, and tints the icon red while that case is recording. The caller places getView in a
 * window using onPrepareShow's parameters and must call destory to end the three subscriptions.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.card.MaterialCardView;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.volcengine.android.smarteye.R;
import com.volcengine.android.smarteye.codecoverage.utils.AppMessageLoad;
import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.data.TestPlan;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;
import com.volcengine.android.smarteye.utils.DisplayUtil;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class AssistButton {

    /**
     * The drag wrapper returned by getView; the icon's card is its only child.
     */
    private DraggedContainer ui;
    private Context context;

    /**
     * Kept so that destory can end each stream.
     */
    private Subscription currentTestCase;
    private Subscription nextTestCase;
    private Subscription testPlan;
    private AppMessageLoad config;

    private AppCompatImageView icon;
    private OperationDialog operationDialog;

    public View getView() {
        return ui;
    }

    public AssistButton(Context context, AppMessageLoad config) {
        this.context = context;
        this.config = config;
        createView();
    }

    private void createView() {
        icon = new AppCompatImageView(context);
        icon.setImageResource(R.drawable.precise_test_record);

        MaterialCardView outside = new MaterialCardView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                DisplayUtil.dip2px(context, 48), DisplayUtil.dip2px(context, 48));
        icon.setLayoutParams(lp);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationDialog.show();
            }
        });
        outside.addView(icon);
        ui = DraggedContainer.withView(outside);

        // Must be created before initData, because the subscription callbacks call the dialog's
        // setters and may run as soon as they subscribe.
        this.operationDialog = new OperationDialog(context);
        this.initData();
    }

    private void initData() {
        this.initSubsciption();
    }

    /**
     * Not focusable, so keys stay with the app beneath. Not touch-modal, so touches outside the
     * button pass through. With bottom-left gravity, lp.y of 50 dp lifts the button above the
     * screen's lower edge. DraggedContainer only drags when its layout params are
     * WindowManager.LayoutParams, as these are.
     */
    public void onPrepareShow(WindowManager.LayoutParams lp) {
        lp.packageName = context.getPackageName();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;
        lp.y = DisplayUtil.dp2px(context, 50);
        lp.alpha = 0.6f;
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        lp.windowAnimations = android.R.style.Animation_Dialog;
    }

    private void initSubsciption() {
        // A null case means nothing is selected, so the panel shows a placeholder and the
        // not-recorded image and the tint is cleared. A non-null case is saved through the
        // repository on every emission, whatever its status. Only RECORDING tints the icon and
        // shows a toast, so a repeated emission of a recording case toasts again.
        currentTestCase = SmartEyeRepo.getInstance(context).currentTestCase.subscribe(new Action1<TestCaseWithStatus>() {
            @Override
            public void call(TestCaseWithStatus testCaseWithStatus) {
                String p = "(未选择)";
                String s = TestCaseWithStatus.NOT_RECORD;
                if (testCaseWithStatus!=null) {
                    p = testCaseWithStatus.testCase.caseText;
                    s = testCaseWithStatus.status;
                    SmartEyeRepo.getInstance(context).saveRecordingTestCase(testCaseWithStatus.testCase);
                }
                operationDialog.changeCurrentPath("完整路径：" + p);
                operationDialog.changeImageWithStatus(s);
                boolean nowIsRecording =  testCaseWithStatus != null && (s.equals(TestCaseWithStatus.RECORDING));

                updateRecordingIcon(nowIsRecording);

                if (nowIsRecording) {
                    Toast.makeText(context, "开始录制用例: " + p, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A null next case shows a placeholder title; the panel's next button reads this same
        // stream's value directly.
        nextTestCase = SmartEyeRepo.getInstance(context).nextTestCase.subscribe(new Action1<TestCaseWithStatus>() {
            @Override
            public void call(TestCaseWithStatus testCaseWithStatus) {
                String p = "(无)";
                if (testCaseWithStatus != null) {
                    p = testCaseWithStatus.testCase.caseText;
                }
                operationDialog.changeNextTitle("下一条: " + p);
            }
        });

        // The list itself is ignored: any emission, even an empty one, makes the repository
        // preload test cases.
        testPlan = SmartEyeRepo.getInstance(context)._myTestPlan.subscribe(new Action1<List<TestPlan>>() {
            @Override
            public void call(List<TestPlan> testPlans) {
                SmartEyeRepo.getInstance(context).preloadTestCase();
            }
        });
    }

    /**
     * Ends all three repository subscriptions so their callbacks stop touching the views; the
     * window holding getView is not removed here.
     */
    public void destory() {
        if (nextTestCase != null) {
            nextTestCase.unsubscribe();
        }
        if (currentTestCase != null) {
            currentTestCase.unsubscribe();
        }
        if (testPlan != null) {
            testPlan.unsubscribe();
        }
    }

    private void updateRecordingIcon(boolean isRecording) {
        // A null tint list clears the tint and restores the drawable's own colors.
        ImageViewCompat.setImageTintList(icon, isRecording ? ColorStateList.valueOf(Color.RED) : null);
    }
}
