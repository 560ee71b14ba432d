/*
 * A name record with public fields, whose checks call StringUtils.isEmpty on those fields.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.lib.utils.StringUtils;

public class UserNameInfo {
    public String account;
    public String name;
    public String pinyin;
    public String department;
    public String phone;

    public boolean hasIdentity() {
        // Needs a name plus either an account or a phone; a name alone returns false.
        return (!StringUtils.isEmpty(account) || !StringUtils.isEmpty(phone)) && !StringUtils.isEmpty(name);
    }

    public boolean hasPhone() {
        return !StringUtils.isEmpty(phone);
    }
}
