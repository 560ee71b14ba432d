/*
 * The constructor checks the file's leading bytes against StandInAudioEncoder.HEADER; each Decode
 * then expands up to len/2 mu-law bytes into two PCM bytes apiece, low byte first, and closes the
 * stream once a read returns nothing.
 */
package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.AudioDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the native voice decoder: reads a file written by StandInAudioEncoder and gives
 * back 16-bit little-endian PCM.
 */
final class StandInAudioDecoder extends AudioDecoder {
    private InputStream in;
    private final boolean headerValid;

    StandInAudioDecoder(String path) {
        boolean valid = false;
        try {
            in = new FileInputStream(path);
            byte[] header = new byte[StandInAudioEncoder.HEADER.length];
            valid = readFully(header) == header.length && Arrays.equals(header, StandInAudioEncoder.HEADER);
        } catch (IOException e) {
            in = null;
        }
        headerValid = valid;
    }

    @Override
    public boolean IsHeaderValid() {
        return headerValid;
    }

    /** Decodes up to len bytes of PCM; an empty array at the end of the file. */
    @Override
    public byte[] Decode(int len) {
        if (!headerValid || in == null) {
            return new byte[0];
        }
        byte[] ulaw = new byte[len / 2];
        int n;
        try {
            n = readFully(ulaw);
        } catch (IOException e) {
            n = 0;
        }
        if (n <= 0) {
            close();
            return new byte[0];
        }
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            short s = ulawToLinear(ulaw[i]);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private int readFully(byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private void close() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
        in = null;
    }

    static short ulawToLinear(byte ulaw) {
        int u = ~ulaw & 0xff;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0f;
        int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
        return (short) (sign != 0 ? -sample : sample);
    }
}
