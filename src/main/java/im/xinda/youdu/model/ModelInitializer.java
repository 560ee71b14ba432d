package im.xinda.youdu.model;

/**
 * Loads what the main screen shows first after a login: the frequent contacts, sessions and
 * departments, and the company banner of the workspace.
 */
public final class ModelInitializer {

    private ModelInitializer() {
    }

    public static void init() {
        AppModelManager2 models = AppSessionManager.getUserSession();
        models.getFileModel().loadFreqData();
        models.getFileModel().loadCompanyBanner();
    }
}
