/*
 * Wraps a single view so that the window holding it can be dragged across the screen by touch. The
 * container only acts while its layout params are WindowManager.LayoutParams. Interception takes a
 * gesture from the child once movement passes the touch slop, so a tap still reaches the child but
 * a drag does not. onTouchEvent then follows one active pointer in screen coordinates and moves
 * the window by each step's delta through WindowManager. The drag flag, the active pointer id and
 * the last screen position are shared by both touch methods and reset on each down.
 */
package com.volcengine.android.smarteye.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

final public class DraggedContainer extends FrameLayout {
    /**
     * Minimum movement in pixels before a touch counts as a drag.
     */
    private int _touchSlop;
    private int _activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Once true, onInterceptTouchEvent keeps returning true, so the rest of the gesture goes to
     * onTouchEvent and the child gets a cancel instead of a click.
     */
    private boolean _isBeingDragged = false;
    /**
     * Last position in screen coordinates rather than view coordinates, because the view itself
     * moves with the window during a drag.
     */
    private float _lastMotionX = 0;
    private float _lastMotionY = 0;

    private WindowManager _windowManager;

    public DraggedContainer(
            @NonNull Context context) {
        super(context);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        _touchSlop = vc.getScaledTouchSlop();

        _windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The check runs after the child is attached, so a second addView throws out of that call
        // with two children already present.
        if (getChildCount() > 1) {
            throw new IllegalArgumentException("only one view can be add on this view");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 如果没在 Window Manager 上，不要拦截
        if (!(this.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }

        // Shortcut for moves once a drag has started, before the parent's own interception is
        // consulted.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && _isBeingDragged) {
            return true;
        }

        if (super.onInterceptTouchEvent(ev)) {
            return true;
        }

        // Down records the start point but never intercepts, so the child still sees the press.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                _isBeingDragged = false;
                _activePointerId = ev.getPointerId(0);
                _lastMotionX = rawX(ev, 0);
                _lastMotionY = rawY(ev, 0);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = ev.findPointerIndex(_activePointerId);
                // The active pointer is not in this event, so the slop check is skipped.
                if (activePointerIndex == -1) {
                    break;
                }
                final float x = rawX(ev, activePointerIndex);
                final float xDiff = Math.abs(x - _lastMotionX);
                final float y = rawY(ev, activePointerIndex);
                final float yDiff = Math.abs(y - _lastMotionY);
                // Example: slop 8, press at (100, 200), move to (105, 212). yDiff 12 exceeds 8, so
                // the drag starts and (105, 212) becomes the reference for onTouchEvent. Because
                // the reference is reset here, the distance already moved is not applied to the
                // window.
                if (xDiff > _touchSlop || yDiff > _touchSlop) {
                    _isBeingDragged = true;
                    _lastMotionX = x;
                    _lastMotionY = y;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Stops any parent from taking the gesture back while the drag continues.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }

                break;
            }

            // Clears drag state so the next gesture starts fresh.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _isBeingDragged = false;
                _activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }

        return _isBeingDragged;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 如果没在 Window Manager 上，不要拦截
        if (!(this.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }

        // Every handled action returns true so this view keeps receiving the gesture; only a down
        // with no child returns false and drops it.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final int childCount = getChildCount();
                if (childCount == 0) {
                    return false;
                }

                _isBeingDragged = false;
                _activePointerId = ev.getPointerId(0);
                _lastMotionX = rawX(ev, 0);
                _lastMotionY = rawY(ev, 0);
                break;
            }

            // The new finger becomes the active pointer and the reference jumps to it, so the
            // window does not leap by the distance between the fingers.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                _lastMotionX = rawX(ev, index);
                _lastMotionY = rawY(ev, index);
                _activePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);

                if (_activePointerId == pointerId) {
                    // Picks whichever of the first two pointers stays down: if index 0 lifts,
                    // index 1 takes over, otherwise index 0 does.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    _activePointerId = ev.getPointerId(newPointerIndex);
                    _lastMotionX = rawX(ev, newPointerIndex);
                    _lastMotionY = rawY(ev, newPointerIndex);
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = ev.findPointerIndex(_activePointerId);
                if (activePointerIndex == -1) {
                    break;
                }

                final float x = rawX(ev, activePointerIndex);
                final float y = rawY(ev, activePointerIndex);
                float deltaX = x - _lastMotionX;
                float deltaY = y - _lastMotionY;

                // The first drag step is extended by the slop on each axis that moved, in its
                // direction. For example, a slop of 8 and a first move of +10 px gives deltaX 18;
                // an axis with no movement stays at 0.
                if (! _isBeingDragged && (Math.abs(deltaX) > _touchSlop || Math.abs(deltaY) > _touchSlop)) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }

                    _isBeingDragged = true;
                    if (deltaX > 0) {
                        deltaX += _touchSlop;
                    } else if (deltaX < 0) {
                        deltaX -= _touchSlop;
                    }

                    if (deltaY > 0) {
                        deltaY += _touchSlop;
                    } else if (deltaY < 0) {
                        deltaY -= _touchSlop;
                    }
                }

                // The reference only advances while dragging, so before the slop is passed the
                // delta keeps growing from the down position.
                if (_isBeingDragged) {
                    doDrag(deltaX, deltaY);

                    _lastMotionX = x;
                    _lastMotionY = y;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Each step is rounded on its own: a dx of 3.6 moves x by 4, and the fraction is not carried
     * into the next step.
     */
    private void doDrag(float dx, float dy) {
        if (this.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams lp  = (WindowManager.LayoutParams) this.getLayoutParams();
            // 窗口以底部为基准定位，Y轴要反过来
            lp.x += Math.round(dx);
            // Example: the finger moves down 12 px, so dy is 12, lp.y drops by 12 and the
            // bottom-anchored window moves 12 px down.
            lp.y -= Math.round(dy);
            _windowManager.updateViewLayout(this, lp);
        }
    }

    /**
     * getRawX and getRawY give only the first pointer's screen position. The offset from view to
     * screen is the same for every pointer, so it is added to the indexed pointer's position.
     */
    private float rawX(MotionEvent ev, int index) {
        // Example: getRawX 300 and getX 20 give an offset of 280, so pointer 1 at getX 50 maps to
        // 330.
        return ev.getRawX() - ev.getX() + ev.getX(index);
    }

    private float rawY(MotionEvent ev, int index) {
        return ev.getRawY() - ev.getY() + ev.getY(index);
    }

    /**
     * Creates the container in the child's context and adds the child as its only view, over a
     * black background.
     */
    static public DraggedContainer withView(View v) {
        DraggedContainer view = new DraggedContainer(v.getContext());
        view.addView(v);
        view.setBackgroundColor(Color.BLACK);
        return view;
    }
}
