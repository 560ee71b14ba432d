/*
 * Adds a lift effect to dragged AppItemHolder rows on top of BaseTouchCallback. During a drag,
 * onChildDraw compares the item's scaleX with isCurrentlyActive to detect when the drag starts and
 * ends. updateItemState then enlarges or restores the item, toggles its shadow and operation icon,
 * and notifies the listener. selectedHolder keeps the lifted holder so that resetItem can restore
 * it from outside.
 */
package im.xinda.youdu.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.ui.adapter.EditModeListener
import im.xinda.youdu.ui.adapter.holder.AppItemHolder
import im.xinda.youdu.ui.helper.BaseTouchCallback
import im.xinda.youdu.ui.helper.ItemTouchHelperAdapter
import im.xinda.youdu.ui.utils.ViewAnimator
import im.xinda.youdu.ui.widget.AppItemView
import im.xinda.youdu.utils.AppUtils

class SwipeTouchCallback(adapter: ItemTouchHelperAdapter?) : BaseTouchCallback(adapter) {

	private var swiping: Boolean = false

	private var listener: EditModeListener? = null

	private var selectedHolder: AppItemHolder? = null

	fun setListener(listener: EditModeListener?) {
		this.listener = listener
	}

	override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
		// ACTION_STATE_DRAG
		if (actionState == 2) {

			val parent = recyclerView.parent as ViewGroup

			// Moving the RecyclerView to the end of its parent's child order keeps the dragged
			// item from being drawn under sibling views.
			if (parent.getChildAt(parent.childCount - 1) != recyclerView) {
				recyclerView.bringToFront()
			}

			if (viewHolder is AppItemHolder) {
				// A scale of 1 while active means the drag has just begun, and a scale other than
				// 1 after release means it has just ended. All other frames get only the default
				// drawing.
				if ((isCurrentlyActive && viewHolder.itemView.scaleX == 1f) || (!isCurrentlyActive && viewHolder.itemView.scaleX != 1f)) {
					selectedHolder = if (isCurrentlyActive) viewHolder else null
					updateItemState(recyclerView.context, viewHolder, isCurrentlyActive)
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
				} else {
					super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
				}
			} else
				super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
		} else {
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
		}
	}

	fun resetItem(context: Context) {
		selectedHolder ?: return
		updateItemState(context, selectedHolder!!, false)
	}

	private fun updateItemState(context: Context, holder: AppItemHolder, select: Boolean) {
		val scale = if (select) {
			// Scales the item so that it grows by 16dp overall. For example, a width of 300px with
			// 16dp = 48px gives 300 / 252 ≈ 1.19. mainLl gets the inverse scale so its content
			// keeps its size.
			holder.itemView.width.toFloat() / (holder.itemView.width - AppUtils.dp2px(context, 16f).toFloat())
		} else
			1f

		holder.itemView.run {
			holder.appItemView.mainLl.scaleX = 1f / scale
			holder.appItemView.mainLl.scaleY = 1f / scale
			scaleX = scale
			scaleY = scale
		}

		if (select) {
			swiping = true
			holder.appItemView.shadowBG.run {
				visibility = View.VISIBLE
				ViewAnimator.animateShow(this, 200L)
			}
			holder.appItemView.setOpImageView(AppItemView.Type.None)
		} else {
			swiping = false
			holder.appItemView.shadowBG.visibility = View.GONE
			holder.appItemView.setOpImageView(AppItemView.Type.Remove)
		}
		// Reports false while an item is lifted and true once it is put down.
		listener?.onEditModeChanged(!swiping)
	}
}
