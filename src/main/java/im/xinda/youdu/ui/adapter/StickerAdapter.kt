/*
 * Fills one page of a sticker grid: each page shows up to eight entries from the whole sticker
 * list, and a position on page p maps to list index p * 8 + position. getView reuses or creates a
 * StickerView and sets its id to that index plus one and its fileId to the sticker's file. The
 * entry with id 1 gets a fixed drawable on a plain background, while every other entry loads a
 * small image through ImageLoader with a selector background.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.FileRef
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.StickerView
import im.xinda.youdu.utils.ResourceUtils

class StickerAdapter(private var context: Context, private var page: Int, private var stickers: List<FileRef>) : BaseAdapter() {

    companion object {
        // View ids start at 1, eight stickers per page
        fun toItemId(page: Int, position: Int): Int = page * 8 + position + 1
    }

    /**
     * On page 2, position 3 gives id 2 * 8 + 3 + 1 = 20, which is list index 19.
     */
    fun getFileId(position: Int): String? = stickers[toItemId(page, position) - 1].fileId

    override fun getItem(position: Int): Any? {
        return getFileId(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = (convertView ?: StickerView(context)) as StickerView
        view.id = toItemId(page, position)
        view.fileId = stickers[view.id - 1].fileId
        if (view.id == 1) {
            view.setButtonBackgroundDrawable(ResourceUtils.getDrawable(R.color.none))
            view.setDrawable(ResourceUtils.getDrawable(R.drawable.a12300_027))
        } else {
            view.setButtonBackgroundDrawable(ResourceUtils.getDrawable(R.drawable.selector_express))
            ImageLoader.getInstance().loadSmallImage(view, view.fileId, ImageLoader.Flag.Sticker)
        }
        return view
    }

    override fun getCount(): Int {
        // The last page gets only the remainder: with 19 stickers, page 2 shows min(8, 19 - 16) =
        // 3 entries.
        return Math.min(8, stickers.size - page * 8)
    }
}
