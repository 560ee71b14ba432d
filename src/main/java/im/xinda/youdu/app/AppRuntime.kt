package im.xinda.youdu.app

import android.app.Application
import android.content.Context
import im.xinda.youdu.item.WipeInfo
import im.xinda.youdu.model.AppModelManager2
import im.xinda.youdu.model.AppSessionManager
import im.xinda.youdu.utils.Callback

/**
 * The application's runtime: the context, the per-account model registry and the handlers the UI
 * registers. The static side lives in the companion, so that Java reaches it as
 * AppRuntime.getModelManager(), AppRuntime.Companion.getModelManager(), AppRuntime.INSTANCE or
 * AppRuntime.instance, and Kotlin as AppRuntime.modelManager or AppRuntime.instance.modelManager.
 */
class AppRuntime private constructor() {

    private var appContext: Context? = null

    private var navigationBridge: AppEventListener? = null
    private var loginHandler: LoginHandler? = null
    private var imageLoader: ImageLoader2? = null
    private var itemViewBinder: ItemViewBinder? = null
    private var appDataProvider: AppDataProvider? = null

    var chatHandler: NotificationCallback? = null

    val context: Context
        @JvmName("contextOf") get() = appContext!!

    val modelManager: AppModelManager2
        @JvmName("modelManagerOf") get() = AppSessionManager.getUserSession()

    @JvmName("modelManagerOfInstance")
    fun getModelManager(): AppModelManager2 = modelManager

    /**
     * Called once from Application.onCreate in the main process. The bridge and context must be
     * set before the models start, since they read both.
     */
    fun init(app: Application, bridge: AppBridge) {
        appImpl = bridge
        appContext = app.applicationContext ?: app
        AppSessionManager.getInstance().onAppCreate(app)
    }

    fun getAppImpl(): AppBridge? = appImpl

    /** An activity was created: binds the last authed account if none is bound yet. */
    fun destroyModel() {
        AppSessionManager.wipeCheckIfAuthed()
    }

    /** An activity resumed: replays a pending kickout or login failure and resumes the models. */
    fun release() {
        AppSessionManager.getInstance().restoreState()
    }

    /** The app went to the background (or came back). */
    fun initModel(context: Context, background: Boolean) {
        AppSessionManager.getInstance().setRunningInBackground(context, background)
    }

    /**
     * Before the login that follows a logout by the server: carries out a wipe of this device that
     * another client asked for (the wipe list), and drops the per-account models.
     */
    fun stopModel() {
        AppSessionManager.getInstance().checkWipeInfo()
        AppSessionManager.clearSessions()
    }

    fun wipeData(wipeInfos: List<WipeInfo>, callback: Callback<Boolean>?) {
        AppSessionManager.getInstance().wipeUsers(wipeInfos, callback)
    }

    fun getNavigationBridge(): AppEventListener? = navigationBridge

    fun setNavigationBridge(bridge: AppEventListener?) {
        navigationBridge = bridge
    }

    fun getLoginHandler(): LoginHandler? = loginHandler

    fun setLoginHandler(handler: LoginHandler?) {
        loginHandler = handler
    }

    fun getImageLoader(): ImageLoader2? = imageLoader

    fun setImageLoader(loader: ImageLoader2?) {
        imageLoader = loader
    }

    fun getItemViewBinder(): ItemViewBinder? = itemViewBinder

    fun setItemViewBinder(binder: ItemViewBinder?) {
        itemViewBinder = binder
    }

    fun getAppDataProvider(): AppDataProvider? = appDataProvider

    fun setAppDataProvider(provider: AppDataProvider?) {
        appDataProvider = provider
    }

    companion object {
        @JvmField
        val instance = AppRuntime()

        @JvmField
        val INSTANCE = instance

        @JvmField
        var appImpl: AppBridge? = null

        @JvmStatic
        fun getInstance(): AppRuntime = instance

        @JvmStatic
        fun getModelManager(): AppModelManager2 = instance.modelManager

        @JvmStatic
        fun getContext(): Context = instance.context

        val modelManager: AppModelManager2
            @JvmName("modelManagerOf") get() = instance.modelManager
    }
}
