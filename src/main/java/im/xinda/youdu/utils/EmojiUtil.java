package im.xinda.youdu.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.ExpressItem;

import java.util.HashMap;

public class EmojiUtil {
    public static final String[] emojiCodes = {
            "/::)",
            "/::~",
            "/::B",
            "/::|",
            "/:8-)",
            "/::<",
            "/::$",
            "/::X",
            "/::Z",
            "/::'(",
            "/::-|",
            "/::@",
            "/::P",
            "/::D",
            "/::O",
            "/::(",
            "/::+",
            "/:--b",
            "/::Q",
            "/::T",
            "/:,@P",
            "/:,@-D",
            "/::d",
            "/:,@o",
            "/::g",
            "/:|-)",
            "/::!",
            "/::L",
            "/::>",
            "/::,@",
            "/:,@f",
            "/::-S",
            "/:?",
            "/:,@x",
            "/:,@@",
            "/::8",
            "/:,@!",
            "/:!!!",
            "/:xx",
            "/:bye",
            "/:wipe",
            "/:dig",
            "/:handclap",
            "/:&-(",
            "/:B-)",
            "/:<@",
            "/:@>",
            "/::-O",
            "/:>-|",
            "/:P-(",
            "/::'|",
            "/:X-)",
            "/::*",
            "/:@x",
            "/:8*",
            "/:pd",
            "/:<W>",
            "/:beer",
            "/:basketb",
            "/:oo",
            "/:coffee",
            "/:eat",
            "/:pig",
            "/:rose",
            "/:fade",
            "/:showlove",
            "/:heart",
            "/:break",
            "/:cake",
            "/:li",
            "/:bome",
            "/:kn",
            "/:footb",
            "/:ladybug",
            "/:shit",
            "/:moon",
            "/:sun",
            "/:gift",
            "/:hug",
            "/:strong",
            "/:weak",
            "/:share",
            "/:v",
            "/:@)",
            "/:jj",
            "/:@@",
            "/:bad",
            "/:lvu",
            "/:no",
            "/:ok",
            "/:love",
            "/:<L>",
            "/:jump",
            "/:shake",
            "/:<O>",
            "/:circle",
            "/:kotow",
            "/:turn",
            "/:skip",
            "/:oY",
            "/:#-0",
            "/:hiphot",
            "/:kiss",
            "/:<&",
            "/:&>"
    };

