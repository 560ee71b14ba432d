/*
 * Maps each server call the client makes to a fixed path string, with one enum constant per call
 * and related calls grouped in one enum. Every group implements EndpointUrl, so code that builds a
 * request can take a constant from any group through that one interface and read its path with
 * getUrl(). Each constant keeps its path in a final field set by its constructor, so paths never
 * change at run time and the groups share no state. Every path starts with "/v3/" and carries no
 * scheme or host; Message.State and RCA.File nest a sub-group inside a group.
 */
package im.xinda.youdu.model;

/**
 * Endpoints of the IM server and its side services, grouped by module. Each value is the URL path
 * that CipherHttp / RedirectHttp is created with.
 */
public class YDURL {

    /**
     * The one method each endpoint enum provides, so a parameter typed EndpointUrl accepts
     * Message.Send, Session.List or a constant of any other group alike.
     */
    public interface EndpointUrl {
        String getUrl();
    }

    /**
     * Message calls, all under "/v3/api/jgmsg/". Several groups reuse constant names such as List,
     * Send, Set, Expand, UserList and UserDetail, so statically importing two groups makes the
     * simple name ambiguous; write the group name, as in Message.List or Session.List.
     */
    public enum Message implements EndpointUrl {
        Send("/v3/api/jgmsg/send"),
        SendAt("/v3/api/jgmsg/send.at"),
        SendApp("/v3/api/jgmsg/send.app"),
        SendSms("/v3/api/jgmsg/send.sms"),
        List("/v3/api/jgmsg/list"),
        LastList("/v3/api/jgmsg/last.list"),
        ReadSet("/v3/api/jgmsg/read.set"),
        RevocationMessage("/v3/api/jgmsg/revoke"),
        EventGet("/v3/api/jgmsg/event.get"),
        EventRead("/v3/api/jgmsg/event.read"),
        ReceiptStatus("/v3/api/jgmsg/receipt.status"),
        ReceiptMultiSet("/v3/api/jgmsg/receipt.multi.set"),
        ReceiptNew("/v3/api/jgmsg/receipt.new"),
        TipsLower("/v3/api/jgmsg/tips.lower");

        /**
         * Set once by the constructor; since each enum constant exists once per process, each
         * constant has exactly one path for the process's whole life.
         */
        private final String url;

        Message(String url) {
            this.url = url;
        }

        /**
         * Returns the stored path unchanged; for example, Message.ReadSet.getUrl() gives
         * "/v3/api/jgmsg/read.set".
         */
        @Override
        public String getUrl() {
            return url;
        }

        /**
         * State calls are written Message.State.Single, Message.State.Multi and Message.State.Set,
         * and their paths stay under "/v3/api/jgmsg/". Because State is a separate enum,
         * Message.values() returns only the fourteen Message constants and leaves these three out.
         */
        public enum State implements EndpointUrl {
            Single("/v3/api/jgmsg/state.get"),
            Multi("/v3/api/jgmsg/state.multi.get"),
            Set("/v3/api/jgmsg/state.set");

            private final String url;

            State(String url) {
                this.url = url;
            }

            @Override
            public String getUrl() {
                return url;
            }
        }
    }

    /**
     * Session calls, all under "/v3/api/jgsession/". VOIP also has a constant named Session, which
     * is a different thing with a "/v3/api/jgvoip/" path.
     */
    public enum Session implements EndpointUrl {
        CreateSingle("/v3/api/jgsession/create.single"),
        CreateMulti("/v3/api/jgsession/create.multi"),
        CreateAppSession("/v3/api/jgsession/create.app"),
        List("/v3/api/jgsession/list"),
        Exit("/v3/api/jgsession/exit"),
        Destroy("/v3/api/jgsession/destroy"),
        Remove("/v3/api/jgsession/remove"),
        MemberUpdated("/v3/api/jgsession/member.update"),
        TitleUpdated("/v3/api/jgsession/title.update"),
        UpdateAdmin("/v3/api/jgsession/admin.update"),
        UpdateRight("/v3/api/jgsession/right.update"),
        UnreadSnippet("/v3/api/jgsession/unread.snippet"),
        HistorySnippet("/v3/api/jgsession/history.snippet");

