package im.xinda.youdu.utils;

import android.content.Context;

import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.TextSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a message text into emoji codes and the plain text between them.
 */
public class TextSegmentParser {

	/**
	 * "hi/::)" gives PLAIN_TEXT [0,2) and EMOJI [2,6). At each position the longest emoji code
	 * wins.
	 */
	public List<TextSegment> parseSegments(Context context, String text) {
		List<TextSegment> segments = new ArrayList<>();
		if (text == null) {
			return segments;
		}
		int plainStart = 0;
		int i = 0;
		while (i < text.length()) {
			int length = emojiLengthAt(text, i);
			if (length > 0) {
				if (plainStart < i) {
					segments.add(new TextSegment(MsgSegmentBase.ContentType.PLAIN_TEXT, plainStart, i));
				}
				segments.add(new TextSegment(MsgSegmentBase.ContentType.EMOJI, i, i + length));
				i += length;
				plainStart = i;
			} else {
				i++;
			}
		}
		if (plainStart < text.length()) {
			segments.add(new TextSegment(MsgSegmentBase.ContentType.PLAIN_TEXT, plainStart, text.length()));
		}
		return segments;
	}

	private static int emojiLengthAt(String text, int index) {
		int best = 0;
		for (String code : EmojiUtil.emojiCodes) {
			if (code.length() > best && text.startsWith(code, index)) {
				best = code.length();
			}
		}
		return best;
	}
}
