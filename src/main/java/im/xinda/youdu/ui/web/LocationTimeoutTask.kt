/*
 * A scheduled task that stops LocationManager's location service when run.
 */
package im.xinda.youdu.ui.web

import im.xinda.youdu.lib.task.Task
import im.xinda.youdu.ui.location.LocationManager

/**
 * Stops the location service.
 */
class LocationTimeoutTask : Task() {

    override fun run() {
        LocationManager.stop()
    }
}
