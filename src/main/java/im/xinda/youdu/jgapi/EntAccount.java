/*
 * Immutable record pairing an enterprise number (buin) and its name with an account and a name;
 * the constructor fixes every field, and package code may read the fields directly.
 */
package im.xinda.youdu.jgapi;

/**
 * 企业帐号
 */
public final class EntAccount {
	/*package*/ final int buin;
	/*package*/ final String entName;
	/*package*/ final String account;
	/*package*/ final String name;

	public EntAccount(int buin, String entName, String account, String name) {
		this.buin = buin;
		this.entName = entName;
		this.account = account;
		this.name = name;
	}

	public int getBuin() {
		return buin;
	}

	public String getEntName() {
		return entName;
	}

	public String getAccount() {
		return account;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// A null field prints as the text null, so toString works on a partly empty record.
		return "EntAccount{" + "buin=" + buin + "," + "entName=" + entName + "," + "account=" + account + "," + "name=" + name + "}";
	}
}
