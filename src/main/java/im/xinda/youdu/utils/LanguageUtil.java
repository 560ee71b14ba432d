/*
 * Stores the user's chosen UI language and applies it as a Locale to Contexts and app Resources.
 * The choice is saved as a Locale string in a lazily created PreferenceStore, and an empty value
 * means follow the current resource locale. detectLanguageType reduces any such string to 0
 * (simplified), 1 (traditional) or 2 (English), and getSavedLocale maps that back to a concrete
 * Locale. setLanguage saves the choice, applies the locale to the application context, then
 * refreshes locale-dependent caches across the app.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import im.xinda.youdu.app.AppEventListener;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.model.AssistantModel;
import im.xinda.youdu.model.DepartmentModel;

import java.util.Locale;

public class LanguageUtil {
    public final static Locale macauLocale = new Locale("zh", "MO");

    public final static Locale hongKongLocale = new Locale("zh", "HK");

    /**
     * Created on first use with whatever context is passed at that time, and reused for all later
     * calls.
     */
    private static PreferenceStore prefs;

    /**
     * Set as a side effect of each wrapContextWithLocale call.
     */
    private static boolean isUsLocale;

    private static PreferenceStore getPrefs() {
        return getPrefsFor(AppRuntime.instance.getContext());
    }

    private static PreferenceStore getPrefsFor(Context context) {
        if (prefs == null) {
            prefs = new PreferenceStore(context, "LanguageUtil");
        }
        return prefs;
    }

    /**
     * Callers should use the returned context instead of the one passed in, since from API 25 it
     * is a new context.
     */
    public static Context applySavedLocale(Context context) {
        Locale locale = getSavedLocale(context);
        if(locale != null){
            context = wrapContextWithLocale(context, locale);
            updateResourceLocale(context, locale);
        }

        return context;
    }

    public static Locale getSavedLocale(Context context) {
        String language = getPrefsFor(context).getString("language", "");
        // Example: a stored zh_TW gives 1 and hongKongLocale, en_GB gives 2 and Locale.US, and an
        // unrecognized value such as fr gives the simplified default.
        int languageType = detectLanguageType(context, language);

        switch (languageType) {
            case 2:
                return Locale.US;
            case 1:
                return hongKongLocale;
            default:
                return Locale.SIMPLIFIED_CHINESE;
        }
    }

    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static Context createLocalizedContext(Context context) {
        Locale locale = getSavedLocale(context);
        return wrapContextWithLocale(context, locale);
    }

    private static void updateResourceLocale(Context context, Locale locale) {
        Resources appResources = context.getResources();
        Configuration appConfiguration = appResources.getConfiguration();
        // The locale is set on the Configuration and applied through updateConfiguration, so later
        // lookups through these Resources use it.
        appConfiguration.locale = locale;
        appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());
    }

    private static Context wrapContextWithLocale(Context context, Locale locale) {
        isUsLocale = Locale.US.equals(locale);

        // From API 25 a new Context carrying the locale is returned. Older versions update the
        // given context's resources in place and return that context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Configuration appConfiguration = context.getResources().getConfiguration();
            appConfiguration.setLocale(locale);
            return context.createConfigurationContext(appConfiguration);
        } else {
            updateResourceLocale(context, locale);
        }
        return context;
    }

    public static void setLanguage(Locale locale) {

        if (locale == null) return;

        // Saved in Locale.toString form, such as en_US, which detectLanguageType later reads back
        // by prefix and substring.
        getPrefs().putString("language", locale.toString());

        // The returned context is dropped. The call is kept for its isUsLocale side effect and, on
        // older APIs, its resource update.
        wrapContextWithLocale(AppRuntime.instance.getContext(), locale);
        updateResourceLocale(AppRuntime.instance.getContext(), locale);

        refreshLanguageCaches();
    }

    public static void refreshLanguageCaches() {
        // ListItem
        ListItem.reloadStrings();

        // Department
        DepartmentModel.initStrings();

        // Item
        im.xinda.youdu.model.UserStateModel.initStrings();

        // AssistantInfo
        AssistantModel.loadStrings();

        // EmojiUtil
        EmojiUtil.reloadEmojiTexts();

        // Caches are reloaded first so that the listener sees strings already in the new language.
        // A missing bridge is skipped.
        AppEventListener listener = AppRuntime.instance.getNavigationBridge();
        if (listener != null) listener.onClearCaches();
    }

    public static String getLanguageName() {
        PreferenceStore prefs = getPrefs();

        String name = languageNameOf(prefs.getString("language", ""));

        return name.isEmpty() ? "simplified" : name;
    }

    public static int getLanguageType() {
        PreferenceStore prefs = getPrefs();
        return languageTypeOf(prefs.getString("language", ""));
    }

    public static int languageTypeOf(String languageStr) {
        return detectLanguageType(AppRuntime.instance.getContext(), languageStr);
    }

    public static int detectLanguageType(Context context, String languageStr) {
        if (languageStr == null || languageStr.length() == 0) {
            languageStr = getCurrentLocale(context).toString();
        }

        // English is checked first, so any en-prefixed string wins even if it also names a
        // traditional region.
        boolean isEnglish = languageStr.startsWith("en");
        if (isEnglish) return 2;

        // Matches the Hant script tag or the HK, TW and MO regions. Any other string, including
        // plain zh or zh_CN, is simplified (0).
        boolean isTraditional = languageStr.contains("Hant") || languageStr
                .contains("zh_HK") || languageStr.contains("zh_TW") || languageStr.contains("zh_MO");

        return isTraditional ? 1 : 0;
    }

    public static String languageNameOf(String languagePrefs) {
        switch (languageTypeOf(languagePrefs)) {
            case 0:
                return "simplified";
            case 1:
                return "traditional";
            case 2:
                return "english";
            default:
                return "";
        }
    }

    static String getFormattedString(Context context, int resourceId, Object... formatArgs) {
        String unformattedString = context.getString(resourceId);

        // With no arguments the raw string is returned, so a literal percent sign in it is not
        // read as a format specifier.
        if (formatArgs.length == 0) {
            return unformattedString;
        }

        return String.format(unformattedString, formatArgs);
    }

    public static boolean isUsLocale() {
        return isUsLocale;
    }

    public static String getAppName() {
        return AppRuntime.appImpl.getAppKey();
    }

    /**
     * The space is added for Locale.US, as last applied by wrapContextWithLocale, and wherever the
     * name is Latin text (a locale whose strings fall back to English), not before Chinese.
     */
    public static String prefixAppName(String name) {
        // An empty name counts as not Latin. codePointAt reads a whole surrogate pair, so the
        // first character's script is judged correctly. Example: "Mail" gets a space after the app
        // name.
        boolean latin = !name.isEmpty() && Character.UnicodeScript.of(name.codePointAt(0)) == Character.UnicodeScript.LATIN;
        return getAppName() + (LanguageUtil.isUsLocale() || latin ? " " : "") + name;
    }
}
