/*
 * Stand-in for the vendor's call-engine wrapper (not published anywhere; the first commit imports
 * it from agora.voip.engine, the same wrapper as media.rtc.engine). The codes of the call actions
 * in AgoraModel.Action's order: invite, refuse, join, leave, type change, time out.
 */
package media.rtc.engine;

public final class CallActionType {

    public static final int[] codes = {0, 1, 2, 3, 4, 5};

    private CallActionType() {
    }
}
