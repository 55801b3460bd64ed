/*
 * A draggable image is added straight to the window manager as its own overlay window. After each
 * touch it snaps to the nearer left or right screen edge, and after a pause it slides half off
 * that edge. The full constructor builds the layout params, reads the screen size and status bar
 * height, arms the hide timer and adds the window; the two attribute constructors only create the
 * handlers. Drags and the side-snap thread both post MSG_UPDATE_POS to mHandler, which applies
 * each position through updateWindowPos. The fields isHide, isOnLeft and canHide connect the
 * touch, hide-timer and animation code, and onDestroy removes the window.
 */
package com.quadara.yogrt.android.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class FloatView extends AppCompatImageView {
    /**
     * Delay in milliseconds before an idle view at a screen edge starts sliding half out of sight.
     */
    private static final int WAIT_TIME = 2500;
    private static final int MSG_UPDATE_POS = 1;
    private static final int MSG_WINDOW_HIDE = 2;

    //点击的开始位置
    private float mTouchStartX;
    private float mTouchStartY;

    //状态栏高度.下面的状态会用到
    public int mTitleHeight;

    /**
     * Overlay window params, with x and y as the window's left and top in pixels, rewritten on
     * every position update; only the full constructor assigns this and mWm.
     */
    private WindowManager.LayoutParams mParam;
    private WindowManager mWm;

    //是否在左边
    private boolean isOnLeft = true;
    /**
     * False while a finger is down, so waitToHideWindow cannot arm the timer mid-drag; set true
     * again on up or cancel.
     */
    private boolean canHide;
    /**
     * True once a slide-out has been started; setWindowHide compares against it to skip repeated
     * requests.
     */
    private boolean isHide;

    //高度宽带
    private int screenWidth;
    private int screenHeight;

    private static final int SPEED = 100;

    private boolean moveable;

    private Handler mHandler;
    private Handler mExcuseHanlder;
    /**
     * Set when ACTION_DOWN brought a hidden view back, so the matching ACTION_UP is not taken as a
     * click and the first tap only reveals the view.
     */
    boolean isFistShow = false ;

    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setWindowHide(true);
        }
    };

    public FloatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * x and y are the starting window left/top in pixels; listener is stored and also installed as
     * the click listener.
     */
    public FloatView(Context ctx, int skinResourceId, int x, int y, boolean moveable, View.OnClickListener listener) {
        super(ctx);
        init();

        this.onClickListener = listener;
        this.moveable = moveable;

        //获取WindowManager
        mWm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        //设置LayoutParams(全局变量）相关参数
        mParam = new WindowManager.LayoutParams();

        // RGBA_8888 keeps the image's transparency, NOT_FOCUSABLE leaves key input to the window
        // below, and LAYOUT_NO_LIMITS lets the window reach the screen edges.
        mParam.format = PixelFormat.RGBA_8888;
        mParam.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParam.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mParam.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mParam.alpha = 1.0f;

        // LEFT|TOP gravity makes mParam.x and y absolute offsets from the top-left corner, which
        // the clamping in onTouchEvent relies on.
        mParam.gravity = Gravity.LEFT | Gravity.TOP;
        mParam.width = WindowManager.LayoutParams.WRAP_CONTENT;

        mParam.height = WindowManager.LayoutParams.WRAP_CONTENT;

        this.setImageResource(skinResourceId);
        // Read once here; the drag clamps and the side-snap bounds all use these values.
        screenWidth = mWm.getDefaultDisplay().getWidth();
        screenHeight = mWm.getDefaultDisplay().getHeight();
        Log.i("FloatView", "screenWidth : " + screenWidth);
        Log.i("FloatView", "screenHeight : " + screenHeight);
        // 只有Activity的窗口才计算状态栏高度
        boolean fullScreen = true;
        // A non-Activity context counts as fullscreen, which leaves mTitleHeight at 0.
        if (ctx instanceof Activity) {
            fullScreen = (((Activity) ctx).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        if (!fullScreen) {
            try {
                // 通过内部dimen资源读取状态栏高度
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");

                // The field's value is a resource id, read via toString and parsed; on any
                // exception mTitleHeight stays 0.
                int hbr = Integer.parseInt(field.get(obj).toString());
                mTitleHeight = getResources().getDimensionPixelSize(hbr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("FloatView", "window heigth : "+screenHeight);
        mParam.x = x;
        mParam.y = y;
        this.setOnClickListener(listener);
        // canHide must be true before waitToHideWindow runs, or the first hide timer would not be
        // armed.
        canHide = true;
        waitToHideWindow();
        mWm.addView(this, mParam);
    }

    /**
     * Called by every constructor; mHandler is bound to the looper of the thread that builds the
     * view.
     */
    private void init() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A move still queued or posted by the side-snap thread after onDestroy is dropped.
                if (msg.what == MSG_UPDATE_POS && getParent() != null) {
                    updateWindowPos(msg.arg1, msg.arg2);
                }
            }
        };
        // The only thing this class posts here is mHideRunnable, so
        // removeCallbacksAndMessages(null) on it cancels a pending hide.
        mExcuseHanlder = new Handler(Looper.getMainLooper());
    }

    private View.OnClickListener onClickListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancel a pending hide first so it cannot fire in the middle of a touch.
                mExcuseHanlder.removeCallbacksAndMessages(null);
                // Returns true only when the view was hidden and now starts sliding back.
                if(setWindowHide(false))
                    isFistShow = true;
                handleAlpha();
                mDownTime = System.currentTimeMillis();
                canHide = false;
                // Offsets of the finger inside the view; drags keep this x offset under the finger
                // and use both offsets to tell a tap from a drag.
                xInView = event.getX();
                yInView = event.getY();
                xDown = event.getRawX();
                yDown = event.getRawY();
                setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // A click needs under 800 ms, under 10 px of movement on each axis, a release
                // within 10 px of a side band, and no reveal on this touch; e.g. a 100 px view on
                // a 1080 px screen needs rawX below 110 or above 970.
                if (System.currentTimeMillis() - mDownTime < 800 && Math.abs(xInView - event.getX()) < 10
                        && Math.abs(yInView - event.getY()) < 10
                        && (event.getRawX() < getWidth() + 10 || event.getRawX() > screenWidth - getWidth() - 10)
                        && ! isFistShow) {
                    performClick();
                }
                canHide = true;
                isFistShow = false;
                // Runs after every release, clicks included, so the view always settles at an
                // edge.
                autoMoveToSide();
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement of 10 px or less from the grab point is ignored so a tap does not nudge
                // the window.
                if (Math.abs(xInView - event.getX()) > 10 || Math.abs(yInView - event.getY()) > 10) {
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_POS;
                    // E.g. rawX 500 with xInView 30 gives tx 470, then it is clamped to the range
                    // 0 to screenWidth minus the view width.
                    int tx = (int) (event.getRawX() - xInView);
                    if (tx <= 0) {
                        tx = 0;
                    }
                    if (tx >= screenWidth - getWidth()) {
                        tx = screenWidth - getWidth();
                    }
                    msg.arg1 = tx;
                    // Centres the view vertically on the finger and removes the status bar height;
                    // e.g. rawY 800, height 100, mTitleHeight 60 gives 690, clamped to 0 to
                    // screenHeight minus 160.
                    int ty = (int) (event.getRawY() - mTitleHeight - getHeight() / 2);
                    if (ty <= 0) {
                        ty = 0;
                    }
                    if (ty >= screenHeight - mTitleHeight - getHeight()) {
                        ty = screenHeight - mTitleHeight - getHeight();
                    }
                    msg.arg2 = ty;
                    mHandler.sendMessage(msg);
                }
                break;
        }
        // Consuming every event keeps the whole gesture here, so clicks only come through the
        // performClick call above.
        return true;
    }

    /**
     * Call this to detach the window and cancel the hide timer. Moves queued on mHandler are then
     * ignored, as the view has no parent.
     */
    public void onDestroy() {
        mExcuseHanlder.removeCallbacksAndMessages(null);
        mWm.removeView(this);
    }


    /**
     * Reaching x 0 or the right limit arms the hide timer, so the snap thread's final message
     * starts the countdown; during a drag canHide is false and nothing is armed.
     */
    private void updateWindowPos(float x, float y) {
        mParam.x = (int) x;
        mParam.y = (int) y;
        if (x <= 0) {
            waitToHideWindow();
        } else if (x >= screenWidth - getWidth()) {
            waitToHideWindow();
        }
        mWm.updateViewLayout(this, mParam);

    }

    /**
     * A background thread steps the window 10 px per loop toward the nearer edge, pausing about 1
     * ms and posting each step, then posts the exact edge x and stops. E.g. a 100 px view at x 300
     * on a 1080 px screen has centre 350, below 540, so it goes 290, 280, and so on until x is 0
     * or less, then sends 0.
     */
    private void autoMoveToSide() {
        new Thread() {
            public void run() {
                int[] xy = new int[2];
                getLocationOnScreen(xy);
                // Also decides which way setWindow slides the view when it hides.
                isOnLeft = (xy[0] + getWidth() / 2) < screenWidth / 2;
                int sp = isOnLeft ? -10 : 10;
                while (true) {
                    xy[0] += sp;
                    if (isOnLeft) {
                        if (xy[0] <= 0) {
                            Message msg = new Message();
                            msg.what = MSG_UPDATE_POS;
                            msg.arg1 = 0;
                            msg.arg2 = xy[1] - mTitleHeight;
                            mHandler.sendMessage(msg);
                            break;
                        }
                    } else {
                        if (xy[0] >= screenWidth - getWidth()) {
                            Message msg = new Message();
                            msg.what = MSG_UPDATE_POS;
                            msg.arg1 = screenWidth - getWidth();
                            msg.arg2 = xy[1] - mTitleHeight;
                            mHandler.sendMessage(msg);
                            break;
                        }
                    }
                    Message msg = new Message();
                    msg.what = MSG_UPDATE_POS;
                    msg.arg1 = xy[0];
                    msg.arg2 = xy[1] - mTitleHeight;
                    mHandler.sendMessage(msg);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } .start();



    }

    private float xInView;
    private float yInView;
    private float xDown;
    private float yDown;

    public float x;

    public float y;
    public float startX;
    public float startY;
    float lastX;
    float lastY;
    private long mDownTime;

    /**
     * Each call restarts the full countdown, unless a finger is down or the view is already
     * hidden.
     */
    private void waitToHideWindow() {

        if(canHide && ! isHide) {
            mExcuseHanlder.removeCallbacksAndMessages(null);
            mExcuseHanlder.postDelayed(mHideRunnable, WAIT_TIME);
        }
    }


    private void handleAlpha() {
        if (isHide) {
            setAlpha(0.4f);
        } else {
            setAlpha(1.0f);
        }
    }


    /**
     * Returns false when the view is already in the requested state, so the timer firing again
     * starts no second animation.
     */
    private boolean setWindowHide(boolean isHide) {
        if(this.isHide == isHide){
            return false;
        }
        return setWindow(isHide);
    }

    /**
     * Hiding swings translationX out by a full width and settles at half, over 500 ms; e.g. width
     * 100 on the left goes 0, -100, -50. Showing runs from the half offset back to 0 in 200 ms.
     */
    private boolean setWindow(final boolean hide) {
        this.isHide = hide;
        int d = isOnLeft ? -1 : 1;
        ObjectAnimator animator;
        if (hide) {
            animator = ObjectAnimator.ofFloat(this, "translationX", 0, getWidth() *  d, getWidth() /2 *  d);
            animator.setDuration(500);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Dims the view once hidden; if isHide changed during the slide-out, such as a
                    // touch mid-animation, setWindow runs again to reach the current state.
                    handleAlpha();
                    if(FloatView.this.isHide != hide){
                        setWindow(FloatView.this.isHide);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            animator = ObjectAnimator.ofFloat(this, "translationX",  getWidth() / 2 *d, 0);
            animator.setDuration(200);
        }
        animator.start();
        return true;
    }
}
