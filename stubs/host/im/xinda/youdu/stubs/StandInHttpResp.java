package im.xinda.youdu.stubs;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.HttpResp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native HttpResp: one answer of the StandInServer. A JSON answer carries
 * "status":{"code","msg"}; its code is both JsonStatusCode and ErrorCode. A transport failure has
 * no body and a non-zero CUrlCode.
 */
final class StandInHttpResp extends HttpResp {
    private final int statusCode;
    private final String body;
    private final boolean json;
    private final int jsonStatusCode;
    private final int errorCode;
    private final int curlCode;
    private final String errorMessage;
    private final Map<String, String> headers = new HashMap<>();

    private StandInHttpResp(int statusCode, String body, boolean json, int jsonStatusCode,
                            int errorCode, int curlCode, String errorMessage) {
        this.statusCode = statusCode;
        this.body = body;
        this.json = json;
        this.jsonStatusCode = jsonStatusCode;
        this.errorCode = errorCode;
        this.curlCode = curlCode;
        this.errorMessage = errorMessage;
        headers.put("Content-Type", json ? "application/json" : "application/octet-stream");
    }

    static StandInHttpResp json(JSONObject answer) {
        JSONObject status = answer.getJSONObject("status");
        int code = status == null ? 0 : status.getIntValue("code");
        String msg = status == null ? "" : status.getString("msg");
        return new StandInHttpResp(200, answer.toJSONString(), true, code, code, 0, code == 0 ? "" : msg);
    }

    /** A file answer: the body is a short description, the content went to the local file. */
    static StandInHttpResp file(long length) {
        return new StandInHttpResp(200, "file " + length, false, 0, 0, 0, "");
    }

    static StandInHttpResp httpError(int statusCode) {
        return new StandInHttpResp(statusCode, "", false, 0, 0, 0, "http status " + statusCode);
    }

    /** A failure before any HTTP exchange (not logged in, server not reachable, cancelled). */
    static StandInHttpResp transportError(int errorCode, int curlCode, String message) {
        return new StandInHttpResp(0, "", false, 0, errorCode, curlCode, message);
    }

    @Override
    public String Body() {
        return body;
    }

    @Override
    public int ErrorCode() {
        return errorCode;
    }

    @Override
    public String ErrorMessage() {
        return errorMessage;
    }

    @Override
    public int CUrlCode() {
        return curlCode;
    }

    @Override
    public int StatusCode() {
        return statusCode;
    }

    @Override
    public boolean IsHttpOk() {
        return statusCode == 200;
    }

    @Override
    public boolean IsJsonResponse() {
        return json;
    }

    @Override
    public boolean IsJsonStatusCodeOk() {
        return jsonStatusCode == 0;
    }

    @Override
    public int JsonStatusCode() {
        return jsonStatusCode;
    }

    @Override
    public String HeaderForKey(String key) {
        return headers.get(key);
    }
}
