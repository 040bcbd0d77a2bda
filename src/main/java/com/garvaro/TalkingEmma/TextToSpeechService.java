/*
 * Speaks replies aloud and drives the avatar around each utterance. The start of speech unmutes
 * audio that recognition had muted, plays the speak animation and schedules a return to idle based
 * on text length; the end of an utterance starts the next listening round on the main thread.
 * Language, listener, pitch, rate and voice are set in the engine's asynchronous init callback, so
 * they take effect only once the engine reports ready.
 */
package com.garvaro.TalkingEmma;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechService {
    TalkingEmmaActivity context;
    TextToSpeech tts;
    /**
     * The same utterance id is used for every utterance, so the callbacks cannot tell utterances
     * apart; the text field holds the latest string for animation timing.
     */
    String utteranceProgressListenerId = "MessageId";
    Bundle bundle;
    HashMap<String, String> utteranceProgressListenerIdMap;
    private String text;
    String TAG = "TextToSpeechService";


    TextToSpeechService(TalkingEmmaActivity aContext) {
        context = aContext;
        utteranceProgressListenerIdMap = new HashMap<>();
        utteranceProgressListenerIdMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,utteranceProgressListenerId);
        bundle = new Bundle();
        bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceProgressListenerId);
        tts=new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                tts.setLanguage(Locale.ENGLISH);
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {


                    @Override
                    public void onStart(String utteranceId) {
                        context.audioService.Unmute();
                        context.TriggerSpeakAnimation();
                        Handler handler = new Handler(context.getMainLooper());
                        final Runnable r = new Runnable() {
                            public void run() {
                                context.TriggerIdleAnimation();
                            }
                        };
                        // Talking time is estimated at 60 ms per character, e.g. a 50-character
                        // reply returns to idle after 3000 ms.
                        handler.postDelayed(r, text.length() * 60);
                    }


                    @Override
                    public void onDone(String utteranceId) {
                        // The restart is posted to the main looper, so the recognizer is created
                        // and started on the main thread.
                        Handler handler = new Handler(context.getMainLooper());
                        final Runnable r = new Runnable() {
                            public void run() {
                                context.speechToTextService.StartListening();
                            }
                        };
                        handler.post(r);
                    }

                    @Override
                    public void onError(String utteranceId) { }
                });
                tts.setPitch(1.3f);
                tts.setSpeechRate(0.9f);
                Voice voice = new Voice("es-us-x-sfb#female_2-local", Locale.ENGLISH, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
                tts.setVoice(voice);
            }
        });
    }


    void Speek(String text) {
        this.text = text;
        // Lollipop and later take a Bundle and an explicit id, while older versions take the
        // HashMap form; QUEUE_FLUSH drops anything still being spoken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text,TextToSpeech.QUEUE_FLUSH, bundle, utteranceProgressListenerId);
        } else {
            tts.speak(text,TextToSpeech.QUEUE_FLUSH, utteranceProgressListenerIdMap);
        }
    }


    /**
     * Releases the engine; this instance cannot speak afterwards, and the next resume builds a new
     * service.
     */
    void Shutdown(){
        if (tts != null) {
            tts.shutdown();
        }
    }
}
