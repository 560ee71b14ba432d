/*
 * Builds a three-page contacts screen inside a pull-to-refresh layout: a ViewPager holding
 * department, group and contact pages, a row of three tab buttons, and a sliding underline beneath
 * them. Tapping a tab moves the pager. Scrolling the pager slides the underline, and selecting a
 * page recolors the buttons and records currentTab, which the pull-down check uses to find the
 * visible page's list. The fragment registers with NotificationDispatcher in onCreateView and
 * unregisters in onDestroyView. In between, its annotated handlers pass org-tree updates to the
 * first page and turn session and common-department results into chat navigation or hints.
 */
package im.xinda.youdu.ui.preview

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.SessionInfo
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.lib.notification.NotificationDispatcher
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.FragmentPagerListAdapter
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.widget.CheckCanPullDownListener
import im.xinda.youdu.ui.widget.OnRefreshBeginListener
import im.xinda.youdu.ui.widget.YDRefreshLayout
import im.xinda.youdu.utils.ActivityStack
import im.xinda.youdu.utils.AppUtils
import im.xinda.youdu.utils.ResourceUtils
import `in`.srain.cube.views.ptr.PtrDefaultHandler

class ContactFragment : Fragment() {
    lateinit var vPager: ViewPager
    lateinit var tabLine: View
    lateinit var adapter: FragmentPagerListAdapter
    private var refreshLayout: YDRefreshLayout? = null
    private lateinit var buttons: MutableList<TextView>
    /**
     * Width in pixels of one tab, set once in onCreateView from the screen width and the button
     * count; it sizes the underline and scales its left margin.
     */
    var tabWidth = 0.0f
        private set
    /**
     * Index of the selected pager page; only onPageSelected changes it, so it stays 0 until the
     * user switches pages.
     */
    var currentTab: Int = 0

