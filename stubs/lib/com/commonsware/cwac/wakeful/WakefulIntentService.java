/*
 * Stand-in for cwac-wakeful's WakefulIntentService (com.commonsware.cwac:wakeful is not served).
 * Only what the app uses: the name constructor and doWakefulWork, handed on to IntentService.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Intent;

public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        doWakefulWork(intent);
    }
}
