/*
 * Lists client devices with an icon and label chosen by each item's client type, and reports a
 * tapped row to a single OnItemSelectedListener. Each row carries its deviceId as its view tag.
 * The adapter itself handles the click and turns that id back into a list index at click time, so
 * the reported index matches the current devices list.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.item.ClientItem
import im.xinda.youdu.ui.adapter.holder.ClientItemHolder
import im.xinda.youdu.utils.ResourceUtils

class DeviceListAdapter(private val context: Context, var devices: List<ClientItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    private var listener: OnItemSelectedListener? = null

    fun setListener(listener: OnItemSelectedListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): RecyclerView.ViewHolder {
        return ClientItemHolder.create(context, parent)
    }

    override fun getItemCount(): Int = devices.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ClientItemHolder)
            return

        // Type 0 and any unlisted value share the same icon and differ only in the label.
        val (iconRes: Int, labelRes: Int) = when (devices[position].clienType) {
            0 -> R.drawable.a12000_006_2 to R.string.windows_online
            6 -> R.drawable.a12000_007_2 to R.string.web_online
            5 -> R.drawable.a12000_014_2 to R.string.mac_online
            8 -> R.drawable.a12000_013_2 to R.string.rtx_online
            else -> R.drawable.a12000_006_2 to R.string.unknown_device_online
        }

        holder.run {
            icon.setImageResource(iconRes)
            label.setText(ResourceUtils.getString(labelRes))
            layout.setTag(devices[position].deviceId)
            layout.setOnClickListener(this@DeviceListAdapter)
        }
    }

    override fun onClick(v: View) {
        // A null tag, or a tag with no matching device, yields -1, and then no callback is made.
        val index = indexOfDeviceId(v.tag as String?)
        if (index == -1) return
        // The index is passed as a decimal string, so a tap on the second device gives "1".
        listener?.onItemSelected(index.toString())
    }

    private fun indexOfDeviceId(deviceId: String?): Int {
        if (deviceId == null)
            return -1

        // The scan is linear, and with duplicate deviceIds the first match wins.
        for (i in 0 until devices.size) {
            if (deviceId == devices[i].deviceId)
                return i
        }

        return -1
    }
}
