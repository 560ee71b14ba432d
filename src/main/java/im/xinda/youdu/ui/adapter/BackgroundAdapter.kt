/*
 * Shows a three-column grid of image resources as background choices, marks the one at
 * selectedPosition, and reports a tapped cell's position as a string through clickListener.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.widget.RoundedImageView
import im.xinda.youdu.utils.AppUtils

class BackgroundAdapter(private val context: Context, var images: List<Int>?, var selectedPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var clickListener: OnItemSelectedListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val padding = AppUtils.dp2px(context, 6f)
        // Example: a 1080 px screen with 18 px padding gives width 354 and height 336 × 1920 /
        // 1080 + 18 = 597 + 18 = 615, so the area inside the padding keeps a 1080:1920 ratio.
        val width = (AppUtils.getScreenWidth(context) - padding) / 3
        val height = (width - padding) * 1920 / 1080 + padding
        val view = LayoutInflater.from(context).inflate(R.layout.default_background_item, parent, false)
        view.layoutParams = RecyclerView.LayoutParams(width, height)
        return BackgroundHolder(view)
    }

    override fun getItemCount(): Int {
        return images?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is BackgroundHolder) {
            return
        }

        val view = holder.image
        view.setImageResource(images!![position])

        // The mark follows selectedPosition only for cells being bound, so a changed selection
        // shows once cells are rebound.
        holder.selectView.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
        // The position stored as the tag is what the click listener turns into text.
        holder.itemView.tag = position
        holder.itemView.setOnClickListener { v -> clickListener?.onItemSelected(v.tag.toString()) }
    }

    class BackgroundHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: RoundedImageView = view.findViewById(R.id.default_background_image_view)
        val selectView: View = view.findViewById(R.id.default_background_select_view)
    }
}
