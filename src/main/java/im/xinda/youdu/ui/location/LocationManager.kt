/*
 * Drives a single shared AMap location client. start checks location permission and either answers
 * at once with a cached or synthetic fix, or configures and starts the client. locate wraps a
 * Callback in CallbackLocationListener, and stop halts updates. Each request replaces the previous
 * listener and options on the shared client.
 */
package im.xinda.youdu.ui.location

import android.os.Build
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.model.LatLng
import im.xinda.youdu.app.AppRuntime
import im.xinda.youdu.item.LocationInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.task.TaskExecutors
import im.xinda.youdu.ui.chatview.PermissionHelper
import im.xinda.youdu.utils.Callback

object LocationManager {

    /**
     * Built once on first access of this object, using the application context.
     */
    val client: AMapLocationClient = AMapLocationClient(AppRuntime.instance.context)

    /**
     * Written by CallbackLocationListener on each good fix; it stays (0, 0) until one arrives.
     */
    var lastLocation: LatLng = LatLng(0.0, 0.0)
        internal set

    fun start(signIn: Boolean, listener: AMapLocationListener?) {
        LogUtils.info("location:start")
        // On API 23 and later without location permission, no request is made. The listener
        // instead gets the client's last known location, or a fix with error code 1 and "no
        // permissions".
        if(Build.VERSION.SDK_INT >= 23 && !PermissionHelper.hasPermissions(AppRuntime.instance.context, PermissionHelper.phoneLocationPermissions)){
            var loc = client.lastKnownLocation;
            if(loc == null) {
                loc = AMapLocation("Youdu")
                loc.errorCode = 1
                loc.errorInfo = "no permissions"
            }
            listener?.onLocationChanged(loc)
        }
        else {
            requestLocation(signIn, listener)
        }
    }

    /**
     * signIn uses the SDK's SignIn purpose preset. Otherwise the client gives continuous
     * high-accuracy updates every 2000 ms with a 20 s timeout, no cache and mock locations
     * disabled.
     */
    private fun requestLocation(signIn: Boolean, listener: AMapLocationListener?) {
        client.setLocationListener(listener);
        val option = AMapLocationClientOption()

        if(signIn) {
            option.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        }
        else{
            option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            option.httpTimeOut = (20 * 1000).toLong()//设置定位请求超时时间
            option.isOnceLocation = false
            option.isLocationCacheEnable = false
            option.interval = 2000 // 设置定位时间间隔
            option.isMockEnable = false
        }
        // The client is stopped before the new options are set, and StartLocationTask then runs on
        // the global executor.
        client.stopLocation()
        client.setLocationOption(option)
        TaskExecutors.getGlobalExecutor().execute(StartLocationTask())
    }

    fun locate(callback: Callback<Pair<Int, LocationInfo?>>, signIn: Boolean) {
        start(signIn, CallbackLocationListener(callback))
    }

    /**
     * Stops updates but leaves the last listener set on the client.
     */
    fun stop() {
        if (client != null) {
            client.stopLocation()
        }
    }


}
