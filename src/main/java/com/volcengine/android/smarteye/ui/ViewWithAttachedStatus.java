/*
 * Wraps a View and reports whether it is attached to a window on every API level. From KitKat on
 * it asks the view itself; on older versions it returns a flag kept by the listener registered in
 * the constructor.
 */
package com.volcengine.android.smarteye.ui;

import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;

public class ViewWithAttachedStatus {

    private View view;

    private boolean _attached;

    public boolean isAttachedToWindow(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        } else {
            // Starts false, so before KitKat a view that was never attached reports detached.
            return _attached;
        }
    }

    public View getView(){
        return view;
    }

    public ViewWithAttachedStatus(View view) {
        this.view = view;
        // Before KitKat, View.isAttachedToWindow() is unavailable, so track the state manually
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            this.view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(@Nullable View v) {
                    _attached = true;
                }
                @Override public void onViewDetachedFromWindow(@Nullable View v) {
                    _attached = false;
                }
            });
        }
    }
}
