/*
 * Bridges a Unity game to an Android speech SDK. Static underscore methods called from Unity
 * forward to one lazily created instance, which stores settings and credentials, builds a
 * CoreControl on each StartRecord and registers itself as that core's listener. SDK callbacks
 * package their arguments into Messages for mHandler, and handleMessage turns them into
 * UnitySendMessage calls on the receiver object named by SetUnityReceiver, destroying the core
 * when a task ends. Recorded audio is kept either as a file path or as a byte array, and PlayAudio
 * or PlayAudioBuffer hand it to a playThread that plays it and reports the outcome to Unity.
 * SetUnityReceiver and InitSDK need to run before StartRecord, and setting changes apply from the
 * next StartRecord.
 */
package com.zenlanor.speechengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sogou.speech.framework.CoreControl;
import com.sogou.speech.listener.OutsideCallListener;
import com.sogou.speech.utils.CommonUtils;
import com.sogou.speech.utils.FileOperator;
import com.sogou.speech.utils.WavUtil;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Implements OutsideCallListener so CoreControl can deliver recording and recognition events; most
 * event methods only post a Message, onBufferReceived writes to mWaveBuffer directly, and three
 * callbacks do nothing.
 */
public class SG_SpeechAPI implements OutsideCallListener {

    /**
     * Message.what codes linking each listener callback to its case in mHandler.handleMessage; the
     * values only need to be distinct from each other.
     */
    private static final int MSG_ON_RECORDSTART = 0;
    private static final int MSG_ON_RECORDSTOP = 1;
    private static final int MSG_ON_RESULT = 2;
    private static final int MSG_ON_ERROR = 3;
    private static final int MSG_ON_ENDOFSPEECH = 4;
    private static final int MSG_ON_PART_RESULT = 5;
    private static final int MSG_ON_QUIT_QUIETLY = 6;
    private static final int MSG_ON_ENDOFSPEECH_IN_MEMORY = 7;
    private static final int MSG_ON_VOICE_DETECTED = 8;

    private CoreControl mCore;

    /**
     * Holds 16-bit PCM collected by onBufferReceived during a recording, low byte first, and is
     * cleared when MSG_ON_ENDOFSPEECH is handled.
     */
    private final ByteArrayOutputStream mWaveBuffer = new ByteArrayOutputStream();

    /**
     * Path of the last stored recording, read by PlayAudio, where empty means nothing to play; set
     * from MSG_ON_ENDOFSPEECH when isStoredInDisk is true, or by saveDataToSDCardForDebug.
     */
    private String audioStoragePath = "";
    /**
     * Maximum recording length handed to CoreControl as an int, so 12.9 becomes 12.
     */
    private float maxAudioTime = 30.0f;
    private boolean isStoredInDisk = false;          //是否将录音存储到本地磁盘
    private byte[] audioBufferToSend = null;        //每次录音结束后，内存中返回的录音数据
    private boolean isRecognizing = true;            //是否进行识别，默认进行

    private String mAppID = "";
    private String mAccessKey = "";

    /**
     * Gates every log line in PrintLog and must be true for SetSaveAudio to take effect.
     */
    private boolean mDebug = false;
    /**
     * Playback gain, truncated to int in playThread.run, so 1.9 plays as 1 and 0.5 as 0.
     */
    private float mVolumeGain = 1.0f;

    private boolean mSaveAudio = false;
    /**
     * Passed to CoreControl in StartRecord; a change made during a recording applies only to the
     * next one.
     */
    private double mVadThreshold = 15.0;

    private boolean mIsAutoStop = false;

    /**
     * HasPermission() requires every one of these to be granted at once.
     */
    private static final String RECORD_AUDIO_PERMISSION = Manifest.permission.RECORD_AUDIO;
    private static final String INTERNET_PERMISSION = Manifest.permission.INTERNET;
    private static final String ACCESS_NETWORK_STATE_PERMISSION = Manifest.permission.ACCESS_NETWORK_STATE;
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String ACCESS_WIFI_STATE = Manifest.permission.ACCESS_WIFI_STATE;
    private static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;

    private static final String TAG = "SG_SpeechAPI";

    /**
     * Name of the Unity GameObject that receives every SendUnityMessage call; it must be set
     * through SetUnityReceiver before any event is sent.
     */
    private String m_sUnityReceiver;

