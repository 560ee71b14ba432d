package im.xinda.youdu.ui.helper;

/**
 * A view holder told when its view joins and leaves the window.
 */
public interface Lifecycle {

    void onAttach();

    void onDetach();
}
