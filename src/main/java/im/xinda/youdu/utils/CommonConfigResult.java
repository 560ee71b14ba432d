package im.xinda.youdu.utils;

/**
 * A value of the server's key-value settings as read locally or fetched: where it came from (or
 * why there is none), its text, its version and when it was cached.
 */
public class CommonConfigResult {
    public enum KeyCommonResult {
        NATIVE_OK, NATIVE_NotExist, HTTP_OK, HTTP_VersionNotChange, HTTP_KeyNotExist, HTTP_Failure
    }

    public final KeyCommonResult keyResult;
    public final String content;
    public final long version;
    public final long cacheTime;

    public CommonConfigResult(KeyCommonResult keyResult, String content, long version, long cacheTime) {
        this.keyResult = keyResult;
        this.content = content;
        this.version = version;
        this.cacheTime = cacheTime;
    }
}
