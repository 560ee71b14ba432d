package im.xinda.youdu.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.icu.text.Transliterator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.MatchResultInfo;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.AppPackageInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.model.UserStateModel;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.storage.UserAccountInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the models and the screens: sizes, the soft keyboard, network and
 * device state, build flavour, text matching and highlighting, paths and small conversions.
 */
public final class AppUtils {
    /**
     * Most members a session may have, the creator included.
     */
    public static final int MAX_SESSION_MEMBERS = 500;
    private static final int HIGHLIGHT_COLOR = Color.rgb(31, 140, 235);
    private static final String BASE_PACKAGE = "im.xinda.youdu";
    /**
     * The release signing certificate (X.509, DER) is shipped as this asset by release builds.
     */
    private static final String RELEASE_CERTIFICATE_ASSET = "release_certificate.cer";

    private static final AppUtils instance = new AppUtils();
    private static Context appContext;

    private AppUtils() {
    }

    public static AppUtils getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static Context context() {
        return appContext != null ? appContext : AppRuntime.getContext();
    }

    // ---------------------------------------------------------------- sizes

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A length in dp as unrounded pixels.
     */
    public static float toPixels(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static float measureTextWidth(TextView textView, String text) {
        return textView.getPaint().measureText(text == null ? "" : text);
    }

    /**
     * Width in half-width cells: a CJK or other full-width character counts 2, anything else 1.
     */
    public static int getTextWidth(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) > 0xFF ? 2 : 1;
        }
        return width;
    }

    public static int ceilDiv(int dividend, int divisor) {
        return (dividend + divisor - 1) / divisor;
    }

    /**
     * A size without decimals, for progress texts: 1536000 gives "1 MB" and 1536 "2 KB".
     */
    public static String formatByteSizeShort(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.0f GB", bytes / (1024f * 1024 * 1024));
        } else if (bytes >= 1024L * 1024) {
            return String.format(Locale.US, "%.0f MB", bytes / (1024f * 1024));
        } else if (bytes >= 1024) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024f);
        }
        return bytes + " B";
    }

    // ---------------------------------------------------------------- views and keyboard

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T> T castObject(Object object) {
        return (T) object;
    }

    /**
     * Returns whether the keyboard was open and got hidden.
     */
    public static boolean hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && view != null && imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftInput2(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Gives the view the focus and opens the keyboard on it.
     */
    public static void focusView(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        showSoftInput2(view.getContext(), view);
    }

    // ---------------------------------------------------------------- device and network state

    public static void vibrate(long millis) {
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }

    public static boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String packageName = context().getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileNetworkConnected() {
        NetworkInfo info = activeNetwork(context());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Files download by themselves only over Wi-Fi.
     */
    public static boolean canAutoDownload(Context context) {
        return isWifiConnected(context);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    // ---------------------------------------------------------------- build flavour and version

    public static boolean isInternalBuild(Context context) {
        return context.getPackageName().contains(".internal");
    }

    /**
     * A build made for one customer carries the customer's name after the base package.
     */
    public static boolean isCustomBuild(Context context) {
        String packageName = context.getPackageName();
        return packageName.startsWith(BASE_PACKAGE + ".") && !isInternalBuild(context);
    }

    public static boolean isPublicBuild(Context context) {
        return !isInternalBuild(context) && !isCustomBuild(context);
    }

    /**
     * The CHANNEL meta-data of the manifest, else "internal", the customer's name of a custom
     * build, or "public".
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get("CHANNEL") != null) {
                return String.valueOf(metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logThrowable(e);
        }
        if (isInternalBuild(context)) {
            return "internal";
        }
        String packageName = context.getPackageName();
        return isCustomBuild(context) ? packageName.substring(packageName.lastIndexOf('.') + 1) : "public";
    }

    /**
     * Compares the numbers in two version texts (or URLs that carry them) one by one: "1.10.2"
     * is above "1.9". Negative, 0 or positive like compareTo.
     */
    public static int compareVersion(String first, String second) {
        List<Long> a = numbersIn(first);
        List<Long> b = numbersIn(second);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            long x = i < a.size() ? a.get(i) : 0;
            long y = i < b.size() ? b.get(i) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static List<Long> numbersIn(String text) {
        List<Long> numbers = new ArrayList<>();
        if (text == null) {
            return numbers;
        }
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        while (matcher.find()) {
            try {
                numbers.add(Long.parseLong(matcher.group()));
            } catch (NumberFormatException e) {
                numbers.add(Long.MAX_VALUE);
            }
        }
        return numbers;
    }

    /**
     * True when the installed version is the offered one or newer.
     */
    public static boolean isLatestVersion(Context context, UpgradeInfo info) {
        return compareVersion(AppPackageInfo.getVersionName(context), info.getVersionName()) >= 0;
    }

    /**
     * Compares the installed package's signing certificate with the release certificate that
     * release builds ship as an asset. Without that certificate, or on any mismatch, it fails.
     */
    public static boolean verifyAppSignature() {
        Context context = context();
        byte[] expected;
        try (InputStream in = context.getAssets().open(RELEASE_CERTIFICATE_ASSET)) {
            expected = readAll(in);
        } catch (Exception e) {
            LogUtils.error("no release certificate");
            return false;
        }
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            for (Signature signature : signatures) {
                if (!MessageDigest.isEqual(signature.toByteArray(), expected)) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- text

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Non-empty and only the digits 0-9.
     */
    public static boolean isDigits(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Digits too few (under 5) to search phone numbers well.
     */
    public static boolean isShortNumber(String text) {
        return isDigits(text) && text.length() < 5;
    }

    /**
     * A masked value such as "****".
     */
    public static boolean isAllStars(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '*') {
                return false;
            }
        }
        return true;
    }

    /**
     * More than half of the characters are neither letters nor digits.
     */
    public static boolean isMostlyPunctuation(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        int others = 0;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetterOrDigit(text.charAt(i))) {
                others++;
            }
        }
        return others * 2 > text.length();
    }

    /**
     * The hex SHA-256 of the text.
     */
    public static String digest(String text) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.Charset.forName("UTF-8")));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Transliterator pinyinTransliterator;

    /**
     * Latin letters of a text in upper case, Chinese characters turned into their pinyin:
     * "张三" gives "ZHANGSAN". Used as a sort key.
     */
    public static synchronized String toPinyinUpper(String text) {
        if (text == null) {
            return "";
        }
        // building the transliterator is costly (seconds on first use): one is kept
        if (pinyinTransliterator == null) {
            pinyinTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        String latin = pinyinTransliterator.transliterate(text);
        return latin.replace(" ", "").toUpperCase(Locale.US);
    }

    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * LIKE patterns escape '%', '_' and '\' with '\' (the SQL says ESCAPE '\'). This one matches
     * values starting with the keyword.
     */
    public static String toLikePattern(String keyword) {
        return escapeLike(keyword) + "%";
    }

    public static String toLikeContainsPattern(String keyword) {
        return "%" + escapeLike(keyword) + "%";
    }

    /**
     * Matches numbers holding the digits typed, whatever separators were typed with them.
     */
    public static String toMobileLikePattern(String mobile) {
        return "%" + escapeLike(mobile == null ? "" : mobile.replaceAll("[^0-9+]", "")) + "%";
    }

    private static String escapeLike(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public static SpannableString highlightMatch(String text, Pair<Integer, Integer> range) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (range != null) {
            setHighlight(span, range.first, range.second, HIGHLIGHT_COLOR);
        }
        return span;
    }

    /**
     * The name followed by the highlighted suffix.
     */
    public static SpannableString highlightCombined(String name, String suffix) {
        String head = name == null ? "" : name;
        String tail = suffix == null ? "" : suffix;
        SpannableString span = new SpannableString(head + tail);
        setHighlight(span, head.length(), head.length() + tail.length(), HIGHLIGHT_COLOR);
        return span;
    }

    /**
     * Cuts the text to maxLength characters (ending it with "…") and colours the range, clipped
     * to what is left.
     */
    public static SpannableStringBuilder ellipsizeHighlight(String text, Pair<Integer, Integer> range, int maxLength, int color) {
        String shown = text == null ? "" : text;
        if (shown.length() > maxLength) {
            shown = shown.substring(0, maxLength) + "…";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(shown);
        if (range != null) {
            setHighlight(builder, range.first, Math.min(range.second, Math.min(shown.length(), maxLength)), color);
        }
        return builder;
    }

    private static void setHighlight(Spannable span, Integer start, Integer end, int color) {
        if (start == null || end == null) {
            return;
        }
        int from = Math.max(0, start);
        int to = Math.min(span.length(), end);
        if (from < to) {
            span.setSpan(new ForegroundColorSpan(color), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    // ---------------------------------------------------------------- search matching

    /**
     * Matches a key in a name, ignoring case, or in the name's pinyin (full or initials). Null when
     * it does not match.
     */
    public static MatchResultInfo matchPinyin(String text, String key) {
        if (StringUtils.isEmpty(text) || StringUtils.isEmpty(key)) {
            return null;
        }
        int index = text.toLowerCase(Locale.getDefault()).indexOf(key.toLowerCase(Locale.getDefault()));
        if (index < 0) {
            String upperKey = key.toUpperCase(Locale.US);
            if (!toPinyinUpper(text).contains(upperKey) && !pinyinInitials(text).contains(upperKey)) {
                return null;
            }
            MatchResultInfo info = new MatchResultInfo(MatchResultInfo.Type.Name, text, 0, text.length(), key);
            info.setHasMatch(true);
            return info;
        }
        MatchResultInfo info = new MatchResultInfo(MatchResultInfo.Type.Name, text, index, key.length(), key);
        info.setHasMatch(true);
        return info;
    }

    private static String pinyinInitials(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String pinyin = toPinyinUpper(String.valueOf(text.charAt(i)));
            if (!pinyin.isEmpty()) {
                sb.append(pinyin.charAt(0));
            }
        }
        return sb.toString();
    }

    /**
     * A phone key is looked for in the mobile, then the landline number; any other key in the
     * Chinese name, the English name, then the account.
     */
    public static MatchResultInfo matchUser(UserInfo user, String key, boolean isPhone) {
        if (isPhone) {
            MatchResultInfo info = matchField(MatchResultInfo.Type.Mobile, user.getMobile(), key);
            return info != null ? info : matchField(MatchResultInfo.Type.Phone, user.getPhone(), key);
        }
        MatchResultInfo info = matchPinyin(user.getChsName(), key);
        if (info == null) {
            info = matchPinyin(user.getEngName(), key);
        }
        return info != null ? info : matchField(MatchResultInfo.Type.Account, user.getAccount(), key);
    }

    private static MatchResultInfo matchField(MatchResultInfo.Type type, String value, String key) {
        if (StringUtils.isEmpty(value) || StringUtils.isEmpty(key)) {
            return null;
        }
        String digits = type == MatchResultInfo.Type.Account ? key : key.replace("-", "");
        int index = StringUtils.indexOfIgnoreCase(value, digits);
        return index < 0 ? null : new MatchResultInfo(type, value, index, digits.length(), key);
    }

    /**
     * True when the match is part of the name the result shows, so no separate line shows it.
     */
    public static boolean isMatchHidden(MatchResultInfo.Type type, int entId) {
        return type == MatchResultInfo.Type.Name;
    }

    /**
     * Where the matched field begins within the user's name as shown for the enterprise.
     */
    public static int getMatchHighlightOffset(UserInfo user, MatchResultInfo.Type type, int entId) {
        if (type != MatchResultInfo.Type.Name) {
            return 0;
        }
        String shown = MessageHelper.formatUserName(user, entId);
        String name = user.getChsName();
        if (shown == null || StringUtils.isEmpty(name)) {
            return 0;
        }
        return Math.max(0, shown.indexOf(name));
    }

    // ---------------------------------------------------------------- members and contacts

    /**
     * Drops repeated and invalid (not positive) ids in place, keeping the first of each.
     */
    public static void normalizeMembers(List<Long> members) {
        if (members == null) {
            return;
        }
        LinkedHashSet<Long> unique = new LinkedHashSet<>();
        for (Long gid : members) {
            if (gid != null && gid > 0) {
                unique.add(gid);
            }
        }
        members.clear();
        members.addAll(unique);
    }

    public static int getMaxSessionMembers() {
        return MAX_SESSION_MEMBERS;
    }

    public static boolean hasOtherEntUser(List<Long> gids) {
        if (gids == null) {
            return false;
        }
        for (Long gid : gids) {
            if (gid != null && UserInfo.isOtherEnt(gid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ids of the own enterprise first, those of other enterprises second.
     */
    public static Pair<ArrayList<Long>, ArrayList<Long>> splitByEnt(List<Long> gids) {
        ArrayList<Long> own = new ArrayList<>();
        ArrayList<Long> other = new ArrayList<>();
        if (gids != null) {
            for (Long gid : gids) {
                (UserInfo.isOtherEnt(gid) ? other : own).add(gid);
            }
        }
        return new Pair<>(own, other);
    }

    /**
     * Sorts in place: by online state first when the user chose sorting by state, then by name
     * (pinyin order).
     */
    public static void sortContacts(List<UISimpleUserInfo> users) {
        if (users == null || users.size() < 2) {
            return;
        }
        final boolean byState = AppRuntime.getModelManager().getDataManager().getSettingsStore().isOrgSortEnabled();
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(users, new Comparator<UISimpleUserInfo>() {
            @Override
            public int compare(UISimpleUserInfo a, UISimpleUserInfo b) {
                if (byState) {
                    int levels = Integer.compare(UserStateModel.getStateLevel(b.getContactState()),
                            UserStateModel.getStateLevel(a.getContactState()));
                    if (levels != 0) {
                        return levels;
                    }
                }
                return collator.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());
            }
        });
    }

    public static String getConversationErrorMessage(int errorCode) {
        if (errorCode == 1) {
            return ResourceUtils.getString(AppResources.StringRes.fs_member_over_limit_unable_to_start_conversation,
                    String.valueOf(getMaxSessionMembers()));
        }
        return ResourceUtils.getString(AppResources.StringRes.failed_to_start_up_conversation);
    }

    /**
     * Members may start group sessions, so they may invite colleagues, unless the server's
     * create-group setting says otherwise.
     */
    public static boolean canCreateGroup() {
        im.xinda.youdu.item.CommonConfig config = AppRuntime.getModelManager().getDataManager().getSettingsStore().getCreateGroupConfig();
        return config == null || config.isEnable();
    }

    public static void copyToMap(com.alibaba.fastjson.JSONObject source, Map<String, Long> target) {
        if (source == null) {
            return;
        }
        for (String key : source.keySet()) {
            target.put(key, source.getLongValue(key));
        }
    }

    public static Pair<String, String> getLocationAddress(AMapLocation location) {
        String name = StringUtils.isEmpty(location.getStreet()) ? location.getDistrict()
                : location.getStreet() + (location.getStreetNum() == null ? "" : location.getStreetNum());
        return new Pair<>(StringUtils.isEmpty(name) ? location.getAddress() : name, location.getAddress());
    }

    // ---------------------------------------------------------------- urls

    public static String ensureHttpPrefix(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        return trimmed.contains("://") ? trimmed : "http://" + trimmed;
    }

    /**
     * Puts the version into the "$appVer$" placeholder: the given one, or the installed
     * version's code when 0.
     */
    public static String buildUrl(String url, int version) {
        if (url == null) {
            return null;
        }
        String value = String.valueOf(version != 0 ? version : AppPackageInfo.getVersionCode(context()));
        return url.replace("$appVer$", value).replace("%24appVer%24", value);
    }

    public static String getHost2(String url) {
        return url == null ? null : Uri.parse(url).getHost();
    }

    /**
     * The parameters of a query ("a=1&b=2") or of a URL's query part, decoded.
     */
    public static Map<String, String> parseQueryParams(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null) {
            return params;
        }
        String query = text;
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        int mark = query.indexOf('?');
        if (mark >= 0) {
            query = query.substring(mark + 1);
        } else if (query.contains("://")) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                params.put(key, value);
            }
        }
        return params;
    }

    public static String buildDownloadFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * Plain HTTP(S) download into dir/fileName, reporting 0..100 to progress when the length is
     * known. Returns the file's path, or null on failure.
     */
    public static String downloadFile(String url, String dir, String fileName, Callback<Integer> progress) {
        File target = new File(dir, fileName);
        FileUtils.ensureDirectory(dir);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progress != null && total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            progress.onResult(percent);
                        }
                    }
                }
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            target.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------- file endpoints

    public static String getDownloadUrl(boolean isRca, MsgSegmentBase.ContentType type) {
        return isRca ? "/v3/api/jgfile/rca.download" : "/v3/api/jgfile/download";
    }

    /**
     * thumbMode 0 is the small thumbnail, 1 the large one, anything else the original.
     */
    public static String getImageDownloadPath(boolean isRca, int thumbMode) {
        String base = isRca ? "/v3/api/jgfile/rca.download" : "/v3/api/jgfile/download";
        return base + (thumbMode == 0 ? ".thumb" : thumbMode == 1 ? ".large" : "");
    }

    public static String getUploadPath(boolean isRca, MsgSegmentBase.ContentType type) {
        if (isRca) {
            return "/v3/api/jgfile/rca.upload";
        }
        if (type == MsgSegmentBase.ContentType.SESSION_SPACE_FILE || type == MsgSegmentBase.ContentType.NET_DISK_FILE) {
            return "/v3/api/jgfile/space.upload";
        }
        return "/v3/api/jgfile/upload";
    }

    /**
     * The endpoint that tells whether the server already holds a file (by id).
     */
    public static YDURL.EndpointUrl getSearchUrl(final MsgSegmentBase.ContentType type) {
        return new YDURL.EndpointUrl() {
            @Override
            public String getUrl() {
                return type == MsgSegmentBase.ContentType.IMAGE ? "/v3/api/jgfile/image.search" : "/v3/api/jgfile/search";
            }
        };
    }

    // ---------------------------------------------------------------- paths

    /**
     * The directory of one account's databases: db/buin_<buin>_user_<gid>, where the wipe and the encryptor look.
     */
    public static String getAccountFileDir(UserAccountInfo account) {
        return FileUtils.dbDir + "/buin_" + account.getBuin() + "_user_" + account.getGid();
    }

    /**
     * Where a segment's file is kept: the account's directory for its kind, named by its id.
     */
    public static String getSegmentLocalPath(Map<FileUtils.PathType, String> paths, MsgSegmentBase segment) {
        if (!(segment instanceof FileSegment) || StringUtils.isEmpty(((FileSegment) segment).getId())) {
            return null;
        }
        FileUtils.PathType pathType;
        switch (segment.getContentType()) {
            case IMAGE:
            case IMG_TEXT:
                pathType = FileUtils.PathType.Image;
                break;
            case AUDIO:
                pathType = FileUtils.PathType.Audio;
                break;
            case VIDEO:
                pathType = FileUtils.PathType.Video;
                break;
            case VIDEO_PREVIEW:
                pathType = FileUtils.PathType.VideoPreview;
                break;
            case HEAD:
                pathType = FileUtils.PathType.Avatar;
                break;
            case LOGO:
                pathType = FileUtils.PathType.AppLogo;
                break;
            case EMOJI:
                pathType = FileUtils.PathType.Sticker;
                break;
            default:
                pathType = FileUtils.PathType.File;
        }
        String dir = paths.get(pathType);
        return dir == null ? null : dir + "/" + ((FileSegment) segment).getId();
    }

    /**
     * dir/name, or dir/name_<n> with the first n from index on that is not taken.
     */
    public static String getUniqueFilePath(String dir, String name, int index) {
        int n = index;
        while (true) {
            File file = new File(dir, n == 0 ? name : name + "_" + n);
            if (!file.exists()) {
                return file.getAbsolutePath();
            }
            n++;
        }
    }

    /**
     * A readable plain copy of a file: user files are decrypted into a temporary directory, others
     * are used as they are. Null when the file is missing or cannot be decrypted.
     */
    public static String getLocalPath(String path) {
        if (!FileUtils.fileExists(path)) {
            return null;
        }
        if (!FileUtils.isUserFile(path)) {
            return path;
        }
        String name = FileUtils.getFileName(path);
        String dir = FileUtils.decryptToTemp(path, name);
        return dir == null ? null : dir + "/" + name;
    }

    /**
     * Log files are sent encrypted with the user's key, as user files; any other existing file is
     * sent as it is. Null when the file is missing or cannot be encrypted.
     */
    public static String encryptLogFile(String path) {
        if (!FileUtils.fileExists(path)) {
            return null;
        }
        if (!path.startsWith(FileUtils.logsDir)) {
            return path;
        }
        return FileUtils.encryptFile(path, FileUtils.getPathFor(FileUtils.PathType.File), FileUtils.getFileName(path));
    }
}
