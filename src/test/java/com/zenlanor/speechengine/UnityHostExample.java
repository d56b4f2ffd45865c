package com.zenlanor.speechengine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays Unity's part, as no Unity runs here: builds the Activity, grants the permissions as the user would, feeds the
 * microphone from the raw 16 kHz PCM file named by -Dmic, calls the plug-in as a game does and prints every Unity
 * message. Run it with: mvn test -Dtest=UnityHostExample -Dmic=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE};

    static volatile int micPosition;

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(PERMISSIONS);
        feedMicrophone(readPcm(System.getProperty("mic")));

        SG_SpeechAPI._SetUnityReceiver("UnityHost");
        SG_SpeechAPI._InitSDK("appId", "accessKey");
        System.out.println("_HasPermission: " + SG_SpeechAPI._HasPermission());
        SG_SpeechAPI._SetAutoStop(true);
        SG_SpeechAPI._StartRecord();
        awaitMessage("SET_TASK_OVER", "ProcessErrorCode");
        SG_SpeechAPI._PlayAudioBuffer(SG_SpeechAPI._GetAudioBuffer());
        awaitMessage("SET_AUDIO_PLAYOVER", "SET_AUDIO_DECODEERROR").forEach(System.out::println);
    }

    static short[] readPcm(String path) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[bytes.remaining() / 2];
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    /** The microphone gives these samples, then silence, at the pace of a real one. */
    static void feedMicrophone(short[] samples) {
        micPosition = 0;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = micPosition < samples.length ? samples[micPosition++] : 0;
                }
                return size;
            }
        });
    }

    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Drives the main Looper, as Unity's thread does, until a message holding one of these words arrives. */
    static List<String> awaitMessage(String... words) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> messages = unityMessages();
            for (String word : words) {
                if (messages.stream().anyMatch(message -> message.contains(word))) {
                    return messages;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + String.join(" or ", words) + " in " + unityMessages());
    }
}
