/*
 * Runs keyword searches over contacts, sessions, apps, departments, chat records and collected
 * messages, and reports each category separately through a kSearchAllCompleted notification.
 * searchAndNotify drives the search on a background task and cancels the previous task first. The
 * contact results it computes feed both the member-based session search and the sender-based
 * collection search. Chat-record searches share cached state (cachedKeyword, cachedMessages,
 * cachedGroups, lastKeyword), which clear resets and findCachedMessages reads. fetchMessages and
 * fetchUserInfos hand their results to a callback on the main executor.
 */
package im.xinda.youdu.model;

import android.util.LongSparseArray;
import android.util.Pair;


import im.xinda.youdu.datastructure.search.AppItem;
import im.xinda.youdu.datastructure.search.ChatItem;
import im.xinda.youdu.datastructure.search.DepartmentItem;
import im.xinda.youdu.datastructure.search.HistoryGroup;
import im.xinda.youdu.datastructure.search.SearchResult;
import im.xinda.youdu.datastructure.search.SessionItem;
import im.xinda.youdu.datastructure.search.UserItem;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.MatchResultInfo;
import im.xinda.youdu.lib.notification.NotificationDispatcher;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.storage.LocalCache;
import im.xinda.youdu.utils.AppUtils;
import im.xinda.youdu.utils.Callback;
import im.xinda.youdu.utils.async.AsyncTaskRunner;
import im.xinda.youdu.utils.async.BackgroundTask;
import im.xinda.youdu.utils.async.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * 搜索处理类，各个搜索结果可以独立执行
 */
public class SearchModel extends ContactModel {

    /**
     * Source of the data manager, account info and session model that every search reads from.
     */
    private AppModelManager2 provider;

    protected SearchModel(AppModelManager2 provider) {
        this.provider = provider;
    }

    /**
     * Same as searchAndNotify with a null category, so all six categories are searched and posted
     * in turn.
     */
    @Override
    public void searchAll(final String keyword, final int offset, final int count) {
        searchAndNotify(keyword, null, offset, count);
    }


    /**
     * Keyword whose queryRecent result is held in cachedMessages. A later keyword that contains it
     * reuses those messages instead of querying the store again.
     */
    private String cachedKeyword;
    private List<MessageIndex> cachedMessages;
    /**
     * Chat-record groups built for lastKeyword. They are returned unchanged when the same keyword
     * is searched again.
     */
    private List<SearchResult> cachedGroups;
    private String lastKeyword;
    /**
     * One field tracks both search tasks and fetchUserInfos tasks, so starting either kind cancels
     * whichever task was stored before.
     */
    private AsyncTaskRunner searchTask;

