/*
 * Wraps the caller's callback. A false result shows the invalid-app-id alert when context is a
 * BaseActivity that is not finishing. The result is then forwarded unchanged either way.
 */
package im.xinda.youdu.utils

import android.content.Context

import im.xinda.youdu.cqzhyd.R
import im.xinda.youdu.ui.activities.BaseActivity

internal class VoipCheckCallback<T> internal constructor(private val context: Context, private val orgCallback: Callback<Boolean>) : Callback<Boolean> {


    override fun onResult(configured: Boolean) {
        if (!configured && context is BaseActivity && !context.isFinishing)
            context.showAlterDialog(ResourceUtils.getString(R.string.fs_voip_app_id_invalid, 101))

        orgCallback.onResult(configured)
    }
}
