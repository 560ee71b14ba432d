/*
 * Stand-in for AMap's input tips (see com.amap.api.services.core.Places): the places whose title or address holds
 * the keyword, reported on the main thread.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.Places;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int code);
    }

    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        // City and cityLimit are ignored, and matching is a plain substring test on the configured
        // places, unlike the real server search.
        String key = query.getKeyword();
        for (PoiItem poi : Places.all()) {
            if (poi.getTitle().contains(key) || poi.getSnippet().contains(key))
                tips.add(new Tip(poi.getTitle(), poi.getSnippet(), poi.getLatLonPoint()));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
