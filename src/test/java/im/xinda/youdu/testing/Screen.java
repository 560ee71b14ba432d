package im.xinda.youdu.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: start a screen as the host does, follow the screens the app starts, read what a screen shows. */
public final class Screen {
	private Screen() {
	}

	/** The user grants every permission the manifest asks for, as a user who taps "allow" would. */
	public static void grantPermissions() {
		try {
			android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
			String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(),
					android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
			shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked);
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		idle();
		return c.get();
	}

	private static final List<ActivityController<?>> opened = new ArrayList<>();

	/** Like start; closeAll ends the screen (the session list and chats serve one open screen at a time). */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	/** Pauses, stops and destroys the screens open() started, as leaving them does. */
	public static void closeAll() {
		for (ActivityController<?> c : opened)
			c.pause().stop().destroy();
		opened.clear();
		idle();
	}

	/** Starts the activity that {@code from} asked the host to start last, or null when it started none. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || next.getComponent() == null)
			return null;
		try {
			return start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the entry with this text in the list dialog shown last (a menu), as a user picks it. */
	public static void choose(String entry) {
		android.widget.ListView list = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	/** The first view of this type under root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Idles the main looper until the condition holds (background work runs on real threads), at most 30 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper for about a second, so that background loads of a screen land on it. */
	public static void settle() {
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The texts (and hints of empty fields) of the visible text views, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	public static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	public static String text(View root) {
		return String.join(" | ", texts(root));
	}

	public static String tree(View v, String indent) {
		StringBuilder b = new StringBuilder(indent + v.getClass().getSimpleName() + (v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + "\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(tree(((ViewGroup) v).getChildAt(i), indent + "  "));
		return b.toString();
	}

	/** The host moves the app's process to the foreground or away from it (what AppUtils.isAppInForeground reads). */
	public static void appInForeground(boolean on) {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
		p.importance = on ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setProcesses(java.util.Collections.singletonList(p));
	}

	/** Taps the visible text (scrolling lists to it) or the nearest clickable view around it; false when not shown. */
	public static boolean click(View root, String text) {
		for (int pass = 0; pass < 30; pass++) {
			View hit = find(root, text);
			if (hit != null) {
				while (!hit.hasOnClickListeners() && hit.getParent() instanceof View)
					hit = (View) hit.getParent();
				hit.performClick();
				idle();
				return true;
			}
			if (!scroll(root))
				return false;
		}
		return false;
	}

	/** Touches the visible text at its centre as a finger does: the window hands the touch to the view under it that takes it. False when not shown. */
	public static boolean tap(View root, String text) {
		View hit = find(root, text);
		if (hit == null)
			return false;
		tap(hit);
		return true;
	}

	/** Touches the view at its centre as a finger does (a view drawn 0 px high gets no touch of its own). */
	public static void tap(View hit) {
		int[] at = new int[2];
		hit.getLocationInWindow(at);
		float x = at[0] + hit.getWidth() / 2f, y = at[1] + hit.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
			android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
			hit.getRootView().dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static boolean scroll(View v) {
		if (v instanceof android.support.v7.widget.RecyclerView && v.canScrollVertically(1)) {
			v.scrollBy(0, v.getHeight() / 2 + 1);
			v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
			v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
			return true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (scroll(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0)
				out.add(s.toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
