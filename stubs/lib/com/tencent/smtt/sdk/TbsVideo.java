/*
 * Stand-in for Tencent TBS (X5) TbsVideo (the served TBS SDK tries to download its browser core
 * from the vendor's servers, which this host neither allows nor needs). The X5 player is not here:
 * canUseTbsPlayer() answers false, so the app plays videos its other ways.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class TbsVideo {

    public static boolean canUseTbsPlayer(Context context) {
        return false;
    }

    /** Not reached while canUseTbsPlayer() is false; there is no X5 player to start. */
    public static void openVideo(Context context, String videoPath) {
    }
}
