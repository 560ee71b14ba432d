/*
 * Shows stickers from a list of FileRef entries as toggleable cells and tracks which file ids are
 * picked. Each bound cell stores its file id in the main layout's tag; a click reads that tag,
 * flips the id in selectedNames, redraws only that cell's checkbox and reports the id to the
 * OnItemSelectedListener. Binding also reads selectedNames, so recycled cells show the right mark.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.FileRef
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.widget.StickerView
import im.xinda.youdu.utils.ResourceUtils

class StickerAdapter2(private val context: Context, val stickerInfos: MutableList<FileRef>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private var listener: OnItemSelectedListener? = null

    fun setListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }
    /**
     * Selection is keyed by fileId, so entries sharing a file id are selected and unselected
     * together.
     */
    val selectedNames = HashSet<String>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val stickerHolder: StickerViewHolder = holder as StickerViewHolder
        val fileId = stickerInfos[position].fileId
        updateCheckbox(stickerHolder.checkbox, selectedNames.contains(fileId))
        stickerHolder.mainLayout.setOnClickListener(this@StickerAdapter2)
        stickerHolder.mainLayout.tag = fileId
        ImageLoader.getInstance().loadSmallImage(stickerHolder.stickerView as ImageTarget?, fileId, ImageLoader.Flag.Sticker)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.manage_sticker_item, parent, false))
    }

    override fun getItemCount(): Int {
        return stickerInfos.size
    }

    override fun onClick(v: View) {
        if (v.id == R.id.manage_sticker_main) {
            val fileId = v.tag as String
            if (selectedNames.contains(fileId)) {
                selectedNames.remove(fileId)
            } else {
                selectedNames.add(fileId)
            }
            // The checkbox is found under the clicked layout and redrawn directly, so the row is
            // not rebound after a click.
            updateCheckbox(v.findViewById<View>(R.id.manage_sticker_checkbox) as ImageView, selectedNames.contains(fileId))
            if (listener != null) {
                listener!!.onItemSelected(fileId)
            }
        }
    }

    /**
     * Builds a new list on each read, in HashSet order rather than the order of stickerInfos.
     */
    val selectedList: List<String>
        get() = selectedNames.toList()


    class StickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val stickerView = itemView.findViewById<View>(R.id.manage_sticker_imageview) as StickerView
        val checkbox: ImageView = itemView.findViewById<View>(R.id.manage_sticker_checkbox) as ImageView
        val mainLayout: RelativeLayout = itemView.findViewById<View>(R.id.manage_sticker_main) as RelativeLayout

        init {
            // Every cell starts unhighlighted; selection is shown by the checkbox only.
            stickerView.setHighlighted(false)
        }
    }

    private fun updateCheckbox(imgView: ImageView, isSelected: Boolean) {
        val drawable = if (!isSelected) ResourceUtils.getDrawable(R.drawable.checkbox_gallary) else ResourceUtils.getDrawable(R.drawable.checkbox_click)
        imgView.setImageDrawable(drawable)
    }
}
