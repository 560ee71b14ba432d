/*
 * Tracks a file reference by its fileId and originalFileId plus a pending flag, and converts it to
 * and from a fastjson JSONObject; pending is neither written nor read.
 */
package im.xinda.youdu.item

import com.alibaba.fastjson.JSONObject

class FileRef {
    var pending: Boolean = false
    var fileId: String? = null
    var originalFileId: String? = null

    fun toJson(): JSONObject? {
        // Returns null when both ids are null; otherwise only the non-null ids are written.
        if (fileId == null && originalFileId == null) {
            return null
        }

        val json = JSONObject()
        if (fileId != null) {
            json["fileId"] = fileId
        }
        if (originalFileId != null) {
            json["originalFileId"] = originalFileId
        }

        return json
    }

    companion object Factory {
        fun parse(jsonObject: JSONObject): FileRef? {
            val ref = FileRef()
            // A missing fileId rejects the whole object, and a missing originalFileId falls back
            // to fileId, so a parsed ref always has both ids set.
            if (jsonObject.getString("fileId") == null) {
                return null
            }
            ref.originalFileId = jsonObject.getString("originalFileId")
            ref.fileId = jsonObject.getString("fileId")
            if (ref.originalFileId == null) {
                ref.originalFileId = ref.fileId
            }
            return ref
        }
    }
}