    /**
     * Pulling down reloads department data, syncs the org tree and reloads common data through the
     * shared model manager.
     */
    class RefreshListener : OnRefreshBeginListener {
        override fun onRefreshBegin() {
            AppRuntime.instance.getModelManager().orgModel.loadDeptNode(0, 0L, true)
            AppRuntime.instance.getModelManager().orgModel.syncOrgTree()
            AppRuntime.instance.getModelManager().fileModel.loadFreqData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister call in onDestroyView, so handlers receive notifications only
        // while the view exists.
        NotificationDispatcher.register(this)

        val root = inflater.inflate(R.layout.layout_single_ydrefresh, null)
        refreshLayout = root.findViewById(R.id.refresh_layout)
        val view = inflater.inflate(R.layout.fragment_contact, null)
        // The single-refresh layout inflated above is the view returned to the framework, and
        // fragment_contact is placed inside it, so the tabs and pager are pulled down together.
        refreshLayout!!.setContentView(view)
        refreshLayout!!.setOnRefreshBeginListener(RefreshListener())
        // Pull-down is allowed only when the current page's list can still be pulled down, as
        // judged by PtrDefaultHandler. If the page fragment is missing or is not one of the three
        // known types, recyclerView stays null and the pull is refused.
        refreshLayout!!.setCheckCanPullDownListener(object : CheckCanPullDownListener {
            override fun checkCanPullDown(): Boolean {
                val f = adapter.findFragment(vPager, currentTab)
                var recyclerView: RecyclerView? = null
                if ((f != null)) {
                    if ((f is DeptSelectFragment)) {
                        recyclerView = (f as DeptSelectFragment).recyclerView
                    } else if ((f is GroupListFragment)) {
                        recyclerView = (f as GroupListFragment).recyclerView
                    } else if ((f is ContactsFragment)) {
                        recyclerView = (f as ContactsFragment).recyclerView
                    }
                }
                return recyclerView != null && PtrDefaultHandler.checkContentCanBePulledDown(null, recyclerView, null)
            }
        })

        vPager = view.findViewById<View>(R.id.contact_fragment_pager) as ViewPager
        tabLine = view.findViewById(R.id.tab_line_view)

        // Button order must match page order (0 org, 1 group, 2 favorite), because highlightTab
        // compares each button index with the pager position.
        buttons = ArrayList(0)
        buttons.add(view.findViewById<View>(R.id.org_button) as TextView)
        buttons.add(view.findViewById<View>(R.id.ent_group_button) as TextView)
        buttons.add(view.findViewById<View>(R.id.favorite_button) as TextView)
        for (button in buttons) {
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    when (v.id) {
                        R.id.org_button -> setCurrentPage(0)

                        R.id.ent_group_button -> setCurrentPage(1)

                        R.id.favorite_button -> setCurrentPage(2)
                    }
                }
            })
        }

        // For example, a 1080-pixel-wide screen with three buttons gives 360 pixels per tab.
        tabWidth = (AppUtils.getScreenWidth(context) / buttons.size).toFloat()
        var layoutParams = tabLine.layoutParams as RelativeLayout.LayoutParams
        layoutParams.width = Math.floor(tabWidth.toDouble()).toInt()

        // Keeps the underline and the button colors in step with the pager, whether the page
        // changed by swiping or by a tab tap.
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                var layoutParams = tabLine.layoutParams as RelativeLayout.LayoutParams
                // The margin follows the finger: the page index plus the scroll fraction, times
                // the tab width. With position 1, offset 0.5 and tabWidth 360, the margin is 540.
                val totalMargin = (tabWidth * position + tabWidth * positionOffset).toInt()
                val margin = totalMargin
                // Skips the layout update when the truncated margin has not changed since the last
                // scroll callback.
                if (margin != layoutParams.leftMargin) {
                    layoutParams.setMargins((tabWidth * position + tabWidth * positionOffset).toInt(), 0, 0, 0)
                    tabLine.setLayoutParams(layoutParams)
                }
            }

            override fun onPageSelected(position: Int) {
                currentTab = position
                highlightTab(currentTab)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        val fragments = ArrayList<Fragment>(0)
        fragments.add(DeptSelectFragment())
        fragments.add(GroupListFragment())
        fragments.add(ContactsFragment())
        adapter = FragmentPagerListAdapter(getChildFragmentManager(), fragments)
        vPager.setAdapter(adapter)
        // With three pages and a limit of 3, every page stays created once loaded, so handlers
        // that look up page 0 can reach it while another tab is showing.
        vPager.setOffscreenPageLimit(3)

        // onPageSelected does not fire for the starting page, so page 0 is highlighted by hand.
        highlightTab(0)

        // Without this call the framework never calls onCreateOptionsMenu, and the search action
        // would not appear.
        setHasOptionsMenu(true)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        NotificationDispatcher.unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if ((inflater != null)) {
            inflater.inflate(R.menu.menu_workplace, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The search action assumes the host is a MainActivity; the super result is returned in
        // every case.
        if (item.itemId == R.id.actionSearch) {
            (activity as MainActivity).gotoSearch()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setCurrentPage(page: Int) {
        this.vPager.setCurrentItem(page)
    }

    private fun highlightTab(index: Int) {
        for (i in 0..buttons.size - 1) {
            // The selected tab gets the logo blue color and all other tabs get the dark text
            // color.
            buttons.get(i).setTextColor(ResourceUtils.getColor(if ((i == index)) R.color.logo_blue else R.color.text_dark_gary))
        }
    }

    private fun canHandleNotification(): Boolean {
        // Used by the session handlers so that only a visible contact screen inside a running
        // MainActivity opens chats or shows hints.
        return ActivityStack.getInstance().hasActivity(MainActivity::class.java) && getUserVisibleHint()
    }

    @NotificationHandler(name = "NOTIFICATION_RACLIST_UPDATED")
    private fun onRcaListUpdated() {
        // Page 0 is assumed to be the DeptSelectFragment added first in onCreateView; if it is not
        // found, nothing happens.
        var f = adapter.findFragment(vPager, 0) as DeptSelectFragment?
        if ((f != null)) {
            f!!.loadDepartments()
        }
    }

    @NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
    private fun onExpandTree(level: Int, node: UiDepartmentInfo, active: Boolean) {
        // The active flag goes to triggerRefresh before the expanded node is passed to the
        // department page.
        if ((refreshLayout != null)) {
            refreshLayout!!.triggerRefresh(active)
        }
        val f = adapter.findFragment(vPager, 0) as DeptSelectFragment?
        if ((f != null)) {
            f.onDepartmentInfoUpdated(level, node)
        }
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    public fun onCreateMultipleSessionSuccess(errCode: Int, session: SessionInfo?) {
        if (!canHandleNotification()) return

        // An error code of 0 plus a session opens the chat; any other combination shows a hint
        // built from the code.
        if (errCode == 0 && session != null) {
            ActivityNavigator.openChat(getActivity(), session.sessionId)
        } else {
            (getActivity() as BaseActivity).showHint(AppUtils.getConversationErrorMessage(errCode), false)
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    public fun onCreateSingleSessionSuccess(errCode: Boolean, session: SessionInfo?) {
        if (!canHandleNotification()) return

        // Here the first argument is a Boolean success flag rather than a numeric code, and the
        // failure hint is a fixed server-connection message.
        if (errCode && (session != null)) {
            ActivityNavigator.openChat(getActivity(), session.sessionId)
        } else {
            (getActivity() as BaseActivity).showHint(getString(R.string.failed_to_start_up_conversation) + ","
                    + getResources().getString(R.string.server_connection_exception), false)
        }
    }

    /**
     * The shown hint reports success or failure of adding a common department; the department id
     * is not used.
     */
    @NotificationHandler(name = "ADD_FREQ_DEPT_RESULT")
    internal fun onAddFreqDepts(did: Long, result: Boolean) {
        if (!result) {
            (getActivity() as BaseActivity).showHint(getString(R.string.failed_to_add_common_dept), false)
        } else {
            (getActivity() as BaseActivity).showHint(getString(R.string.add_to_common_department_success), true)
        }
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    internal fun onRemFreqResult(did: Long, result: Boolean) {
        if (!result) {
            (getActivity() as BaseActivity).showHint(getString(R.string.failed_to_delete_common_dept), false)
        } else {
            (getActivity() as BaseActivity).showHint(getString(R.string.remove_common_dept_success), true)
        }
    }
}