    public static final Integer[] emojiResIds = {
            AppResources.DrawableRes2.expression_1,
            AppResources.DrawableRes2.expression_2,
            AppResources.DrawableRes2.expression_3,
            AppResources.DrawableRes2.expression_4,
            AppResources.DrawableRes2.expression_5,
            AppResources.DrawableRes2.expression_6,
            AppResources.DrawableRes2.expression_7,
            AppResources.DrawableRes2.expression_8,
            AppResources.DrawableRes2.expression_9,
            AppResources.DrawableRes2.expression_10,
            AppResources.DrawableRes2.expression_11,
            AppResources.DrawableRes2.expression_12,
            AppResources.DrawableRes2.expression_13,
            AppResources.DrawableRes2.expression_14,
            AppResources.DrawableRes2.expression_15,
            AppResources.DrawableRes2.expression_16,
            AppResources.DrawableRes2.expression_17,
            AppResources.DrawableRes2.expression_18,
            AppResources.DrawableRes2.expression_19,
            AppResources.DrawableRes2.expression_20,
            AppResources.DrawableRes2.expression_21,
            AppResources.DrawableRes2.expression_22,
            AppResources.DrawableRes2.expression_23,
            AppResources.DrawableRes2.expression_24,
            AppResources.DrawableRes2.expression_25,
            AppResources.DrawableRes2.expression_26,
            AppResources.DrawableRes2.expression_27,
            AppResources.DrawableRes2.expression_28,
            AppResources.DrawableRes2.expression_29,
            AppResources.DrawableRes2.expression_30,
            AppResources.DrawableRes2.expression_31,
            AppResources.DrawableRes2.expression_32,
            AppResources.DrawableRes2.expression_33,
            AppResources.DrawableRes2.expression_34,
            AppResources.DrawableRes2.expression_35,
            AppResources.DrawableRes2.expression_36,
            AppResources.DrawableRes2.expression_37,
            AppResources.DrawableRes2.expression_38,
            AppResources.DrawableRes2.expression_39,
            AppResources.DrawableRes2.expression_40,
            AppResources.DrawableRes2.expression_41,
            AppResources.DrawableRes2.expression_42,
            AppResources.DrawableRes2.expression_43,
            AppResources.DrawableRes2.expression_44,
            AppResources.DrawableRes2.expression_45,
            AppResources.DrawableRes2.expression_46,
            AppResources.DrawableRes2.expression_47,
            AppResources.DrawableRes2.expression_48,
            AppResources.DrawableRes2.expression_49,
            AppResources.DrawableRes2.expression_50,
            AppResources.DrawableRes2.expression_51,
            AppResources.DrawableRes2.expression_52,
            AppResources.DrawableRes2.expression_53,
            AppResources.DrawableRes2.expression_54,
            AppResources.DrawableRes2.expression_55,
            AppResources.DrawableRes2.expression_56,
            AppResources.DrawableRes2.expression_57,
            AppResources.DrawableRes2.expression_58,
            AppResources.DrawableRes2.expression_59,
            AppResources.DrawableRes2.expression_60,
            AppResources.DrawableRes2.expression_61,
            AppResources.DrawableRes2.expression_62,
            AppResources.DrawableRes2.expression_63,
            AppResources.DrawableRes2.expression_64,
            AppResources.DrawableRes2.expression_65,
            AppResources.DrawableRes2.expression_66,
            AppResources.DrawableRes2.expression_67,
            AppResources.DrawableRes2.expression_68,
            AppResources.DrawableRes2.expression_69,
            AppResources.DrawableRes2.expression_70,
            AppResources.DrawableRes2.expression_71,
            AppResources.DrawableRes2.expression_72,
            AppResources.DrawableRes2.expression_73,
            AppResources.DrawableRes2.expression_74,
            AppResources.DrawableRes2.expression_75,
            AppResources.DrawableRes2.expression_76,
            AppResources.DrawableRes2.expression_77,
            AppResources.DrawableRes2.expression_78,
            AppResources.DrawableRes2.expression_79,
            AppResources.DrawableRes2.expression_80,
            AppResources.DrawableRes2.expression_81,
            AppResources.DrawableRes2.expression_82,
            AppResources.DrawableRes2.expression_83,
            AppResources.DrawableRes2.expression_84,
            AppResources.DrawableRes2.expression_85,
            AppResources.DrawableRes2.expression_86,
            AppResources.DrawableRes2.expression_87,
            AppResources.DrawableRes2.expression_88,
            AppResources.DrawableRes2.expression_89,
            AppResources.DrawableRes2.expression_90,
            AppResources.DrawableRes2.expression_91,
            AppResources.DrawableRes2.expression_92,
            AppResources.DrawableRes2.expression_93,
            AppResources.DrawableRes2.expression_94,
            AppResources.DrawableRes2.expression_95,
            AppResources.DrawableRes2.expression_96,
            AppResources.DrawableRes2.expression_97,
            AppResources.DrawableRes2.expression_98,
            AppResources.DrawableRes2.expression_99,
            AppResources.DrawableRes2.expression_100,
            AppResources.DrawableRes2.expression_101,
            AppResources.DrawableRes2.expression_102,
            AppResources.DrawableRes2.expression_103,
            AppResources.DrawableRes2.expression_104,
            AppResources.DrawableRes2.expression_105,
    };

    private static String[] emojiTexts = ResourceUtils.getStringArray2(AppResources.EmojiRes.emoji_text);

    public final static HashMap<String, Integer> emojiIndex = new HashMap<String, Integer>(20*21);

    public final static ExpressItem[] emojiItems = new ExpressItem[105];

    public final static Drawable[] emojiDrawables = new Drawable[105];
    public final static Drawable[] emojiTintedDrawables = new Drawable[105];

