/*
 * Holds one account's model objects and its DataManager. Each model is created lazily on first
 * access and receives this manager, so the models reach each other and the storage layer through
 * it. Setting accountInfo stores a copy and pushes the new value to dataManager. isDatabaseReady
 * does not check this instance's dataManager; it checks the one belonging to the session returned
 * by AppSessionManager.getUserSession().
 */
package im.xinda.youdu.model

import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.storage.DataManager
import im.xinda.youdu.storage.UserAccountInfo

class AppModelManager2(config: UserAccountInfo) : AppModelManager() {

    /**
     * The initializer copies config directly and does not run the setter.
     */
    var accountInfo = UserAccountInfo(config)
        set(value) {
            field = UserAccountInfo(value)
            // dataManager receives the caller's object, while the field keeps its own copy.
            dataManager.setConfig(value)
        }

    /**
     * Declared after accountInfo, so it is built from the copied account info.
     */
    val dataManager = DataManager(accountInfo)

    override val orgModel: OrgTreeManager by lazy {
        OrgTreeManager(this)
    }

    override val sessionModel: SessionManager by lazy {
        SessionManager(this)
    }

    override val chatModel: UserStateModelImpl by lazy {
        UserStateModelImpl(this)
    }

    override val messageModel: MessageModel2 by lazy {
        MessageModel2(this)
    }

    override val groupModel: UpgradeModelImpl by lazy {
        UpgradeModelImpl(this)
    }

    override val onlineStatusModel: SearchModel by lazy {
        SearchModel(this)
    }

    override val fileModel: ClientDataModel by lazy {
        ClientDataModel(this)
    }

    override val notificationModel: HotListModel by lazy {
        HotListModel(this)
    }

    override val cacheModel: ConfigModelImpl by lazy {
        ConfigModelImpl(this)
    }

    val fileDataModel: AttachmentManager by lazy {
        AttachmentManager(this)
    }

    /**
     * Returns the same lazily created AttachmentManager under the base type, so only one instance
     * exists.
     */
    override val fileDataModelBase: FileDataModel
        get() = fileDataModel

    override val vibrationModel: ClientHelperImpl by lazy {
        ClientHelperImpl(this)
    }

    override val attachmentModel: AvatarLoader by lazy {
        AvatarLoader(this)
    }

    override val uploadModel: OrgConfig by lazy {
        OrgConfig(this)
    }

    override val assistantModel: AssistantModel by lazy {
        AssistantModel(this)
    }

    override val assistantHelper: AssistantHelper by lazy {
        AssistantHelper(this)
    }

    val pushEventHandler: PushEventHandler by lazy {
        PushEventHandler(this)
    }

    /**
     * Exposes the single lazy PushEventHandler under its base type.
     */
    override val pushEventHandlerBase: PushEventHandlerBase
        get() = pushEventHandler

    override val agoraModel: AgoraModel by lazy {
        AgoraModel(this)
    }
    override val userAccountInfo: UserAccountInfo
        get() = accountInfo

    override fun getPath(id: FileUtils.PathType): String {
        val result = dataManager.getPath(id)
        return result
    }

    override fun isDatabaseReady(): Boolean {
        // This local shadows the property, so the checks apply to the current user session's
        // stores.
        val dataManager = AppSessionManager.getUserSession().dataManager
        // Returns true only when all four stores report open, and stops at the first one that is
        // closed.
        if (dataManager.sessionStore.isDbOpen) {
            if (dataManager.memberStore.isDbOpen) {
                if (dataManager.orgStore.isOrgDbOpened) {
                    if (dataManager.orgStore.isLocalDbOpened) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
