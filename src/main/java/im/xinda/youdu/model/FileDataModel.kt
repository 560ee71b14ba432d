/*
 * Declares the abstract contract for attachment, media and cache file operations. Long-running
 * work such as cleanup, export, size calculation and loading reports its result through a
 * Callback. Name and path resolvers and record lookups return their result directly.
 */
package im.xinda.youdu.model

import android.util.Pair
import im.xinda.youdu.datastructure.tables.Attachment
import im.xinda.youdu.datastructure.tables.ChatMessage
import im.xinda.youdu.item.ChatImageInfo
import im.xinda.youdu.segment.MsgSegmentBase
import im.xinda.youdu.utils.Callback
import im.xinda.youdu.utils.File

abstract class FileDataModel {
    /**
     * The callback is nullable, so callers may start a cleanup without waiting for its result.
     */
    abstract fun cleanupCache(callback: Callback<Pair<Int, Long>>?)

    abstract fun exportMediaList(files: List<String>, callback: Callback<Boolean>?)

    abstract fun calculateCacheSize(callback: Callback<Long>)

    abstract fun prepareShareImages(token: HashSet<String>, callback: Callback<ArrayList<String>>)

    abstract fun loadAttachments(tokens: ArrayList<Pair<String, String>>, callback: Callback<List<Attachment>>)

    abstract fun loadFiles(callback: Callback<List<File>>)

    abstract fun resolveFileName(name: String?, ext: Boolean): String?

    abstract fun resolveFilePath(name: String?, ext: Boolean): Pair<String?, Int>

    abstract fun resolveCachePath(name: String?, ext: Boolean): String?

    abstract fun resolveThumbPath(name: String?, ext: Boolean): String?

    abstract fun findAttachment(name: String): Attachment

    abstract fun exportSingleMedia(name: String, callback: Callback<Boolean>)

    /**
     * Unlike findAttachment, this takes a content type and a thumbnail flag along with the name.
     */
    abstract fun getFileAttachment(name: String?, fileName: String, ext: Boolean, type: MsgSegmentBase.ContentType, thumb: Boolean): Attachment

    abstract fun refreshChangedFile(targetName: String, callback: Callback<Boolean>)

    abstract fun loadImageMessages(path: String, sender: Long, callback: Callback<List<ChatMessage>>?)

    abstract fun loadChatImages(callback: Callback<List<ChatImageInfo>>)

    /**
     * A null result means no record matched the target name.
     */
    abstract fun findSessionRecord(targetName: String?): ChatMessage?

    companion object
}
