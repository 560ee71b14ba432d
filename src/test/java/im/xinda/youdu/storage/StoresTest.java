/*
 * Opens DataManager instances for accounts under enterprise 45 and checks its stores. Data saved
 * through one instance is read back through a new instance with the same gid, so the values come
 * from the database files and not from memory. Each test takes a fresh gid from nextGid, and
 * removeDatabases deletes the buin_45_ folders afterwards. Other tests cover the upgrade of an
 * older session table, message paging and temporary messages, session ids that run together with
 * message ids, and reads and writes on missing rows or a closed database.
 */
package im.xinda.youdu.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.testing.Screen;

/** Sessions, messages and users kept through DataManager's stores and read back as the models read them. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	/**
	 * Starts at 45000 and goes up once for each gid taken, so no two tests in a run share an
	 * account's database files.
	 */
	private static long nextGid = 45000;

	/** Leaves no databases behind for the launcher of later tests to migrate. */
	@After
	public void removeDatabases() {
		// Every database opened here sits in a folder whose name begins buin_45_, as the path in
		// the upgrade test shows.
		for (File dir : new File(FileUtils.dbDir).listFiles((d, name) -> name.startsWith("buin_45_")))
			FileUtils.deleteRecursively(dir);
	}

	/** A DataManager of its own account (so its own database files), as AppModelManager2 makes one. */
	private static DataManager open(long gid) {
		// The gid picks the account's database folder, so two calls with the same gid see the same
		// stored data.
		return new DataManager(new UserAccountInfo(new JSONObject().fluentPut("buin", 45).fluentPut("gid", gid).fluentPut("user", "t45")));
	}

	/**
	 * Builds a group session of type 1 with three members; unread works out to maxMsgId minus
	 * lastRead.
	 */
	private static SessionInfo session(String id, long activeTime, long maxMsgId, long lastRead) {
		SessionInfo s = new SessionInfo();
		s.setSessionId(id);
		s.setType(1);
		s.setGroup(true);
		s.setTitle("title " + id);
		s.setActiveTime(activeTime);
		s.setMaxMsgId(maxMsgId);
		s.setLastReadMsgId(lastRead);
		s.setVersion(1);
		s.setMembers(Arrays.asList(1L, 2L, 3L));
		return s;
	}

	/**
	 * Parses server-style JSON through the member store: sender 2, send time 1000 + msgId, and
	 * text "m" followed by the id, so the content tells which message came back.
	 */
	private static MessageInfo message(DataManager dm, String sessionId, long msgId) {
		return dm.getMemberStore().parseMessage(new JSONObject().fluentPut("sessionId", sessionId).fluentPut("msgId", msgId)
				.fluentPut("sender", 2L).fluentPut("sendTime", 1000L + msgId)
				.fluentPut("content", "{\"msgType\":0,\"text\":[{\"txt\":\"m" + msgId + "\"}]}"));
	}

	@Test
	public void sessionsComeBackNewestFirstWithMembersAndUnreadCounts() throws Exception {
		long gid = nextGid++;
		DataManager dm = open(gid);
		assertTrue(dm.saveSessionSync(session("s-old", 100, 10, 10)));
		assertTrue(dm.saveSessionSync(session("s-new", 300, 20, 15)));
		assertTrue(dm.saveSessionSync(session("s-mid", 200, 5, 0)));
		// Moves s-old to max id 12 and active time 400, which makes it the newest; false leaves
		// its read position at 10.
		assertTrue(dm.updateSessionMaxMsg("s-old", 12, 400, false));

		DataManager again = open(gid);
		List<String> ids = new ArrayList<>();
		for (SessionInfo s : again.getSessionStore().getAllSessions())
			ids.add(s.getSessionId());
		// Sessions come back ordered by active time, newest first: 400, 300, 200.
		assertEquals(Arrays.asList("s-old", "s-new", "s-mid"), ids);
		SessionInfo s = again.getSessionStore().getSession("s-new", true);
		assertEquals(Arrays.asList(1L, 2L, 3L), s.getMembers());
		assertEquals("title s-new", s.getTitle());
		assertTrue(s.isGroup());
		// Unread for s-new is 20 − 15 = 5, and for s-old 12 − 10 = 2.
		assertEquals(5, s.getUnreadMsgCount());
		assertEquals(2, again.getSessionStore().getSession("s-old", true).getUnreadMsgCount());

		assertTrue(again.getSessionStore().setMaxShowMsgId("s-old", 11));
		// A second call, with 12, returns false, and the shown id stays 11, as the read below
		// confirms.
		assertFalse(again.getSessionStore().setMaxShowMsgId("s-old", 12));
		// true marks s-new all read, and active time 500 puts it first again.
		assertTrue(again.updateSessionMaxMsg("s-new", 22, 500, true));
		SessionInfo first = open(gid).getSessionStore().getAllSessions().get(0);
		assertEquals("s-new", first.getSessionId());
		assertTrue(first.isAllRead());
		assertEquals(11, open(gid).getSessionStore().getAllSessions().get(1).getEffectiveMaxMsgId());

		again.removeSessionAsync("s-mid");
		// The removal runs later, so the test polls until the row is gone, then checks that a new
		// instance cannot find it either.
		Screen.waitFor(() -> again.getSessionStore().getSession("s-mid", false) == null);
		assertNull(open(gid).getSessionStore().getSession("s-mid", true));
	}

	@Test
	public void anOlderSessionDatabaseIsUpgradedWhenOpened() throws Exception {
		long gid = nextGid++;
		// Builds a session database by hand at this gid's path: the table, one row and schema
		// version 4, so that DataManager upgrades it on open.
		SQLiteDatabase old = DbManager.openDatabase(FileUtils.dbDir + "/buin_45_user_" + gid, "session.Db", null);
		old.execSQL("CREATE TABLE sessions (sessionId TEXT PRIMARY KEY, type INTEGER, isGroup INTEGER, maxMsgId INTEGER,"
				+ " activeTime INTEGER, version INTEGER, title TEXT, initiator INTEGER, cellId INTEGER, lastReadMsgId INTEGER,"
				+ " firstMsgId INTEGER, sessionRight INTEGER, visibility INTEGER, deleted INTEGER, maxShowId INTEGER)");
		old.execSQL("INSERT INTO sessions (sessionId, version, title) VALUES ('old', 3, 'kept')");
		old.setVersion(4);
		old.close();

		DataManager dm = open(gid);
		SessionInfo s = dm.getSessionStore().getSession("old", true);
		assertEquals("kept", s.getTitle());
		// The stored version 3 reads back as 0 after the upgrade, while the title is kept.
		assertEquals(0, s.getVersion());
		SessionInfo withRight = session("new", 1, 1, 1);
		withRight.setRight(5);
		assertTrue(dm.saveSessionSync(withRight));
		// A right set on a new session survives reopening the upgraded database.
		assertEquals(5, open(gid).getSessionStore().getSession("new", true).getRight());
	}

	@Test
	public void messagesArePagedInMsgIdOrderUpdatedInPlaceAndDeleted() {
		DataManager dm = open(nextGid++);
		List<MessageInfo> list = new ArrayList<>();
		for (long id = 1; id <= 30; id++)
			list.add(message(dm, "m-s", id));
		// Uses the same id 5 in another session, to show that deleteSessionData spares other
		// sessions.
		list.add(message(dm, "m-other", 5));
		assertTrue(dm.saveMessagesSync(list));

		MessageDb db = open(dm.getConfig().getGid()).getMemberStore();
		// getMessagesBefore pages backwards and includes the given id: ten from 30 run 30 down to
		// 21.
		List<MessageInfo> before = db.getMessagesBefore("m-s", 30, 10);
		assertEquals(10, before.size());
		assertEquals(30, before.get(0).getMsgId());
		assertEquals(21, before.get(9).getMsgId());
		// getMessagesAfter leaves out the given id: five after 10 run 11 to 15.
		List<MessageInfo> after = db.getMessagesAfter("m-s", 10, 5);
		assertEquals(11, after.get(0).getMsgId());
		assertEquals(15, after.get(4).getMsgId());
		// Each id in the range gets its own slot: slot 3, id 31, is null because only 30 messages
		// exist.
		MessageInfo[] range = db.getMessageRange("m-s", 28, 32);
		assertEquals(28, range[0].getMsgId());
		assertNull(range[3]);
		assertEquals("{\"msgType\":0,\"text\":[{\"txt\":\"m29\"}]}", range[1].getContent());

		// Slot 11 of the range 1 to 12 holds id 12, so both ends are included.
		assertEquals(12, db.getMessageRange("m-s", 1, 12)[11].getMsgId());

		MessageInfo edited = message(dm, "m-s", 8);
		edited.setContent("{}");
		assertTrue(dm.saveMessageSync(edited));
		dm.updateMessageState("m-s", 7, 2);
		MessageDb reader = open(dm.getConfig().getGid()).getMemberStore();
		Screen.waitFor(() -> reader.getMessagesBefore("m-s", 7, 1).get(0).isRead());
		// Saving message 8 again added no row, so the session still holds 30 messages.
		assertEquals(30, reader.getMessagesBefore("m-s", 100, 100).size());
		assertEquals(range[1].getContent().replace("29", "8"), reader.getMessagesBefore("m-s", 8, 1).get(0).getContent());

		// A message with id 0 is kept as unsent and given a negative temporary id: -1 for the
		// first and -2 for the second.
		MessageInfo unsent = message(dm, "m-s", 0);
		assertTrue(dm.saveUnsentMessage(unsent));
		assertTrue(dm.saveUnsentMessage(message(dm, "m-s", 0)));
		assertEquals(-1, unsent.getMsgId());
		List<MessageInfo> temps = reader.getSortedTempMessages("m-s");
		assertEquals(-2, temps.get(1).getMsgId());
		// Temporary messages come back in state MSG_FAIL, with -1 before -2.
		assertEquals(MessageInfo.MsgState.MSG_FAIL.getValue(), temps.get(0).getMsgState());
		assertEquals(unsent.getContent(), temps.get(0).getContent());

		assertTrue(dm.deleteSessionData("m-s"));
		// Once the session's data is deleted, getSortedTempMessages returns null, not an empty
		// list.
		assertNull(reader.getSortedTempMessages("m-s"));
		assertNull(open(dm.getConfig().getGid()).getMemberStore().getMessage("m-s", 7));
		assertNotNull(open(dm.getConfig().getGid()).getMemberStore().getMessage("m-other", 5));
	}

	@Test
	public void messagesOfSessionsWhoseIdsRunTogetherStayApart() {
		// "10001-1002" with message 11 and "10001-10021" with message 1 run together as "10001-100211"
		DataManager dm = open(nextGid++);
		assertTrue(dm.saveMessagesSync(Arrays.asList(message(dm, "10001-1002", 11), message(dm, "10001-10021", 1))));
		// Message 11 of the shorter id keeps its own content, so the two rows did not collide.
		assertEquals("{\"msgType\":0,\"text\":[{\"txt\":\"m11\"}]}", dm.getMemberStore().getMessage("10001-1002", 11).getContent());
		assertEquals("10001-10021", dm.getMemberStore().getMessage("10001-10021", 1).getSessionId());
	}

	/**
	 * Stores one user, department 7 named Sales, and the link between them with position lead, all
	 * under organisation 0.
	 */
	private static void saveOrg(DataManager dm, long gid, String account) {
		UserInfo u = new UserInfo();
		u.setGid(gid);
		u.setAccount(account);
		u.setChsName("Name " + account);
		OrgDeptInfo dept = new OrgDeptInfo();
		dept.setDeptId(7);
		dept.setDeptName("Sales");
		OrgDeptUserInfo rel = new OrgDeptUserInfo();
		rel.setDeptId(7);
		rel.setGid(gid);
		rel.setPosition("lead");
		Map<Long, UserInfo> users = new HashMap<>();
		users.put(gid, u);
		dm.getOrgStore().saveOrgData(0, users, new ArrayList<>(Arrays.asList(dept)), new ArrayList<>(Arrays.asList(rel)));
	}

	@Test
	public void usersAreFoundByIdSearchAndDepartmentUntilDeleted() {
		long gid = nextGid++;
		saveOrg(open(gid), 4501, "alice45");

		DataManager again = open(gid);
		UserInfo back = again.getOrgStore().getUser(4501, true);
		assertEquals("alice45", back.getAccount());
		assertEquals("Name alice45", back.getChsName());
		// The bounds 0 and Integer.MAX_VALUE take every match; "alic" finds only user 4501.
		List<UserInfo> found = again.getOrgStore().searchUsers("alic", 0, Integer.MAX_VALUE, false);
		assertEquals(4501, found.get(0).getGid());
		assertEquals(1, found.size());
		assertEquals("lead", again.getOrgStore().getDeptUsers(0, 7).get(0).getPosition());
		assertEquals("Sales", again.getOrgStore().findDept(0, 7).getDeptName());

		again.getOrgStore().deleteUsers(Arrays.asList(4501L));
		// After deleteUsers the search returns null rather than an empty list.
		assertNull(again.getOrgStore().searchUsers("alic", 0, Integer.MAX_VALUE, false));
	}

	@Test
	public void missingRowsAndAClosedDatabaseGiveNoDataNotACrash() throws Exception {
		DataManager dm = open(nextGid++);
		// Missing rows give null or false instead of throwing.
		assertNull(dm.getSessionStore().getSession("nope", true));
		assertFalse(dm.updateSessionMaxMsg("nope", 5, 5, true));
		assertNull(dm.getMemberStore().getMessage("nope", 1));
		assertFalse(dm.getMemberStore().markMsgRemoved("nope", 1, true));

		assertTrue(dm.saveSessionSync(session("c-1", 1, 1, 1)));
		// With the store's database closed, saveSessionSync returns false and no row is written,
		// as a new instance confirms.
		dm.getSessionStore().getDb().getDatabase().close();
		assertFalse(dm.saveSessionSync(session("c-2", 2, 2, 2)));
		assertNull(open(dm.getConfig().getGid()).getSessionStore().getSession("c-2", true));

		// Saving the organisation into a closed database throws nothing here, and a new instance
		// loads no users.
		dm.getOrgStore().getOrgDb().getDatabase().close();
		saveOrg(dm, 4502, "bob45");
		assertTrue(open(dm.getConfig().getGid()).getOrgStore().loadUsers(10).isEmpty());
	}
}
