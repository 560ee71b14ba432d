/*
 * Builds an about screen with one group of text items (check version, suggestions), headed by a
 * view showing the app name and version, and shows it in a RecyclerView through ItemListAdapter.
 * Clicks are routed by sub-position, and that mapping shifts when didFetchInvitationGet inserts an
 * invite item at index 1. Upgrade info from the group model, or from upgrade and download
 * notifications, decides whether the first item is marked expanded. The lateinit groups is only
 * set in loadDataAndBindListeners, so initSecondaryIfOvermuch and the handlers that read it need
 * that call to have run first.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.UpgradeInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ItemListAdapter
import im.xinda.youdu.ui.adapter.base.ItemGroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.config.AppFeatureConfig
import im.xinda.youdu.ui.decoration.LineDividerDecoration
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.LanguageUtil

class AboutActivity : BaseActivity() {
    lateinit var groups: List<ItemList>
    var adapter: ItemListAdapter? = null
    private lateinit var copyrightTextView: TextView
    lateinit var recyclerView: RecyclerView
    var upgradeInfo: UpgradeInfo? = null
    /**
     * Holds the activity so the anonymous header helper and click listener can pass it on, since
     * inside them this refers to the anonymous object.
     */
    var context: AboutActivity = this

    override fun initSetting(setting: BaseActivity.ToolbarConfig) {
        setting.title = getString(R.string.about)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_about
    }

    override fun findViewsId() {
        recyclerView = this.findViewById<View>(R.id.setting_recyclerview) as RecyclerView
        copyrightTextView = findViewById(R.id.about_copyright_textview)
    }

    override fun loadDataAndBindListeners() {
        groups = listOf(ItemList()
                .addTextItem(getString(R.string.check_version))
                .addTextItem(getString(R.string.suggestions))
                .setGroupHelper(object : ItemGroupHelper() {
                    override fun getHeaderView(): View? {
                        val view = LayoutInflater.from(context).inflate(R.layout.icon_text, null) as LinearLayout
                        val nameTextView = view.findViewById<View>(R.id.icon_name_textview) as TextView
                        nameTextView.text = initTag()
                        nameTextView.setTextColor(colorOf(R.color.text_gary))
                        return view
                    }
                })
                .setSpanCount(0)
        )

        adapter = ItemListAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int, subPosition: Int) {
                val item = groups[position].getListTextItem(subPosition)
                // Without the invite item, suggestions sits at index 1. With it, the order is
                // check version 0, invite 1, suggestions 2. The tag check therefore tells invite
                // and suggestions apart at index 1.
                when (subPosition) {
                    0 -> ActivityNavigator.openDownloadOrUpdate(context, upgradeInfo)
                    1 -> {
                        if (item.tag == getString(R.string.invite_workmate)) {
                            ActivityNavigator.openInvitationShow(context)
                        } else {
                            gotoFeedBack()
                        }
                    }
                    2 -> gotoFeedBack()
                }
            }
        })

        recyclerView.run {
            layoutManager = LinearLayoutManager(this@AboutActivity)
            setHasFixedSize(true)
            addItemDecoration(LineDividerDecoration())
            adapter = this@AboutActivity.adapter
        }

        copyrightTextView.setOnClickListener { ActivityNavigator.openCopyrightAgreement(context) }
        if (AppFeatureConfig.isTermsHidden) {
            copyrightTextView.visibility = View.GONE
        }
        if (AppFeatureConfig.isAssistantHidden) {
            // Removes whichever item is last in the group. With only the two items added above,
            // that is the suggestions entry.
            groups[0].removeItem(groups[0].itemCount - 1)
        }
    }

    fun gotoFeedBack() {
        // Feedback is blocked with an alert when the cached model reports that the server lacks
        // support.
        if (!AppRuntime.modelManager.cacheModel.isServerSupported) {
            showAlterDialog(getString(R.string.server_too_old_please_contact_admin_to_upgrade))
            return
        }
        ActivityNavigator.openFeedback(context)
    }

    public override fun initSecondaryIfOvermuch() {
        // Applies the cached invitation config right away, so the invite item reflects it before
        // any notification arrives.
        didFetchInvitationGet(AppRuntime.modelManager.vibrationModel.invitationConfig)
        initToolbarViews()
    }

    private fun initTag(): String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            LanguageUtil.getAppName() + " V" + pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.logThrowable(e)
            ""
        }
    }

    private fun initToolbarViews() {
        upgradeInfo = AppRuntime.modelManager.groupModel.localUpgradeInfo
        val info = upgradeInfo
        // The first item is expanded only when upgrade info exists and the installed version is
        // not the latest. A null info leaves it collapsed.
        groups[0].getItem(0).isExpanded = info != null && !AppUtils.isLatestVersion(this, info)
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private fun didFetchUpgradeInfo(info: UpgradeInfo, isHttp: Boolean) {
        // Only results fetched over HTTP replace the stored info. Other results are ignored here.
        if (isHttp) {
            this.upgradeInfo = info
            initToolbarViews()
        }
    }

    @NotificationHandler(name = "kDownloadApkResult")
    internal fun onDownloadApkResult(upgradeInfo: UpgradeInfo) {
        this.upgradeInfo = upgradeInfo
        initToolbarViews()
    }

    @NotificationHandler(name = "kNotificationInvitationGet")
    private fun didFetchInvitationGet(config: JSONObject?) {
        // Checking the existing item first stops a second invite entry from being added and stops
        // index 1 from being removed when it holds something else.
        val hasInviteItem = groups[0].itemCount > 1 && groups[0].getItem(1).tag == getString(R.string.invite_workmate)
        // All four conditions must hold to show the invite item. If any one fails, an existing
        // invite item is removed.
        if (config != null && config.getBooleanValue("enable") && AppUtils.canCreateGroup() && !AppFeatureConfig.isInviteHidden) {
            if (!hasInviteItem) {
                groups[0].addTextItem(getString(R.string.invite_workmate), 1)
                adapter?.notifyDataSetChanged()
            }
        } else if (hasInviteItem) {
            groups[0].removeItem(1)
            adapter?.notifyDataSetChanged()
        }
    }
}
