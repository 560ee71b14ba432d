/*
 * Stores what an update check reported for one version name, which is the row key. That covers
 * whether an upgrade is needed, whether it is forced, the download and description links, and the
 * release notes. It also tracks when the dialog was last shown and whether the APK has been
 * downloaded and where. Two sets of accessors, the plain names and the m_ names, read and write
 * the same fields.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;

import java.io.Serializable;
import java.util.Date;

@Table(name = "upgradeInfo")
public class UpgradeInfo implements Serializable {

	@Column(column = "isNeedUpgrade")
	private boolean needUpgrade = false;
	@Column(column = "upgradeUrl")
	private String upgradeUrl = "";
	@Id(column = "versionName")
	@NoAutoIncrement
	private String versionName = "";

	@Column(column = "upgradeDesc")
	private String upgradeDesc = "";

	/**
	 * Last time the upgrade dialog was shown.
	 */
	@Column(column = "lastUpgradeTime")
	private Date lastShowDialogTime = new Date(0, 0, 0);

	@Column(column = "url")
	private String url;

	@Column(column = "isForce")
	private boolean force;

	/**
	 * Carries no Column annotation, unlike its neighbours.
	 */
	private String descUrl;

	@Column(column = "isDownloaded")
	private boolean downloaded;

	@Column(column = "apkPath")
	private String apkPath;
	
	/**
	 * Defaults to true and is never read from a table row.
	 */
	@Transient
	private boolean local = true;

	public UpgradeInfo() {

	}

	public UpgradeInfo(boolean m_isNeedUpdate, String m_hisUrl,
					   String m_versionName, boolean isForce, String url, String descUrl, String m_upgradeDesc) {
		this.needUpgrade = m_isNeedUpdate;
		this.upgradeUrl = m_hisUrl;
		this.versionName = m_versionName;
		// Drops everything from the last newline on. "a\nb\n" becomes "a\nb", "a\nb" becomes "a",
		// and text with no newline is kept whole. The description must be non-null, because
		// lastIndexOf is called on it.
		int index = m_upgradeDesc.lastIndexOf("\n");
		this.upgradeDesc = index != -1 ? m_upgradeDesc.substring(0, index) : m_upgradeDesc;
		this.lastShowDialogTime = new Date(0, 0, 0);
		this.force = isForce;
		this.url = url;
		this.descUrl = descUrl;
	}

	public boolean isNeedUpgrade() {
		return needUpgrade;
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getUpgradeDesc() {
		return upgradeDesc;
	}

	public boolean isM_isNeedUpdate() {
		return needUpgrade;
	}

	public void setM_isNeedUpdate(boolean m_isNeedUpdate) {
		this.needUpgrade = m_isNeedUpdate;
	}

	public String getM_hisUrl() {
		return upgradeUrl;
	}

	public void setM_hisUrl(String m_hisUrl) {
		this.upgradeUrl = m_hisUrl;
	}

	public String getM_versionName() {
		return versionName;
	}

	public void setM_versionName(String m_versionName) {
		this.versionName = m_versionName;
	}

	public String getM_upgradeDesc() {
		return upgradeDesc;
	}

	public void setM_upgradeDesc(String m_upgradeDesc) {
		this.upgradeDesc = m_upgradeDesc;
	}

	public Date getLastShowDialogTime() {
		return lastShowDialogTime;
	}

	public void setLastShowDialogTime(Date time) {
		// Java assertions run only when they are enabled, so with them off a null time is stored
		// anyway.
		assert (time != null) : "time is null!";
		lastShowDialogTime = time;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isForce() {
		return force;
	}

	public void setIsForce(boolean isForce) {
		this.force = isForce;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setIsDownloaded(boolean isDownloaded) {
		this.downloaded = isDownloaded;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String path) {
		this.apkPath = path;
	}

	public String getDescUrl() {
		return descUrl;
	}

	public void setDescUrl(String descUrl) {
		this.descUrl = descUrl;
	}
	
	public boolean isLocal(){
		return local;
	}
	
	public void setIsLocal(boolean isLocal) {
		this.local = isLocal;
	}

	/**
	 * The downloaded flag alone is not enough: the file at apkPath must still exist, since it may
	 * have been removed after the flag was set.
	 */
	public boolean isApkDownloaded(){
		return downloaded && FileUtils.fileExists(apkPath);
	}
}
