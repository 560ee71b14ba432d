/*
 * Builds and fills the content area of a chat message bubble. createContentView picks a layout
 * from the item's integer type, inflates it and hands it to the matching bind method. Each bind
 * method finds child views by id and fills them from the item. They share one BindConfig for the
 * click listener, image flag, read-only mode and video height cap. Methods that show text read the
 * user's font size from the app's cache model on every call. Two lookup helpers scan a message
 * list for a position, and setupListAdapter attaches a ChatRecordAdapter to a ListView.
 */
package im.xinda.youdu.ui.chatview;

import android.content.Context;
import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.cqzhyd.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.MessagePart;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.ui.adapter.ChatAdapter;
import im.xinda.youdu.ui.adapter.ChatRecordAdapter;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.widget.AsyImageButton;
import im.xinda.youdu.ui.widget.AsyImageView;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.MessageTextParser;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.List;

/**
 * 消息内容视图的创建与数据绑定工具
 */
public class MessageViewBinder {

    // ==================== 配置类 ====================

    /**
     * 绑定配置，用于统一不同页面的差异
     */
    public static class BindConfig {
        /** 消息点击监听 */
        public View.OnClickListener clickListener;
        /** 图片加载标志 */
        public ImageLoader.Flag imageFlag;
        /** 是否只读（禁用文本点击等交互） */
        public boolean readOnly;
        /** 视频封面最大高度（不大于 0 表示不限制） */
        public int maxImageHeight;
        /** 消息列表适配器回调 */
        public ChatAdapter.ItemListener chatListener;
    }

    // ==================== 视图创建 ====================

    /**
     * 根据消息类型创建对应的内容视图。
     *
     * @param context  上下文
     * @param item     消息项
     * @param config   绑定配置
     * @return 已绑定数据的内容视图，可能为 null
     */
    public static View createContentView(Context context, MessageItem item, BindConfig config) {
        // A null item yields null; callers must handle a null view.
        if (item == null) {
            // A null item returns before any inflation, so callers must be ready for a null view.
            return null;
        }
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        int type = item.getType();
        // Type codes pick the layout: 3 voice, 1 image, 5 text plus images, 2 file, 7 reference, 8
        // record, 9 video. Code 0 and any other value fall through to plain text, so an unknown
        // type such as 42 still renders as text instead of failing.
        switch (type) {
            case 3:
                // Inflating with a null root ignores the layout root's own layout params; the
                // caller that adds this view to a parent decides its size there.
                view = inflater.inflate(R.layout.content_voice, null);
                bindVoiceContent(context, view, item, config);
                break;
            case 1:
                view = inflater.inflate(R.layout.content_image, null);
                bindImageContent(context, view, item, config);
                break;
            case 5:
                view = inflater.inflate(R.layout.content_text_image, null);
                bindTextImageContent(context, view, item, config);
                break;
            case 2:
                view = inflater.inflate(R.layout.content_file, null);
                bindFileContent(context, view, item, config);
                break;
            case 7:
                view = inflater.inflate(R.layout.content_reference, null);
                bindReferenceContent(context, view, item, config);
                break;
            case 8:
                view = inflater.inflate(R.layout.content_record, null);
                bindRecordContent(context, view, item, config);
                break;
            case 9:
                view = inflater.inflate(R.layout.content_video, null);
                bindVideoContent(context, view, item, config);
                break;
            case 0:
            default:
                view = inflater.inflate(R.layout.content_text, null);
                bindTextContent(context, view, item, config);
                break;
        }
        return view;
    }

    // ==================== 各消息类型绑定 ====================

    /**
     * 绑定文本内容。
     */
    public static void bindTextContent(Context context, View contentView, MessageItem item, BindConfig config) {
        // The layout must hold a TextView with id content. bindReferenceContent also calls this
        // method, so the reference layout needs the same id.
        TextView contentTextView = (TextView) contentView.findViewById(R.id.content);
        // The stored setting is converted by MessageHelper. bindTextView treats -1 as keep the
        // layout's own size.
        float fontSize = MessageHelper.getFontSize(
                AppRuntime.instance.getModelManager().getCacheModel().getFontSize());
        bindTextView(context, contentTextView, item.getPrimaryPart(), item.getAtNames(),
                fontSize, item.isUploaded(), config.readOnly);
    }

