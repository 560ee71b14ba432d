/*
 * Shows a work banner: an image with an optional caption overlaid in a RelativeLayout. bind fills
 * it from a StatusItem, or falls back to a built-in drawable when the item is null, so the holder
 * can be bound again with or without data.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.StatusItem
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.AsyImageView

class WorkBannerHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val bannerLayout: RelativeLayout
    private val bannerImage: AsyImageView
    private val bannerText: TextView

    init {
        bannerLayout = view.findViewById(R.id.work_banner_rl)
        bannerImage = view.findViewById(R.id.work_banner_imageview)
        bannerText = view.findViewById(R.id.work_banner_textview)
    }

    /**
     * For a non-null status, the caption shows subtitle and is hidden when that is empty, and the
     * image loads through ImageLoader.loadBanner with status.title. For null, the image resets to
     * R.drawable.banner and the caption is hidden.
     */
    fun bind(status: StatusItem?) {

        if (status != null) {
            bannerText.text = status.subtitle
            // Visibility is set on every bind, so a holder reused from an item with a caption does
            // not keep showing it.
            bannerText.visibility = if (StringUtils.isEmpty(status.subtitle)) View.GONE else View.VISIBLE
            ImageLoader.getInstance().loadBanner(bannerImage, status.title)
        } else {
            // The old caption text is left in place but hidden, so it does not show.
            bannerImage.setImageResource(R.drawable.banner)
            bannerText.visibility = View.GONE
        }
    }

    companion object {


        fun create(context: Context, parent: ViewGroup): WorkBannerHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_work_banner, parent, false)
            return WorkBannerHolder(view)
        }
    }
}
