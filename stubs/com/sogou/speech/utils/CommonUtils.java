// Stand-in for the speech SDK's CommonUtils: plays a 16-bit mono WAV through an AudioTrack with a gain.
package com.sogou.speech.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CommonUtils {
    private static volatile boolean stopped;

    /** Returns 0 once the WAV has played or stopAudio stopped it, and -1 when the data is not a WAV. */
    public static int playAudioWithGain(byte[] wav, int gain) {
        if (wav.length < 44 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(wav, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = in.getInt(24);
        in.position(44);
        ByteBuffer out = ByteBuffer.allocate(in.remaining() & ~1).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() > 1) {
            out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, in.getShort() * gain)));
        }

        int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        stopped = false;
        track.play();
        byte[] data = out.array();
        for (int offset = 0; offset < data.length && !stopped; offset += bufferSize) {
            track.write(data, offset, Math.min(bufferSize, data.length - offset));
        }
        try {
            while (!stopped && track.getPlaybackHeadPosition() < data.length / 2) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        track.stop();
        track.release();
        return 0;
    }

    public static void stopAudio() {
        stopped = true;
    }
}