    /**
     * Log.INFO and Log.ERROR map to their own levels, and any other type is logged at debug level.
     */
    private void PrintLog(int type, String msg) {
        if (!mDebug) {
            return;
        }

        if (type == Log.INFO) {
            Log.i(TAG, msg);
        } else if (type == Log.ERROR) {
            Log.e(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    /**
     * Every notice to Unity passes through here, invoking method on the object named by
     * m_sUnityReceiver with one string argument.
     */
    private void SendUnityMessage(String method, String message) {
        PrintLog(Log.INFO, "SendUnityMessage:" + method + " : " + message);
        UnityPlayer.UnitySendMessage(m_sUnityReceiver, method, message);
    }

    /**
     * Reads msg.obj as the type each handler case expects; the cast is unchecked, so a mismatched
     * object is not caught here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object obj) {
        return (T) obj;
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the singleton, and all Unity messages below are sent from that thread whatever
     * thread the SDK calls back on.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b;
            switch (msg.what) {
                case MSG_ON_RECORDSTART:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_RECORDSTART");
                    SendUnityMessage("ProcessEvent", "SET_TASK_START");
                    break;

                case MSG_ON_RECORDSTOP:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_RECORDSTOP");
                    SendUnityMessage("ProcessEvent", "SET_SPEECH_END");
                    break;

                // Only the first candidate of the first result list is forwarded; a null or empty
                // list returns before the core is destroyed and before SET_TASK_OVER is sent.
                case MSG_ON_RESULT:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_RESULT");

                    List<List<String>> results = cast(msg.obj);
                    if (results == null || results.size() == 0) {
                        return;
                    }

                    List<String> candidate = results.get(0);
                    String speechText = candidate.get(0);

                    SendUnityMessage("ProcessSpeechText", speechText);
                    //告知Unity
                    SendUnityMessage("ProcessEvent", "SET_TASK_OVER");
                    // A result ends the task, so the core is released after Unity has been told.
                    mCore.destroy();

                    break;
                case MSG_ON_ERROR:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_ERROR");
                    b = msg.getData();
                    int errCode = b.getInt("ERROR");
                    // Errors also end the task: the core is destroyed before the code is forwarded
                    // to Unity as a decimal string.
                    mCore.destroy();

                    SendUnityMessage("ProcessErrorCode", String.valueOf(errCode));

                    break;

                case MSG_ON_ENDOFSPEECH:

                    PrintLog(Log.INFO, "handleMessage:MSG_ON_ENDOFSPEECH");

                    // Drops the PCM collected for this utterance so the next recording starts from
                    // an empty buffer.
                    mWaveBuffer.reset();

                    // When recordings go to disk, msg.obj is the saved path and replaces
                    // audioStoragePath even when null, after which PlayAudio reports
                    // SET_AUDIO_DECODEERROR.
                    if (isStoredInDisk) {
                        audioStoragePath = (String) msg.obj;
                        if (audioStoragePath == null) {
                            PrintLog(Log.ERROR, "存储语音失败");
                        } else {
                            PrintLog(Log.INFO, "语音存储路径[" + audioStoragePath + "]");
                        }
                    }

                    SendUnityMessage("ProcessEvent", "SET_SPEECH_END");

                    break;
                // Partial results are logged but not forwarded to Unity.
                case MSG_ON_PART_RESULT:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_PART_RESULT");
                    break;

                case MSG_ON_QUIT_QUIETLY:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_QUIT_QUIETLY");
                    // Ends the task without any Unity notice; the error code placed in the bundle
                    // by onQuitQuietly is not read.
                    mCore.destroy();
                    break;

                case MSG_ON_ENDOFSPEECH_IN_MEMORY:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_ENDOFSPEECH_IN_MEMORY");

                    byte[] audioInMemory = cast(msg.obj);

                    // Only a non-empty array replaces audioBufferToSend; on failure the buffer
                    // from the previous task stays available to GetAudioBuffer.
                    if (audioInMemory != null && audioInMemory.length != 0) {

                        //浅克隆
                        audioBufferToSend = audioInMemory.clone();

                        PrintLog(Log.INFO, "获取内存中语音成功");
                    } else {
                        PrintLog(Log.ERROR, "获取内存中语音失败");
                    }

                    //不识别的情况下，一旦收到该事件，说明本次任务结束
                    if (!isRecognizing) {
                        mCore.destroy();

                        //告知Unity
                        SendUnityMessage("ProcessEvent", "SET_TASK_OVER");
                    }

                    break;
                case MSG_ON_VOICE_DETECTED:
                    PrintLog(Log.INFO, "handleMessage:MSG_ON_VOICE_DETECTED");

                    b = msg.getData();
                    // Unity receives the flag as the string true or false.
                    boolean isValid = b.getBoolean("ValidVoice");
                    //传输给Unity
                    SendUnityMessage("ValidVoiceDetected", Boolean.toString(isValid));

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Writes byteData as a WAV file under research/voice on external storage, named right_ or
     * wrong_ plus the current millisecond time, and points audioStoragePath at it so the next
     * PlayAudio plays this file.
     */
    public void saveDataToSDCardForDebug(byte[] byteData, boolean isSuccessful) {
        String suf;
        if (isSuccessful) {
            suf = "right_";
        } else {
            suf = "wrong_";
        }

        String p = Environment.getExternalStorageDirectory().getPath();
        FileOperator.createDirectory(p + "/research/voice/", true, false);

        String voicePath = p + "/research/voice/" + suf + System.currentTimeMillis() + ".wav";
        audioStoragePath = voicePath;

        File dirFile = new File(voicePath);
        FileOutputStream fos = null;
        try {
            // Anything already at the path, file or directory, is deleted first; if createNewFile
            // returns false, fos stays null and nothing is written.
            if (!dirFile.exists()) {
                if (dirFile.createNewFile()) {
                    fos = new FileOutputStream(dirFile);
                }
            } else {
                if (dirFile.isFile()) {
                    FileOperator.deleteFile(dirFile);
                } else {
                    FileOperator.deleteDir(dirFile);
                }
                if (dirFile.createNewFile()) {
                    fos = new FileOutputStream(dirFile);
                }
            }

            if (fos != null) {
                // The WAV is built in the device's native byte order.
                WavUtil.constructWav(fos, ByteOrder.nativeOrder(), byteData);

                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            // audioStoragePath was already set above, so after a failure it still names the new
            // path.
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        //回调不进行任何响应
    }

    @Override
    public void onBeginningOfSpeech() {
        //回调不进行任何响应
    }

    @Override
    public void onValidVoiceDetected(boolean isValid) {
        // From here on the callbacks run on whatever thread the SDK uses and only hand their data
        // to mHandler, carried either in a Bundle or in msg.obj.
        Message msg = mHandler.obtainMessage(MSG_ON_VOICE_DETECTED);

        Bundle b = new Bundle();

        b.putBoolean("ValidVoice", isValid);
        msg.setData(b);

        msg.sendToTarget();
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        //回调不进行任何响应
    }

    @Override
    public void onBufferReceived(short[] buffer) {
        // Each sample becomes two bytes, low then high, so 0x1234 is written as 0x34, 0x12 and -1
        // as 0xFF, 0xFF; a failed write is logged and the loop continues with the next sample.
        for (short sample : buffer) {
            try {
                mWaveBuffer.write(sample & 0xFF);
                mWaveBuffer.write((sample >> 8) & 0xFF);
            } catch (Exception e) {
                PrintLog(Log.ERROR, "onBufferReceived: Received failed");
            }
        }
    }

    @Override
    public void onResults(List<List<String>> results) {
        Message msg = mHandler.obtainMessage(MSG_ON_RESULT);
        msg.obj = results;
        msg.sendToTarget();
    }

    @Override
    public void onError(int errorCode) {
        Message msg = mHandler.obtainMessage(MSG_ON_ERROR);
        Bundle b = new Bundle();
        b.putInt("ERROR", errorCode);
        msg.setData(b);
        msg.sendToTarget();
    }

    @Override
    public void onPartResults(List<List<String>> results) {
        Message msg = mHandler.obtainMessage(MSG_ON_PART_RESULT);
        msg.obj = results;
        msg.sendToTarget();
    }

    @Override
    public void onEndOfSpeech(String audioStoragePath) {
        // The String overload carries the saved file path and is handled as MSG_ON_ENDOFSPEECH,
        // while the byte[] overload below carries audio in memory under its own code.
        Message msg = mHandler.obtainMessage(MSG_ON_ENDOFSPEECH);
        msg.obj = audioStoragePath;
        msg.sendToTarget();
    }

    @Override
    public void onEndOfSpeech(byte[] compressedAudioInBytes) {
        Message msg = mHandler.obtainMessage(MSG_ON_ENDOFSPEECH_IN_MEMORY);
        msg.obj = compressedAudioInBytes;
        msg.sendToTarget();
    }

    @Override
    public void onQuitQuietly(int errorCode) {
        Message msg = mHandler.obtainMessage(MSG_ON_QUIT_QUIETLY);
        Bundle b = new Bundle();
        b.putInt("ERROR", errorCode);
        msg.setData(b);
        msg.sendToTarget();
    }

    // ------------Audio functions --------------------
    private class playThread implements Runnable {

        /**
         * Audio bytes for one playback; run reports null or empty data as SET_AUDIO_DECODEERROR.
         */
        private byte[] audioData;
        /**
         * Volatile because PlayAudio, PlayAudioBuffer and StopAudio set it from a thread other
         * than the one running run; once set it only suppresses SET_AUDIO_PLAYOVER, while errors
         * still reach Unity.
         */
        private volatile boolean isForceStop = false;

        private playThread(byte[] data) {
            audioData = data;
            isForceStop = false;
        }

        private void SetForceStop() {
            isForceStop = true;
        }

        public void run() {
            try {
                if (audioData == null || audioData.length == 0) {
                    SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
                    PrintLog(Log.ERROR, "语音文件为空");
                    return;
                }

                // The gain is truncated to int, and a negative return is treated as a playback
                // error code.
                int returnValue = CommonUtils.playAudioWithGain(audioData, (int) mVolumeGain);

                if (returnValue < 0) {
                    SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
                    PrintLog(Log.ERROR, "播放语音文件出错，错误码：" + returnValue);
                } else if (!isForceStop) {
                    SendUnityMessage("ProcessEvent", "SET_AUDIO_PLAYOVER");
                }
            } catch (Exception e) {
                SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
                e.printStackTrace();
            }
        }

    }

    //Core functions
    private void StartRecord() {
        // Each call builds a new CoreControl from the current settings and credentials, replacing
        // any earlier one, with the external storage root as base path and a subfolder of it for
        // audio; the numeric arguments are passed as they stand.
        PrintLog(Log.INFO, "StartRecord:" + maxAudioTime + " " + mIsAutoStop + " " + isRecognizing + " " + mVadThreshold);

        int area = 0;

        String p = Environment.getExternalStorageDirectory().getPath();
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        mCore = new CoreControl(area, 5, 0, 1, 5, 0, 0, 0, 2,
                "", context, mIsAutoStop, p, false, p + "/SogouSpeech/", (int) maxAudioTime, isStoredInDisk, isRecognizing, mAppID, mAccessKey, mVadThreshold);
        // The listener is registered before startListening so that callbacks from the start of the
        // task reach this object.
        mCore.setRecognizingListener(this);

        mCore.setSaveRawAudio(mSaveAudio);

        //告知Unity
        SendUnityMessage("ProcessEvent", "SET_TASK_START");

        // SET_TASK_START has already been sent to Unity by the time listening begins.
        mCore.startListening();
    }

    private void StopRecord() {
        PrintLog(Log.INFO, "StopRecord");
        // mCore is only assigned in StartRecord, so StopRecord and CancelTask need a StartRecord
        // before them.
        mCore.stopListening();
    }

    private void CancelTask() {
        // Cancels, then destroys the core, then reports SET_TASK_OVER to Unity itself.
        PrintLog(Log.INFO, "CancelTask");
        mCore.cancelListening();
        mCore.destroy();

        //告知Unity
        SendUnityMessage("ProcessEvent", "SET_TASK_OVER");
    }

    private void InitSDK(String appID, String accessKey) {
        // Stores credentials that the next StartRecord passes to CoreControl and turns debug off,
        // so SetDebug(true) and then SetSaveAudio must come after InitSDK.
        PrintLog(Log.INFO, "InitSDK appID:" + appID);
        this.mAppID = appID;
        this.mAccessKey = accessKey;

        //默认关闭debug模式
        SetDebug(false);
    }

    private void SetUnityReceiver(String receiver) {
        PrintLog(Log.INFO, "SetUnityReceiver:" + receiver);
        this.m_sUnityReceiver = receiver;
    }

    /**
     * Most recent playback runnable, kept so a newer playback or StopAudio can flag it.
     */
    private playThread mThread = null;

    private void PlayAudio() {
        PrintLog(Log.INFO, "PlayAudio");

        // Reads the whole file at audioStoragePath into memory, sizing the array from available(),
        // and plays it on a new thread.
        if (audioStoragePath == null || audioStoragePath.length() == 0) {
            SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
            PrintLog(Log.ERROR, "暂无可以播放的语音");
            return;
        }

        try {
            FileInputStream audioStream = new FileInputStream(audioStoragePath);
            int audioLength = audioStream.available();
            if (audioLength <= 0) {
                PrintLog(Log.ERROR, "语音文件内容为空");
                SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");

                //destroy stream
                audioStream.close();
                return;
            }

            byte[] audioData = new byte[audioLength];
            // A single read fills the array; -1 means the stream was already at its end.
            int result = audioStream.read(audioData);

            if (result == -1) {
                PrintLog(Log.ERROR, "语音文件内容为空");
                SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");

                //destroy stream
                audioStream.close();
                return;
            }

            // destroy stream
            audioStream.close();

            // The previous runnable is only flagged, so it will not send SET_AUDIO_PLAYOVER when
            // it finishes.
            if (mThread != null) {
                mThread.SetForceStop();
            }

            mThread = new playThread(audioData);

            new Thread(mThread).start();
        } catch (Exception e) {
            SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
            e.printStackTrace();
        }
    }

    private void PlayAudioBuffer(byte[] audioBuff) {
        PrintLog(Log.INFO, "PlayAudioBuffer");

        // Only null is rejected here; an empty array reaches playThread, which then reports the
        // decode error.
        if (audioBuff == null) {
            PrintLog(Log.ERROR, "语音数据为空");
            SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
            return;
        }

        try {
            if (mThread != null) {
                mThread.SetForceStop();
            }

            mThread = new playThread(audioBuff);
            new Thread(mThread).start();
        } catch (Exception e) {
            SendUnityMessage("ProcessEvent", "SET_AUDIO_DECODEERROR");
            e.printStackTrace();
        }
    }

    private void StopAudio() {
        PrintLog(Log.INFO, "StopAudio");

        // Flags the runnable first so the interrupted playback is not reported as
        // SET_AUDIO_PLAYOVER, then stops output.
        if (mThread != null) {
            mThread.SetForceStop();
        }

        CommonUtils.stopAudio();
    }

    private byte[] GetAudioBuffer() {
        PrintLog(Log.INFO, "GetAudioBuffer");

        // Returns the stored array itself, or null when no non-empty in-memory audio has been
        // captured.
        if (audioBufferToSend == null || audioBufferToSend.length == 0) {
            PrintLog(Log.ERROR, "audioInMemory为空");
            return null;
        }

        return audioBufferToSend;
    }

    private void SetMaxRecordInterval(float interval) {
        PrintLog(Log.INFO, "SetMaxRecordInterval:" + interval);

        // Read by the next StartRecord.
        maxAudioTime = interval;
    }

    private void SetRecognizeEnable(boolean enable) {
        PrintLog(Log.INFO, "SetRecognizeEnable:" + enable);

        isRecognizing = enable;
    }

    private void SetDebug(boolean debug) {
        // Logged under the old mDebug value, so switching debug on from off does not log this
        // line.
        PrintLog(Log.INFO, "SetDebug:" + debug);
        mDebug = debug;
    }

    private void SetAutoStop(boolean autoStop) {
        PrintLog(Log.INFO, "SetAutoStop:" + autoStop);
        mIsAutoStop = autoStop;
    }

    private void SetVolumeGain(float gain) {
        PrintLog(Log.INFO, "SetVolumeGain:" + gain);
        mVolumeGain = gain;
    }

    private void SetSaveAudio(boolean save) {
        // Only accepted while debug is on; otherwise the request is dropped, and its error line is
        // also suppressed by PrintLog because debug is off.
        if (mDebug) {
            PrintLog(Log.INFO, "SetSaveAudio:" + save);
            mSaveAudio = save;
        } else {
            PrintLog(Log.ERROR, "SetSaveAudio:need to call SetDebug(true).");
        }
    }

    private void SetVadThreshold(double threshold) {
        PrintLog(Log.INFO, "SetVadThreshold:" + threshold);
        mVadThreshold = threshold;
    }

    /**
     * Checks seven permissions in turn and returns false at the first one not granted.
     */
    private boolean HasPermission() {
        //检查录音权限
        if (!HasPermission(RECORD_AUDIO_PERMISSION))
            return false;

        //网络访问权限
        if (!HasPermission(INTERNET_PERMISSION))
            return false;

        //网络状态权限
        if (!HasPermission(ACCESS_NETWORK_STATE_PERMISSION))
            return false;

        //文件写权限
        if (!HasPermission(WRITE_EXTERNAL_STORAGE_PERMISSION))
            return false;

        //文件读权限
        if (!HasPermission(READ_EXTERNAL_STORAGE))
            return false;

        //Wifi访问权限
        if (!HasPermission(ACCESS_WIFI_STATE))
            return false;

        //设备状态权限
        if (!HasPermission(READ_PHONE_STATE))
            return false;

        return true;
    }

    private boolean HasPermission(String permissionStr) {
        //6.0以下版本无需检查运行时权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            try {
                Context context = UnityPlayer.currentActivity.getApplicationContext();
                int permission = context.checkCallingOrSelfPermission(permissionStr);
                if (permission == PackageManager.PERMISSION_GRANTED)
                    return true;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    private static SG_SpeechAPI m_Instance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the thread
     * making that first call is the one mHandler binds to.
     */
    public static SG_SpeechAPI GetInstance() {
        if (m_Instance == null) {
            m_Instance = new SG_SpeechAPI();
        }

        return m_Instance;
    }

    /**
     * Static entry points that Unity calls by name; each forwards to the singleton's private
     * method of the same name.
     */
    public static void _InitSDK(String appID, String accessKey) {
        SG_SpeechAPI.GetInstance().InitSDK(appID, accessKey);
    }

    public static void _SetUnityReceiver(String receiver) {
        SG_SpeechAPI.GetInstance().SetUnityReceiver(receiver);
    }

    public static boolean _HasPermission() {
        return SG_SpeechAPI.GetInstance().HasPermission();
    }

    public static void _StartRecord() {
        SG_SpeechAPI.GetInstance().StartRecord();
    }

    public static void _StopRecord() {
        SG_SpeechAPI.GetInstance().StopRecord();
    }

    public static void _CancelTask() {
        SG_SpeechAPI.GetInstance().CancelTask();
    }

    public static void _PlayAudio() {
        SG_SpeechAPI.GetInstance().PlayAudio();
    }

    public static void _PlayAudioBuffer(byte[] audioBuff) {
        SG_SpeechAPI.GetInstance().PlayAudioBuffer(audioBuff);
    }

    public static void _StopAudio() {
        SG_SpeechAPI.GetInstance().StopAudio();
    }

    /**
     * Unity receives null when no in-memory audio has been captured.
     */
    public static byte[] _GetAudioBuffer() {
        return SG_SpeechAPI.GetInstance().GetAudioBuffer();
    }

    public static void _SetMaxRecordInterval(float interval) {
        SG_SpeechAPI.GetInstance().SetMaxRecordInterval(interval);
    }

    public static void _SetRecognizeEnable(boolean enable) {
        SG_SpeechAPI.GetInstance().SetRecognizeEnable(enable);
    }

    public static void _SetDebug(boolean debug) {
        SG_SpeechAPI.GetInstance().SetDebug(debug);
    }

    public static void _SetAutoStop(boolean autoStop) {
        SG_SpeechAPI.GetInstance().SetAutoStop(autoStop);
    }

    public static void _SetVolumeGain(float gain) {
        SG_SpeechAPI.GetInstance().SetVolumeGain(gain);
    }

    public static void _SetSaveAudio(boolean save) {
        SG_SpeechAPI.GetInstance().SetSaveAudio(save);
    }

    public static void _SetVadThreshold(double threshold) {
        SG_SpeechAPI.GetInstance().SetVadThreshold(threshold);
    }
}
