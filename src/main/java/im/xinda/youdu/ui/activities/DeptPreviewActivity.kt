/*
 * Browses an organisation's department tree one level at a time inside a DeptSelectFragment,
 * starting from the entId and deptId in the intent. orgDeptInfo holds the department currently
 * shown. Fragment clicks, the user-preview result and the back and up actions replace it, then
 * call showDept to refresh the toolbar title and up control and to tell the fragment what to
 * display. Back climbs to the parent department until the top level, then closes with a slide-down
 * animation. A companion flag records whether an instance is alive.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.datastructure.tables.OrgDeptInfo
import im.xinda.youdu.ui.chatview.ActivityNavigator
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.preview.DeptSelectFragment

/**
 * 获取部门成员或其父级部门
 */
class DeptPreviewActivity : BaseActivity() {

    internal var deptId: Long = 0
    private var entId: Int = 0
    /**
     * Set in handleIntent and read by initSetting for the title, so handleIntent must run first.
     */
    lateinit var orgDeptInfo: OrgDeptInfo
    private lateinit var orgFragment: DeptSelectFragment
    private lateinit var upLl: LinearLayout

    override fun handleIntent(intent: Intent): Boolean {
        entId = intent.getIntExtra("entId", 0)
        deptId = intent.getLongExtra("deptId", 0L)
        orgDeptInfo = AppRuntime.getModelManager().orgModel.getDeptInfo(entId, deptId)
        return false
    }

    override fun initSetting(config: ToolbarConfig) {
        config.title = orgDeptInfo.deptName
        config.navigationIcon = NavigationIcon.BACK
    }

    override fun findViewsId() {
        upLl = findViewById(R.id.dept_preview_up_ll) as LinearLayout
    }

    override fun loadDataAndBindListeners() {
        orgFragment = DeptSelectFragment()
        orgFragment.setInterruptListener(object : DepartmentAdapter.UserSelectListener {
            override fun onUserClick(userId: Long) {
                // Request code 3 is the one onActivityResult checks, so a department returned from
                // the user preview is shown next.
                ActivityNavigator.openUserPreviewForResult(this@DeptPreviewActivity, userId, 3)
            }

            override fun onDepartmentMemberClick(entId: Int, deptId: Long) {
                orgDeptInfo = AppRuntime.getModelManager().orgModel.getDeptInfo(entId, deptId)
                showDept()
            }
        })
        val bundle = Bundle()
        bundle.putInt("kEntId", entId)
        bundle.putLong("kDeptId", deptId)
        orgFragment.setArguments(bundle)

        supportFragmentManager.beginTransaction().add(R.id.dept_preview_rl, orgFragment).commit()
        upLl.setVisibility(View.GONE)
        initToolbarViews()
    }

    override fun initSecondaryIfOvermuch() {
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    private fun initTag() {
        // A department id of 0 means the top level, so there is nothing to climb to. Take chain 5
        // → 3 → 1 → 0: selectDeptId is 5 and orgDeptInfo steps to 3. Dept 3 is shown with 5 as
        // the position target.
        if (orgDeptInfo.deptId != 0L) {
            val selectDeptId = orgDeptInfo.deptId
            orgDeptInfo = AppRuntime.getModelManager().orgModel.getDeptInfo(entId, orgDeptInfo.parentId)
            showDept(selectDeptId)
        }
    }

    private fun initToolbarViews() {
        // The up control is active only below the top level; at department 0 it is dimmed to half
        // opacity and not clickable.
        upLl.setClickable(orgDeptInfo.deptId > 0L)
        upLl.setAlpha(if (orgDeptInfo.deptId > 0L) 1.0f else 0.5f)
    }

    private fun showDept(deptId: Long = 0L) {
        initToolbarViews()
        val actionBar = supportActionBar
        actionBar?.setTitle(orgDeptInfo.deptName)
        // A non-zero argument is the child department just left when climbing, passed on to
        // selectDeptAndPosition together with the parent now shown. The default 0 only opens the
        // current department.
        if (deptId != 0L) {
            orgFragment.selectDeptAndPosition(entId, orgDeptInfo.deptId, deptId)
        } else {
            orgFragment.selectDept(entId, orgDeptInfo.deptId)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EXIST = true
    }

    override fun onDestroy() {
        super.onDestroy()
        EXIST = false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_dept_perview
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results for request code 3 with RESULT_OK are handled; the returned entId and
        // deptId choose the department to show.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            val entId = data!!.getIntExtra("entId", 0)
            val deptId = data.getLongExtra("deptId", 0L)
            orgDeptInfo = AppRuntime.getModelManager().orgModel.getDeptInfo(entId, deptId)
            showDept()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Back is always consumed here, so the system never finishes the activity directly;
            // handleBack chooses between climbing and closing.
            KeyEvent.KEYCODE_BACK -> {
                handleBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun handleBack() {
        // Example: at department 3, back shows its parent; at department 0, the activity closes
        // with the out-to-bottom animation.
        if (orgDeptInfo.deptId > 0L) {
            initTag()
        } else {
            finish()
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Close finishes the activity at any depth, unlike back, which climbs one level first.
            R.id.menu_close_item -> {
                finish()
                overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
            }
            // The toolbar's home arrow follows the same climb-or-close path as the hardware back
            // key.
            android.R.id.home -> {
                handleBack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun closeActivityForNotification() {
        EXIST = false
        finish()
    }

    companion object {
        /**
         * Set true in onCreate and false in onDestroy or closeActivityForNotification; all
         * instances share it through the companion object.
         */
        private var EXIST: Boolean = false
        fun isActive(): Boolean {
            return EXIST
        }
    }


}
