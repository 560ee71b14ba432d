/*
 * Turns each AMap location callback into a pair of status code and LocationInfo and passes it to
 * the callback. A good fix also updates LocationManager.lastLocation.
 */
package im.xinda.youdu.ui.location

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.model.LatLng
import im.xinda.youdu.item.LocationInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.utils.Callback

internal class CallbackLocationListener(private val callback: Callback<Pair<Int, LocationInfo?>>) : AMapLocationListener {

    override fun onLocationChanged(location: AMapLocation) {
        // An SDK error code of 0 means a fix was obtained, so the fields are copied across.
        if (location.errorCode == 0) {
            LocationManager.lastLocation = LatLng(location.latitude, location.longitude)
            val loc = LocationInfo()
            loc.latitude = location.latitude
            loc.longitude = location.longitude
            loc.accuracy = location.accuracy
            loc.time = location.time
            loc.type = LocationInfo.toType(location.locationType)
            loc.address = location.address
            loc.province = location.province
            loc.city = location.city
            loc.district = location.district
            loc.street = location.street
            loc.streetNum = location.streetNum
            loc.cityCode = location.cityCode
            loc.adCode = location.adCode
            // A fix whose mapped type is Fail falls through to the failure path even with code 0,
            // and is reported as (0, null).
            if (loc.type !== LocationInfo.Type.Fail) {
                callback.onResult(Pair(0, loc))
                return
            }
        }
        // Failures report the SDK error code with a null LocationInfo; the full location is logged
        // only in debug builds.
        callback.onResult(Pair(location.errorCode, null))
        if(LogUtils.isDebugBuild) {
            LogUtils.debug(location.toString())
        }
    }


}
