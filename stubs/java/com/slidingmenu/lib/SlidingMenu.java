// Stand-in for jfeinstein's SlidingMenu library, com.slidingmenu.lib.SlidingMenu (the library is
// not served): a RelativeLayout that takes over an activity's content ("above") and holds a menu
// ("behind") that is shown by sliding the content aside. No drag gestures or animation: the menu
// opens and closes at once, and a tap on the shifted content closes it.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behindView;
    private final FrameLayout aboveView;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private Drawable shadowDrawable;
    private int behindOffset;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        behindView = new FrameLayout(context);
        aboveView = new FrameLayout(context);
        addView(behindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(aboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        applyState();
    }

    /** Puts this in place of the activity's content (or of the whole decor child) and hosts it. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW && slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("slideStyle must be either SLIDING_WINDOW or SLIDING_CONTENT");
        }
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this);
        aboveView.removeAllViews();
        aboveView.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (content.getBackground() == null && background != 0) {
            content.setBackgroundResource(background);
        }
    }

    public void setMenu(int res) {
        behindView.removeAllViews();
        behindView.addView(LayoutInflater.from(getContext()).inflate(res, null),
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        this.mode = mode;
        applyState();
    }

    public void setTouchModeAbove(int touchMode) {
        if (touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_NONE) {
            throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
        }
        // The stored touch mode is never read in this stub; in the library it decides where on the
        // content a drag may start opening the menu.
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /** The width of content still seen at the side while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        applyState();
    }

    public void setFadeDegree(float degree) {
        if (degree > 1.0f || degree < 0.0f) {
            throw new IllegalStateException("The BehindFadeDegree must be between 0.0f and 1.0f");
        }
        // The degree is stored but never read here; in the library it sets how far the menu fades
        // while it slides in.
        fadeDegree = degree;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        if (menuShowing) return;
        menuShowing = true;
        applyState();
        if (openedListener != null) openedListener.onOpened();
    }

    public void showContent() {
        if (!menuShowing) return;
        menuShowing = false;
        applyState();
        if (closedListener != null) closedListener.onClosed();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void applyState() {
        LayoutParams lp = (LayoutParams) behindView.getLayoutParams();
        // LEFT_RIGHT is laid out as LEFT here, with one menu on the left, while the library shows
        // a second menu on the right in that mode.
        lp.leftMargin = mode == RIGHT ? behindOffset : 0;
        lp.rightMargin = mode == RIGHT ? 0 : behindOffset;
        behindView.setLayoutParams(lp);
        behindView.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        int shift = Math.max(0, getWidth() - behindOffset);
        aboveView.setTranslationX(!menuShowing ? 0 : mode == RIGHT ? -shift : shift);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                applyState();
            }
        });
    }

    /** While the menu is open, a tap on the content still in view closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN && onContent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (menuShowing && onContent(ev)) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) showContent();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean onContent(MotionEvent ev) {
        float left = aboveView.getLeft() + aboveView.getTranslationX();
        return ev.getX() >= left && ev.getX() < left + aboveView.getWidth();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float shift = aboveView.getTranslationX();
        if (shadowDrawable == null || shadowWidth <= 0 || shift == 0) return;
        int edge = (int) (shift > 0 ? aboveView.getLeft() + shift : aboveView.getRight() + shift);
        if (shift > 0) {
            shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
        } else {
            shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
        }
        shadowDrawable.draw(canvas);
    }
}
