/*
 * Stand-in for android-gif-drawable's GifDrawable (the served library decodes through its native
 * library, which can't load on this host). Shows the first frame of a GIF file: start() and stop()
 * only switch the running state, as there is no animation; anything that is not a GIF is refused
 * with an IOException, as the library does.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable implements Animatable {

    private boolean running = true;

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        super((Resources) null, readFirstFrame(resolver, uri));
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void recycle() {
        running = false;
        getBitmap().recycle();
    }

    private static Bitmap readFirstFrame(ContentResolver resolver, Uri uri) throws IOException {
        InputStream raw = resolver.openInputStream(uri);
        if (raw == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try (InputStream in = new BufferedInputStream(raw)) {
            in.mark(6);
            byte[] signature = new byte[6];
            int read = 0;
            while (read < signature.length) {
                int n = in.read(signature, read, signature.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String header = new String(signature, 0, read, "US-ASCII");
            if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
                throw new IOException("not a GIF: " + uri);
            }
            in.reset();
            Bitmap frame = BitmapFactory.decodeStream(in);
            if (frame == null) {
                throw new IOException("GIF can't be decoded: " + uri);
            }
            return frame;
        }
    }
}
