/*
 * Stand-in for AMap's search service (search 9.7.1 is served, but every search asks the vendor's servers, which no
 * run here may reach). The places it knows come from the setting amap.places, a system property of the form
 * "title|address|latitude,longitude;..." (e.g. "Tiananmen|Dongcheng, Beijing|39.9087,116.3975"); the searches
 * (GeocodeSearch, Inputtips) look in them.
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

public final class Places {
    public static final String SETTING = "amap.places";

    private Places() {
    }

    /** The places of the setting, in its order; malformed entries are left out. */
    public static List<PoiItem> all() {
        List<PoiItem> out = new ArrayList<>();
        String setting = System.getProperty(SETTING, "");
        for (String entry : setting.split(";")) {
            String[] f = entry.split("\\|");
            if (f.length != 3) continue;
            String[] at = f[2].split(",");
            try {
                LatLonPoint point = new LatLonPoint(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
                out.add(new PoiItem(f[0].trim(), point, f[0].trim(), f[1].trim()));
            } catch (RuntimeException e) {
                // not a place
            }
        }
        return out;
    }

    /** Metres between two points on the earth. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double p1 = Math.toRadians(a.getLatitude()), p2 = Math.toRadians(b.getLatitude());
        double dp = p2 - p1, dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
