/*
 * A LinearLayout configured from the Drawer styleable: type picks the edge, with bottom as the
 * default, and handleId and contentId name two descendants. An optional shadow drawable becomes
 * the background, and orientation follows the edge (horizontal for left and right, vertical for
 * top and bottom). After inflation the handle is reordered and the content hidden. From then on
 * DragLayout calls setOpen, which shows or hides the content and, when opening with animation,
 * slides it in from its edge over 250 ms.
 */
package com.zenmelix.drawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A drawer on one edge of a DragLayout: its handle (handleId) always shows, its content
 * (contentId) shows only while the drawer is open. The type attribute names the edge (left, right,
 * top, bottom); the handle faces the middle of the screen.
 */
public class DraggedDrawer extends LinearLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;

    private final int type;
    private final int handleId;
    private final int contentId;
    private View content;
    private boolean open = false;

    public DraggedDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Drawer);
        type = a.getInt(R.styleable.Drawer_type, BOTTOM);
        handleId = a.getResourceId(R.styleable.Drawer_handleId, 0);
        contentId = a.getResourceId(R.styleable.Drawer_contentId, 0);
        Drawable shadow = a.getDrawable(R.styleable.Drawer_shadow);
        a.recycle();
        if (shadow != null) {
            setBackground(shadow);
        }
        setOrientation(type == LEFT || type == RIGHT ? HORIZONTAL : VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // removeView followed by addView moves the handle to the last position. Right and bottom
        // drawers keep the order written in the layout XML.
        View handle = findViewById(handleId);
        content = findViewById(contentId);
        // The handle sits on the inner side: after the content for left and top drawers.
        if (handle != null && (type == LEFT || type == TOP)) {
            removeView(handle);
            addView(handle);
        }
        if (content != null) {
            // Content starts GONE to match open starting as false.
            content.setVisibility(View.GONE);
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Package-private, so outside callers go through DragLayout, which also invalidates to update
     * the scrim. The open flag is recorded even when there is no content view, so isOpen and the
     * scrim still follow it.
     */
    void setOpen(boolean open, boolean animate) {
        this.open = open;
        if (content == null) {
            return;
        }
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        // Closing hides the content at once, with no animation. The slide starts one full own size
        // out along the edge's axis and ends at the laid-out position. For example, a left drawer
        // starts with dx = −1, one content width to the left, and a bottom drawer starts with dy =
        // 1.
        if (animate && open) {
            float dx = type == LEFT ? -1 : type == RIGHT ? 1 : 0;
            float dy = type == TOP ? -1 : type == BOTTOM ? 1 : 0;
            TranslateAnimation slide = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, dx, TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, dy, TranslateAnimation.RELATIVE_TO_SELF, 0);
            slide.setDuration(250);
            content.startAnimation(slide);
        }
    }
}