    /**
     * 绑定 TextView 的基础属性(字体大小、点击、@处理等)。
     */
    public static void bindTextView(Context context, TextView textView, MessagePart part,
                                    java.util.List<String> atNames, float fontSize,
                                    boolean uploaded, boolean readOnly) {
        // Adds no extra spacing and multiplies line height by 1.2; the reference and record titles
        // use the same spacing.
        textView.setLineSpacing(0f, 1.2f);
        // Only the -1 sentinel skips sizing. Any other value is applied in raw pixels, so
        // getFontSize has to return a pixel value.
        if (fontSize != -1f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        // Link movement lets the clickable spans built by the parser react to taps; read-only
        // screens leave it unset so taps are not routed to the spans.
        if (!readOnly) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Empty text sets the view to GONE so it takes no space; this is how unused text slots in
        // the mixed text and image layout disappear.
        if (!StringUtils.isEmpty(part.getText())) {
            textView.setVisibility(View.VISIBLE);
            // A fresh parser per call turns the part's text and the @-names into a styled builder.
            SpannableStringBuilder builder = new MessageTextParser().parse(context, part, atNames);
            textView.setText(builder);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定图片视图(加载图片并设置气泡尺寸)。
     */
    public static void bindImageView(Context context, ImageTarget imageTarget,
                                     UIImageInfo imageInfo, BindConfig config) {
        // Loading starts before the view is sized. The loader gets the local path, the thumbnail
        // flag and the page's image flag.
        ImageLoader.getInstance().loadImageOption(imageTarget,
                imageInfo.getLocalPath(), imageInfo.isThumbnail(), config.imageFlag);

        // The bubble size comes from the image's own dimensions. A zero on either axis falls back
        // to 50dp for that axis alone, so a bubble of (0, 120) becomes (50dp, 120).
        Point size = ImageUtils.getBubbleSize(imageInfo.getWidth(), imageInfo.getHeight());
        // The target must also be a View with existing layout params, or the cast or the params
        // update fails.
        View targetView = (View) imageTarget;
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        params.width = size.x == 0 ? AppUtils.dp2px(context, 50) : size.x;
        params.height = size.y == 0 ? AppUtils.dp2px(context, 50) : size.y;
        targetView.setLayoutParams(params);
    }

    /**
     * 绑定单图内容。
     */
    public static void bindImageContent(Context context, View contentView, MessageItem item, BindConfig config) {
        // The layout must contain an AsyImageView with id img; only the first image of the item is
        // shown.
        AsyImageView imageView = (AsyImageView) contentView.findViewById(R.id.img);
        bindImageView(context, imageView, item.getFirstImage(), config);
        // Read-only pages drop focus and click handling on the image so it acts as a static
        // picture.
        if (config.readOnly) {
            imageView.setFocusableInTouchMode(false);
            imageView.setFocusable(false);
            imageView.setClickable(false);
        }
        if (config.clickListener != null) {
            imageView.setOnClickListener(config.clickListener);
        }
    }

    /**
     * 绑定文件内容。
     */
    public static void bindFileContent(Context context, View contentView, MessageItem item, BindConfig config) {
        TextView fileSize = (TextView) contentView.findViewById(R.id.file_size);
        TextView fileName = (TextView) contentView.findViewById(R.id.file_name);
        ImageView fileImageView = (ImageView) contentView.findViewById(R.id.file_imageview);
        LinearLayout fileLayout = (LinearLayout) contentView.findViewById(R.id.chat_file_ll);

        // The listener goes on the whole file row, so a tap anywhere on name, size or icon
        // triggers it.
        if (config.clickListener != null) {
            fileLayout.setOnClickListener(config.clickListener);
        }

        // The size is formatted by FileUtils. The icon is chosen from the extension of the file
        // name, so a name without a usable extension gets whatever icon FileIconHelper returns for
        // that.
        fileSize.setText(FileUtils.formatFileSize(item.getFileInfo().getFileSize()));
        fileName.setText(item.getFileInfo().getFileName());
        fileImageView.setImageDrawable(
                ResourceUtils.getDrawable(FileIconHelper.getIconResId(
                        FileUtils.getFileExtension(item.getFileInfo().getFileName()))));
    }

    /**
     * 绑定语音内容。
     */
    public static void bindVoiceContent(Context context, View contentView, MessageItem item, BindConfig config) {
        RelativeLayout voiceLayout = (RelativeLayout) contentView.findViewById(R.id.chat_voice_rl);
        TextView voiceLen = (TextView) contentView.findViewById(R.id.chat_voice_len_textview);
        // The duration is joined directly to the localized seconds suffix, so a duration of 5
        // shows as 5 followed by that suffix.
        voiceLen.setText(item.getAudioInfo().getDuration() + ResourceUtils.getString(R.string.sec));
        if (config.clickListener != null) {
            voiceLayout.setOnClickListener(config.clickListener);
        }
    }

    /**
     * 绑定文本+图片混合内容(最多3段文本 + 2张图片)。
     */
    public static void bindTextImageContent(Context context, View contentView, MessageItem item, BindConfig config) {
        // Three text slots are filled from parts 0, 1 and 2. bindTextView hides any slot whose
        // part text is empty, so a message with one text segment shows one line.
        TextView textView1 = (TextView) contentView.findViewById(R.id.content);
        TextView textView2 = (TextView) contentView.findViewById(R.id.content1);
        TextView textView3 = (TextView) contentView.findViewById(R.id.content2);
        AsyImageView[] imageViews = new AsyImageView[2];
        imageViews[0] = (AsyImageView) contentView.findViewById(R.id.img);
        imageViews[1] = (AsyImageView) contentView.findViewById(R.id.img1);

        // The size is read once and shared by all three slots so they match.
        float fontSize = MessageHelper.getFontSize(
                AppRuntime.instance.getModelManager().getCacheModel().getFontSize());
        bindTextView(context, textView1, item.getPrimaryPart(), item.getAtNames(),
                fontSize, item.isUploaded(), config.readOnly);
        bindTextView(context, textView2, item.getPart(1), item.getAtNames(),
                fontSize, item.isUploaded(), config.readOnly);
        bindTextView(context, textView3, item.getPart(2), item.getAtNames(),
                fontSize, item.isUploaded(), config.readOnly);

        // There are exactly two image slots, and getImageInfo must return a non-null object for
        // both indexes. A slot is shown and bound only when its image has a local path; otherwise
        // it is set to GONE.
        for (int i = 0; i < 2; i++) {
            if (item.getImageInfo(i).getLocalPath() != null) {
                bindImageView(context, imageViews[i], item.getImageInfo(i), config);
                if (config.clickListener != null) {
                    imageViews[i].setOnClickListener(config.clickListener);
                }
                imageViews[i].setVisibility(View.VISIBLE);
            } else {
                imageViews[i].setVisibility(View.GONE);
            }
            // Read-only handling is applied to both slots, including hidden ones.
            if (config.readOnly) {
                imageViews[i].setFocusableInTouchMode(false);
                imageViews[i].setFocusable(false);
                imageViews[i].setClickable(false);
            }
        }
    }

    /**
     * 绑定引用内容(主消息文本 + 被引用的消息)。
     */
    public static void bindReferenceContent(Context context, View contentView, MessageItem item, BindConfig config) {
        // Binds the main text first through bindTextContent, then the quoted block below it.
        bindTextContent(context, contentView, item, config);
        TextView referenceTextView = (TextView) contentView.findViewById(R.id.reference_content);
        float fontSize = MessageHelper.getFontSize(
                AppRuntime.instance.getModelManager().getCacheModel().getFontSize());
        // Unlike bindTextView, the quoted block always applies the size, with no check for the -1
        // sentinel.
        referenceTextView.setLineSpacing(0f, 1.2f);
        referenceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        if (!config.readOnly) {
            referenceTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The quoted block is an opening curly quote, the sender name, a space, the formatted
        // time, a newline and the quoted text. All of it is read from getLocationInfo.
        String referenceText = "\u201c"
                + item.getLocationInfo().getSenderName() + " "
                + TimeFormatter.formatTime(item.getLocationInfo().getTime())
                + "\n" + item.getLocationInfo().getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(referenceText);
        // The builder wraps the same string given to the parser, so span offsets computed from the
        // text line up with the builder.
        new MessageTextParser().parseReference(context, referenceText, builder);
        referenceTextView.setText(builder);
    }

    /**
     * 绑定聊天记录/链接内容。
     */
    public static void bindRecordContent(Context context, View contentView, MessageItem item, BindConfig config) {
        TextView title = (TextView) contentView.findViewById(R.id.record_title);
        TextView subTitle = (TextView) contentView.findViewById(R.id.record_textview);

        // Only the title gets the user font size and line spacing; the summary keeps the layout's
        // size.
        title.setText(item.getLinkInfo().getTitle());
        title.setLineSpacing(0f, 1.2f);
        float fontSize = MessageHelper.getFontSize(
                AppRuntime.instance.getModelManager().getCacheModel().getFontSize());
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // The summary is read twice, once as the builder's content and once for the parser, so
        // both must yield the same string for spans to land correctly.
        SpannableStringBuilder builder = new SpannableStringBuilder(item.getLinkInfo().getSummary());
        new MessageTextParser().parseRecord(context, item.getLinkInfo().getSummary(), builder);
        subTitle.setText(builder);
    }

    /**
     * 绑定视频内容。
     */
    public static void bindVideoContent(Context context, View contentView, MessageItem item, BindConfig config) {
        TextView videoSize = (TextView) contentView.findViewById(R.id.video_size);
        TextView videoTime = (TextView) contentView.findViewById(R.id.video_time);
        RelativeLayout videoLayout = (RelativeLayout) contentView.findViewById(R.id.video_content_rl);
        AsyImageButton videoImage = (AsyImageButton) contentView.findViewById(R.id.video_img);

        // The cover is loaded from the video's local path with the page's image flag.
        ImageLoader.getInstance().loadImageDefault(videoImage,
                item.getVideoInfo().getLocalPath(), config.imageFlag);

        // 视频封面尺寸放大 1.45 倍
        Point thumbnailSize = ImageUtils.getThumbnailSize(item.getVideoInfo().getWidth(), item.getVideoInfo().getHeight());
        // The thumbnail size is scaled by 1.45 and truncated to int: a 200 by 150 thumbnail
        // becomes 290 by 217.
        Point videoSizePx = new Point((int) (thumbnailSize.x * 1.45f), (int) (thumbnailSize.y * 1.45f));

        // 高度超过上限时截断为上限
        if (config.maxImageHeight > 0 && videoSizePx.y > config.maxImageHeight) {
            videoSizePx = new Point(videoSizePx.x, config.maxImageHeight);
        }

        ViewGroup.LayoutParams params1 = videoImage.getLayoutParams();
        params1.width = videoSizePx.x;
        params1.height = videoSizePx.y;
        // A zero on either axis makes the cover a 160dp square.
        if (videoSizePx.x == 0 || videoSizePx.y == 0) {
            params1.width = params1.height = AppUtils.dp2px(context, 160);
        }
        videoImage.setLayoutParams(params1);

        ViewGroup.LayoutParams params2 = videoLayout.getLayoutParams();
        params2.width = videoSizePx.x;
        params2.height = videoSizePx.y;
        // The same rule is applied to the container, so the container and the cover always end up
        // the same size.
        if (videoSizePx.x == 0 || videoSizePx.y == 0) {
            params2.width = params2.height = AppUtils.dp2px(context, 160);
        }
        videoLayout.setLayoutParams(params2);

        videoSize.setText(FileUtils.formatFileSize(item.getVideoInfo().getFileSize()));
        // The stored duration is multiplied by 1000 as a long before formatting, so 65 is passed
        // on as 65000.
        videoTime.setText(TimeFormatter.formatDuration(item.getVideoInfo().getDuration() * 1000L));

        if (config.clickListener != null) {
            videoImage.setOnClickListener(config.clickListener);
        }
        if (config.readOnly) {
            videoImage.setFocusableInTouchMode(false);
            videoImage.setFocusable(false);
            videoImage.setClickable(false);
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 根据 localId 在消息列表(MessageItem)中查找索引。
     */
    public static int findIndexByLocalId(List<MessageItem> list, long localId) {
        // Linear scan that skips items whose isValid is false. The first match wins and -1 means
        // no match; an empty list returns -1 at once.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isValid() && list.get(i).getFileSize() == localId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根据 serverMsgId 在消息列表(MessageItem)中查找索引。
     */
    public static int findIndexByServerId(List<MessageItem> list, long serverMsgId) {
        // Same scan pattern as findIndexByLocalId: invalid items are skipped, the first match
        // wins, and -1 is returned when nothing matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isValid() && list.get(i).getLocalId() == serverMsgId) {
                return i;
            }
        }
        return -1;
    }

    // ==================== ListView 适配器设置 ====================

    /**
     * 设置消息列表适配器。
     */
    public static void setupListAdapter(Context context, ListView listView,
                                        List<MessageItem> data, BindConfig config) {
        // Each call builds a new adapter over the given list and replaces the ListView's current
        // adapter; the listener comes from the config.
        ChatRecordAdapter adapter = new ChatRecordAdapter(context, data);
        adapter.setItemListener(config.chatListener);
        listView.setAdapter(adapter);
    }
}
