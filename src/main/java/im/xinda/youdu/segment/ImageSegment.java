/*
 * An image file message segment with content type IMAGE.
 */
package im.xinda.youdu.segment;

public class ImageSegment extends FileSegment {

	public ImageSegment() {
		super(ContentType.IMAGE);
	}
}
