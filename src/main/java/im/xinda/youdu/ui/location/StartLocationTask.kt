package im.xinda.youdu.ui.location

import im.xinda.youdu.lib.task.Task

/**
 * Starts the shared location client off the main thread, with the option LocationManager set
 * just before.
 */
class StartLocationTask : Task() {
    override fun run() {
        LocationManager.client.startLocation()
    }
}
