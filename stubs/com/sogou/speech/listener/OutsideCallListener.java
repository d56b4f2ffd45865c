// Stand-in for the speech SDK's listener interface: the callbacks that SG_SpeechAPI overrides.
package com.sogou.speech.listener;

import android.os.Bundle;

import java.util.List;

public interface OutsideCallListener {
    void onReadyForSpeech(Bundle params);

    void onBeginningOfSpeech();

    void onValidVoiceDetected(boolean isValid);

    void onRmsChanged(float rmsdB);

    void onBufferReceived(short[] buffer);

    void onResults(List<List<String>> results);

    void onError(int errorCode);

    void onPartResults(List<List<String>> results);

    void onEndOfSpeech(String audioStoragePath);

    void onEndOfSpeech(byte[] compressedAudioInBytes);

    void onQuitQuietly(int errorCode);
}
