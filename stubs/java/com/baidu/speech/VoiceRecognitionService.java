/*
 * Stand-in for the Baidu speech SDK's VoiceRecognitionService, whose engine is not served by any
 * registry: a plain RecognitionService the stage screens bind their SpeechRecognizer to. It
 * recognises nothing by itself; each session ends with "no match". Under Robolectric the
 * SpeechRecognizer is the host's shadow, and a run feeds it the words the user says.
 */
package com.baidu.speech;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

public class VoiceRecognitionService extends RecognitionService {

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            listener.readyForSpeech(new android.os.Bundle());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStopListening(Callback listener) {
        try {
            listener.error(SpeechRecognizer.ERROR_NO_MATCH);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancel(Callback listener) {
    }
}
