package im.xinda.youdu.item;

import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.model.MessageHelper;
import im.xinda.youdu.utils.Signable;

/**
 * A user as a row of a department or user list: id, name, job title and online state.
 */
public class UISimpleUserInfo implements Signable {
    private long gid;
    private long deptId;
    private String name;
    private String jobTitle;
    private int contactState;

    @Override
    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public int getContactState() {
        return contactState;
    }

    public void setContactState(int contactState) {
        this.contactState = contactState;
    }

    /**
     * Refreshes the name and, outside a department, the job title from newer user details.
     */
    public void setUserInfo(UserInfo info) {
        this.gid = info.getGid();
        this.name = MessageHelper.getDisplayName(info);
        this.jobTitle = deptId != 0 ? info.getDisplayPosition(deptId) : info.getDisplayPosition();
    }

    public static class UserInfoConverter {

        public static UISimpleUserInfo convert(UserInfo info) {
            UISimpleUserInfo user = new UISimpleUserInfo();
            user.setUserInfo(info);
            return user;
        }

        /**
         * A member of a department, titled with the position held there.
         */
        public static UISimpleUserInfo convert(long deptId, OrgDeptUserInfo member, UserInfo info) {
            UISimpleUserInfo user = new UISimpleUserInfo();
            user.deptId = deptId;
            user.setUserInfo(info);
            if (member.getPosition() != null) {
                user.jobTitle = member.getPosition();
            }
            return user;
        }
    }
}
