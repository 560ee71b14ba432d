package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.jgapi.ApiCallback;
import im.xinda.youdu.jgapi.PlatformApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for the native statics of Api: CreateApi hands out a StandInApi
 * bound to the in-process StandInServer, SetCloudDnsAddress gives that server the address the
 * app's settings name.
 */
@Implements(Api.class)
public class ShadowApi {

    @Implementation
    protected static Api CreateApi(PlatformApi compat, ApiCallback cb) {
        return new StandInApi(StandInServer.get(), compat, cb);
    }

    @Implementation
    protected static void SetCloudDnsAddress(String dnsAddr, String govAddr, int port) {
        StandInServer.get().setAddress(dnsAddr, govAddr, port);
    }
}
