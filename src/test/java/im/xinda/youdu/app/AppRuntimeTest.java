/*
 * Checks the runtime the application starts: its context and server setting, that restarting the
 * models with an account logged in brings them back for that account, and that the accessors and
 * threads all get one shared model manager per account.
 */
package im.xinda.youdu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.xinda.youdu.item.UserNameInfo;
import im.xinda.youdu.model.AppModelManager2;
import im.xinda.youdu.model.AppSessionManager;
import im.xinda.youdu.model.CurrentUser;
import im.xinda.youdu.testing.Screen;
import im.xinda.youdu.testing.StandInLogin;

/** AppRuntime as YouduApp.onCreate starts it (Robolectric creates the app before each test). */
@RunWith(RobolectricTestRunner.class)
public class AppRuntimeTest {
	@Test
	public void startCreatesModelsThatBecomeReadyForTheLoggedInAccount() {
		assertSame(RuntimeEnvironment.getApplication(), AppRuntime.getContext());
		assertNotNull(AppRuntime.appImpl);
		UserNameInfo server = CurrentUser.getInstance().getServerSetting();
		// Joins the server setting's name, account and department into one text so all three are
		// compared at once.
		assertEquals("127.0.0.1:7080/707070", server.name + ":" + server.account + "/" + server.department);

		StandInLogin.as("alice");
		// the next start, with alice still logged in
		AppRuntime.instance.stopModel();
		// Stopping and re-initialising while alice is logged in should give models with her
		// account, gid 10001, whose database becomes ready.
		AppRuntime.instance.init(RuntimeEnvironment.getApplication(), AppRuntime.appImpl);
		AppModelManager2 models = AppRuntime.getModelManager();
		assertEquals(10001, models.getAccountInfo().getGid());
		Screen.waitFor(models::isDatabaseReady);
	}

	@Test
	public void everyAccessFormHandsTheSameAccountModels() throws Exception {
		AppModelManager2 alice = StandInLogin.as("alice");
		assertSame(alice, AppRuntime.Companion.getModelManager());
		assertSame(alice, AppRuntime.getInstance().modelManagerOf());
		assertSame(alice, AppSessionManager.getUserSession());
		assertSame(alice.getSessionModel(), AppRuntime.getModelManager().getSessionModel());

		// dropped models are made again once, whichever thread asks first
		AppRuntime.instance.stopModel();
		// Asks from a new thread, so the rebuild after stopModel happens off the test thread; the
		// test thread must then get that same instance back.
		FutureTask<AppModelManager2> worker = new FutureTask<>(AppRuntime::getModelManager);
		new Thread(worker).start();
		AppModelManager2 again = worker.get();
		assertNotSame(alice, again);
		assertSame(again, AppRuntime.getModelManager());
		assertEquals(10001, again.getAccountInfo().getGid());

		AppModelManager2 bob = StandInLogin.as("bob");
		assertEquals(10002, bob.getAccountInfo().getGid());
		// A login as bob gives gid 10002 and a data manager distinct from alice's.
		assertNotSame(bob.getDataManager(), again.getDataManager());
	}
}
