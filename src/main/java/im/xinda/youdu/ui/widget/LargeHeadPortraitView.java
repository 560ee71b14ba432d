package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * A large avatar, decoded at full size by the image cache. While anonymous, loaded avatars are
 * not shown and the placeholder stays.
 */
public class LargeHeadPortraitView extends HeadPortraitView {
    private boolean anononymousChatted;

    public LargeHeadPortraitView(Context context) {
        super(context);
    }

    public LargeHeadPortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAnononymousChatted() {
        return anononymousChatted;
    }

    public void setAnononymousChatted(boolean anonymous) {
        anononymousChatted = anonymous;
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean fromCache) {
        if (!anononymousChatted) {
            super.setBitmap2(bitmap, fromCache);
        }
    }
}
