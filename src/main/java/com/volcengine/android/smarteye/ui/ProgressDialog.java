/*
 * Full-area layer that blocks touches and shows a centred rounded card with an indeterminate
 * spinner above an optional message. The constructor builds the whole tree, and setMessage() later
 * changes only the message text and its visibility.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.card.MaterialCardView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.volcengine.android.smarteye.utils.DisplayUtil;

public class ProgressDialog extends FrameLayout {

    private ProgressBar progressBar;
    private TextView textView;

    public ProgressDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView(){
        // Consuming every touch keeps taps from reaching views beneath this layer while it is
        // shown.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        MaterialCardView materialCardView = new MaterialCardView(getContext());
        // Each child is added before its params are read, since a view has no layout params until
        // its parent assigns defaults. The card and the LinearLayout get FrameLayout params, and
        // the bar and text get LinearLayout params, which is what the casts below rely on.
        addView(materialCardView);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) materialCardView.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        materialCardView.setRadius(DisplayUtil.dp2px(getContext(), 16));

        LinearLayout linearLayout = new LinearLayout(getContext());
        materialCardView.addView(linearLayout);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lp = (LayoutParams) linearLayout.getLayoutParams();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        linearLayout.setPadding(
                DisplayUtil.dp2px(getContext(), 32),
                DisplayUtil.dp2px(getContext(), 32),
                DisplayUtil.dp2px(getContext(), 32),
                DisplayUtil.dp2px(getContext(), 32));

        progressBar = new ProgressBar(getContext());
        linearLayout.addView(progressBar);
        LinearLayout.LayoutParams progressBarlp = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        progressBarlp.width = LayoutParams.WRAP_CONTENT;
        progressBarlp.height = LayoutParams.WRAP_CONTENT;

        textView = new AppCompatTextView(getContext());
        linearLayout.addView(textView);
        LinearLayout.LayoutParams textViewlp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        textViewlp.width = LayoutParams.WRAP_CONTENT;
        textViewlp.height = LayoutParams.WRAP_CONTENT;
        textViewlp.topMargin = DisplayUtil.dp2px(getContext(), 8);
        // INVISIBLE rather than GONE keeps the message row's height reserved, so the card does not
        // grow taller when a message first appears.
        textView.setVisibility(View.INVISIBLE);
    }

    /**
     * Null or empty text hides the message again; any other text shows it.
     */
    public void setMessage(CharSequence text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
    }
}
