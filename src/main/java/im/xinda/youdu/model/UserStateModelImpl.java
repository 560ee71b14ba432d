/*
 * Caches presence states by gid, split between own-enterprise users (stateByGid) and
 * other-enterprise users (otherEntStates), and subscribes to server updates through ApiManager
 * follow calls. Incoming batches go from onStatesReceived to applyStates, which stores them, posts
 * one department notification per affected department, then calls back every registered watcher
 * whose gid list intersects the batch. The follow methods subscribe only gids that are not already
 * cached. reload trims the own-enterprise cache once it exceeds 500 entries, then resubscribes the
 * remaining gids and the current user's gid.
 */
package im.xinda.youdu.model;

import android.util.LongSparseArray;
import android.util.Pair;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.Signable;
import im.xinda.youdu.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户在线状态信息
 */

public final class UserStateModelImpl extends UserStateModel {

    /**
     * Insertion-ordered, so trimStates visits the earliest-added gids first. Updating an existing
     * key does not move it.
     */
    private LinkedHashMap<Long, Integer> stateByGid = new LinkedHashMap<>();
    private LongSparseArray<Integer> otherEntStates = new LongSparseArray<>();
    /**
     * The time each gid's state name was last read by getStateName. canRemoveState uses it to keep
     * recently read gids.
     */
    private LongSparseArray<Long> lastAccessTimes = new LongSparseArray<>();
    /**
     * Maps a watcher key to its gid list and listener. applyStates copies the values under the
     * map's lock before iterating them.
     */
    private Map<String, Pair<List<Long>, Callback<Boolean>>> watchers =
            Collections.synchronizedMap(new HashMap<String, Pair<List<Long>, Callback<Boolean>>>());
    private AppModelManager2 appModel;


    protected UserStateModelImpl(AppModelManager2 appModel) {
        this.appModel = appModel;
    }