        private final String url;

        Session(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Organization and RCA both define Expand, UserList and UserDetail with the same endings but
     * different prefixes, "jgorg" here and "jgrca" there. Taking the constant from the wrong group
     * sends the request to the other service's path.
     */
    public enum Organization implements EndpointUrl {
        UserList("/v3/api/jgorg/user.list"),
        UserDetail("/v3/api/jgorg/user.detail"),
        UserUpdate("/v3/api/jgorg/user.update"),
        Expand("/v3/api/jgorg/dept.expand"),
        EnterpriseName("/v3/api/jgorg/ent.name"),
        AuthUpdate("/v3/api/jgorg/auth.update"),
        SignatureList("/v3/api/jgorg/signature.list"),
        SignatureSet("/v3/api/jgorg/signature.set"),
        DBFileIdGet("/v3/api/jgorg/db.fileid.get"),
        DBFileCheck("/v3/api/jgorg/db.file.check");

        private final String url;

        Organization(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * RCA calls, all under "/v3/api/jgrca/", covering departments, users, messages and sessions.
     */
    public enum RCA implements EndpointUrl {
        Expand("/v3/api/jgrca/dept.expand"),
        UserList("/v3/api/jgrca/user.list"),
        UserDetail("/v3/api/jgrca/user.detail"),
        List("/v3/api/jgrca/ent.list"),
        MessageSend("/v3/api/jgrca/msg.send"),
        MessageRecall("/v3/api/jgrca/msg.recall"),
        SessionOpen("/v3/api/jgrca/session.open"),
        SessionUpdate("/v3/api/jgrca/session.update"),
        SessionExit("/v3/api/jgrca/session.exit"),
        SessionDestroy("/v3/api/jgrca/session.destroy");

        private final String url;

        RCA(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }

        /**
         * Inside RCA the simple name File means this enum, so java.io.File needs its full name
         * within RCA. RCA.values() does not include Search.
         */
        public enum File implements EndpointUrl {
            Search("/v3/api/jgrca/file.search");

            private final String url;

            File(String url) {
                this.url = url;
            }

            @Override
            public String getUrl() {
                return url;
            }
        }
    }

    /**
     * This group has only the Org path. Avatar and Assistant keep their own download paths.
     */
    public enum Download implements EndpointUrl {
        Org("/v3/api/jgfile/download.org");

        private final String url;

        Download(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Small and large avatars are fetched from separate paths, DownloadSmall and DownloadLarge,
     * instead of one path with a size.
     */
    public enum Avatar implements EndpointUrl {
        Upload("/v3/api/jgavatar/upload"),
        DownloadSmall("/v3/api/jgavatar/download.small"),
        DownloadLarge("/v3/api/jgavatar/download.large"),
        UserFileIdList("/v3/api/jgavatar/user.fileid.list"),
        GetSessionFileId("/v3/api/jgavatar/session.fileid.get"),
        Switch("/v3/api/jgavatar/switch");

        private final String url;

        Avatar(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum SessionSpace implements EndpointUrl {
        MoveTo("/v3/api/jgspace/move.to");

        private final String url;

        SessionSpace(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * These constants use upper-case names, unlike most groups, but each works the same way
     * through getUrl(); all four paths are under "/v3/api/jgqiniu/".
     */
    public enum QINIUUPLOAD implements EndpointUrl {
        UPLOAD_API_TYPE("/v3/api/jgqiniu/upload.type"),
        QINIU_UPLOAD_TOKEN("/v3/api/jgqiniu/upload.token"),
        QINIU_UPLOAD_RECORD("/v3/api/jgqiniu/upload.record"),
        QINIU_GET_DOWNLOAD_URL("/v3/api/jgqiniu/download.url");

        private final String url;

        QINIUUPLOAD(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Setting calls under "/v3/api/jginfo/". Setting.Set differs from Message.State.Set; the group
     * name decides the path.
     */
    public enum Setting implements EndpointUrl {
        Get("/v3/api/jginfo/setting.get"),
        Set("/v3/api/jginfo/setting.set"),
        Check("/v3/api/jginfo/setting.check"),
        LanguageSet("/v3/api/jginfo/language.set"),
        CommonConfig("/v3/api/jginfo/get.common.cfg"),
        KeyValueGet("/v3/api/jginfo/kv.get"),
        KeyValueSet("/v3/api/jginfo/kv.set"),
        IMG_AUTO_DOWNLOAD_SIZE("/v3/api/jginfo/img.auto.download.size");

        private final String url;

        Setting(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Security calls under "/v3/api/jgsecurity/". DeviceWipe and DeviceWiped are separate paths
     * whose names differ by one letter.
     */
    public enum Security implements EndpointUrl {
        DeviceList("/v3/api/jgsecurity/device.list"),
        DeviceWipe("/v3/api/jgsecurity/device.wipe"),
        DeviceWiped("/v3/api/jgsecurity/device.wiped"),
        WIPELIST("/v3/api/jgsecurity/wipe.list");

        private final String url;

        Security(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * VOIP calls, all under "/v3/api/jgvoip/". The room actions create, join, leave, info and mine
     * each have their own path.
     */
    public enum VOIP implements EndpointUrl {
        Config("/v3/api/jgvoip/config"),
        Session("/v3/api/jgvoip/session"),
        CreateRoom("/v3/api/jgvoip/room.create"),
        JoinRoom("/v3/api/jgvoip/room.join"),
        LeaveRoom("/v3/api/jgvoip/room.leave"),
        GetRoomInfo("/v3/api/jgvoip/room.info"),
        MyRoom("/v3/api/jgvoip/room.mine"),
        ChangeType("/v3/api/jgvoip/change.type");

        private final String url;

        VOIP(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum Upgrade implements EndpointUrl {
        Info("/v3/api/jgupgrade/info"),
        ServerInfo("/v3/api/jgupgrade/server.info");

        private final String url;

        Upgrade(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * Has only the Set path, under "/v3/api/jgpush/".
     */
    public enum Token implements EndpointUrl {
        Set("/v3/api/jgpush/token.set");

        private final String url;

        Token(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum QRCode implements EndpointUrl {
        Scan("/v3/api/jgqrcode/scan"),
        Confirm("/v3/api/jgqrcode/confirm");

        private final String url;

        QRCode(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum Invitation implements EndpointUrl {
        INVITATION_GET("/v3/api/jginvite/get"),
        INVITE_SMSSEND("/v3/api/jginvite/sms.send");

        private final String url;

        Invitation(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum Assistant implements EndpointUrl {
        SignIn("/v3/api/jghelper/sign.in"),
        SessionInfo("/v3/api/jghelper/session.info"),
        MessageList("/v3/api/jghelper/msg.list"),
        HasRead("/v3/api/jghelper/read.set"),
        Send("/v3/api/jghelper/send"),
        SendExtend("/v3/api/jghelper/send.extend"),
        UploadImage("/v3/api/jghelper/upload.image"),
        UploadLog("/v3/api/jghelper/upload.log"),
        Download("/v3/api/jghelper/download"),
        FeedBack("/v3/api/jghelper/feedback");

        private final String url;

        Assistant(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    public enum AppSession implements EndpointUrl {
        GetArticle("/v3/api/jgapp/article.get"),
        ButtonClick("/v3/api/jgapp/button.click");

        private final String url;

        AppSession(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /**
     * The only two paths outside "/v3/api/"; they point to pages ending in ".html" instead of API
     * calls.
     */
    public enum Html implements EndpointUrl {
        FaqIndex("/v3/html/faq/index.html"),
        App("/v3/html/app/index.html");

        private final String url;

        Html(String url) {
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }
}
