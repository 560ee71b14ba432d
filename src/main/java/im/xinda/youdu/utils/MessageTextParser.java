package im.xinda.youdu.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import im.xinda.youdu.item.MessagePart;
import im.xinda.youdu.item.SelfDefineInfo;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.TextSegment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns message text into display text: emoji codes become pictures, and links, mail addresses
 * and phone numbers become touchable spans (see ListItem for the span types).
 */
public class MessageTextParser {
    // a link does not end with the punctuation that follows it in a sentence
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]*[\\w\\-~/#\\[\\]@$&(*+=%]");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+\\-]+@[\\w\\-]+(?:\\.[\\w\\-]+)+");
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\-]{4,18}\\d");
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final int SPAN_LINK = 1;
    private static final int SPAN_PHONE = 2;
    private static final int SPAN_MOBILE = 3;
    private static final int SPAN_EMAIL = 4;
    private static final float EMOJI_SIZE_DP = 18f;
    private static final int AT_COLOR = 0xFF1F8CEB;

    /**
     * Told of each emoji code in a text, in order.
     */
    public interface TextSpanCallback {
        void onSpan(int start, String spanText, int emojiId);
    }

    /**
     * A number that can be dialled: digits with an optional leading '+' and '-' separators, 5 to
     * 20 characters.
     */
    public static boolean isValidPhone(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    /**
     * A mainland mobile number (11 digits starting 13-19), with or without +86.
     */
    public static boolean isMobileNumber(String text) {
        if (text == null) {
            return false;
        }
        String digits = text.replace(" ", "").replace("-", "");
        if (digits.startsWith("+86")) {
            digits = digits.substring(3);
        }
        return MOBILE.matcher(digits).matches();
    }

    public static boolean isValidEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public void parse(String text, TextSpanCallback callback) {
        for (TextSegment segment : new TextSegmentParser().parseSegments(null, text)) {
            if (segment.getType() == MsgSegmentBase.ContentType.EMOJI) {
                String code = text.substring(segment.getStart(), segment.getEnd());
                callback.onSpan(segment.getStart(), code, EmojiUtil.indexOfEmoji(code));
            }
        }
    }

    /**
     * Emoji pictures and touchable spans on a builder holding the text.
     */
    public void parse(Context context, String text, SpannableStringBuilder builder) {
        addImageSpans(context, text, builder, AppUtils.dp2px(context, EMOJI_SIZE_DP));
        addClickableSpans(context, text, false, builder);
    }

    /**
     * clickable false leaves links as plain text (e.g. for a message not yet sent).
     */
    public CharSequence parse(Context context, String text, boolean clickable) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        addImageSpans(context, builder.toString(), builder, AppUtils.dp2px(context, EMOJI_SIZE_DP));
        if (clickable) {
            addClickableSpans(context, builder.toString(), false, builder);
        }
        return builder;
    }

    /**
     * A message part with its "@name" mentions coloured.
     */
    public SpannableStringBuilder parse(Context context, MessagePart part, List<String> atNames) {
        String text = part.getText() == null ? "" : part.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        parse(context, text, builder);
        parseSelfDefine(context, text, builder, part.getLinks());
        if (atNames != null) {
            for (String name : atNames) {
                String mention = "@" + name;
                for (int i = text.indexOf(mention); i >= 0; i = text.indexOf(mention, i + mention.length())) {
                    builder.setSpan(new ForegroundColorSpan(AT_COLOR), i, i + mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }

    public void parseReference(Context context, String text, SpannableStringBuilder builder) {
        parse(context, text, builder);
    }

    /**
     * A forwarded chat record shows emoji pictures only.
     */
    public void parseRecord(Context context, String text, SpannableStringBuilder builder) {
        addImageSpans(context, text, builder, AppUtils.dp2px(context, EMOJI_SIZE_DP));
    }

    public SpannableStringBuilder parseSummary(Context context, String summary, boolean clickable) {
        SpannableStringBuilder builder = new SpannableStringBuilder(summary == null ? "" : summary);
        addImageSpans(context, builder.toString(), builder, AppUtils.dp2px(context, EMOJI_SIZE_DP));
        if (clickable) {
            addClickableSpans(context, builder.toString(), false, builder);
        }
        return builder;
    }

    /**
     * The tip's links become link spans over their ranges.
     */
    public void parseSelfDefine(Context context, String text, SpannableStringBuilder builder, SelfDefineInfo info) {
        if (info == null) {
            return;
        }
        for (SelfDefineInfo.Link link : info.getLinks()) {
            if (link.start >= 0 && link.end <= builder.length() && link.start < link.end) {
                builder.setSpan(new ListItem(SPAN_LINK, link.url, null, false), link.start, link.end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * sizePx is the emoji's height in pixels.
     */
    public void addImageSpans(Context context, String text, Spannable target, float sizePx) {
        if (text == null) {
            return;
        }
        for (TextSegment segment : new TextSegmentParser().parseSegments(context, text)) {
            if (segment.getType() != MsgSegmentBase.ContentType.EMOJI || segment.getEnd() > target.length()) {
                continue;
            }
            int index = EmojiUtil.indexOfEmoji(text.substring(segment.getStart(), segment.getEnd()));
            ImageSpan span = EmojiUtil.createEmojiSpan(context, index, sizePx);
            target.setSpan(span, segment.getStart(), segment.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Links, mail addresses, mobile and other phone numbers, in that order of precedence where
     * they overlap. asAccount opens links as the signed-in account.
     */
    public void addClickableSpans(Context context, String text, boolean asAccount, Spannable target) {
        if (text == null) {
            return;
        }
        boolean[] taken = new boolean[text.length()];
        markSpans(URL, SPAN_LINK, text, asAccount, target, taken);
        markSpans(EMAIL, SPAN_EMAIL, text, asAccount, target, taken);
        markSpans(PHONE, -1, text, asAccount, target, taken);
    }

    private void markSpans(Pattern pattern, int spanType, String text, boolean asAccount, Spannable target, boolean[] taken) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            if (end > target.length() || isTaken(taken, start, end)) {
                continue;
            }
            String content = matcher.group();
            int type = spanType != -1 ? spanType : (isMobileNumber(content) ? SPAN_MOBILE : SPAN_PHONE);
            target.setSpan(new ListItem(type, content, null, asAccount), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            for (int i = start; i < end; i++) {
                taken[i] = true;
            }
        }
    }

    private static boolean isTaken(boolean[] taken, int start, int end) {
        for (int i = start; i < end; i++) {
            if (taken[i]) {
                return true;
            }
        }
        return false;
    }
}
