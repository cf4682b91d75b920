/*
 * Shows a bottom panel in its own overlay window, with the current and next test case and buttons
 * that drive recording. All button clicks reach one shared listener. It asks
 * SmartEyeRecorderHelper first and changes the case state in SmartEyeRepo only when the recorder
 * succeeds, so the recorder and the repository move together. The texts and status image are not
 * read from the repository here; the owner pushes them in through changeCurrentPath,
 * changeNextTitle and changeImageWithStatus. show adds the view to the WindowManager, and dismiss
 * removes it only while it is attached.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.volcengine.android.smarteye.R;
import com.volcengine.android.smarteye.SmartEyeRecorderHelper;
import com.volcengine.android.smarteye.data.TestCaseWithStatus;
import com.volcengine.android.smarteye.repo.SmartEyeRepo;

public class OperationDialog {

    private Context context;
    private WindowManager windowManager;

    /**
     * The inflated panel, wrapped so that back presses and outside touches are reported through
     * its listener.
     */
    private FloatingDecorView root;
    private TextView currentPathView;
    private TextView nextTitleView;
    private ImageView statusImageView;

    private View startRecordButton;
    private View endRecordButton;

    private View stopRecordButton;
    private View appendUploadButton;

    private View preCaseButton;
    private View nextCaseButton;

    private View selectCaseButton;
    private View uploadTaskButton;
    private Button cancelButton;

    /**
     * Wraps root so that dismiss can check attachment before removing the view.
     */
    private ViewWithAttachedStatus ui;

    public OperationDialog(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.initView();
    }

    private void initView() {
        root = FloatingDecorView.wrap(LayoutInflater.from(context).inflate(R.layout.precise_test_operation_pop_dialog, null));
        // Back closes the panel and outside touches are ignored. Within this class, the panel
        // closes only on back, on cancel and on a successful start.
        root.setListener(new FloatingDecorView.OnDecorViewListener() {
            @Override
            public void onBack() {
                dismiss();
            }

            @Override
            public void onTouchOutSide() {
            }
        });


        this.currentPathView = (TextView) root.findViewById(R.id.current_path);
        // Lets long case paths scroll inside the text view instead of being cut off.
        this.currentPathView.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.nextTitleView = (TextView) root.findViewById(R.id.next_title);
        this.nextTitleView.setMovementMethod(new ScrollingMovementMethod());
        this.statusImageView = (ImageView) root.findViewById(R.id.op_status_image);

        this.startRecordButton = root.findViewById(R.id.start_record_button);
        // onClickListener is a field initializer, so it is already set when the constructor calls
        // initView.
        this.startRecordButton.setOnClickListener(onClickListener);

        this.endRecordButton = root.findViewById(R.id.end_record_button);
        this.endRecordButton.setOnClickListener(onClickListener);

        this.stopRecordButton = root.findViewById(R.id.stop_record_button);
        this.stopRecordButton.setOnClickListener(onClickListener);

        this.appendUploadButton = root.findViewById(R.id.append_upload_button);
        this.appendUploadButton.setOnClickListener(onClickListener);

        this.preCaseButton = root.findViewById(R.id.pre_case_button);
        this.preCaseButton.setOnClickListener(onClickListener);

        this.nextCaseButton = root.findViewById(R.id.next_case_button);
        this.nextCaseButton.setOnClickListener(onClickListener);

        this.selectCaseButton = root.findViewById(R.id.case_select_button);
        this.selectCaseButton.setOnClickListener(onClickListener);

        this.uploadTaskButton = root.findViewById(R.id.upload_task_button);
        this.uploadTaskButton.setOnClickListener(onClickListener);

        this.cancelButton = (Button) root.findViewById(R.id.btn_cancel);
        this.cancelButton.setOnClickListener(onClickListener);

        this.ui = new ViewWithAttachedStatus(root);
    }

    public void show() {

        WindowManager.LayoutParams p = new WindowManager.LayoutParams();

        p.format = PixelFormat.RGBA_8888;
        // Not touch-modal lets touches outside the panel reach the windows behind it. Watching
        // outside touches lets the panel learn of taps elsewhere.
        p.flags = p.flags + WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        p.flags = p.flags + WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Application overlays need TYPE_APPLICATION_OVERLAY from O onward; older levels use
        // TYPE_PHONE.
        p.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        p.packageName = context.getPackageName();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Full width with bottom gravity pins the panel to the screen's lower edge, and the
        // input-method animation slides it in from there.
        p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        p.x = 0;
        p.y = 0;
        p.windowAnimations = android.R.style.Animation_InputMethod;

        windowManager.addView(ui.getView(), p);
    }

    /**
     * Dispatches by comparing the clicked view with the stored button fields; a view that matches
     * no branch does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == cancelButton) {
                dismiss();
            } else if (v == selectCaseButton) {
                // Each tap builds a new popup whose two choices each open a new selector window.
                PopupDialog popupDialog = new PopupDialog(context);
                popupDialog.addChoise("选择测试计划", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TestPlanSelector selector = new TestPlanSelector(context);
                        selector.show();
                    }
                });
                popupDialog.addChoise("查看测试用例", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TestCaseListUI selector = new TestCaseListUI(context);
                        selector.show();
                    }
                });
                popupDialog.show();
            } else if (v == nextCaseButton) {
                // The next case comes from the repository stream's current value, and null means
                // the current case is the last. The recorder must allow the switch before the
                // repository selects the case, so a refused switch leaves the selection unchanged
                // and shows a message.
                TestCaseWithStatus testCase = SmartEyeRepo.getInstance(context).nextTestCase.getValue();
                if (testCase == null) {
                    showSnackbarMessage(nextCaseButton, "这已经是最后一条了");
                } else {
                    if (SmartEyeRecorderHelper.getInstance().switchNext()) {
                        SmartEyeRepo.getInstance(context).selectCase(testCase);
                    } else {
                        showSnackbarMessage(nextCaseButton, "当前有case真正录制，无法切换下一条");
                    }
                }
            } else if (v == preCaseButton) {
                // Mirrors the next branch using the previous case; null means the current case is
                // the first.
                TestCaseWithStatus testCase = SmartEyeRepo.getInstance(context).preTestCase.getValue();
                if (testCase == null) {
                    showSnackbarMessage(preCaseButton, "这已经是第一条了");
                } else {
                    if (SmartEyeRecorderHelper.getInstance().switchPrevious()) {
                        SmartEyeRepo.getInstance(context).selectCase(testCase);
                    } else {
                        showSnackbarMessage(preCaseButton, "当前有case真正录制，无法切换上一条");
                    }
                }
            } else if (v == startRecordButton) {
                // With no selected case, only a toast appears. If the recorder refuses to start,
                // the panel stays open and the repository is not told. On success the panel closes
                // first, and then the case is marked as recording.
                TestCaseWithStatus testCase = SmartEyeRepo.getInstance(context).currentTestCase.getValue();
                if (testCase != null) {
                    boolean ok = SmartEyeRecorderHelper.getInstance().startRecord(context, testCase.testCase.caseId);
                    if (ok) {
                        dismiss();
                        SmartEyeRepo.getInstance(context).startRecord(testCase);
                    }
                } else {
                    Toast.makeText(context, "请先选择用例，再开始录制", Toast.LENGTH_SHORT).show();
                }
            } else if (v == stopRecordButton) {
                // Resets the recorder and cancels the case in the repository without checking
                // whether any case is selected.
                SmartEyeRecorderHelper.getInstance().reset();
                SmartEyeRepo.getInstance(context).cancelTestCase();
            } else if (v == endRecordButton) {
                // The repository marks the case finished only when the recorder reports a
                // successful stop; the panel stays open either way.
                TestCaseWithStatus testCase = SmartEyeRepo.getInstance(context).currentTestCase.getValue();
                if (testCase != null) {
                    boolean ok = SmartEyeRecorderHelper.getInstance().stopRecord(context, testCase.testCase.caseId);
                    if (ok) {
                        SmartEyeRepo.getInstance(context).finishTestCase(testCase);
                    }
                } else {
                    Toast.makeText(context, "请先选择用例，再结束录制", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public void changeCurrentPath(String currentPath) {
        this.currentPathView.setText(currentPath);
    }

    public void changeNextTitle(String nextTitle) {
        this.nextTitleView.setText(nextTitle);
    }

    /**
     * status must not be null; any value other than RECORDING shows the not-started image.
     */
    public void changeImageWithStatus(String status) {
        if (status.equals(TestCaseWithStatus.RECORDING)) {
            statusImageView.setImageResource(R.drawable.op_status_recording);
        } else {
            statusImageView.setImageResource(R.drawable.op_status_not_start);
        }
    }

    private void showSnackbarMessage(View srcView, String message) {
        // Snackbar shows an action only when a listener is set, so the empty listener is what
        // makes the confirm action appear.
        Snackbar.make(srcView, message, Snackbar.LENGTH_SHORT).setAction("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).setActionTextColor(Color.WHITE).show();
    }

    private void dismiss() {
        // A second dismiss, or one before show, finds the view detached and does nothing.
        if (ui.isAttachedToWindow()) {
            windowManager.removeView(ui.getView());
        }
    }


}
