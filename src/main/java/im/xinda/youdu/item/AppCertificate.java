package im.xinda.youdu.item;

import im.xinda.youdu.lib.utils.StringUtils;

/**
 * The voice/video service's app id and certificate that the server hands out.
 */
public class AppCertificate {
    private final String appId;
    private final String certificate;

    public AppCertificate(String appId, String certificate) {
        this.appId = appId;
        this.certificate = certificate;
    }

    public String getAppId() {
        return appId;
    }

    public String getCertificate() {
        return certificate;
    }

    /**
     * Calls can be made only with both parts.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(appId) && !StringUtils.isEmpty(certificate);
    }
}