    /**
     * Builds one background task that searches the requested category, or every category when
     * category is null, and posts each list as soon as it is ready.
     */
    @Override
    public void searchAndNotify(final String keyword, final String category, final int offset, final int count) {
        // The prior task is cancelled before the new one replaces it in the field, so only the
        // latest task can be cancelled on the next call.
        if (null != searchTask) {
            TaskRunner.cancel(searchTask);
        }
        searchTask = new AsyncTaskRunner<Object>(new BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {
                String key = keyword;
                List<SearchResult> searchContactsResult = null;
                // Contacts are also searched for the session category because searchSessions uses
                // their results to find group chats by member. With category "6.result_collection"
                // alone, searchContactsResult stays null and searchCollections does only its
                // keyword part.
                if (category == null ||
                        "1.result_contacts".equals(category) ||
                        "2.result_session".equals(category)) {
                    searchContactsResult = searchContacts(key);
                    // An empty contact result is posted under 1.result_search_no_index only when
                    // the t_search table is missing. This lets listeners tell a missing index from
                    // no match.
                    if (searchContactsResult.isEmpty() && !hasSearchIndex()) {/** 无索引可搜索时的处理*/
                        postSearchResult(key, "1.result_search_no_index", searchContactsResult, offset, count);
                    } else {
                        postSearchResult(key, "1.result_contacts", searchContactsResult, offset, count);
                    }
                }

                if (category == null || "2.result_session".equals(category)) {
                    List<SearchResult> searchSessionsResult = searchSessions(key, offset, count, searchContactsResult);
                    postSearchResult(key, "2.result_session", searchSessionsResult, offset, count);
                }

                if (category == null || "4.result_app".equals(category)) {
                    List<SearchResult> searchAppsResult = searchApps(key);
                    postSearchResult(key, "4.result_app", searchAppsResult, offset, count);
                }


                if (category == null || "3.result_dept".equals(category)) {
                    List<SearchResult> searchDepartmentsResult = searchDepartments(key);
                    postSearchResult(key, "3.result_dept", searchDepartmentsResult, offset, count);
                }

                // Categories are posted one at a time in this order: contacts, sessions, apps,
                // departments, chat records, collections. Listeners therefore receive partial
                // results as each category finishes.
                if (category == null || "5.result_chat_record".equals(category)) {
                    List<SearchResult> searchChatRecordsResult = searchChatRecords(key, offset, count);
                    postSearchResult(key, "5.result_chat_record", searchChatRecordsResult, offset, count);
                }

                if (category == null || "6.result_collection".equals(category)) {
                    List<SearchResult> searchCollectionsResult = searchCollections(key, searchContactsResult, offset, count);
                    postSearchResult(key, "6.result_collection", searchCollectionsResult, offset, count);
                }
                return null;
            }

        });

