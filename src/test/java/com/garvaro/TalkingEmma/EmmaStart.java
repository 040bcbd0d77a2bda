package com.garvaro.TalkingEmma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import chatserver.ChatServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: launches TalkingEmmaActivity under Robolectric and plays the hosts that can't be had here:
 * the chat-server stand-in, Unity's calls, the speech engine's init callback and the microphone, which hears
 * each line of emma.say in turn.
 *   mvn -q test -Dtest=EmmaStart -Demma.say="hello|what is your name"
 */
@RunWith(RobolectricTestRunner.class)
public class EmmaStart {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; launch reads the real one back from the server.
        HttpsServer server = ChatServer.start(0);
        // Sends Log output, including the messages the UnityPlayer stub logs, to the console.
        ShadowLog.stream = System.out;
        ActivityController<TalkingEmmaActivity> controller = launch(server);
        TalkingEmmaActivity emma = controller.get();
        // Plays Unity's two calls in order; the second makes Emma speak her greeting.
        emma.talkingSceneStarted();
        emma.startAnimationEnded();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Emma: " + spoken(emma));
        // With emma.say unset, split yields one empty line, so one empty turn is heard.
        for (String line : System.getProperty("emma.say", "").split("\\|")) {
            System.out.println("You: " + line);
            hear(line);
            System.out.println("Emma: " + spoken(emma));
        }
        controller.pause();
        server.stop(0);
    }

    /** Launches the activity with emma.server pointing at the chat server; the speech engine then reports ready. */
    static ActivityController<TalkingEmmaActivity> launch(HttpsServer server) {
        System.setProperty("emma.server", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        ActivityController<TalkingEmmaActivity> controller = Robolectric.buildActivity(TalkingEmmaActivity.class).setup();
        // Robolectric never runs the init callback, so readiness is reported here by hand.
        shadowOf(controller.get().textToSpeechService.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    static String spoken(TalkingEmmaActivity emma) {
        return shadowOf(emma.textToSpeechService.tts).getLastSpokenText();
    }

    /** The listening recognizer hears text; returns once Emma has answered and listens again (at most 15 s). */
    static void hear(String text) throws InterruptedException {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        shadowOf(recognizer).triggerOnResults(results);
        // The turn ends when a new recognizer replaces this one; each idle runs what was posted to
        // the main looper meanwhile.
        for (int i = 0; i < 300 && ShadowSpeechRecognizer.getLatestSpeechRecognizer() == recognizer; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
