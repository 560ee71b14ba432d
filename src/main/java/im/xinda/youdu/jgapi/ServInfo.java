/*
 * Immutable server record tying an enterprise number (buin) and a name to a host address and port,
 * all fixed by the constructor.
 */
package im.xinda.youdu.jgapi;

/**
 * 服务器信息
 */
public final class ServInfo {
	/*package*/ final int buin;
	/*package*/ final String name;
	/*package*/ final String addr;
	/*package*/ final int port;

	public ServInfo(int buin, String name, String addr, int port) {
		this.buin = buin;
		this.name = name;
		this.addr = addr;
		// port is stored as given, with no range check.
		this.port = port;
	}

	public int getBuin() {
		return buin;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return "ServInfo{" + "buin=" + buin + "," + "name=" + name + "," + "addr=" + addr + "," + "port=" + port + "}";
	}
}
