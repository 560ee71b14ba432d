/*
 * Wraps a mutable list of Item rows together with section settings: tips, a title, a span count, a
 * gap size and an optional ItemGroupHelper. Setters and add methods return this, so calls can be
 * chained. When the helper supplies an adapter, itemCount reports that adapter's count, but
 * getItem and the typed getters still index the local list.
 */
package im.xinda.youdu.ui.adapter.base

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.adapter.items.ListFileItem
import im.xinda.youdu.ui.adapter.items.ListButtonItem
import im.xinda.youdu.ui.adapter.items.ListHeadItem
import im.xinda.youdu.ui.adapter.items.ListTextItem
import im.xinda.youdu.ui.adapter.items.TagItem
import im.xinda.youdu.utils.ResourceUtils

/**
 * 封装后的Item列表
 */
class ItemList(val items: MutableList<Item> = ArrayList()) {
    private var tips: String = ""

    var title: String = ""
        private set

    private var spanCount: Int = -1

    private var gapSize: Int = -1

    private var groupHelper: ItemGroupHelper? = null

    fun setTips(tips: String): ItemList {
        this.tips = tips
        return this
    }

    fun getTips(): String {
        return this.tips
    }

    fun setSpanCount(spanCount: Int): ItemList {
        this.spanCount = spanCount
        return this
    }

    fun getSpanCount(): Int {
        return this.spanCount
    }

    fun setGapSize(gapSize: Int): ItemList {
        this.gapSize = gapSize
        return this
    }

    fun getGapSize(): Int {
        return this.gapSize
    }

    fun getGroupHelper(): ItemGroupHelper? {
        return groupHelper
    }

    fun setGroupHelper(groupHelper: ItemGroupHelper): ItemList {
        this.groupHelper = groupHelper
        return this
    }

    /**
     * This is true only when a helper is set and its getAdapter returns non-null. A helper that
     * supplies only a header or footer gives false.
     */
    fun hasGroupHelper(): Boolean = this.groupHelper?.getAdapter() != null

    val itemCount: Int get() {
        return groupHelper?.getAdapter()?.itemCount ?: items.size
    }

    fun getItem(index: Int): Item {
        return items[index]
    }

    fun removeItem(index: Int) {
        items.removeAt(index)
    }

    /**
     * Returns the first item whose tag matches, or null when none does. Any later items with the
     * same tag are never found.
     */
    fun findItemByTag(tag: String): Item? {
        items.let {
            return it.firstOrNull { it.tag == tag }
        }
    }

    /**
     * Throws ClassCastException when the item at index is not a ListButtonItem, and
     * IndexOutOfBoundsException when index is out of range.
     */
    fun getListButtonItem(index: Int): ListButtonItem {
        return items[index] as ListButtonItem
    }

    fun getListTextItem(index: Int): ListTextItem {
        return items[index] as ListTextItem
    }

    fun addItem(item: Item): ItemList {
        return addItem(item, -1)
    }

    /**
     * -1 appends at the end. Any other value goes to MutableList.add, which throws if it lies
     * outside 0..items.size.
     */
    fun addItem(item: Item, index: Int): ItemList {
        if (index != -1) {
            this.items.add(index, item)
        } else {
            this.items.add(item)
        }

        return this
    }

    fun addTextItem(tag: String, index: Int = -1): ItemList {
        return addItem(ListTextItem.TextItemBuilder(tag).build(), index)
    }

    fun addTagItem(tag: String): ItemList {
        this.items.add(TagItem(tag))
        return this
    }

    fun addCheckItem(tag: String, enable: Boolean = false): ItemList {
        return addItem(ListButtonItem.Builder(tag).setChecked(enable).build())
    }

    fun addCheckItemAt(tag: String, index: Int, enable: Boolean): ItemList {
        // index is passed to the builder's setSize, not used as an insert position, so the item is
        // always appended.
        return addItem(ListButtonItem.Builder(tag).setChecked(enable).setSize(index).build())
    }

    fun addHeadItem(url: Long): ItemList {
        this.items.add(ListHeadItem(ResourceUtils.getString(R.string.head), url))
        return this
    }

    fun addSizedItem(tag: String, size: String, index: Int): ItemList {
        this.items.add(ListFileItem.Builder(tag, size).setSize(index).build())
        return this
    }
}
