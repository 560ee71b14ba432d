/*
 * An EditText that keeps atMsgInfos, the ranges of @-mentions in the text, in step with user
 * edits. A TextWatcher sends each change to onTextDeleted and then onTextInserted. A deletion that
 * touches a mention is widened to remove the whole mention, and later ranges are shifted back. An
 * insertion shifts later ranges forward and drops any mention it splits. isCodeChangeEdittext is
 * set while the view edits its own text, so the watcher does not re-handle those edits.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Pair
import im.xinda.youdu.item.GroupPage
import im.xinda.youdu.utils.EmojiUtil
import im.xinda.youdu.utils.MessageTextParser
import java.util.Collections

class AtEditText : AppCompatEditText {
    /**
     * While true, the watcher ignores every change and atMsgInfos is left untouched.
     */
    var isCodeChangeEdittext = false

    private var cursorPos: Int = 0

    /**
     * When true, multi-character inserts are not scanned for emoji codes.
     */
    private var skipInsertParse = false

    /**
     * For a replacement (before > 0 and count > 0), this holds the number of new characters, so
     * onTextDeleted can step past them in the editable.
     */
    private var insertedCount = 0

    /**
     * The number of characters onTextDeleted removed in front of start while widening to a whole
     * mention. The insert position must move left by this amount.
     */
    private var removedBeforeStart = 0

    constructor(context: Context, attri: AttributeSet?) : super(context, attri) {
        cursorPos = -1
        addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (this@AtEditText.isCodeChangeEdittext)
                    return
                var insertStart = start
                // A replacement is handled as a deletion followed by an insertion. The insertion
                // point moves back if the deletion widened leftward over a mention.
                if (before > 0) {
                    insertedCount = count
                    onTextDeleted(start, before)
                    insertStart = start - removedBeforeStart
                }
                if (count > 0) {
                    onTextInserted(insertStart, count)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    // 处理插入，实时计算@信息
    private fun onTextInserted(start: Int, count: Int): Boolean {
        // The flag is raised because setSelection and renderSpans change the text. Ranges at or
        // after the insert point shift right by count. collectAffectedAts then drops any mention
        // that still spans the insert point, since that mention is now split. The Boolean result
        // is not used by the watcher.
        isCodeChangeEdittext = true
        for (i in 0 until atMsgInfos.size){//如果发生插入，所有后面的at+count，避免与真实位置不匹配
            if (atMsgInfos[i].start >= start){
                atMsgInfos[i].start += count
            }
        }
        collectAffectedAts(start, count)

        // Only multi-character inserts such as a paste are parsed; a single typed character never
        // is. The method ends by putting the cursor at the end of the inserted text.
        if (!skipInsertParse && count > 1) {
            val insertStr = text!!.subSequence(start, start + count).toString()
            renderSpans(insertStr, start)
        }
        //设置到插入文本末尾
        setSelection(start + count)
        isCodeChangeEdittext = false
        return true
    }

    // 只处理删除，实时计算@信息
    private fun onTextDeleted(start: Int, count: Int) {
        // The text is already changed when this runs. Example: a mention at 2 with count 4 covers
        // 2..5, and a backspace at 5 arrives as start 5, count 1. realStart becomes 2 and
        // realCount becomes 6. The first delete is empty, the second removes 2..5,
        // removedBeforeStart becomes 3, and realCount becomes 4, the total removed.
        var realStart = start
        var realCount = count
        removedBeforeStart = 0
        val collectedAtList = collectAffectedAts(start, count)
        if (collectedAtList.isNotEmpty()) {
            isCodeChangeEdittext = true
            // Sorted by start, so the first and last pairs give the outer bounds of all the
            // mentions hit.
            Collections.sort(collectedAtList, { o1, o2 -> o1.first - o2.first })

            realStart = Math.min(realStart, collectedAtList[0].first)
            val end = start + count
            realCount = Math.max(end, collectedAtList[collectedAtList.size - 1].second + 1)
            // Removes whatever tail of a mention lies past the deleted span. The range is offset
            // by insertedCount because, on a replacement, the new text already sits at start.
            editableText.delete(start + insertedCount, realCount - count + insertedCount)
            // Removes the head of a mention that lay in front of start.
            editableText.delete(realStart, start)
            removedBeforeStart = start - realStart
            this.setSelection(realStart)
            realCount -= realStart
            isCodeChangeEdittext = false
        }

        // Later ranges move back by the total removed, including any widened part. The test is >
        // realStart, unlike the >= used for insertion.
        for (i in 0 until atMsgInfos.size){//如果发生删除，所有后面的at-count，避免与真实位置不匹配
            if (atMsgInfos[i].start > realStart){
                atMsgInfos[i].start -= realCount
            }
        }
    }

    // 找出所有被影响的at，并从atMsgInfos中删除
    private fun collectAffectedAts(position: Int, len: Int): ArrayList<Pair<Int, Int>> {
        // A mention is hit if it contains position, contains the last affected index, or lies
        // inside the span. Example: position 4 and len 2 give deleteEnd 5, so a mention at 5 with
        // count 3 (5..7) is hit by the second test. Each hit is removed from atMsgInfos, and --i
        // keeps the index on the next entry.
        var item: GroupPage

        val collectedAtList = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < atMsgInfos.size) {
            item = atMsgInfos[i]
            val start = item.start
            val end = start + item.count - 1
            val deleteEnd = position + len - 1

            if (start <= position && end >= position ||
                    start <= deleteEnd && end >= deleteEnd ||
                    position < start && deleteEnd > end) {
                atMsgInfos.removeAt(i)
                --i
                collectedAtList.add(Pair.create(start, end))
            }
            ++i
        }
        return collectedAtList
    }

    /**
     * 消息中存在emoji的话更新界面
     */
    private fun renderSpans(str: String, offset: Int) {
        // Only text containing "@" or "/:" is parsed. The parser reports span starts relative to
        // str, and offset converts them to positions in the editable. Plain text before each span
        // is written back, and the span itself is replaced by the emoji span for its id.
        if (str.contains("@") || str.contains("/:")) {
            val parser = MessageTextParser()
            var begin = 0
            parser.parse(str, object : MessageTextParser.TextSpanCallback {
                override fun onSpan(start: Int, spanText: String, emojiId: Int) {
                    //写回表情前的普通文本
                    if (start > begin) {
                        editableText.replace(offset + begin, offset + start, str.substring(begin, start))
                    }
                    begin = start + spanText.length
                    //起始值有一个偏移量，这样起始位置为要插入的位置
                    editableText.replace(offset + start, offset + begin, EmojiUtil.getEmojiSpan(context, emojiId))
                }
            })
            // Writes back any plain text after the last span.
            if (begin < str.length) {
                editableText.replace(offset + begin, offset + str.length, str.substring(begin, str.length))
            }
        }
    }

    /**
     * Each entry's start and count are positions in the current text; the edit handlers above
     * rewrite start and remove entries in place.
     */
    val atMsgInfos = ArrayList<GroupPage>()
}
