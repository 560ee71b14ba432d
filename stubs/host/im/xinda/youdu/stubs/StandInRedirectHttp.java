package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the native redirect HTTP object: a plain or multipart request to one of the side
 * services ("helper", "upgrade", "statisc", "feedback", or a full URL of this server), answered
 * by the in-process StandInServer.
 */
final class StandInRedirectHttp extends RedirectHttp {
    private final StandInServer server;
    private final StandInApi client;
    private final String service;
    private final String path;
    private final String requestId = UUID.randomUUID().toString();
    private final Map<String, String> textParts = new LinkedHashMap<>();
    private final Map<String, String> fileParts = new LinkedHashMap<>();

    StandInRedirectHttp(StandInServer server, StandInApi client, String service, String path) {
        this.server = server;
        this.client = client;
        this.service = service;
        this.path = path;
    }

    private StandInHttpResp precheck() {
        // the upgrade service is asked before login too; a full URL carries the token as a part
        boolean needsAuth = !"upgrade".equals(service) && !"full".equals(service);
        return server.check(client, needsAuth);
    }

    @Override
    public HttpResp Post(String data) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.redirect(client, service, path, data);
    }

    @Override
    public HttpResp PostFile(String data) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.multipart(client, service, path, textParts, fileParts);
    }

    @Override
    public HttpResp DownFile(String name, String path, CipherHttpCallback cb) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.helperDownload(client, textParts, name, path, cb);
    }

    @Override
    public void AddMultiTextPart(String key, String value) {
        textParts.put(key, value);
    }

    @Override
    public void AddMultiFilePart(String key, String path) {
        fileParts.put(key, path);
    }

    @Override
    public String RequestId() {
        return requestId;
    }
}
