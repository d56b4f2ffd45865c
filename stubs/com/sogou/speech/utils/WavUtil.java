// Stand-in for the speech SDK's WavUtil: wraps 16 kHz, mono, 16-bit PCM in a WAV (44-byte header, little-endian samples).
package com.sogou.speech.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WavUtil {
    public static void constructWav(OutputStream out, ByteOrder order, byte[] pcm) throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(order);
        while (samples.remaining() > 1) {
            wav.putShort(samples.getShort());
        }
        out.write(wav.array());
    }
}
