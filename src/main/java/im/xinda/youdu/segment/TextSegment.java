package im.xinda.youdu.segment;

/**
 * A run of a message text, [start, end), of one kind such as plain text or an emoji code.
 */
public class TextSegment extends MsgSegmentBase {
	private final int start;
	private final int end;

	public TextSegment(ContentType type, int start, int end) {
		super(type);
		this.start = start;
		this.end = end;
	}

	public ContentType getType() {
		return getContentType();
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
