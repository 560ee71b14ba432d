/*
 * A video file message segment with content type VIDEO.
 */
package im.xinda.youdu.segment;

public class VideoSegment extends FileSegment {

	public VideoSegment() {
		super(ContentType.VIDEO);
	}
}
