package im.xinda.youdu.model

import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.storage.DataManager
import im.xinda.youdu.storage.UserAccountInfo

class AppModelManager2(config: UserAccountInfo) : AppModelManager() {

    /**
     * Each assignment stores a new UserAccountInfo. The setter hands dataManager the value that
     * was passed in, not that new object.
     */
    var accountInfo = UserAccountInfo(config)
        set(value) {
            field = UserAccountInfo(value)
            dataManager.setConfig(value)
        }

    /**
     * Property initialisers run in declaration order, so accountInfo is already set here.
     * Initialisation bypasses the setter.
     */
    val dataManager = DataManager(accountInfo)

    /**
     * Every model is built on first access and receives this manager. Kotlin's lazy is
     * synchronized by default, so each is created once.
     */
    override val orgModel: DepartmentModel by lazy {
        OrgTreeManager(this)
    }

    override val sessionModel: ChatModel by lazy {
        SessionManager(this)
    }

    override val chatModel: UserStateModel by lazy {
        UserStateModelImpl(this)
    }

    override val messageModel: MessageModel by lazy {
        MessageModel2(this)
    }

    override val groupModel: UpgradeModel by lazy {
        UpgradeModelImpl(this)
    }

    override val onlineStatusModel: ContactModel by lazy {
        SearchModel(this)
    }

    override val fileModel: AppModel by lazy {
        ClientDataModel(this)
    }

    override val notificationModel: BaseHotListModel by lazy {
        HotListModel(this)
    }

    override val cacheModel: ConfigModel by lazy {
        ConfigModelImpl(this)
    }

    /**
     * Exposes the concrete type. fileDataModelBase returns this same instance typed as
     * FileDataModel.
     */
    val fileDataModel: AttachmentManager by lazy {
        AttachmentManager(this)
    }

    override val fileDataModelBase: FileDataModel
        get() = fileDataModel

    override val vibrationModel: ClientHelper by lazy {
        ClientHelperImpl(this)
    }

    override val attachmentModel: AvatarCache by lazy {
        AvatarLoader(this)
    }

    override val uploadModel: YDUploadModel by lazy {
        OrgConfig(this)
    }

    override val agoraModelHolder: MessageStore by lazy {
        AssistantModel(this)
    }

    override val pushModel: CacheModel by lazy {
        AssistantHelper(this)
    }

    /**
     * Same pattern as fileDataModel: pushEventHandlerBase returns this instance under the base
     * type.
     */
    val pushEventHandler: PushEventHandler by lazy {
        PushEventHandler(this)
    }

    override val pushEventHandlerBase: PushEventHandlerBase
        get() = pushEventHandler

    override val agoraModel: AgoraModel by lazy {
        AgoraModel(this)
    }
    override val userAccountInfo: UserAccountInfo
        get() = accountInfo

    override fun getPath(id: FileUtils.PathType): String {
        val result = dataManager.getFileDirectory(id)
        return result
    }

    override fun isDatabaseReady(): Boolean {
        // Reads the current user session's DataManager, not this instance's dataManager property.
        val dataManager = AppSessionManager.getUserSession().dataManager
        // Ready only when all four databases are open; any closed one gives false.
        if (dataManager.sessionSQLiteManager.isDbOpen) {
            if (dataManager.messageSQLiteManager.isDbOpen) {
                if (dataManager.orgDataSQLiteManager.isOrgDbOpened) {
                    if (dataManager.orgDataSQLiteManager.isLocalDbOpened) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
