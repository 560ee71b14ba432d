/*
 * Exposes a single read-only count of items.
 */
package im.xinda.youdu.ui.adapter.base

interface ItemCountable {
    /**
     * 获取Items的数量
     */
    val itemCount: Int
}
