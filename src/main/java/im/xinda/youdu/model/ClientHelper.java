/*
 * Declares abstract client operations for login confirmation, server checks, devices, wipes and
 * invitations. It also supplies static helpers that turn a QR image or a server address template
 * into a usable string. decodeQrCode reads an image file and returns the decoded text, or null on
 * any failure. parseServerAddress runs replaceIpPort and then replaceToken, and reports which step
 * failed as a negative code.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import im.xinda.youdu.app.AppRuntime;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.ContactEntry;
import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.map.ImageUtils;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;

import java.util.Hashtable;
import java.util.List;

public abstract class ClientHelper {

    protected ClientHelper() {
    }

    abstract public void confirmQrLogin(int loginType, String uuid, int confirm);

    abstract public Pair<Integer, UserNameInfo> checkServer(String content, boolean isDefault);

    abstract public void sendInvitationSms(List<Long> gids, String content);

    abstract public void setLoading(boolean entered);

    abstract public void saveServer(String content, UserNameInfo userNameInfo);

    abstract public void kickClient(ClientItem clientItem);

    abstract public void fetchActiveClients(boolean skipCache, Callback<List<ClientItem>> callback);

    abstract public void loadWipeInfos(Callback<Pair<Boolean, List<WipeInfo>>>... callbacks);

    abstract public void wipeDevice(String deviceId, Callback<Pair<String, Boolean>> callback);

    abstract public void loadDevices(Callback<List<ContactEntry>>... callbacks);

    abstract public void checkOfflinePasswordRequired(Callback<Boolean> callback);

    abstract public JSONObject getInvitationConfig();

    abstract public void hasEnteredDeviceList(Callback<Boolean> callback);

    abstract public void loadDeviceListTag(Callback<Boolean> callback);

    public static String decodeQrCode(String filePath) {
        // Tells ZXing to read the code's byte payload as UTF-8 text.
        final Hashtable<DecodeHintType, String> HINTS = new Hashtable<DecodeHintType, String>();
        HINTS.put(DecodeHintType.CHARACTER_SET, "utf-8");

        Bitmap picture = null;
        try {
            // A load failure is logged and leaves picture null, which the next check turns into a
            // null result.
            picture = ImageUtils.loadPreviewBitmap(filePath, false);
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }

        if (picture == null)
            return null;

        int picWidth = picture.getWidth();
        int picHeight = picture.getHeight();
        // Holds one ARGB int per pixel, filled row by row with stride picWidth; a 100 by 50 image
        // gives a 5000-entry array.
        int[] pixels = new int[picWidth * picHeight];
        picture.getPixels(pixels, 0, picWidth, 0, 0, picWidth, picHeight);

        RGBLuminanceSource source = new RGBLuminanceSource(
                picture.getWidth(), picture.getHeight(), pixels);
        // HybridBinarizer turns luminance into black and white using local thresholds, so unevenly
        // lit photos can still decode.
        BinaryBitmap bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                source));

        QRCodeReader qrCodeReader = new QRCodeReader();

        try {
            // decode throws when no QR code is found or it cannot be read; each such exception is
            // logged and turned into null.
            return qrCodeReader.decode(bitmap, HINTS).getText();
        } catch (Exception e) {
            LogUtils.error(e.toString());
            return null;
        }
    }

    /**
     * Order matters: the ip:port marker is resolved first, then the token. -502 means
     * replaceIpPort returned null, -501 means replaceToken did, and 0 comes with the rewritten
     * address.
     */
    public static Pair<Integer, String> parseServerAddress(String address) {
        String serverStr = replaceIpPort(address);
        if (serverStr == null)
            return new Pair<Integer, String>(-502, null);
        serverStr = replaceToken(serverStr);
        if (serverStr == null)
            return new Pair<Integer, String>(-501, null);
        return new Pair<Integer, String>(0, serverStr);
    }

    /**
     * Example: for "$ip:port$abc?x=1", ipStr is "abc" and the result is getFullUrl("abc", false)
     * followed by "?x=1", so the marker and anything before it are dropped. Without a marker, or
     * without a later "?", the url comes back unchanged. An empty resolved address gives null.
     */
    public static String replaceIpPort(String url) {
        // ip:port替换
        int ipIdx = url.indexOf("$ip:port$");
        if (ipIdx < 0)
            return url;

        int startIdx = ipIdx + "$ip:port$".length();
        int endIdx = url.indexOf("?", startIdx);
        if (endIdx < 0)
            return url;

        String ipStr = url.substring(startIdx, endIdx);
        String serverStr = ApiManager.getInstance().getFullUrl(ipStr, false);
        if (StringUtils.isEmpty(serverStr))
            return null;

        ipIdx = url.indexOf(ipStr);
        if (ipIdx < 0)
            return null;

        return serverStr + url.substring(ipIdx + ipStr.length(), url.length());
    }


    /**
     * The token search is case-insensitive. A null HTTP token gives null, and each match is
     * replaced by the URL-encoded token.
     */
    public static String replaceToken(String url) {
        if (StringUtils.indexOfIgnoreCase(url, "%24token%24") == -1)
            return url;

        String token = CurrentUser.getInstance().getHttpToken();
        if (token == null)
            return null;

        // Lower-cases every "%24token%24" so "%24TOKEN%24" also matches the case-sensitive contains and
        // replace below. Other text in the url keeps its case.
        url = url.replaceAll("(?i)%24token%24", "%24token%24");
        while(url.contains("%24token%24")) {
            url = url.replace("%24token%24", AppUtils.urlEncode(token));
        }
        return url;
    }
}
