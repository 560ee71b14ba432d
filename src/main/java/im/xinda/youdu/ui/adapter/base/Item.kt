/*
 * Holds the display state of one list row: enabled, selected, visible, expanded and clickable
 * flags, a tag, a size and a layout Type. Setting isEnabled also overwrites isClickable.
 */
package im.xinda.youdu.ui.adapter.base

/**
 * 项目列表的 Item
 */
open class Item {

    /**
     * type 用来区分item所对应的版面，需要视情况更新
     */
    enum class Type {
        MiddleText, //中间位置显示文字
        Text,
        Head,
        Button,
        Login,
        UserDepartment, // 包含用户姓名和所在部门名字的用户列表中
        Announcement,
        File
    }

    /**
     * enabled 表示是否可用，设置时同时更新 clickable
     *
     * visible 表示是否可见
     */
    var isEnabled: Boolean = true
        set(value) {
            field = value
            isClickable = value
        }
    var isSelected: Boolean = false
    var isVisible: Boolean = true
    var isExpanded: Boolean = false
    var isClickable: Boolean

    var tag: String
    var size: Int = 0
    var type: Type = Type.Text

    constructor(tag: String, clickable: Boolean = true, enable: Boolean = true) {
        this.tag = tag
        this.isEnabled = enable
        // This is assigned after isEnabled so that the explicit clickable argument wins. Item(tag,
        // clickable = false) ends up enabled but not clickable.
        this.isClickable = clickable
    }
}
