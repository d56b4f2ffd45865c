/*
 * Robolectric tests that call SG_SpeechAPI's static underscore methods as a Unity game would, then
 * check the messages that reach the receiver "Game", which UnityHostExample's unityMessages reads
 * back from the log. Recording tests feed the microphone from the goforward.raw PCM file at a real
 * pace, and awaitMessage runs the main Looper until an awaited message appears. Playback tests
 * compare the bytes handed to AudioTrack, which collect in played. Each test starts from setUp,
 * which clears the singleton, sets the Activity and initialises with the receiver "Game".
 */
package com.zenlanor.speechengine;

import static com.zenlanor.speechengine.UnityHostExample.awaitMessage;
import static com.zenlanor.speechengine.UnityHostExample.feedMicrophone;
import static com.zenlanor.speechengine.UnityHostExample.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.sogou.speech.utils.WavUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SG_SpeechAPITest {
    /**
     * Raw 16 kHz, 16-bit, little-endian PCM at an absolute system path, so the file must be
     * installed there. The recognition tests expect it to read as "go forward ten meters".
     */
    private static final String GO_FORWARD = "/usr/share/pocketsphinx/test/data/goforward.raw";

    /**
     * JUnit makes a new test instance for each test method, so this buffer holds only what the
     * current test's AudioTrack writes were given.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Setting the static m_Instance to null through reflection makes each test start without
        // the previous test's singleton; recordOnlyKeepsTheRecordingAsWav, for one, expects no
        // stored audio at its start.
        Field instance = SG_SpeechAPI.class.getDeclaredField("m_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every buffer written to an AudioTrack is appended to played, which lets playback tests
        // compare exact PCM bytes after the gain.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        // Each expected message begins with this receiver name, as in
        // "Game.ProcessEvent(SET_TASK_OVER)".
        SG_SpeechAPI._SetUnityReceiver("Game");
        SG_SpeechAPI._InitSDK("appId", "accessKey");
    }

    /**
     * The samples are packed in native order and constructWav is told that order, so the result is
     * a 44-byte header plus the samples; three samples give 50 bytes.
     */
    private static byte[] wav(short... samples) throws Exception {
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        pcm.asShortBuffer().put(samples);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WavUtil.constructWav(out, ByteOrder.nativeOrder(), pcm.array());
        return out.toByteArray();
    }

    /**
     * Drops the 44-byte header, so a 50-byte WAV from wav() gives back its 6 PCM bytes.
     */
    private static byte[] pcmOf(byte[] wav) {
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    @Test
    public void setUpSendsToTheReceiverWithDebugOff() throws Exception {
        // Debug is switched on and the SDK initialised again; the test expects that second
        // _InitSDK to leave debug off, because no log may then appear under the tag SG_SpeechAPI.
        SG_SpeechAPI._SetDebug(true);
        SG_SpeechAPI._InitSDK("appId", "accessKey");
        // Clearing the log also removes earlier Unity messages, so the list below can hold exactly
        // the one decode error.
        ShadowLog.clear();
        SG_SpeechAPI._SetVolumeGain(2);
        // An empty array is shorter than a WAV header, so it cannot be played and must give
        // SET_AUDIO_DECODEERROR.
        SG_SpeechAPI._PlayAudioBuffer(new byte[0]);
        awaitMessage("SET_AUDIO_DECODEERROR");
        assertEquals(Arrays.asList("Game.ProcessEvent(SET_AUDIO_DECODEERROR)"), unityMessages());
        assertTrue(ShadowLog.getLogsForTag("SG_SpeechAPI").isEmpty());
    }

    @Test
    public void hasPermissionOnlyWithAllSeven() {
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(UnityHostExample.PERMISSIONS);
        assertTrue(SG_SpeechAPI._HasPermission());
        // Denying just one of the seven granted permissions must turn the answer to false.
        shadowOf(UnityPlayer.currentActivity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertFalse(SG_SpeechAPI._HasPermission());
    }

    @Test
    public void recordsUntilSilenceAndRecognises() throws Exception {
        feedMicrophone(UnityHostExample.readPcm(GO_FORWARD));
        SG_SpeechAPI._SetAutoStop(true);
        SG_SpeechAPI._StartRecord();
        // With auto-stop on, the recording ends after about a second of quiet following the
        // speech, so the full order runs from start through text to task over.
        assertEquals(Arrays.asList("Game.ProcessEvent(SET_TASK_START)", "Game.ValidVoiceDetected(true)",
                "Game.ProcessEvent(SET_SPEECH_END)", "Game.ProcessSpeechText(go forward ten meters)",
                "Game.ProcessEvent(SET_TASK_OVER)"), awaitMessage("SET_TASK_OVER"));
    }

    @Test
    public void noVoiceAboveTheThresholdGivesAnErrorAndTheMaximumCutsTheRecording() throws Exception {
        feedMicrophone(UnityHostExample.readPcm(GO_FORWARD));
        // The level is 10·log10 of the mean squared sample, at most about 90.3 for full-scale
        // 16-bit audio, so a threshold of 100 is never passed and no voice is found.
        SG_SpeechAPI._SetVadThreshold(100);
        SG_SpeechAPI._SetMaxRecordInterval(1.5f);
        SG_SpeechAPI._StartRecord();
        // Code 6 is Android's SpeechRecognizer.ERROR_SPEECH_TIMEOUT, sent when the recording ends
        // with no voice.
        assertEquals(Arrays.asList("Game.ProcessEvent(SET_TASK_START)", "Game.ValidVoiceDetected(false)",
                "Game.ProcessEvent(SET_SPEECH_END)", "Game.ProcessErrorCode(6)"), awaitMessage("ProcessErrorCode"));
        // 32000 bytes are 16000 16-bit samples, one second at 16 kHz, so the test expects a
        // 1.5-second maximum to cap the recording at one second.
        assertEquals(44 + 32000, SG_SpeechAPI._GetAudioBuffer().length);
    }

    @Test
    public void stopRecordEndsTheRecordingAndRecognisesIt() throws Exception {
        short[] speech = UnityHostExample.readPcm(GO_FORWARD);
        feedMicrophone(speech);
        SG_SpeechAPI._StartRecord();
        // micPosition is advanced by the microphone thread; waiting until it passes the file's end
        // keeps _StopRecord from cutting the speech short.
        while (UnityHostExample.micPosition < speech.length) {
            Thread.sleep(20);
        }
        SG_SpeechAPI._StopRecord();
        assertTrue(awaitMessage("SET_TASK_OVER").contains("Game.ProcessSpeechText(go forward ten meters)"));
    }

    @Test
    public void cancelTaskEndsWithNoText() throws Exception {
        feedMicrophone(UnityHostExample.readPcm(GO_FORWARD));
        // The one-second cap ends the recording on its own even if the cancel has no effect, so
        // the test cannot hang.
        SG_SpeechAPI._SetMaxRecordInterval(1);
        SG_SpeechAPI._StartRecord();
        awaitMessage("ValidVoiceDetected");
        SG_SpeechAPI._CancelTask();
        // The pause outlasts the one-second cap, so any late SET_SPEECH_END or text would show
        // before the list is checked.
        Thread.sleep(2500);
        assertEquals(Arrays.asList("Game.ProcessEvent(SET_TASK_START)", "Game.ValidVoiceDetected(true)",
                "Game.ProcessEvent(SET_TASK_OVER)"), awaitMessage("SET_TASK_OVER"));
    }

    @Test
    public void recordOnlyKeepsTheRecordingAsWav() throws Exception {
        assertNull(SG_SpeechAPI._GetAudioBuffer());
        byte[] speech = Files.readAllBytes(new File(GO_FORWARD).toPath());
        feedMicrophone(UnityHostExample.readPcm(GO_FORWARD));
        SG_SpeechAPI._SetRecognizeEnable(false);
        SG_SpeechAPI._SetAutoStop(true);
        SG_SpeechAPI._StartRecord();
        assertFalse(awaitMessage("SET_TASK_OVER").toString().contains("ProcessSpeechText"));
        byte[] recording = SG_SpeechAPI._GetAudioBuffer();
        assertEquals("RIFF", new String(recording, 0, 4));
        // Only the first speech.length bytes after the header are compared, because the recording
        // goes on with silence after the file ends.
        assertArrayEquals(speech, Arrays.copyOfRange(recording, 44, 44 + speech.length));
    }

    @Test
    public void playAudioBufferAppliesTheGainAndRejectsWhatIsNotWav() throws Exception {
        SG_SpeechAPI._SetVolumeGain(2);
        byte[] wav = wav((short) 1000, (short) -1000, (short) 20000);
        SG_SpeechAPI._PlayAudioBuffer(wav);
        awaitMessage("SET_AUDIO_PLAYOVER");
        // A gain of 2 gives 2000 and -2000, while 20000 × 2 = 40000 is clamped to Short.MAX_VALUE,
        // 32767.
        assertArrayEquals(pcmOf(wav((short) 2000, (short) -2000, Short.MAX_VALUE)), played.toByteArray());

        SG_SpeechAPI._PlayAudioBuffer("not a wav".getBytes());
        awaitMessage("SET_AUDIO_DECODEERROR");
        SG_SpeechAPI._PlayAudioBuffer(null);
        // The text that is not a WAV and the null array must each give one decode error, two in
        // all.
        assertEquals(2, unityMessages().stream().filter(m -> m.endsWith("(SET_AUDIO_DECODEERROR)")).count());
    }

    @Test
    public void playAudioWithNothingStoredIsADecodeError() {
        SG_SpeechAPI._PlayAudio();
        assertEquals(Arrays.asList("Game.ProcessEvent(SET_AUDIO_DECODEERROR)"), unityMessages());
    }

    @Test
    public void stopAudioStopsPlaybackWithNoPlayOver() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // This second listener stops playback as soon as the first buffer is written, while the
        // one from setUp still records that buffer into played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            SG_SpeechAPI._StopAudio();
            stopped.countDown();
        });
        // 5 × 16000 silent samples are five seconds, or 160000 PCM bytes, long enough that
        // stopping is seen before the end.
        byte[] wav = wav(new short[5 * 16000]);
        SG_SpeechAPI._PlayAudioBuffer(wav);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Gives the playback thread time to finish, so a late SET_AUDIO_PLAYOVER would be caught
        // by the empty-list check.
        Thread.sleep(500);
        assertTrue(played.size() < wav.length - 44);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void savedDebugRecordingIsPlayedBack() throws Exception {
        byte[] wav = wav((short) 100, (short) -200, (short) 300);
        // The saved file must be this WAV, header included, under research/voice and named right_
        // with digits; _PlayAudio then plays the same PCM.
        SG_SpeechAPI.GetInstance().saveDataToSDCardForDebug(pcmOf(wav), true);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "research/voice").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("right_\\d+\\.wav"));
        assertArrayEquals(wav, Files.readAllBytes(saved[0].toPath()));

        SG_SpeechAPI._PlayAudio();
        awaitMessage("SET_AUDIO_PLAYOVER");
        assertArrayEquals(pcmOf(wav), played.toByteArray());
    }

    @Test
    public void saveAudioNeedsDebugAndThenWritesTheRawAudio() throws Exception {
        short[] speech = UnityHostExample.readPcm(GO_FORWARD);
        File folder = new File(Environment.getExternalStorageDirectory(), "SogouSpeech");
        SG_SpeechAPI._SetRecognizeEnable(false);
        SG_SpeechAPI._SetMaxRecordInterval(1);
        SG_SpeechAPI._SetSaveAudio(true);
        feedMicrophone(speech);
        SG_SpeechAPI._StartRecord();
        awaitMessage("SET_TASK_OVER");
        // Without debug on, saving raw audio is expected to have no effect, so the folder must not
        // appear.
        assertFalse(folder.exists());

        // Without this clear, awaitMessage would find the first round's SET_TASK_OVER and return
        // at once.
        ShadowLog.clear();
        SG_SpeechAPI._SetDebug(true);
        SG_SpeechAPI._SetSaveAudio(true);
        feedMicrophone(speech);
        SG_SpeechAPI._StartRecord();
        awaitMessage("SET_TASK_OVER");
        File[] raw = folder.listFiles();
        assertEquals(1, raw.length);
        // With a one-second cap, the raw file must hold the first 32000 bytes of the source, that
        // is 16000 samples with no WAV header.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(new File(GO_FORWARD).toPath()), 32000),
                Files.readAllBytes(raw[0].toPath()));
    }
}
