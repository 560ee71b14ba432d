package im.xinda.youdu.ui.chatview;

import im.xinda.youdu.app.AppRuntime;

/**
 * Refreshes what the app keeps in step with the server for its upgrade pages: the upgrade info,
 * answered by the FetchUpgradeInfoComplted notification. A stopped sync refreshes only on demand.
 */
public final class SyncManager {

    private static final SyncManager instance = new SyncManager();

    private boolean syncEnabled = true;

    private SyncManager() {
    }

    public static SyncManager getInstance() {
        return instance;
    }

    /** force asks the server even while the sync is stopped. */
    public void refresh(boolean force) {
        if (!syncEnabled && !force) return;
        AppRuntime.getModelManager().getGroupModel().fetchUpgradeInfo(force);
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }
}
