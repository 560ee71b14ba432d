package im.xinda.youdu.ui.model;

import java.util.List;

import im.xinda.youdu.item.AppInfo;

/**
 * One grid of apps on the workspace: its title and apps, and how it behaves. In edit mode a
 * draggable grid can be reordered and its apps removed; other grids offer adding.
 */
public class AppGridInfo {
    private String title;
    private List<AppInfo> apps;
    private boolean editMode;
    private boolean draggable;
    private boolean collapsed;
    private boolean showNewTip;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isShowNewTip() {
        return showNewTip;
    }
}
