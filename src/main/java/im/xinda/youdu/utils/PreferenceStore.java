package im.xinda.youdu.utils;

import android.content.Context;

import im.xinda.youdu.lib.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A key-value store kept as one file per key in a directory. Serializable values are kept as
 * they are; any other value (such as an org.json object) is kept as its text. A store made with
 * limits drops its oldest entries when it holds more than maxCount entries or maxSize bytes.
 */
public class PreferenceStore {
	private static PreferenceStore instance;

	private final File dir;
	private final long maxSize;
	private final int maxCount;

	private PreferenceStore(File dir, long maxSize, int maxCount) {
		this.dir = dir;
		this.maxSize = maxSize;
		this.maxCount = maxCount;
		dir.mkdirs();
	}

	/**
	 * A store of its own, kept under the app's files directory by name.
	 */
	public PreferenceStore(Context context, String name) {
		this(new File(new File(context.getFilesDir(), "PreferenceStore"), name), Long.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * The store the whole app shares.
	 */
	public static synchronized PreferenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceStore(context, "app");
		}
		return instance;
	}

	public static PreferenceStore get(File dir, long maxSize, int maxCount) {
		return new PreferenceStore(dir, maxSize, maxCount);
	}

	private File fileOf(String key) {
		return new File(dir, String.valueOf(key.hashCode()));
	}

	public synchronized void put(String key, Object value) {
		if (value == null) {
			remove(key);
			return;
		}
		Serializable stored = value instanceof Serializable ? (Serializable) value : value.toString();
		File file = fileOf(key);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(stored);
		} catch (Exception e) {
			LogUtils.logThrowable(e);
			file.delete();
			return;
		}
		trim();
	}

	/**
	 * null when the key was never written or its entry cannot be read.
	 */
	public synchronized Object get(String key) {
		File file = fileOf(key);
		if (!file.isFile()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			LogUtils.logThrowable(e);
			return null;
		}
	}

	public synchronized void remove(String key) {
		fileOf(key).delete();
	}

	public void putObject(String key, Object value) {
		put(key, value);
	}

	public Object getObject(String key) {
		return get(key);
	}

	public void putString(String key, String value) {
		put(key, value);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : value;
	}

	public String getAsString(String key) {
		return getString(key);
	}

	public void putLong(String key, long value) {
		put(key, value);
	}

	public long getLong(String key, long defaultValue) {
		Object value = get(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? defaultValue : Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void putBoolean(String key, boolean value) {
		put(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	/**
	 * null when the entry is missing or its text is not a JSON object.
	 */
	public org.json.JSONObject getJSONObject(String key) {
		String text = getString(key);
		try {
			return text == null ? null : new org.json.JSONObject(text);
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	public void putJSONArray(String key, org.json.JSONArray value) {
		put(key, value == null ? null : value.toString());
	}

	public org.json.JSONArray getJSONArray(String key) {
		String text = getString(key);
		try {
			return text == null ? null : new org.json.JSONArray(text);
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	private void trim() {
		if (maxCount == Integer.MAX_VALUE && maxSize == Long.MAX_VALUE) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		int count = files.length;
		for (int i = 0; i < files.length && (count > maxCount || size > maxSize); i++) {
			size -= files[i].length();
			count--;
			files[i].delete();
		}
	}
}
