/*
 * Hosts the Unity avatar and wires the voice loop: recognition feeds HandleText, which posts to
 * the server, whose reply is spoken, and the end of speaking restarts recognition. Services are
 * rebuilt on each resume and stopped on pause, and listening on resume only begins once
 * startAnimationEnded has run. Animations and slider setup are sent to Unity scene objects by
 * name.
 */
package com.garvaro.TalkingEmma;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class TalkingEmmaActivity extends UnityPlayerActivity {
    private String TAG = "TalkingEmmaActivity";
    AudioService audioService;
    SpeechToTextService speechToTextService;
    TextToSpeechService textToSpeechService;
    EmmaHttpClient emmaHttp;
    boolean started = false;
    private static AudioService pausedAudio; // muted on pause until its volumes are restored


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        EmmaInterstitial.Initialize(TalkingEmmaActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning within the one-second window after a pause restores the levels here at once
        // and clears the field, so the delayed runnable finds a different value and does nothing.
        // This runs before a new AudioService is built, so it captures the restored levels rather
        // than muted ones.
        if (pausedAudio != null) {
            pausedAudio.Unmute();
            pausedAudio = null;
        }
        // Fresh services are built on each resume because onPause shuts down text-to-speech and
        // stops the request queue.
        audioService = new AudioService(this);
        speechToTextService = new SpeechToTextService(this);
        textToSpeechService = new TextToSpeechService(this);
        emmaHttp = new EmmaHttpClient(this);
        speechToTextService.requestRecordAudioPermission();
        // Before the first greeting, startAnimationEnded drives the first turn instead: the
        // greeting's completion starts listening.
        if(started) {
            speechToTextService.StartListening();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        speechToTextService.Destroy();
        textToSpeechService.Shutdown();
        emmaHttp.stop();
        // Remembers which instance was active, so the delayed runnable restores levels one second
        // later unless onResume already did or a later pause replaced it.
        final AudioService paused = pausedAudio = audioService;
        Runnable runnable = new Runnable() {
            public void run() {
                if (pausedAudio == paused) {
                    pausedAudio = null;
                    audioService.Unmute();
                }
            }
        };
        Delay(runnable, 1000);
    }


    void HandleText(String text)
    {
        text = TextPreprocess.Preprocess(text);
        Log.d(TAG, "sending: " + text);
        try {
            emmaHttp.Post(text);
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
    }


    public void Speek(String text){
        Log.d(TAG, "speaking: " + text);
        textToSpeechService.Speek(text);
    }

    private void Delay(Runnable runnable, int millis) {
        (new Handler()).postDelayed(runnable, millis);
    }


    void TriggerIdleAnimation() {
        UnityPlayer.UnitySendMessage("Emma_geo", "TriggerIdle", "Message");
        Log.d(TAG, "TriggerIdleAnimation");
    }

    void TriggerSpeakAnimation() {
        UnityPlayer.UnitySendMessage("Emma_geo", "TriggerSpeak", "Message");
        Log.d(TAG, "TriggerSpeakAnimation");
    }


    void TriggerThinkAnimation(){
        UnityPlayer.UnitySendMessage("Emma_geo", "TriggerThink", "Message");
        Log.d(TAG, "TriggerSpeakAnimation");
    }


    /**
     * Greets first, then sets started so later resumes go straight to listening.
     */
    void startAnimationEnded() {
        textToSpeechService.Speek("hi my name is emma");
        started = true;
    }


    /**
     * The slider value is truncated to a whole volume step, e.g. 7.8 becomes 7.
     */
    void setVolume(float volume) {
        audioService.setVolume((int)volume);
    }


    /**
     * Sends "current,max" as one string, e.g. "7,15" for music volume 7 of a maximum of 15.
     */
    void talkingSceneStarted(){
        UnityPlayer.UnitySendMessage("Slider", "Init",  String.valueOf(audioService.getVolume()) + "," + String.valueOf(audioService.getMaxVolume()));
    }
}
