/*
 * Declares a search contract for a package-local subclass. It offers user lookups and message
 * searches by query and org id in three forms: a callback fetch (fetchMessages), a variant with no
 * callback or return (searchAndNotify) and a synchronous cache read (findCachedMessages).
 */
package im.xinda.youdu.model;

import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.utils.Callback;

import java.util.List;

public abstract class ContactModel {

    ContactModel() {
    }

    abstract public void fetchUserInfos(String fragmentResultUrl, Callback<List<UserInfo>> callback);

    abstract public void clear();


    abstract public void searchAll(String fragmentResultUrl, int pSize, int pPos);

    abstract public void fetchMessages(String query, String orgId, int fullSearch, int pageSize, Callback<List<MessageIndex>> callback);

    abstract public void searchAndNotify(String query, String orgId, int fullSearch, int pageSize);

    abstract public List<MessageIndex> findCachedMessages(String query, String orgId);
}
