// Stand-in for the speech SDK's CoreControl and its recognition server: records 16 kHz, mono, 16-bit PCM from the
// microphone on a thread of its own, detects voice by its level against the VAD threshold, hands the recording on as
// WAV and has Debian's pocketsphinx recognise it.
package com.sogou.speech.framework;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.speech.SpeechRecognizer;

import com.sogou.speech.listener.OutsideCallListener;
import com.sogou.speech.utils.FileOperator;
import com.sogou.speech.utils.WavUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

public class CoreControl {
    private static final int RATE = 16000;
    private static final int CHUNK = RATE / 10;

    private final Context context;
    private final boolean autoStop;
    private final String audioFolder;
    private final int maxSeconds;
    private final boolean storeOnDisk;
    private final boolean recognize;
    private final double vadThreshold;

    private OutsideCallListener listener;
    private boolean saveRawAudio;
    private volatile boolean listening;
    private volatile boolean cancelled;
    private volatile Process recognizer;

    /** Only the context, auto-stop, audio folder, maximum seconds, store-on-disk, recognise and VAD threshold are used. */
    public CoreControl(int area, int option1, int option2, int option3, int option4, int option5, int option6,
                       int option7, int option8, String extra, Context context, boolean autoStop, String rootPath,
                       boolean flag, String audioFolder, int maxSeconds, boolean storeOnDisk, boolean recognize,
                       String appId, String accessKey, double vadThreshold) {
        this.context = context;
        this.autoStop = autoStop;
        this.audioFolder = audioFolder;
        this.maxSeconds = maxSeconds;
        this.storeOnDisk = storeOnDisk;
        this.recognize = recognize;
        this.vadThreshold = vadThreshold;
    }

    public void setRecognizingListener(OutsideCallListener listener) {
        this.listener = listener;
    }

    public void setSaveRawAudio(boolean save) {
        saveRawAudio = save;
    }

    public void startListening() {
        listening = true;
        new Thread(this::record).start();
    }

    public void stopListening() {
        listening = false;
    }

    /** Ends the recording with no further callback. */
    public void cancelListening() {
        cancelled = true;
        listening = false;
    }

    public void destroy() {
        cancelListening();
        Process running = recognizer;
        if (running != null) {
            running.destroy();
        }
    }

    private void record() {
        AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(CHUNK * 2,
                AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] chunk = new short[CHUNK];
        int total = 0;
        int quiet = 0;
        boolean voiced = false;
        mic.startRecording();
        while (listening && total < maxSeconds * RATE) {
            int n = mic.read(chunk, 0, Math.min(CHUNK, maxSeconds * RATE - total));
            if (n <= 0) {
                break;
            }
            total += n;
            short[] buffer = Arrays.copyOf(chunk, n);
            double squares = 0;
            for (short sample : buffer) {
                squares += sample * sample;
                pcm.write(sample);
                pcm.write(sample >> 8);
            }
            float level = (float) (10 * Math.log10(squares / n));
            listener.onBufferReceived(buffer);
            listener.onRmsChanged(level);
            if (level > vadThreshold) {
                if (!voiced) {
                    listener.onBeginningOfSpeech();
                    listener.onValidVoiceDetected(true);
                }
                voiced = true;
                quiet = 0;
            } else if (voiced && autoStop && (quiet += n) >= RATE) {
                break;
            }
        }
        mic.stop();
        mic.release();
        if (!cancelled) {
            finish(pcm.toByteArray(), voiced);
        }
    }

    private void finish(byte[] raw, boolean voiced) {
        try {
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            WavUtil.constructWav(wav, ByteOrder.LITTLE_ENDIAN, raw);
            byte[] wavBytes = wav.toByteArray();
            String name = audioFolder + System.currentTimeMillis();
            String path = storeOnDisk ? name + ".wav" : null;
            if (storeOnDisk || saveRawAudio) {
                FileOperator.createDirectory(audioFolder, true, false);
            }
            if (saveRawAudio) {
                write(new File(name + ".pcm"), raw);
            }
            if (storeOnDisk) {
                write(new File(path), wavBytes);
            }
            if (!voiced) {
                listener.onValidVoiceDetected(false);
            }
            listener.onEndOfSpeech(path);
            listener.onEndOfSpeech(wavBytes);
            if (!recognize) {
                return;
            }
            if (!voiced) {
                listener.onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                return;
            }

            File input = storeOnDisk ? new File(path) : File.createTempFile("speech", ".wav", context.getCacheDir());
            if (!storeOnDisk) {
                write(input, wavBytes);
            }
            recognizer = new ProcessBuilder("pocketsphinx_continuous", "-infile", input.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(recognizer.getInputStream().readAllBytes()).trim().replaceAll("\\s+", " ");
            int exit = recognizer.waitFor();
            if (!storeOnDisk) {
                input.delete();
            }
            if (cancelled) {
                return;
            }
            if (exit != 0) {
                listener.onError(SpeechRecognizer.ERROR_SERVER);
            } else if (text.isEmpty()) {
                listener.onError(SpeechRecognizer.ERROR_NO_MATCH);
            } else {
                listener.onResults(Collections.singletonList(Collections.singletonList(text)));
            }
        } catch (IOException | InterruptedException e) {
            if (!cancelled) {
                listener.onError(SpeechRecognizer.ERROR_CLIENT);
            }
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
