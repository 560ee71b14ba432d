/*
 * Inflates the login list row and keeps typed references to its container, name, head portrait,
 * state text and go icon for adapters to bind. Every lookup happens once, when the holder is
 * built, and a missing or mismatched id makes its cast throw at that point.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.widget.HeadPortraitView

class LoginViewHolder(view : View) : RecyclerView.ViewHolder(view) {
  companion object Factory {
    fun create(context: Context, parent: ViewGroup): LoginViewHolder
    {
      val itemView = LayoutInflater.from(context).inflate(R.layout.list_group_login_view, parent, false)
      return LoginViewHolder(itemView)
    }
  }
  val container = view.findViewById(R.id.list_group_item_main_ll) as LinearLayout
  val nameView = view.findViewById(R.id.list_group_item_name_textview) as TextView
  val headView = view.findViewById(R.id.list_group_item_head_imageview) as HeadPortraitView
  val stateView = view.findViewById(R.id.list_group_item_state_textview) as TextView
  val goView = view.findViewById(R.id.list_group_item_go_imageview) as ImageView
}
