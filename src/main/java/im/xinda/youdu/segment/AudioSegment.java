/*
 * An audio file message segment with content type AUDIO.
 */
package im.xinda.youdu.segment;

public class AudioSegment extends FileSegment {

	public AudioSegment() {
		super(ContentType.AUDIO);
	}
}
