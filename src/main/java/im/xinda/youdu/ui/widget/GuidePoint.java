/*
 * Shows one ImageView dot per item, with the dot at the current index using the pressed drawable
 * and every other dot the normal one. The XML constructor reads the dot count, both drawable ids
 * and the dot size, loads the drawables, then builds the dots through setSize. setCurrentItem
 * later swaps the drawables on the old and new dots. setSize resets the current index to 0 and
 * rebuilds the children, so the drawables must be set before it for new dots to use them.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class GuidePoint extends LinearLayout {
    private Context context;
    private int size;
    private int normalId;
    private int pressId;
    private int pointSize;
    private Drawable normalDrawable;
    private Drawable pressDrawable;
    private int previousItem;
    private int currentItem = 0;

    public GuidePoint(Context context) {
        super(context);
        this.context = context;
    }

    public GuidePoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GuidePoint);
        // Styleable indices 3, 0, 1 and 2 give the dot count (default 0), the normal and pressed
        // drawable ids (default -1, meaning none) and the dot size in dp (default 9).
        size = a.getInt(3, 0);
        normalId = a.getResourceId(0, -1);
        pressId = a.getResourceId(1, -1);
        pointSize = a.getInt(2, 9);
        a.recycle();
        if (normalId != -1) {
            normalDrawable = ResourceUtils.getDrawable(normalId);
        }
        if (pressId != -1) {
            pressDrawable = ResourceUtils.getDrawable(pressId);
        }
        setSize(size);
    }

    /**
     * Rebuilds only when the count differs from the current child count. A count of 1 or less
     * leaves the layout empty, and setCurrentItem then ignores every call.
     */
    public void setSize(int size) {
        if (size == getChildCount()) {
            return;
        }
        removeAllViews();
        this.size = size;
        if (size <= 1) {
            return;
        }
        currentItem = 0;
        for (int i = 0; i < size; i++) {
            ImageView point = new ImageView(context);
            point.setPadding(10, 0, 10, 0);
            // Each dot is pointSize dp tall and 20 px wider, the extra width being the 10 px side
            // padding; e.g. 9 dp at density 2 gives an 18 px icon in a 38 x 18 px view.
            int sidePX = AppUtils.dp2px(context, pointSize);
            point.setLayoutParams(new ViewGroup.LayoutParams(sidePX + 20, sidePX));
            point.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (i == 0) {
                point.setImageDrawable(pressDrawable);
            } else {
                point.setImageDrawable(normalDrawable);
            }
            addView(point);
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Indexes outside 0..size-1 are ignored. The old dot is reset to normal before the new one is
     * pressed, so selecting the same index twice leaves it pressed.
     */
    public void setCurrentItem(int currentItem) {
        if (size <= 1 || currentItem < 0 || currentItem >= size) {
            return;
        }
        previousItem = this.currentItem;
        this.currentItem = currentItem;
        ((ImageView) getChildAt(previousItem)).setImageDrawable(normalDrawable);
        ((ImageView) getChildAt(this.currentItem)).setImageDrawable(pressDrawable);
    }

    /**
     * Existing dots keep their drawable; only the stored normalDrawable is cleared when the id
     * changes.
     */
    public void setNormalId(int normal) {
        if (normalId != normal) {
            this.normalId = normal;
            normalDrawable = null;
        }
    }

    public void setNormalDrawable(Drawable drawable) {
        this.normalDrawable = drawable;
    }

    public void setPressId(int press) {
        if (pressId != press) {
            pressId = press;
            pressDrawable = null;
        }
    }

    public void setPress(Drawable drawable) {
        this.pressDrawable = drawable;
    }
}
