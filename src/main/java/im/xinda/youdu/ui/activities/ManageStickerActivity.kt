/*
 * Lets the user pick custom stickers in a five-column grid and then either move the picked ones to
 * the front or delete them. The adapter holds both the sticker list and the current selection.
 * Each selection change calls initTag to recolor and relabel the two action buttons. Both actions
 * edit the adapter's list in place, send the matching notify calls, clear the selection, refresh
 * the buttons and save the whole list through the file model.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.OnItemSelectedListener
import im.xinda.youdu.ui.adapter.StickerAdapter2
import im.xinda.youdu.ui.decoration.GridDividerDecoration

class ManageStickerActivity : BaseActivity(), View.OnClickListener {

    lateinit var recyclerView: RecyclerView
    private lateinit var operationsLayout: LinearLayout
    lateinit var move: TextView
    lateinit var delete: TextView

    lateinit var adapter: StickerAdapter2

    override fun initSetting(setting: ToolbarConfig) {
        setting.title = getString(R.string.custom_stickers)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_manage_sticker
    }

    override fun findViewsId() {
        recyclerView = findViewById(R.id.recyclerView)
        operationsLayout = findViewById(R.id.operations)
        move = findViewById(R.id.action_move)
        delete = findViewById(R.id.action_delete)

    }

    override fun loadDataAndBindListeners() {
        move.setOnClickListener(this)
        delete.setOnClickListener(this)

        recyclerView.layoutManager = GridLayoutManager(this, 5)
        recyclerView.addItemDecoration(GridDividerDecoration())
        recyclerView.setHasFixedSize(true)
        // Stickers are loaded from the file model's roleList. Later moves and deletes work on
        // adapter.stickerInfos and are written back with saveStickers.
        val stickers = AppRuntime.modelManager.fileModel.roleList
        adapter = StickerAdapter2(this, stickers)
        recyclerView.adapter = adapter
        // Every pick or unpick reported by the adapter refreshes the button state.
        adapter.setListener(object : OnItemSelectedListener {
            override fun onItemSelected(url: String) {
                initTag()
            }
        })
    }

    override fun initSecondaryIfOvermuch() {
        initTag()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_move -> initToolbarViews()
            R.id.action_delete -> deleteSelected()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only the move button is disabled when nothing is picked. Both buttons share the blue or hint
     * color. The delete label shows the count through the fs_delete format, so three picked
     * stickers put 3 into that string.
     */
    private fun initTag() {
        val hasSelected = adapter.selectedNames.size > 0
        move.isEnabled = hasSelected
        val color = colorOf(if (hasSelected) R.color.logo_blue else R.color.chat_hint)
        move.setTextColor(color)
        delete.setTextColor(color)
        if (adapter.selectedNames.size == 0) {
            delete.text = getString(R.string.yddelete)
        } else {
            delete.text = getString(R.string.fs_delete, adapter.selectedNames.size)
        }
    }

    /**
     * Moves every picked sticker to the front of the list, keeping their existing relative order.
     */
    private fun initToolbarViews(): Boolean {
        val sticks = adapter.selectedList

        val indexes = ArrayList<Int>()
        val originalStickers = adapter.stickerInfos
        // Each picked fileId is matched against every sticker, so a fileId that appears twice adds
        // two indexes.
        sticks.forEach {
            for (i in 0 until originalStickers.size) {
                if (it == originalStickers[i].fileId) {
                    indexes.add(i)
                }
            }
        }
        adapter.selectedNames.clear()

        var changed = false
        // Ascending order keeps each later index valid. Moving the item at from down to i shifts
        // only positions i..from-1, all below the next index. Example: picks at 2 and 4 give 2→0,
        // then 4→1.
        indexes.sort()

        for (i in 0 until indexes.size) {
            val from = indexes[i]
            if (from != i) {
                adapter.notifyItemMoved(from, i)
                originalStickers.add(i, originalStickers.removeAt(from))
                changed = true
            }
        }

        val list = indexes.size
        // Rebinds rows 0 to count-1 after 300 ms when anything moved, and at once when nothing
        // moved.
        recyclerView.handler.postDelayed({ adapter.notifyItemRangeChanged(0, list) }, if (changed) 300L else 0L)
        initTag()
        AppRuntime.modelManager.fileModel.saveStickers(originalStickers)
        return true
    }

    /**
     * Removes every sticker whose fileId is in the selection, then clears the selection and saves
     * the remaining list.
     */
    private fun deleteSelected(): Boolean {
        val toDelete = adapter.selectedList
        val sticks = adapter.stickerInfos

        for (removing in toDelete) {
            // total is fixed before each pass while removals shrink the list, so the inner check
            // keeps i within the current size.
            val total = sticks.size
            var i = 0
            while (i < total) {
                if (i < sticks.size) {
                    if (removing == sticks[i].fileId) {
                        adapter.notifyItemRemoved(i)
                        sticks.removeAt(i)
                    }
                }
                i++
            }
        }
        adapter.selectedNames.clear()
        initTag()

        AppRuntime.modelManager.fileModel.saveStickers(sticks)
        return true
    }
}
