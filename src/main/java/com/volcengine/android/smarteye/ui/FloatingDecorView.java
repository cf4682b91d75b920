package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of an overlay window. An overlay has no activity to take the back key or to tell of touches
 * outside it, so this view reports both to its listener.
 */
public class FloatingDecorView extends FrameLayout {

    private OnDecorViewListener listener;

    public FloatingDecorView(@NonNull Context context) {
        super(context);
    }

    /**
     * A new decor view holding the given view, built with that view's context.
     */
    public static FloatingDecorView wrap(View view) {
        FloatingDecorView decorView = new FloatingDecorView(view.getContext());
        decorView.addView(view);
        return decorView;
    }

    public void setListener(OnDecorViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reported once, when the back key is released.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // FLAG_WATCH_OUTSIDE_TOUCH delivers a touch outside the window as ACTION_OUTSIDE. It is
        // taken here, before the children could see it.
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            if (listener != null) {
                listener.onTouchOutSide();
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    public interface OnDecorViewListener {
        void onBack();

        void onTouchOutSide();
    }
}
