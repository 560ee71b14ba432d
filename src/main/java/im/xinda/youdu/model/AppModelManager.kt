/*
 * Abstract registry that exposes one model object per area of the account, plus the account info,
 * storage paths and a database readiness check. Concrete subclasses supply each property, so
 * callers read them here without knowing how they are built.
 */
package im.xinda.youdu.model

import im.xinda.youdu.lib.utils.FileUtils
import im.xinda.youdu.storage.UserAccountInfo

/**
 * The per-account model registry. AppModelManager2 builds every model lazily; callers reach it
 * through AppSessionManager.getUserSession() or AppRuntime.getModelManager().
 */
abstract class AppModelManager {
    abstract val orgModel: DepartmentModel
    abstract val sessionModel: ChatModel
    abstract val chatModel: UserStateModel
    abstract val messageModel: MessageModel
    abstract val groupModel: UpgradeModel
    abstract val onlineStatusModel: ContactModel
    abstract val fileModel: AppModel
    abstract val notificationModel: BaseHotListModel
    abstract val cacheModel: ConfigModel
    abstract val fileDataModelBase: FileDataModel
    abstract val vibrationModel: ClientHelper
    abstract val attachmentModel: AvatarCache
    abstract val uploadModel: YDUploadModel
    abstract val assistantModel: MessageStore
    abstract val assistantHelper: CacheModel
    abstract val pushEventHandlerBase: PushEventHandlerBase
    abstract val agoraModel: AgoraModel
    abstract val userAccountInfo: UserAccountInfo

    /**
     * Returns the path string for the given FileUtils path kind; the subclass decides where it
     * points.
     */
    abstract fun getPath(id: FileUtils.PathType): String

    /**
     * True once the account's databases are open.
     */
    abstract fun isDatabaseReady(): Boolean
}
