@file:JvmName("ResourceUtils")

package im.xinda.youdu.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import im.xinda.youdu.app.AppRuntime

object ResourceUtils {

/**
 * @param resId Resource获取
 * @return 获取string的资源
 */
@JvmStatic
fun getString(resId: Int, vararg values: Any): String {
    // Resolves through LanguageUtil with the app context, so the app's selected language applies,
    // not the activity's.
    return LanguageUtil.getFormattedString(AppRuntime.getContext(), resId, *values)
}

/**
 * @param resId 获取stringArray的资源
 * @return Resource
 */
@JvmStatic
fun getStringArray2(resId: Int): Array<String> {
    return AppRuntime.getContext().resources.getStringArray(resId)
}

/**
 * @param resId Resource获取
 * @return 获取Drawable的资源
 */
@JvmStatic
fun getDrawable(resId: Int): Drawable {
    return ContextCompat.getDrawable(AppRuntime.getContext(), resId)!!
}

/**
 * @param resId Resource获取
 * @return 获取Bitmap的资源
 */
@JvmStatic
fun getBitmap2(resId: Int): Bitmap {
    // Throws ClassCastException when the resource is not a BitmapDrawable, such as a vector or
    // shape.
    return (ContextCompat.getDrawable(AppRuntime.getContext(), resId) as BitmapDrawable).bitmap
}

/**
 * @param resId Resource获取
 * @return 获取color的资源
 */
@JvmStatic
fun getColor(resId: Int): Int {
    return ContextCompat.getColor(AppRuntime.getContext(), resId)
}

/**
 * @param resId Resource获取
 * @return 获取dimension的资源
 */
@JvmStatic
fun getDimension2(resId: Int): Float {
    // Returns unrounded pixels, unlike dpToPx and spToPx.
    return AppRuntime.getContext().resources
            .getDimension(resId)
}

/**
 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
 */
@JvmStatic
fun dpToPx(dp: Float): Int {
    val scale = AppRuntime.getContext().resources.displayMetrics.density
    // Adding 0.5 rounds to nearest: 1 dp at density 1.5 gives 2.0, so 2 px instead of 1.
    return (dp * scale + 0.5f).toInt()
}

/**
 * 根据手机的分辨率从 sp 的单位 转成为 px
 */
@JvmStatic
fun spToPx(sp: Float): Int {
    // scaledDensity includes the user's font size setting, unlike density.
    val scale = AppRuntime.getContext().resources.displayMetrics.scaledDensity
    return (sp * scale + 0.5f).toInt()
}
}
