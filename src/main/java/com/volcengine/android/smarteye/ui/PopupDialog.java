/*
 * Shows a bottom-anchored overlay window holding a card of title lines, one button per added
 * choice and a final cancel button. Callers set titles and add choices, then call show(), which
 * builds the view tree once through buildUI() and adds it to the WindowManager. Later calls reuse
 * that tree, so titles or choices added after the first show() never appear. Every button, the
 * back callback and the outside-touch callback end in dismiss(), which removes the window only
 * while it is attached and then reports onDismissListener; the cancel button also reports
 * onCancelListener, before the dismissal.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.support.design.card.MaterialCardView;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.volcengine.android.smarteye.R;
import com.volcengine.android.smarteye.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class PopupDialog {

    /**
     * Parallel lists: addChoise appends to both, so the title at index i always pairs with the
     * listener at index i, and buttons appear in the order the choices were added.
     */
    private List<String> choicesTitle = new ArrayList<>();
    private List<View.OnClickListener> choicesListener = new ArrayList<>();
    private Context context;
    private WindowManager windowManager;
    /**
     * Window content, created on the first show() and reused by later shows and by dismiss(), so
     * show() must have run before dismiss() is called.
     */
    private ViewWithAttachedStatus ui;
    private PopUpDialogListener mPopUpDialogListener;
    private List<String> titles = new ArrayList<>();

    public PopupDialog(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Keeps the caller's list itself, not a copy, and reads it only when the view is first built;
     * it must be non-null by the first show().
     */
    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public void addChoise(String title, View.OnClickListener listener) {
        choicesTitle.add(title);
        choicesListener.add(listener);
    }

    public void setPopUpDialogListener(PopUpDialogListener mPopUpDialogListener) {
        this.mPopUpDialogListener = mPopUpDialogListener;
    }

    public PopUpDialogListener getmPopUpDialogListener(){
        return mPopUpDialogListener;
    }

    public void show() {
        // Built lazily, so it holds whatever titles and choices were set before the first show().
        if (ui == null) {
            View view = buildUI();
            ui = new ViewWithAttachedStatus(view);
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still sends this window an outside-touch event for them.
        layoutParams.flags += WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags += WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY, and older releases
        // use TYPE_PHONE; either type needs the draw-over-other-apps permission.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.packageName = context.getPackageName();
        // Full width and content height, pinned to the bottom centre with no offset, and animated
        // with the input-method window animation.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.windowAnimations = android.R.style.Animation_InputMethod;
        windowManager.addView(ui.getView(), layoutParams);
    }

    private View buildUI() {
        FloatingDecorView popUI = new FloatingDecorView(context);
        popUI.setPadding(
                DisplayUtil.dp2px(context, 16),
                DisplayUtil.dp2px(context, 16),
                DisplayUtil.dp2px(context, 16),
                DisplayUtil.dp2px(context, 16));
        // Back and outside touch only dismiss, so they report onDismissListener but never
        // onCancelListener.
        popUI.setListener(new FloatingDecorView.OnDecorViewListener() {
            @Override
            public void onBack() {

                dismiss();
            }

            @Override
            public void onTouchOutSide() {

                dismiss();
            }
        });

        MaterialCardView materialCardView = new MaterialCardView(context);
        // The card is added before its params are read, because a new view has no layout params
        // until a parent assigns its defaults.
        popUI.addView(materialCardView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) materialCardView.getLayoutParams();
        lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        materialCardView.setRadius(DisplayUtil.dp2px(context, 6));

        LinearLayout linearLayout = new LinearLayout(context);
        materialCardView.addView(linearLayout);
        linearLayout.setPadding(
                DisplayUtil.dp2px(context, 12),
                DisplayUtil.dp2px(context, 12),
                DisplayUtil.dp2px(context, 12),
                DisplayUtil.dp2px(context, 12));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
        linearLayout.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;

        // The first title is bold with the large appearance, as a heading; the rest use the medium
        // appearance. An empty titles list gives a card with only buttons.
        for (int i = 0; i < titles.size(); i++) {
            AppCompatTextView appCompatTextView = new AppCompatTextView(context);
            if(i == 0){
                appCompatTextView.setTypeface(appCompatTextView.getTypeface(), Typeface.BOLD);
                TextViewCompat.setTextAppearance(appCompatTextView, R.style.TextAppearance_AppCompat_Large);
            }else{
                TextViewCompat.setTextAppearance(appCompatTextView, R.style.TextAppearance_AppCompat_Medium);
            }
            appCompatTextView.setText(titles.get(i));
            // Marquee scrolling runs only while the view is selected, and a repeat limit of -1
            // keeps it repeating indefinitely.
            appCompatTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            appCompatTextView.setMarqueeRepeatLimit(-1);
            appCompatTextView.setSelected(true);
            appCompatTextView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(appCompatTextView, lp2);
        }

        for (int i = 0; i < choicesTitle.size(); i++) {

            Button button = new Button(context);
            button.setText(choicesTitle.get(i));
            button.setGravity(Gravity.CENTER);
            button.setTextColor(Color.WHITE);
            button.setTextSize(DisplayUtil.dp2px(context, 6));

            // Copy of the loop index for the listener, so each button calls the listener added
            // with its own title and then closes the popup.
            final int finalI = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    choicesListener.get(finalI).onClick(v);
                    dismiss();
                }
            });
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp2.topMargin = DisplayUtil.dp2px(context, 6);
            linearLayout.addView(button, lp2);
        }

        // The cancel button is always added last, below any choices.
        Button button = new Button(context);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTextSize(DisplayUtil.dp2px(context, 6));
        button.setText("取消");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel callback runs before dismiss(), so a listener sees onCancelListener
                // and then onDismissListener.
                if(mPopUpDialogListener != null){
                    mPopUpDialogListener.onCancelListener();
                }
                dismiss();
            }
        });
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(button, lp2);


        return popUI;
    }

    /**
     * Removes the window only while it is attached, so a second call, or one after the window has
     * already closed, does nothing and does not report onDismissListener again.
     */
    public void dismiss() {
        //关闭窗口
        if (ui.isAttachedToWindow()) {
            windowManager.removeView(ui.getView());
            if(mPopUpDialogListener != null){
                mPopUpDialogListener.onDismissListener();
            }
        }
    }

    /**
     * Callbacks for closing: onDismissListener for every path that removes the window,
     * onCancelListener only for the cancel button.
     */
    public interface PopUpDialogListener{
        void onDismissListener();
        void onCancelListener();
    }
}
