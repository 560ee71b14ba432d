/*
 * Interface through which selection code checks, adds and removes keys, reporting each key's state
 * as a Type.
 */
package im.xinda.youdu.ui.helper

interface SelectHelper<T> {
    fun contain(key: T): Type

    fun onSelect(key: T): Boolean

    fun onRemove(key: T): Boolean

    enum class Type {
        No, Selected, Fix
    }
}
