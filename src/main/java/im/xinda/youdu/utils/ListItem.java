package im.xinda.youdu.utils;

import android.text.style.ClickableSpan;
import android.view.View;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.app.ItemViewBinder;

/**
 * A touchable span of a message text (link, phone number, mail address, message reference). A
 * click goes to the app's ItemViewBinder. The static texts are the labels of the menu such a span
 * opens; reloadStrings() reads them again after a language change.
 */
public class ListItem extends ClickableSpan {
    public static String CALL;
    public static String SMS;
    public static String COPY;
    public static String EMAIL;
    public static String SAVE_CONTACT;
    public static String NEW_CONTACT;
    public static String EXISTING_CONTACT;

    static {
        reloadStrings();
    }

    /**
     * 1 link, 2 phone, 3 mobile, 4 mail address, 5 message reference.
     */
    public final int spanType;
    public final String content;
    public final String sessionId;
    public final boolean asAccount;

    public ListItem(int spanType, String content, String sessionId, boolean asAccount) {
        this.spanType = spanType;
        this.content = content;
        this.sessionId = sessionId;
        this.asAccount = asAccount;
    }

    public static void reloadStrings() {
        CALL = ResourceUtils.getString(AppResources.StringRes.call);
        SMS = ResourceUtils.getString(AppResources.StringRes.send_msgs);
        COPY = ResourceUtils.getString(AppResources.StringRes.ydcopy);
        EMAIL = ResourceUtils.getString(AppResources.StringRes.send_email);
        SAVE_CONTACT = ResourceUtils.getString(AppResources.StringRes.save_contact);
        NEW_CONTACT = ResourceUtils.getString(AppResources.StringRes.create_new_contact);
        EXISTING_CONTACT = ResourceUtils.getString(AppResources.StringRes.add_to_contact);
    }

    @Override
    public void onClick(View widget) {
        ItemViewBinder binder = AppRuntime.instance.getItemViewBinder();
        if (binder != null) {
            binder.onSpanClick(widget.getContext(), widget, this);
        }
    }
}