        TaskRunner.execute(searchTask);
    }

    /**
     * 获取app数据
     */
    private List<SearchResult> searchApps(String searchKey) {
        // Only pinned apps from the local cache are candidates. Each is matched on its display
        // name by pinyin, and the hits are sorted by SearchResult's natural order.
        LocalCache localCache = provider.getDataManager().getLocalCache();
        List<AppInfo> appInfoList = localCache.getAppList(false);
        List<SearchResult> searchResultList = new ArrayList<>();
        if (appInfoList != null) {
            for (int idx = 0; idx < appInfoList.size(); idx++) {
                AppInfo appInfoItem = appInfoList.get(idx);
                if (appInfoItem.isPinned()) {
                    MatchResultInfo matchResultInfo = AppUtils.matchPinyin(appInfoItem.getDisplayName(), searchKey);
                    if (matchResultInfo != null) {
                        AppItem appItem = new AppItem();
                        appItem.setAppInfo(appInfoItem);
                        appItem.setMatchInfo(matchResultInfo);
                        searchResultList.add(appItem);
                    }
                }
            }
        }
        Collections.sort(searchResultList);
        return searchResultList;
    }

    /**
     * Reports whether the org database has the t_search table. A DbException is printed and
     * treated as no index.
     */
    private boolean hasSearchIndex() {
        try {
            return provider.getDataManager().getOrgStore().getOrgDb().tableExists("t_search");
        } catch (DbException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collected messages matching the key, paged by offset and limit; this is used by
     * searchCollections.
     */
    private List<MessageIndex> searchMessages(String searchKey, int offset, int limit) {
        return provider.getDataManager().getGroupStore().queryCollected(searchKey, offset, limit);
    }

    /**
     * Collected messages sent by any of the given user gids, paged the same way.
     */
    private List<MessageIndex> loadMessagesByIds(List<Long> senders, int offset, int limit) {
        return provider.getDataManager().getGroupStore().queryCollectedFromSenders(senders, offset, limit);
    }

    private List<SearchResult> searchContacts(String searchKey) {//查找用户
        boolean isPhone = false;
        // A key longer than four characters that is all digits, once dashes count as digits, is
        // treated as a phone number. For example, "138-0013" becomes "13800013", so isPhone is
        // true, while "1234" is too short.
        if (searchKey.length() > 4 && AppUtils.isDigits(searchKey.replace("-", "0"))) {
            isPhone = true;
        }
        // All matching users are fetched without paging: offset 0 and limit Integer.MAX_VALUE.
        List<UserInfo> users = provider.getDataManager().getOrgStore().searchUsers(searchKey, 0, Integer.MAX_VALUE, isPhone);

        List<SearchResult> contactsList = new ArrayList<SearchResult>();
        if (users == null || users.isEmpty())
            return contactsList;
        // author is the enterprise id of the signed-in account. It decides whether a match type is
        // hidden, where the highlight starts and how the name is formatted.
        int author = UserInfo.getEntId(AppSessionManager.getUserSession().getAccountInfo().getGid());
        for (UserInfo user : users) {
            MatchResultInfo matchResultInfo = AppUtils.matchUser(user, searchKey, isPhone);
            if (matchResultInfo == null) {
                continue;
            }
            // hasMatch is set from isMatchHidden; searchSessions later reads it to decide whether
            // the contact may pull in group chats.
            boolean hidden = AppUtils.isMatchHidden(matchResultInfo.getType(), author);
            matchResultInfo.setHasMatch(hidden);
            UserItem userItem = new UserItem();
            userItem.setUser(user);
            userItem.setMatchInfo(matchResultInfo);
            // The status field holds the highlight offset, which member-based session items and
            // sender-based chat items take from the contact.
            userItem.setStatus(AppUtils.getMatchHighlightOffset(user, matchResultInfo.getType(), author));
            String formatUserName = MessageHelper.formatUserName(user, author);
            userItem.setName(formatUserName);
            contactsList.add(userItem);
        }

        Collections.sort(contactsList);
        return contactsList;
    }

    /**
     * Works in two passes. First it collects sessions whose title matches by pinyin, skipping
     * assistant sessions, and sorts them. If fewer than limit were found, it appends group chats
     * containing a matched contact, in contact order and unsorted, stopping once limit is reached.
     * Returns null when the session store gives no list.
     */
    private List<SearchResult> searchSessions(String searchKey, long offset, int limit, List<SearchResult> searchContactsResult) {
        List<SessionInfo> sessionList = provider.getDataManager().getSessionStore().getAllSessions();
        if (null == sessionList) {
            return null;
        }
        List<SearchResult> searchResultList = new ArrayList<>(sessionList.size());
        //匹配讨论组
        for (int idx = 0; idx < sessionList.size(); idx++) {
            SessionInfo item = sessionList.get(idx);
            if (item.isAssistantType()) {//过滤掉小助理
                continue;
            }
            MatchResultInfo matchResultInfo = AppUtils.matchPinyin(item.getTitle(), searchKey);
            if (matchResultInfo != null) {
                SessionItem sessionItem = new SessionItem();
                sessionItem.setMatchInfo(matchResultInfo);
                sessionItem.setSession(item);
                searchResultList.add(sessionItem);
                // Removing the matched session keeps the member pass from adding it a second time.
                // idx-- re-reads the slot that the next element shifted into.
                sessionList.remove(idx);
                idx--;
            }
        }
        Collections.sort(searchResultList);
        //找出匹配的成员所在讨论组
        if (searchResultList.size() < limit && null != searchContactsResult) {
            for (SearchResult item : searchContactsResult) {
                // Contacts whose match is not in the name add no sessions.
                if (!item.getMatchInfo().getHasMatch()) {
                    continue;
                }
                UserItem userItem = (UserItem) item;
                for (int idx2 = 0; idx2 < sessionList.size(); idx2++) {
                    SessionInfo sessionItem = sessionList.get(idx2);
                    if (sessionItem.isGroupChat() && null != sessionItem.getMembers()) {
                        int index = sessionItem.getMembers().indexOf(userItem.getGid());
                        if (index != -1) {
                            SessionItem session = new SessionItem();
                            // The member match reuses the contact's matched text, start, length
                            // and keyword, so the highlight falls on the member's name rather than
                            // the session title.
                            session.setMatchInfo(new MatchResultInfo(MatchResultInfo.Type.Member,
                                    item.getMatchInfo().getText(), item.getMatchInfo().getStart(),
                                    item.getMatchInfo().getLength(), item.getMatchInfo().getKeyword()));
                            session.setName(userItem.getName());
                            session.setStatus(userItem.getStatus());
                            session.setSession(sessionItem);
                            searchResultList.add(session);
                            sessionList.remove(idx2);
                            idx2--;
                        }
                        // The limit is checked only after visiting a group chat with members. For
                        // example, with limit 20 and 18 title hits, the method returns as soon as
                        // two member hits are added.
                        if (searchResultList.size() >= limit) {
                            return searchResultList;
                        }
                    }
                }
            }
        }
        return searchResultList;
    }

    /**
     * Payload order is keyword, category, results, offset, limit. Results can be null when
     * searchSessions or searchCollections get no list from the store.
     */
    private void postSearchResult(String searchKey, String category, List<SearchResult> list, int offset, int limit) {
        NotificationDispatcher.post("kSearchAllCompleted", new Object[]{searchKey, category, list, offset, limit});
    }

    /**
     * Searches one session's messages on the global executor and drops any whose message id
     * exceeds the session's max message id. It marks the keyword range on the rest, then hands the
     * list, possibly null, to the callback on the main executor.
     */
    @Override
    public void fetchMessages(final String sessionId, final String keyword, final int offset, final int count, final Callback<List<MessageIndex>> callback) {
        TaskExecutors.getGlobalExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<MessageIndex> list = provider.getDataManager().getGroupStore().searchBySession(sessionId, keyword, offset, count);
                if (null != list) {
                    SessionInfo sessionInfo = provider.getDataManager().getSessionStore().getSession(sessionId, true);
                    for (int idx = 0; idx < list.size(); idx++) {
                        // Removing while iterating forward needs idx-- so that the element shifted
                        // into this slot is not skipped.
                        if (list.get(idx).getMsgId() > sessionInfo.getMaxMsgId()) {
                            list.remove(idx);
                            idx--;
                        } else {
                            // The range runs from the key's start to start plus keyword length.
                            // For example, a key found at 3 with keyword "abc" gives (3, 6).
                            int keyIndex = list.get(idx).keyIndexOf(keyword);
                            list.get(idx).setRange(new Pair<Integer, Integer>(keyIndex, keyIndex + keyword.length()));
                        }
                    }
                }
                if (null != callback) {
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(list);
                        }
                    });
                }
            }
        });
    }

    /**
     * Resets the chat-record cache, so the next searchChatRecords queries the store again and
     * rebuilds its groups.
     */
    @Override
    public void clear() {
        cachedKeyword = null;
        cachedMessages = null;
        cachedGroups = null;
        lastKeyword = null;
    }

    @Override
    public List<MessageIndex> findCachedMessages(String groupName, String keyword) {
        // Answers only when cachedKeyword is a substring of groupName and messages are cached. The
        // group is then found by comparing each cached HistoryGroup's name, which
        // searchChatRecords sets to the session id, with keyword.
        if (cachedKeyword == null || !groupName.contains(cachedKeyword) || cachedMessages == null) {
            return null;
        }

        for (SearchResult result : cachedGroups) {
            HistoryGroup group = (HistoryGroup) result;
            if (group.getName().equals(keyword)) {
                return group.getItems();
            }
        }

        return null;
    }

    private List<SearchResult> searchChatRecords(String searchKey, int offset, int limit) {

        // Chat records are returned only for the first page; any nonzero offset yields an empty
        // list.
        if (offset != 0) {
            return new ArrayList<SearchResult>();
        }

        // The store is queried only when nothing is cached or the new key does not contain the
        // cached one. For example, after "ab", a search for "abc" reuses the "ab" messages and the
        // keyIndexOf filter below narrows them, while "xb" queries the store again.
        if (cachedKeyword == null || cachedMessages == null || !searchKey.contains(cachedKeyword)) {
            List<MessageIndex> messages = provider.getDataManager().getGroupStore().queryRecent(searchKey, 0, Integer.MAX_VALUE);
            cachedKeyword = searchKey;
            cachedMessages = messages;
        }

        // Groups are rebuilt only when the key changed since the last call; repeating the same key
        // returns cachedGroups as it is.
        if (lastKeyword == null || !lastKeyword.equals(searchKey)) {
            List<Pair<String, List<MessageIndex>>> groupedList = new ArrayList<Pair<String, List<MessageIndex>>>();

            if (cachedMessages != null) {
                for (MessageIndex messageIndex : cachedMessages) {

                    if (SessionInfo.isAssistantSession(messageIndex.getSessionId()))
                        continue;

                    List<MessageIndex> list = null;

                    int index = messageIndex.keyIndexOf(searchKey);

                    // Messages not containing the current key are skipped, which is what narrows a
                    // reused cache to a longer key.
                    if (index == -1) {
                        continue;
                    }

                    // setRange changes the cached MessageIndex itself, so a later key overwrites
                    // the range set for an earlier one.
                    messageIndex.setRange(new Pair<Integer, Integer>(index, index + searchKey.length()));

                    // Groups keep the order in which their session first appears in
                    // cachedMessages. The lookup is a linear scan over the groups built so far.
                    for (int idx = 0; idx < groupedList.size(); idx++) {
                        if (groupedList.get(idx).first.equals(messageIndex.getSessionId())) {
                            list = groupedList.get(idx).second;
                            break;
                        }
                    }

                    if (list == null) {
                        list = new ArrayList<>();
                        groupedList.add(new Pair<String, List<MessageIndex>>(messageIndex.getSessionId(), list));
                    }

                    list.add(messageIndex);
                }
            }

            List<SearchResult> items = new ArrayList<>();

            for (Pair<String, List<MessageIndex>> group : groupedList) {

                SessionInfo session = provider.getSessionModel().findSession(group.first);

                // Sessions the session model cannot find are left out of the groups, but their
                // messages stay in cachedMessages.
                if (session == null) {
                    continue;
                }

                HistoryGroup historyGroup = new HistoryGroup();
                historyGroup.setItems(group.second);
                historyGroup.setName(group.first);
                items.add(historyGroup);
            }

            cachedGroups = items;
        }

        lastKeyword = searchKey;

        return cachedGroups;
    }

    private List<SearchResult> searchDepartments(String searchKey) {
        // Without the OrgDeptInfo table nothing is searched. Otherwise every department in the org
        // store's in-memory deptCache is matched by pinyin on its name, and the hits are sorted.
        if (!provider.getDataManager().getOrgStore().hasTable(OrgDeptInfo.class)) {
            return new ArrayList<>();
        }
        List<SearchResult> searchResultList = new ArrayList<>();
        LongSparseArray<OrgDeptInfo> depts = provider.getDataManager().getOrgStore().deptCache;
        if (depts.size() > 0) {
            for (int idx = 0; idx < depts.size(); idx++) {
                OrgDeptInfo item = depts.valueAt(idx);
                MatchResultInfo matchResultInfo = AppUtils.matchPinyin(item.getDeptName(), searchKey);
                if (matchResultInfo != null) {
                    DepartmentItem departmentItem = new DepartmentItem();
                    departmentItem.setDept(item);
                    departmentItem.setMatchInfo(matchResultInfo);
                    searchResultList.add(departmentItem);
                }
            }
        }
        Collections.sort(searchResultList);
        return searchResultList;
    }

    /**
     * Combines two sources of collected messages. The first is messages whose text contains the
     * key, marked as Time matches with the key's range. The second, when contacts matched, is
     * messages sent by any matched contact, carrying that contact's match text, name and status.
     * Both are merged and sorted together, and null is returned if the keyword query gives no
     * list.
     */
    private List<SearchResult> searchCollections(String searchKey, List<SearchResult> searchContactsResult, int offset, int limit) {
        List<MessageIndex> messageIndexList = searchMessages(searchKey, offset, limit);
        if (messageIndexList == null) {
            return null;
        }
        List<SearchResult> searchMsgsResultList = new ArrayList<>(messageIndexList.size());
        for (MessageIndex messageIndex : messageIndexList) {
            SessionInfo sessionInfo = provider.getSessionModel().findSession(messageIndex.getSessionId());
            // Messages whose session cannot be found are skipped; the sender part below does the
            // same.
            if (sessionInfo == null) {
                continue;
            }
            ChatItem chatItem = new ChatItem();
            int index = messageIndex.keyIndexOf(searchKey);
            messageIndex.setRange(new Pair<Integer, Integer>(index, index + searchKey.length()));
            chatItem.setItem(messageIndex);
            chatItem.setMatchInfo(new MatchResultInfo(MatchResultInfo.Type.Time, messageIndex.getKey(), index, searchKey.length(), ""));
            chatItem.getMatchInfo().setTime(messageIndex.getTime());
            searchMsgsResultList.add(chatItem);
        }

        if (null != searchContactsResult && searchContactsResult.size() > 0) {
            List<Long> senders = new ArrayList<>(searchContactsResult.size());
            for (SearchResult searchResult : searchContactsResult) {
                UserItem item = (UserItem) searchResult;
                senders.add(item.getGid());
            }
            List<MessageIndex> msgsList = loadMessagesByIds(senders, offset, limit);
            if (null != msgsList) {
                for (MessageIndex item : msgsList) {
                    SessionInfo sessionItem = provider.getSessionModel().findSession(item.getSessionId());
                    if (sessionItem == null) {
                        continue;
                    }
                    // Each sender message is paired with the first contact whose gid equals its
                    // sender, so it is added at most once.
                    for (SearchResult searchResult : searchContactsResult) {
                        UserItem userItem = (UserItem) searchResult;
                        if (userItem.getGid() == item.getSender()) {
                            ChatItem chatItem = new ChatItem();
                            MatchResultInfo matchResultInfo = new MatchResultInfo(MatchResultInfo.Type.Time, searchResult.getMatchInfo().getText(),
                                    searchResult.getMatchInfo().getStart(), searchResult.getMatchInfo().getLength(), searchResult.getMatchInfo().getKeyword());
                            matchResultInfo.setTime(item.getTime());
                            // Sender matches are always flagged hasMatch, unlike contacts, where
                            // the flag follows isMatchHidden.
                            matchResultInfo.setHasMatch(true);
                            chatItem.setMatchInfo(matchResultInfo);
                            chatItem.setItem(item);
                            chatItem.setName(userItem.getName());
                            chatItem.setCount(userItem.getStatus());
                            searchMsgsResultList.add(chatItem);
                            break;
                        }
                    }
                }
            }
        }

        Collections.sort(searchMsgsResultList);
        return searchMsgsResultList;
    }

    /**
     * Looks up users by mobile number on a background task and returns them on the main executor.
     * It shares searchTask with searchAndNotify, so each call cancels a running search and each
     * search cancels a pending lookup. With a null callback the lookup is skipped.
     */
    @Override
    public void fetchUserInfos(final String keyword, final Callback<List<UserInfo>> callback) {
        if (null != searchTask) {
            TaskRunner.cancel(searchTask);
        }
        searchTask = new AsyncTaskRunner<Object>(new BackgroundTask<Object>() {
            @Override
            public Object call() throws Exception {
                if (null != callback) {
                    final List<UserInfo> userInfos = provider.getDataManager().getOrgStore().searchUsersByMobile(keyword);
                    TaskExecutors.getMainExecutor().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(userInfos);
                        }
                    });
                }
                return null;
            }
        });
        TaskRunner.execute(searchTask);
    }
}
