/*
 * A FrameLayout that reads a scrim colour from the DrawerLayout styleable, with a fixed default.
 * It paints that colour over every child that is not a DraggedDrawer while at least one
 * DraggedDrawer child reports open. openDrawer and closeDrawer change the drawer's state and then
 * invalidate. That makes drawChild run again, which adds or removes the scrim.
 */
package com.zenmelix.drawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the screen's content and its DraggedDrawers. While a drawer is open, the rest of the
 * content is dimmed with the scrim colour.
 */
public class DragLayout extends FrameLayout {

    private final int scrimColor;

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerLayout);
        scrimColor = a.getColor(R.styleable.DrawerLayout_scrim_color, 0x99000000);
        a.recycle();
    }

    public void openDrawer(DraggedDrawer drawer, boolean animate) {
        drawer.setOpen(true, animate);
        // bringToFront moves the drawer to the end of the child order. It is therefore drawn after
        // the tinted content and appears above the scrim.
        drawer.bringToFront();
        invalidate();
    }

    public void closeDrawer(DraggedDrawer drawer, boolean animate) {
        drawer.setOpen(false, animate);
        invalidate();
    }

    private boolean anyDrawerOpen() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof DraggedDrawer && ((DraggedDrawer) child).isOpen()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Each child is drawn first and tinted afterwards. anyDrawerOpen scans all children again
        // for every non-drawer child drawn.
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (!(child instanceof DraggedDrawer) && anyDrawerOpen()) {
            // The clip limits the colour to this child's bounds, so parts of the layout that no
            // child covers stay untinted. save and restore keep the clip from reaching later
            // children.
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            canvas.drawColor(scrimColor);
            canvas.restore();
        }
        return result;
    }
}
