/* Stand-in for AMap's geocode result (see GeocodeSearch): forward geocoding is never asked for. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