    private void applyStates(ArrayList<UserState> states, boolean otherEnt) {
        // Sorts the incoming list in place by ascending gid before it is stored and passed to
        // collectOnlineUserIds.
        Collections.sort(states, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByGid((UserState) o1, (UserState) o2);
            }

            public int compareByGid(UserState state1, UserState state2) {
                if (state1.getGid() < state2.getGid()) return -1;
                else if (state1.getGid() > state2.getGid()) return 1;
                return 0;
            }
        });

        // For other-enterprise batches this collects each distinct enterprise id derived from the
        // gids. For own-enterprise batches it holds the single id 0.
        List<Integer> depts = new ArrayList<>();
        if (otherEnt) {
            for (UserState us : states) {
                otherEntStates.put(us.getGid(), us.getState());
                int entId = UserInfo.getEntId(us.getGid());
                if (!depts.contains(entId)) {
                    depts.add(entId);
                }
            }
        } else {
            depts.add(0);//0表示本企业的部门
            long uid = appModel.getAccountInfo().getGid();
            for (UserState us : states) {
                stateByGid.put(us.getGid(), us.getState());
                // When the batch contains the current user's own gid, the new state is logged and
                // the user's info is refreshed.
                if (us.getGid() == uid) {
                    LogUtils.info("current state is " + getMyStateName());
                    appModel.getOrgModel().refreshUserInfo(uid);
                }
            }
        }

        for (Integer deptId : depts) {
            // Departments that getDeptNode cannot find are skipped, so no notification is posted
            // for them.
            UiDepartmentInfo department = appModel.getOrgModel().getDeptNode(deptId, 0L);
            if (department == null) continue;
            List<Long> gidsInDept = MessageHelper.collectOnlineUserIds(department, states);
            // The payload is {network availability, department id, gids returned by
            // collectOnlineUserIds for this batch}.
            NotificationDispatcher.post("kStateDeptInfoNotification", new Object[]{isOnline(), deptId, gidsInDept});
        }

        // Watcher matching runs on the global executor, and callbacks run on the main executor.
        // For example, a watcher on [5, 9] and a batch containing gid 9 receives onResult(true)
        // once, however many of its gids appear.
        TaskExecutors.getGlobalExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {
                Collection<Pair<List<Long>, Callback<Boolean>>> col;
                synchronized (watchers) {
                    col = new ArrayList<>(watchers.values());
                }
                for (Pair<List<Long>, Callback<Boolean>> pair : col) {
                    boolean hit = false;
                    for (UserState us : states) {
                        if (pair.first.indexOf(us.getGid()) != -1) {
                            hit = true;
                            break;
                        }
                    }
                    if (hit) {
                        TaskExecutors.getMainExecutor().submit(new Task() {
                            @Override
                            public void run() throws Exception {
                                if (pair.second != null) {
                                    pair.second.onResult(true);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Splits gids into own- and other-enterprise lists, dropping any gid already cached in the
     * matching store. A null list yields two empty lists.
     */
    private Pair<ArrayList<Long>, ArrayList<Long>> partitionGids(List<? extends Signable> contacts) {
        ArrayList<Long> local = new ArrayList<>();
        ArrayList<Long> other = new ArrayList<>();
        if (contacts != null) {
            for (Signable convo : contacts) {
                long gid = (convo.getGid());
                if (UserInfo.isOtherEnt(convo.getGid())) {
                    if (otherEntStates.get(gid) != null) continue;
                    other.add(gid);
                    continue;
                }
                if (stateByGid.containsKey(gid)) continue;
                local.add(convo.getGid());
            }
        }
        return new Pair<>(local, other);
    }


    @Override
    public void followContacts(List<? extends Signable> contacts) {
        Pair<ArrayList<Long>, ArrayList<Long>> pair = partitionGids(contacts);
        if (pair.first.size() > 0) {
            persistGids(pair.first, false);
        }

        if (pair.second.size() > 0) {
            persistGids(pair.second, true);
        }
    }

    /**
     * The passed list is edited in place and then cast to ArrayList for persistGids.
     * addStateWatcher passes a fresh ArrayList copy. Only stateByGid is checked here.
     */
    public void followGids(List<Long> gids) {
        // 移除已存在的id
        gids.removeAll(stateByGid.keySet());
        if (gids.size() > 0) {
            persistGids((ArrayList<Long>) gids, false);
        }
    }

    @Override
    public void addStateWatcher(String key, List<Long> gids, Callback<Boolean> updateListener) {
        // Registering with an existing key replaces the previous gids and listener.
        watchers.put(key, new Pair<>(gids, updateListener));
        followGids(new ArrayList(gids));
    }

    @Override
    public void removeStateWatcher(String key) {
        watchers.remove(key);
    }

    @Override
    public String getMyStateName() {
        return getStateName(appModel.getAccountInfo().getGid());
    }

    @Override
    public int getUserStateLevel(long gid) {
        return getStateLevel(getState(gid));
    }

    @Override
    public boolean isOnline() {
        // Reflects the device's network type, not any user's presence state.
        return ThemeUtils.getInstance().getNetworkType() != ThemeUtils.NETWORK_NONE;
    }

    @Override
    public int getState(long gid) {
        // A gid with no cached state reads as 0.
        Integer state = UserInfo.isOtherEnt(gid) ? otherEntStates.get(gid) : stateByGid.get(gid);
        if (state == null) {
            return 0;
        }
        return state;
    }

    @Override
    public String getStateName(long gid) {
        int state = getState(gid);
        // An out-of-range state returns "" without recording an access. Otherwise the read time is
        // stored, which keeps the gid from being trimmed for the next 10 minutes.
        if (state >= stateNames.length || state < 0) {
            return "";
        }
        lastAccessTimes.put(gid, System.currentTimeMillis());
        return stateNames[state];
    }

    private void persistGids(ArrayList<Long> gids, boolean otherEnt) {
        if (otherEnt) {
            ApiManager.getInstance().followRcaUserState(gids);
        } else {
            ApiManager.getInstance().followUserState(gids);
        }
    }

    @Override
    public void onStatesReceived(ArrayList<UserState> states, boolean otherEnt) {
        applyStates(states, otherEnt);
    }

    @Override
    public void reload() {
        // Both steps queue on the main executor. The trim and resubscribe from init therefore run
        // before the own-gid follow.
        init();
        followMyState();
    }

    public void followMyState() {
        TaskExecutors.getMainExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {
                long gid = appModel.getAccountInfo().getGid();
                ArrayList<Long> gids = new ArrayList<>();
                gids.add(gid);
                persistGids(gids, false);
            }
        });
    }

    @Override
    public void followOtherEntStates() {
        TaskExecutors.getMainExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {
                // Resubscribes every known other-enterprise gid. An empty list is still sent.
                ArrayList<Long> gids = new ArrayList<>(otherEntStates.size());
                for (int i = 0; i < otherEntStates.size(); ++i) {
                    gids.add(otherEntStates.keyAt(i));
                }

                persistGids(gids, true);
            }
        });
    }

    @Override
    public void resetOtherEntStates() {
        // Builds a state-0 entry for every known other-enterprise gid and applies them on the main
        // thread. Department notifications and watchers then fire as if all those users moved to
        // state 0. Nothing happens when none are known.
        final ArrayList<UserState> sts = new ArrayList<>(otherEntStates.size());
        for (int i = 0; i < otherEntStates.size(); ++i) {
            sts.add(new UserState(otherEntStates.keyAt(i), 0));
        }
        if (sts.size() == 0) {
            return;
        }

        TaskExecutors.getMainExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {
                applyStates(sts, true);
            }
        });
    }

    //是否可以在stateByGid 中删除这个gid 的状态，其实是否最近有访问过状态
    private boolean canRemoveState(long gid) {
        // Nothing is removable while the cache holds 500 or fewer entries. Beyond that, a gid
        // never read is removable. A gid read more than 600,000 ms ago is also removable and loses
        // its access time. For example, a gid read at t is removable from t + 600,001 ms.
        if (stateByGid.size() <= 500) {
            return false;
        }

        Long tm = lastAccessTimes.get(gid);
        if (tm == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        if ((tm + 600 * 1000) < now) {
            lastAccessTimes.remove(gid);
            return true;
        }

        return false;
    }

    private void trimStates() {
        // Walks gids from the earliest inserted and stops at the first one that cannot be removed,
        // or once removal would leave 500 entries. For example, 503 entries whose first three are
        // removable lose exactly those three. A recently read early gid stops the walk, so later
        // gids are kept.
        if (stateByGid.size() > 500) {
            ArrayList<Long> gids = new ArrayList<>();
            for (Long gid : stateByGid.keySet()) {
                if (!canRemoveState(gid)) {
                    break;
                }
                gids.add(gid);
                if (stateByGid.size() - gids.size() <= 500) {
                    break;
                }
            }

            if (gids.size() > 0) {
                for (Long gid : gids) {
                    stateByGid.remove(gid);
                }

                // Removed gids are unfollowed on the server. followMyState then re-subscribes the
                // user's own gid, since it may have been among those trimmed.
                ApiManager.getInstance().unfollowUserState(gids);
            }
            followMyState();
        }
    }

    private void init() {
        TaskExecutors.getMainExecutor().submit(new Task() {
            @Override
            public void run() throws Exception {
                // Trims first, so only the gids that remain are resubscribed.
                trimStates();

                ArrayList<Long> gids = new ArrayList<>(stateByGid.keySet());
                persistGids(gids, false);
            }
        });

    }

}
