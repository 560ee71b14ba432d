/*
 * Creates one ApiClientImpl along with the object and returns that same instance from every
 * GetApiClient call.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi.PlatformApi;

/**
 * Platform services handed to Api.CreateApi.
 */
public class PlatformApiImpl extends PlatformApi {
    private final ApiClient apiClient = new ApiClientImpl();

    @Override
    public ApiClient GetApiClient() {
        return apiClient;
    }
}
