/*
 * Runs one round of speech recognition at a time and hands the heard text to the activity.
 * StartListening mutes audio, builds a fresh recognizer and sets the avatar idle; on a result the
 * recognizer is torn down, the think animation plays and HandleText takes the top match. Errors
 * other than a missing permission rebuild and restart listening, so the loop continues until
 * Destroy. After a reply is spoken, the text-to-speech side calls StartListening for the next
 * turn.
 */
package com.garvaro.TalkingEmma;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class SpeechToTextService {
    private String TAG = "TalkingEmmaActivity";
    TalkingEmmaActivity context;
    private SpeechRecognizer mSpeechRecognizer;
    private Intent mSpeechRecognizerIntent;


    protected class SpeechRecognitionListener implements RecognitionListener {
        @Override
        public void onBeginningOfSpeech() { }

        @Override
        public void onBufferReceived(byte[] buffer) { }

        @Override
        public void onEndOfSpeech() {
            // Audio stays muted from here until the spoken reply starts, when the text-to-speech
            // side unmutes it.
            context.audioService.Mute();
        }

        @Override
        public void onError(int error) {
            // The failed recognizer is released before a new one is built. A permission error does
            // not restart, since retrying without the record permission would fail the same way;
            // listening then resumes only on a later StartListening call, such as the one in
            // onResume.
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
            if (error != SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                StartListening();
            }
            Log.d(TAG, "error = " + error);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "eventType:" + String.valueOf(eventType));
        }

        @Override
        public void onPartialResults(Bundle partialResults) { }

        @Override
        public void onReadyForSpeech(Bundle params) { }

        @Override
        public void onResults(Bundle results) {
            // Only the top-ranked match is used; StartListening asks for a single result through
            // EXTRA_MAX_RESULTS.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String recognized = matches.get(0);
            // The recognizer is destroyed after each result, so StartListening must build a new
            // one for the next turn.
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.cancel();
            mSpeechRecognizer.destroy();
            context.TriggerThinkAnimation();
            context.HandleText(recognized);
        }

        @Override
        public void onRmsChanged(float rmsdB) { }

    }


    SpeechToTextService(TalkingEmmaActivity aContext) {
        context = aContext;
    }


    void StartListening()
    {
        context.audioService.Mute();
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        RecognitionListener listener = new SpeechRecognitionListener();
        mSpeechRecognizer.setRecognitionListener(listener);
        mSpeechRecognizer.startListening(mSpeechRecognizerIntent);
        context.TriggerIdleAnimation();
    }


    /**
     * From Android 6.0 on, recording needs a runtime grant; the request uses code 101 and is
     * skipped when already granted, while older versions grant it at install.
     */
    void requestRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 101);
            }
        }
    }


    /**
     * The null check covers a pause before any listening started and a recognizer cleared after an
     * error.
     */
    void Destroy() {
        if(mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
            mSpeechRecognizer.destroy();
        }
    }
}
