/*
 * Checks by reflection that each static field in AppResources' nested classes holds the same value
 * as the field of that name in the generated R class. Int arrays are compared element by element.
 */
package im.xinda.youdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.xinda.youdu.cqzhyd.R;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
	@Test
	public void everyPinnedIdEqualsTheGeneratedOne() throws Exception {
		int checked = 0;
		checked += compare(AppResources.StringRes.class, R.string.class);
		checked += compare(AppResources.RawRes2.class, R.raw.class);
		checked += compare(AppResources.DrawableRes2.class, R.drawable.class);
		checked += compare(AppResources.DimenRes.class, R.dimen.class);
		checked += compare(AppResources.ColorRes2.class, R.color.class);
		checked += compare(AppResources.StyleableRes.class, R.styleable.class);
		checked += compare(AppResources.EmojiRes.class, R.array.class);
		// One id is also pinned to a fixed number, so any shift in the generated numbering fails
		// here.
		assertEquals(2131623967, R.string.about);
		// Guards against a comparison that silently checks nothing, for example if the nested
		// classes lost their fields.
		assertEquals(true, checked > 1000);
	}

	private static int compare(Class<?> pinned, Class<?> generated) throws Exception {
		int n = 0;
		for (Field f : pinned.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()))
				continue;
			// getField throws when R has no field of that name, and that fails the test.
			Object want = generated.getField(f.getName()).get(null);
			Object have = f.get(null);
			if (have instanceof int[])
				assertArrayEquals(f.getName(), (int[]) want, (int[]) have);
			else
				assertEquals(pinned.getSimpleName() + "." + f.getName(), want, have);
			n++;
		}
		return n;
	}

	@Test
	public void formatStringTakesTheCallersArguments() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("a and b", context.getString(R.string.fs2_and, "a", "b"));
	}
}
