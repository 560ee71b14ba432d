/*
 * Reads feature switches and service settings from the app's resources through the application
 * context from YouduApp.getContext(). Each flag is a getter that reads its boolean resource again
 * on every access, so nothing is cached here. The builder and push-config methods turn groups of
 * string resources into UserNameInfo and AppSetting values.
 */
package im.xinda.youdu.ui.config

import android.support.annotation.BoolRes

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.AppSetting
import im.xinda.youdu.item.UserNameInfo
import im.xinda.youdu.ui.app.YouduApp

object AppFeatureConfig {

    /** The object itself, for callers that reach it as AppFeatureConfig.instance. */
    @JvmField
    val instance: AppFeatureConfig = this

    val isAssistantHidden: Boolean
        get() = getBool(R.bool.hide_assistant)

    val isFaqHidden: Boolean
        get() = getBool(R.bool.hide_faq)

    val isBannerHidden: Boolean
        get() = getBool(R.bool.hide_banner)

    val isInviteHidden: Boolean
        get() = getBool(R.bool.hide_invite)

    val isTermsHidden: Boolean
        get() = getBool(R.bool.hide_terms)

    val isLoginAccountOnly: Boolean
        get() = getBool(R.bool.login_account_only)

    fun createServerInfo(): UserNameInfo {
        // Each field is filled from the string resource assigned to it here. Field names and
        // resource names are paired exactly as written.
        return UserNameInfo().apply {
            pinyin = getString(R.string.name)
            department = getString(R.string.buin)
            name = getString(R.string.server)
            account = getString(R.string.port)
            phone = getString(R.string.intranet)
        }
    }

    fun getXiaomiPushConfig(): AppSetting = AppSetting(
            getString(R.string.xiaomi_app_id),
            getString(R.string.xiaomi_app_secret),
            getString(R.string.xiaomi_app_key))

    /**
     * Unlike the other push configs, the third value is an empty literal rather than a resource.
     */
    fun getHuaweiPushConfig(): AppSetting = AppSetting(
            getString(R.string.huawei_app_id),
            getString(R.string.huawei_app_secret),
            "")

    fun getMeizuPushConfig(): AppSetting = AppSetting(
            getString(R.string.meizu_app_id),
            getString(R.string.meizu_app_secret),
            getString(R.string.meizu_app_key))

    fun getString(resId: Int): String =
            YouduApp.getContext().getString(resId)

    /**
     * Throws Resources.NotFoundException if the id does not resolve to a boolean resource.
     */
    fun getBool(@BoolRes id: Int): Boolean {
        val context = YouduApp.getContext()
        return context.resources.getBoolean(id)
    }

}
