package im.xinda.youdu.stubs;

import im.xinda.youdu.jgapi.AudioEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native voice encoder. The app names the output file; the stand-in writes its
 * own format there: the 9-byte header "#!YDULAW\n", then 16-bit little-endian PCM as G.711 mu-law,
 * one byte per sample.
 */
final class StandInAudioEncoder extends AudioEncoder {
    static final byte[] HEADER = "#!YDULAW\n".getBytes(StandardCharsets.US_ASCII);

    private final String path;

    StandInAudioEncoder(String path) {
        this.path = path;
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(HEADER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Appends the encoded samples; returns the number of bytes written, -1 on failure. */
    @Override
    public int Encode(byte[] data, int sample_lenght) {
        int samples = Math.min(sample_lenght, data.length) / 2;
        byte[] out = new byte[samples];
        for (int i = 0; i < samples; i++) {
            short pcm = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            out[i] = linearToUlaw(pcm);
        }
        try (FileOutputStream fos = new FileOutputStream(path, true)) {
            fos.write(out);
            return out.length;
        } catch (IOException e) {
            return -1;
        }
    }

    static byte linearToUlaw(short pcm) {
        int sample = pcm;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > 32635) {
            sample = 32635;
        }
        sample += 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
