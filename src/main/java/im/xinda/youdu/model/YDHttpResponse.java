/*
 * Wraps the outcome of one native HTTP call so callers can read codes, the parsed JSON body and a
 * user-facing prompt. The constructor records the URL and refuses to run on the main thread;
 * parseResponse then copies every code and the body from the HttpResp, parses the body as JSON,
 * picks a prompt and calls fail on each error path. fail stores the error text that isSuccess
 * checks, and logs the details unless the URL lists the current JSON status code as ignorable.
 * isSuccessful, isValidResponse and isNonJsonResponse read the stored HttpResp directly instead of
 * errorText.
 */
package im.xinda.youdu.model;

import android.os.NetworkOnMainThreadException;
import android.util.SparseBooleanArray;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.AppResources;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class YDHttpResponse {
    /**
     * Maps a request path to JSON status codes that fail() does not log; lookups use the exact url
     * given to the constructor, so only an identical string matches a key.
     */
    private static Map<String,SparseBooleanArray> ignorableCodes = new HashMap<>();
    static {
        SparseBooleanArray uploadDeviceFailArray = new SparseBooleanArray();
        uploadDeviceFailArray.append(6001,true);
        uploadDeviceFailArray.append(6002,true);
        ignorableCodes.put("/v3/api/jginfo/get.common.cfg",uploadDeviceFailArray);

        SparseBooleanArray oldChatExtArray = new SparseBooleanArray();
        oldChatExtArray.append(4,true);
        ignorableCodes.put("/v3/api/jgapp/chatext/get",oldChatExtArray);

    }

    private int sequenceNumber;
    private String requestId;
    private String randomSequence;
    private int cUrlCode;
    private int jsonStatusCode;
    private int errorCode;
    private String errorMessage;
    private String errorText;
    private int statusCode;
    private String responseBody;
    private String url;
    private JSONObject jsonBody;
    private String prompt;
    private HttpResp httpResp;

    /**
     * Every request path creates this object before touching the network, so this throw keeps
     * those calls off the main thread.
     */
    public YDHttpResponse(String url) {
        if(TaskExecutors.isMainThread()){
            throw new NetworkOnMainThreadException();
        }
        this.url = url;
    }

    /**
     * Copies only the body and error fields; jsonStatusCode, statusCode and cUrlCode keep their
     * current values, and errorText is not touched.
     */
    public void setHttpResp(HttpResp httpResp) {
        this.httpResp = httpResp;
        this.responseBody = httpResp.Body();
        this.errorCode = httpResp.ErrorCode();
        this.errorMessage = httpResp.ErrorMessage();
    }

    /**
     * A response on which neither parseResponse nor fail ran counts as successful here, because
     * errorText is still null and jsonStatusCode is still 0.
     */
    public boolean isSuccess( ) {
        // errorText: 用户请求失败, 包括: body是空; json解析异常; statusCode错误
        // jsonStatusCode: 服务器返回请求失败
        return (errorText ==  null || errorText.length() == 0) && jsonStatusCode == 0;
    }

    public int getJsonStatusCode() {
        return jsonStatusCode;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setRandomSequence(String randomSequence) {
        this.randomSequence = randomSequence;
    }

    public void setRequestId( String id) {
        this.requestId = id;
    }

    /**
     * All codes are copied before any branch, so fail() can log errorCode and errorMessage, and
     * the ignore lookup can use jsonStatusCode.
     */
    public void parseResponse(HttpResp httpResp) {
        this.httpResp = httpResp;
        this.responseBody = httpResp.Body();
        this.errorCode = httpResp.ErrorCode();
        this.errorMessage = httpResp.ErrorMessage();
        jsonStatusCode = httpResp.JsonStatusCode();
        this.cUrlCode = httpResp.CUrlCode();
        this.statusCode = httpResp.StatusCode();

        // Three outcomes: a non-OK HTTP status, an empty or null body, or a body that gets the
        // JSON status check and parse.
        if (httpResp.IsHttpOk()) {
            if( httpResp.Body() != null && httpResp.Body().length() > 0 ) {

                // errorCode确认
                if( !httpResp.IsJsonStatusCodeOk() ) {
                    // fail() does not return, so parsing below still runs and jsonBody and prompt
                    // are still filled for a non-zero JSON status.
                    fail( HttpError.StatusCodeError);
                }

                // json解析
                try {
                    jsonBody = JSONObject.parseObject(httpResp.Body());
                    // A non-empty prompt from the server wins; the local string for codes 1014 and
                    // 1044 is used only when the server sent none.
                    String prompt = jsonBody.getString("prompt");
                    if (prompt!= null && prompt.length() > 0) {
                        this.prompt = prompt;
                    }else if( jsonStatusCode == 1014 || jsonStatusCode == 1044){
                        this.prompt = ResourceUtils.getString(AppResources.StringRes.fs_not_support_due_to_rtx_running);
                    }
                } catch ( Exception e) {
                    LogUtils.error("YDHttpResponse- " + e);
                    // jsonBody keeps its previous value when parsing throws, which is null on a
                    // fresh response.
                    fail(HttpError.JsonParserError);
                }
            }else {
                fail(HttpError.BodyIsEmpty);
            }
        }else {
            // Example: HTTP 404 sets the server-upgrade prompt and then records HttpRequestFail;
            // any other non-OK status records HttpRequestFail with no prompt.
            if(statusCode == 404){
               this.prompt = ResourceUtils.getString(AppResources.StringRes.server_too_old_please_contact_admin_to_upgrade);
            }
            fail(HttpError.HttpRequestFail );
        }
    }

    public String getPrompt(){
        return prompt;
    }

    /**
     * Setting errorText first makes isSuccess false after any call, whether or not anything is
     * logged.
     */
    public void fail(HttpError error){
        errorText = error.message;
        SparseBooleanArray codeHasLogForUrl = ignorableCodes.get(url);

        // Example: for /v3/api/jginfo/get.common.cfg with jsonStatusCode 6001 nothing is logged;
        // with 6000 the array lookup gives false and both lines are logged.
        if(codeHasLogForUrl == null || !codeHasLogForUrl.get(jsonStatusCode)){
            // Uses the HttpResp body when one is set; otherwise it uses the stored responseBody.
            LogUtils.error("YDHttpResponse:" + url + "," + errorMessage + "," + error.message + "," + errorCode + "," + (httpResp == null ? responseBody : httpResp.Body()));
            LogUtils.error("http request failed with random sequence : " + randomSequence + ", requestId:" + requestId);
        }
    }

    /**
     * Needs an HttpResp, a zero error code, a zero cURL code, an OK HTTP status and an OK JSON
     * status, all read live from the HttpResp.
     */
    public boolean isSuccessful() {
        return httpResp != null
                && httpResp.ErrorCode() == 0
                && httpResp.CUrlCode() == 0
                && httpResp.IsHttpOk()
                && httpResp.IsJsonStatusCodeOk();
    }

    /**
     * True when the transport and HTTP status are fine but the body is not JSON, which the JSON
     * status checks would otherwise treat as failure.
     */
    public boolean isNonJsonResponse () {
        return httpResp != null
                && httpResp.ErrorCode() == 0
                && httpResp.CUrlCode() == 0
                && httpResp.IsHttpOk()
                && !httpResp.IsJsonResponse();
    }

    public boolean isValidResponse () {
        return httpResp != null
                && httpResp.ErrorCode() == 0
                && httpResp.CUrlCode() == 0
                && httpResp.IsHttpOk()
                && httpResp.IsJsonStatusCodeOk();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorText() {
        return errorText;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Prefers the live HttpResp value and falls back to the copied field.
     */
    public int getCUrlCode() {
        if ( httpResp != null )
            return httpResp.CUrlCode();
        else
            return cUrlCode;
    }

    /**
     * Returns -1 when no HttpResp is set, whereas getJsonStatusCode returns the field, which
     * defaults to 0.
     */
    public int getResponseJsonStatusCode(){
        if ( httpResp != null )
            return httpResp.JsonStatusCode();
        else
            return -1;
    }

    /**
     * Requires setHttpResp or parseResponse first; with no HttpResp this throws
     * NullPointerException.
     */
    public String getHeader(String key){
        return httpResp.HeaderForKey(key);
    }

    public JSONObject getJsonBody() {
        return jsonBody;
    }


    /**
     * Each message becomes errorText and appears in the fail() log line.
     */
    public enum HttpError{
        InternalError("unkonw error"), // 内部错误
        CipherHttpIsNull("cipher http is null"),
        RedirectHttpIsNull("redirect http is null"),
        RequestIsNull("request json is null"),
        ConnectTimeOut("connected time out"),
        CallbackIsNull("http callback is null"),
        HttpRequestFail("http request fail"),
        BodyIsEmpty("response body is empty"),
        JsonParserError("parser response body error"),
        StatusCodeError("response status code is not zero"),
        UrlIsNull("url is null");

        private String message;
        HttpError(String message){
            this.message = message;
        }

        public String getErrorString() {
            return message;
        }
    }
}
