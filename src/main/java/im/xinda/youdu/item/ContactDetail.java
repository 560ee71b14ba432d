/*
 * A plain mutable holder for one contact's profile fields, with a getter and setter for each field
 * and no validation. String fields stay null and gender stays 0 until they are set.
 */
package im.xinda.youdu.item;

public class ContactDetail {
    /**
     * userId is only a string here; nothing in this class ties it to the other fields or checks it
     * for uniqueness.
     */
    private String userId;
    private String accountName;
    private String email;
    private String department;
    private String jobTitle;
    private String mobile;
    private String office;
    /**
     * Kept as a raw int; this class gives its values no meaning and does no range check.
     */
    private int gender;
    private String avatarUrl;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOffice() {
        return office;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }
}
