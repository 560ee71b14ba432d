/*
 * Publishes launcher shortcuts that all lead into the app's MainActivity: a fixed set of three
 * dynamic shortcuts, and a pinned shortcut for one conversation on request. Every shortcut intent
 * names this app's package and the MainActivity component explicitly. Its action string is
 * therefore only a marker that the activity can read to choose a screen. The two methods share no
 * state.
 */
package im.xinda.youdu.ui.chatview

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.lib.utils.AppPackageInfo
import im.xinda.youdu.utils.ResourceUtils
import java.util.Arrays

object  ShortcutHelper{
	fun addDynamicShortcuts(context: Context) {
		// ShortcutManager and dynamic shortcuts need API 25 (N_MR1), so on older devices the call
		// does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return
		}

		val shortcutManager = context.getSystemService(ShortcutManager::class.java)
		val currentDShortcuts = shortcutManager.getDynamicShortcuts()
		val size = currentDShortcuts.size

		val packageName = AppPackageInfo.getPackageName(context)

		// The custom action is what tells the three shortcuts apart once they reach MainActivity,
		// since all three target the same component.
		val intent1 = Intent("SHORTCUT_SEARCH_NOTIFICATION")
		intent1.setPackage(packageName)
		intent1.setComponent(ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity"))
		// The ids "search", "scan_qrcode" and "workbench" stay fixed, so each call describes the
		// same three shortcuts again.
		val dynamicShortcut1 = ShortcutInfo.Builder(context, "search")
				.setShortLabel(ResourceUtils.getString(R.string.search))
				.setLongLabel(ResourceUtils.getString(R.string.search))
				.setIcon(Icon.createWithResource(context, R.drawable.a1000_059))
				.setIntent(intent1)
				.build()

		val intent2 = Intent("SHORTCUT_SCAN_NOTIFICATION")
		intent2.setPackage(packageName)
		intent2.setComponent(ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity"))
		val dynamicShortcut2 = ShortcutInfo.Builder(context, "scan_qrcode")
				.setShortLabel(ResourceUtils.getString(R.string.scan_it))
				.setLongLabel(ResourceUtils.getString(R.string.scan_it))
				.setIcon(Icon.createWithResource(context, R.drawable.a1000_060))
				.setIntent(intent2)
				.build()

		val intent3 = Intent("SHORTCUT_WORKER_NOTIFICATION")
		intent3.setPackage(packageName)
		intent3.setComponent(ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity"))
		val dynamicShortcut3 = ShortcutInfo.Builder(context, "workbench")
				.setShortLabel(ResourceUtils.getString(R.string.workbench))
				.setLongLabel(ResourceUtils.getString(R.string.workbench))
				.setIcon(Icon.createWithResource(context, R.drawable.a1000_061))
				.setIntent(intent3)
				.build()

		// setDynamicShortcuts replaces the whole dynamic list rather than appending, so calling
		// this again refreshes labels and icons instead of adding copies.
		val dynamicShortcuts = Arrays.asList(dynamicShortcut1, dynamicShortcut2, dynamicShortcut3)
		shortcutManager.setDynamicShortcuts(dynamicShortcuts)
	}

	/**
	 * Asks the launcher to pin a shortcut that reopens the conversation given by buin and gid; the
	 * launcher decides whether to show a confirmation.
	 */
	fun requestPinnedShortcut(context:Context, buin: Int, gid: Long, name: String, bitmap:Bitmap?) {
		val shortcutManager = context.getSystemService(ShortcutManager::class.java)
		// On launchers that cannot pin, the request is skipped and the caller gets no signal.
		if (shortcutManager.isRequestPinShortcutSupported) {
			val packageName = AppPackageInfo.getPackageName(context)

			val intent = Intent("SHORTCUT_USER_NOTIFICATION")
			intent.setPackage(packageName)
			intent.setComponent(ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity"))
			// These extras are the only per-conversation data MainActivity receives; the action
			// marks the intent as a user shortcut.
			intent.putExtra("buin", buin)
			intent.putExtra("gid", gid)

			// The id is built from gid alone, for example gid 42 gives "user:42", so a second
			// request for the same gid uses the same id.
			val pinShortcutInfoBuilder = ShortcutInfo.Builder(context, "user:$gid")
			val pinShortcutInfo = pinShortcutInfoBuilder
					.setShortLabel(name)
					.setLongLabel(name)
					.setIcon(if (bitmap == null) Icon.createWithResource(context, R.drawable.head_none) else Icon.createWithBitmap(bitmap))
					.setIntent(intent)
					.build()
			// The result intent is wrapped in a broadcast PendingIntent whose sender is passed to
			// requestPinShortcut, which uses it to report a successful pin.
			val pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo)
			val successCallback = PendingIntent.getBroadcast(context, 0,
					pinnedShortcutCallbackIntent, 0)
			shortcutManager.requestPinShortcut(pinShortcutInfo, successCallback.intentSender)
		}
	}
}
