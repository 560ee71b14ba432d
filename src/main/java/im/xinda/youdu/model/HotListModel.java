/*
 * Builds a deduplicated "hot" contact list on a background task and broadcasts it. loadHotList
 * reads hot, recent and frequent contact ids from the local cache, and filterHotUsers merges them
 * and resolves them to users through the org store. The users are then converted to UI items and
 * posted under kHOTLISTNOTIFICATION.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.UISimpleUserInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public final class HotListModel extends BaseHotListModel {

    private AppModelManager2 provider;

    protected HotListModel(AppModelManager2 provider) {
        this.provider = provider;
    }


    @Override
    public void loadHotList() {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public Object call() throws Exception {
								List<Long> hotContacts = provider.getDataManager().getLocalCache().getHotContacts();
								List<Long> recentContacts = provider.getDataManager().getLocalCache().getRecentContacts();
								List<Long> frequentContacts = provider.getDataManager().getLocalCache().getFrequentContacts();

                List<UserInfo> users = filterHotUsers(hotContacts,recentContacts,frequentContacts);
								List<UISimpleUserInfo> uiUsers = new ArrayList<>(users.size());
								for (UserInfo user : users) {
									uiUsers.add(UISimpleUserInfo.UserInfoConverter.convert(user));
								}
								// Listeners get the converted list as the only payload element.
								// The task returns null because the result travels only by
								// notification.
								NotificationDispatcher.post("kHOTLISTNOTIFICATION", new Object[]{uiUsers});
                return null;
            }
        };
        AsyncTaskRunner task1 = new AsyncTaskRunner(task);
        TaskRunner.execute(task1);
    }


    private List<UserInfo> filterHotUsers(List<Long> hotContacts,List<Long> recentContacts,List<Long> frequentContacts)
		{
			// Merges the three id lists in priority order (hot, recent, frequent), keeping only
			// the first occurrence of each id. For example, hot [5,7] and recent [7,9] give
			// [5,7,9].
			List<Long> users = new ArrayList<>();
			for(long gid : hotContacts){
				if(!users.contains(gid)){
					users.add(gid);
				}
			}
			for(long gid : recentContacts){
				if(!users.contains(gid)){
					users.add(gid);
				}
			}
			for(long gid : frequentContacts){
				if(!users.contains(gid)){
					users.add(gid);
				}
			}
			List<UserInfo> allUsers = provider.getDataManager().getOrgStore().fetchUsers(users);
			List<UserInfo> orderedUsers = new ArrayList<>();
			for(UserInfo user : allUsers)
			{
				// Fake users, deleted users and the signed-in account itself are dropped. The
				// remaining order is whatever fetchUsers returns.
				if(user.isFake()||user.isDeleted()||user.getGid()==provider.getAccountInfo().getGid())
					continue;
				orderedUsers.add(user);
			}
			return orderedUsers;
		}
}
