/*
 * Renders one square cell of an album grid: an asynchronously loaded picture, an optional video
 * icon and, outside browser mode, a checkbox. The image loader fills the cell through the
 * ImageTarget methods, and the uri is stored on the inner AsyImageView. Tapping the checkbox goes
 * through toggleChecked to setChecked. setChecked asks the hosting AlbumActivity or
 * ChatPhotoPreviewActivity to add or remove the uri. Only when the host accepts does setSelect
 * update the selected flag, the overlay and the checkbox image.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.AlbumActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ImageTargetUtils;
import im.xinda.youdu.ui.utils.ViewAnimator;
import im.xinda.youdu.utils.ResourceUtils;

public class ImageOneItem extends FrameLayout implements ImageTarget {
    public AsyImageView image;
    private ImageView checkBox;
    private ImageView videoIcon;
    private boolean selected;
    private Context context;
    private boolean browserMode;
    private boolean videoSelectable;
    private boolean videoMode;

    /**
     * Looks up the checkbox and hides the video icon. The other constructors do neither, so
     * setIsBrowserMode must run before setSelect is used outside browser mode.
     */
    public ImageOneItem(Context context, boolean isBrowserMode) {
        this(context, null);
        setIsBrowserMode(isBrowserMode);
        setVideoState(false,false);
    }

    /**
     * A video is selectable only when both flags are true; the icon shows only for video items,
     * and its drawable reflects whether the video is selectable.
     */
    public void setVideoState(boolean videoMode, boolean avaiable) {
        this.videoMode = videoMode;
        videoSelectable = videoMode && avaiable;
        videoIcon.setVisibility(videoMode ? VISIBLE : GONE);
        if (videoMode) {
            videoIcon.setImageDrawable(ResourceUtils.getDrawable(videoSelectable ? R.drawable.a12000_021 : R.drawable.a12000_033));
        }
    }

    public ImageOneItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageOneItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.album_image_item, this);
        image = (AsyImageView) this.findViewById(R.id.album_gridview_item_img);
        videoIcon = (ImageView) this.findViewById(R.id.album_video_icon);
    }

    public void setIsBrowserMode(boolean isBrowserMode) {
        this.browserMode = isBrowserMode;
        if (checkBox == null) {
            checkBox = (ImageView) this.findViewById(R.id.album_gridview_item_selected);
        }
        if (!isBrowserMode) {
            checkBox.setVisibility(View.VISIBLE);
            selected = false;
            // Entering selection mode resets the flag but not the overlay or checkbox image, so
            // callers set those with setSelect.
            checkBox.setOnClickListener(v -> toggleChecked());
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width comes from the parent's spec, and children are measured with that exact width
        // for both dimensions, so the cell ends up as tall as it is wide.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setChecked(boolean checked) {
        boolean bRet = false;
        if (checked) {
            if (context instanceof AlbumActivity) {
                if (videoMode && videoSelectable) {
                    CommonConfig videoSize = AppRuntime.instance.getModelManager().getCacheModel().getVideoUploadConfig();
                    // With a video upload config present, the video is refused when uploads are
                    // disabled or getValueByMB() is below the FileUtils length; the hint shows and
                    // the state stays unchanged. A null config lets it through.
                    if (videoSize != null && (!videoSize.isEnable() || videoSize.getValueByMB() < FileUtils.fileLength(image.getUri()))) {

                        ((BaseActivity) context).showHint(ResourceUtils.getString(R.string.video_file_size_oversize), false);
                        return;
                    }
                }
                // The host's return value decides whether the check state changes; a host of any
                // other type leaves bRet false, so nothing toggles.
                bRet = ((AlbumActivity) context).add(image.getUri());
            } else if (context instanceof ChatPhotoPreviewActivity) {
                bRet = ((ChatPhotoPreviewActivity) context).add(image.getUri());
            }
        } else {
            if (context instanceof AlbumActivity) {
                bRet = ((AlbumActivity) context).remove(image.getUri());
            } else if (context instanceof ChatPhotoPreviewActivity) {
                bRet = ((ChatPhotoPreviewActivity) context).remove(image.getUri());
            }
        }
        if (bRet) {
            setSelect(checked);
        }
    }

    public void toggleChecked() {
        setChecked(!selected);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        if (image != null) {
            // Drawables are shown centred at their own size, while loaded bitmaps use CENTER_CROP
            // to fill the square.
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageDrawable(drawable);
        }
    }

    @Override
    public void setBitmap2(Bitmap bitmap, boolean bimapFromCache) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A freshly loaded bitmap is set directly; a cached one goes through setBitmap, which also
        // fades the image in over 150 ms.
        if (!bimapFromCache) {
            image.setImageBitmap(bitmap);
        } else {
            this.setBitmap(bitmap);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        if (image != null) {
            image.setImageBitmap(bitmap);
            ViewAnimator.fadeIn(image, 150L);
        }
    }

    @Override
    public void setUri(String uri) {
        image.setUri(uri);
    }

    @Override
    public String getUri() {
        return image.getUri();
    }

    @Override
    public void setSelect(boolean select) {
        // Browser mode ignores selection entirely: no overlay appears and selected keeps its
        // value.
        if (browserMode) {
            return;
        }
        this.selected = select;
        if (select) {
            // A selected item gets a white overlay at alpha 125 of 255, about half opaque, plus
            // the checked checkbox image.
            image.setColorFilter(Color.argb(125, 255, 255, 255));
            checkBox.setImageResource(R.drawable.checkbox_click);
        } else {
            image.setColorFilter(null);
            checkBox.setImageResource(R.drawable.checkbox_gallary);
        }
    }

    @Override
    public void clear() {
        ImageTargetUtils.clearTarget(this);
    }
}
