/*
 * Plain mutable holder for an attachment's title, url, size, thumbnail and source.
 */
package im.xinda.youdu.item

class AttachmentInfo {
    var title: String? = null
    var url: String? = null
    var size: Long = 0
    var thumbnail: String? = null
    var from: String? = null
}
