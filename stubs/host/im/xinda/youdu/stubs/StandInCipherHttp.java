package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.HttpResp;

import java.util.UUID;

/**
 * Stand-in for the native encrypted HTTP request object. It is created with the endpoint path and
 * carries its request to the in-process StandInServer; file transfers read and write the local
 * files, decrypting an upload and encrypting a download with the key the app passes.
 * Argument use follows the app's calls: PostFile(localPath, name, contentType, key),
 * PostSessionFile(sessionId, localPath, name, contentType, key),
 * PostVideo(localPath, previewPath, name, contentType, key), DownFile(request, localPath, key).
 */
final class StandInCipherHttp extends CipherHttp {
    private final StandInServer server;
    private final StandInApi client;
    private final String path;
    private final boolean needsAuth;
    private final String requestId = UUID.randomUUID().toString();
    private final String randomSequence = FileCrypto.newKey().substring(0, 16);
    private CipherHttpCallback callback;
    private volatile boolean cancelled;

    StandInCipherHttp(StandInServer server, StandInApi client, String path, boolean needsAuth) {
        this.server = server;
        this.client = client;
        this.path = path;
        this.needsAuth = needsAuth;
    }

    private StandInHttpResp precheck() {
        if (cancelled) {
            return StandInHttpResp.transportError(42, 42, "cancelled");
        }
        return server.check(client, needsAuth);
    }

    @Override
    public HttpResp Post(String data) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.handle(client, path, data);
    }

    /** A request id already answered gets the same answer again, so a retried send is not stored twice. */
    @Override
    public HttpResp PostWithReqId(String data, String id) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.handleOnce(client, path, data, id);
    }

    @Override
    public HttpResp PostWithReqIdIgnoreCache(String data, String id) {
        return Post(data);
    }

    @Override
    public HttpResp PostFile(String name, String data, String type, String tag) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.upload(client, path, name, data, tag, null, null, callback);
    }

    @Override
    public HttpResp PostSessionFile(String name, String data, String type, String path, String tag) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.upload(client, this.path, data, type, tag, name, null, callback);
    }

    @Override
    public HttpResp PostVideo(String name, String data, String type, String path, String tag) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.upload(client, this.path, name, type, tag, null, data, callback);
    }

    @Override
    public HttpResp DownFile(String name, String tag, String data) {
        StandInHttpResp resp = precheck();
        return resp != null ? resp : server.endpoints.download(client, path, name, tag, data, callback, this);
    }

    boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void SetCallback(CipherHttpCallback cb) {
        this.callback = cb;
    }

    @Override
    public void Cancel() {
        cancelled = true;
    }

    @Override
    public String RequestId() {
        return requestId;
    }

    @Override
    public String RandomSequence() {
        return randomSequence;
    }
}
