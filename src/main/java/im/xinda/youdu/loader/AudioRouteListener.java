package im.xinda.youdu.loader;

/**
 * Told when the sound moves between the earpiece, the speaker and a headset.
 */
public interface AudioRouteListener {
    /**
     * Returns whether the change was acted on.
     */
    boolean onRouteChanged(AudioSpeaker.Mode oldMode, AudioSpeaker.Mode newMode);
}