    static {
        for (int i =0; i < emojiCodes.length; i++) {
            emojiIndex.put(emojiCodes[i], i);
            emojiItems[i] = new ExpressItem(i, emojiCodes[i], emojiResIds[i]);
            emojiDrawables[i] = ResourceUtils.getDrawable(emojiResIds[i]);

            emojiTintedDrawables[i] = new BitmapDrawable(ResourceUtils.getBitmap2(emojiResIds[i]));
            emojiTintedDrawables[i].setColorFilter(Color.argb(100, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void reloadEmojiTexts() {
        emojiTexts = ResourceUtils.getStringArray2(AppResources.EmojiRes.emoji_text);
    }

    public static SpannableString getEmojiSpanAt(Context context, int page, int offset) {
        int size = 23;
        int i = page * size + offset;

        ImageSpan imageSpan = EmojiUtil.createEmojiSpanByIndex(context, i);
        SpannableString spannable = new SpannableString(emojiCodes[i]);
        spannable.setSpan(imageSpan, 0, emojiCodes[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static SpannableString getEmojiSpan(Context context, int index) {
        int size = 23;
        return getEmojiSpanAt(context, index / size, index % size);
    }

    public static ImageSpan getEmojiImageSpan(Context context, int index, float itemHeight) {
        Drawable drawable = emojiDrawables[index];

        int sizePixels = (int) (1.3f * itemHeight);
        drawable.setBounds(0, 0, sizePixels, sizePixels);

        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        return imageSpan;
    }

    public static ImageSpan createEmojiSpan(Context context, int index, float sizeDp) {
        Drawable drawable = ResourceUtils.getDrawable(EmojiUtil.emojiResIds[index]);

        int sizePixels = (int) (1.3f * sizeDp);
        drawable.setBounds(0, 0, sizePixels, sizePixels);

        // replacement of the text with an ImageSpan
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    public static ImageSpan createTintedEmojiSpan(Context context, int index, float sizeDp){
        Drawable drawable = EmojiUtil.emojiTintedDrawables[index];

        int sizePixels = (int) (1.3f * sizeDp);
        drawable.setBounds(0, 0, sizePixels, sizePixels);

        // replacement of the text with an ImageSpan
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    public static ImageSpan createEmojiSpanByIndex(Context context, int index) {
        Drawable drawable = ResourceUtils.getDrawable(EmojiUtil.emojiResIds[index]);

        int sizePixels = AppUtils.dp2px(context, 18);
        drawable.setBounds(0, 0, sizePixels, sizePixels);

        // replacement of the text with an ImageSpan
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    public static boolean isEmoji(CharSequence code) {
        return emojiIndex.containsKey(code);
    }

    public static int indexOfEmoji(CharSequence code) {
        Integer index = EmojiUtil.emojiIndex.get(code);
        return index != null ? index : -1;
    }

    public static String translateEmojiText(CharSequence code) {
        int index = EmojiUtil.indexOfEmoji(code);
        return getEmojiText(code, index);
    }

    public static String getEmojiText(CharSequence code, int index) {
        return index == -1 ? (code.toString()) : (EmojiUtil.emojiTexts[index]);
    }

    public static ImageSpan createAtIconSpan() {
        Drawable drawable = ResourceUtils.getDrawable(AppResources.DrawableRes2.a1000_014);

        int sizePixels = AppUtils.dp2px(AppRuntime.instance.getContext(), 15);
        drawable.setBounds(0, 0, sizePixels, sizePixels);

        // replacement of the text with an ImageSpan
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    public static SpannableStringBuilder prefixIconSpan(String name) {
        final String prefix = "  ";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name + prefix);
        spannableStringBuilder.setSpan(createAtIconSpan(), name.length() + 1, name.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }

    public static SpannableStringBuilder suffixIconSpan(String name) {
        final String prefix = "  ";
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name + prefix);
        spannableStringBuilder.setSpan(createHashIconSpan(), name.length() + 1, name.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannableStringBuilder;
    }


    public static SpannableStringBuilder wrapIconSpans(String name) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name + "    ");
        spannableStringBuilder.setSpan(createHashIconSpan(),  name.length() + 1,  name.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(createAtIconSpan(), name.length() + 3, name.length() + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    public static ImageSpan createHashIconSpan() {
        Drawable drawable = ResourceUtils.getDrawable(AppResources.DrawableRes2.a1000_015);

        int sizePixels = AppUtils.dp2px(AppRuntime.instance.getContext(), 15) - 0;
        drawable.setBounds(0, 0, sizePixels, sizePixels);

        // replacement of the text with an ImageSpan
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }

    // True for characters outside the XML character ranges, except NUL
    public static boolean isInvalidXmlChar(char c) {
        return (c != 0) && (c != '\u0009') && (c != '\n') && (c != '\r')
                && (c < 0x0020 || c > 0xD7FF)
                && (c < 0xE000 || c > 0xFFFD)
                && (c < 0x10000 || c > 0x10FFFF);
    }

}
