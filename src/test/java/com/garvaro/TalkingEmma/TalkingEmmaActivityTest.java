/*
 * Robolectric tests of TalkingEmmaActivity: before each test a chat server starts on a free port
 * and EmmaStart.launch points the activity at it and reports the speech engine ready, and after
 * each test the server is stopped. Assertions read the activity's effects through Robolectric
 * shadows: the last text spoken, the latest speech recognizer, stream volumes, and the messages
 * sent to Unity, which UnityPlayer.UnitySendMessage logs under the tag "UnityPlayer".
 */
package com.garvaro.TalkingEmma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import chatserver.ChatServer;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TalkingEmmaActivityTest {
    private HttpsServer server;
    private ActivityController<TalkingEmmaActivity> controller;
    private TalkingEmmaActivity emma;
    private AudioManager audio;

    @Before
    public void launch() throws Exception {
        server = ChatServer.start(0);
        // The ring volume is set to 5 before launch, so a muted ring stream (0) can be told apart
        // from a restored one (5).
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        controller = EmmaStart.launch(server);
        emma = controller.get();
        audio = emma.getSystemService(AudioManager.class);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Messages come back in the order they were sent, each formatted as "gameObject.method
     * message".
     */
    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private String spoken() {
        return EmmaStart.spoken(emma);
    }

    @Test
    public void launchCreatesTheServicesAndAsksForTheMicrophone() {
        assertNotNull(emma.audioService);
        assertNotNull(emma.speechToTextService);
        assertNotNull(emma.textToSpeechService.tts);
        assertNotNull(emma.emmaHttp.queue);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(emma).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void greetingThenListeningMutedAndAgainOnEveryResume() {
        emma.startAnimationEnded();
        assertEquals("hi my name is emma", spoken());
        // Running the posted main-looper tasks is what starts listening after the greeting.
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        // The music stream stays muted while the recognizer listens.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Arrays.asList("Emma_geo.TriggerSpeak Message", "Emma_geo.TriggerIdle Message"), unityMessages());

        // Each resume must create a new recognizer and start it listening.
        controller.pause().resume();
        assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void aTurnSendsTheWholeQuestionWithTheHistoryAndSpeaksTheReply() throws Exception {
        emma.startAnimationEnded();
        // Advancing the looper two seconds lets the greeting's posted tasks run before the log is
        // cleared, so only this turn's Unity messages remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowLog.clear();
        EmmaStart.hear("what is your name");
        // ChatServer.reply echoes the preprocessed question and, with the history ["hi", "hi my
        // name is emma"] (n = 2), names history[0] = "hi".
        String reply = "You said what is your name?. Before that you said hi";
        assertEquals(reply, spoken());
        assertEquals(Arrays.asList("Emma_geo.TriggerThink Message", "Emma_geo.TriggerSpeak Message",
                "Emma_geo.TriggerIdle Message"), unityMessages());
        // 60 ms per character of the 52-character reply is 3120 ms, enough for a fourth message, a
        // later TriggerIdle, to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(reply.length() * 60));
        assertEquals(4, unityMessages().size());
        assertEquals("Emma_geo.TriggerIdle Message", unityMessages().get(3));
        // The greeting is stored as the exchange "hi" / "hi my name is emma", followed by this
        // turn.
        assertEquals(Arrays.asList("hi", "hi my name is emma", "what is your name?", reply), emma.emmaHttp.history);
    }

    @Test
    public void theHistoryKeepsTheLastTwoExchanges() {
        // No greeting has run here, so the history holds only these two exchanges, in the order
        // they were added.
        emma.emmaHttp.updateHistory("hello", "hello there");
        emma.emmaHttp.updateHistory("how are you?", "fine");
        assertEquals(Arrays.asList("hello", "hello there", "how are you?", "fine"), emma.emmaHttp.history);
    }

    @Test
    public void withTheServerDownEmmaSaysSheFeelsBroken() throws Exception {
        // With the server stopped, the request fails and Emma speaks the error line instead of a
        // reply.
        server.stop(0);
        emma.startAnimationEnded();
        shadowOf(Looper.getMainLooper()).idle();
        EmmaStart.hear("hello");
        assertEquals("I feel broken. Does your internet connection work?", spoken());
    }

    @Test
    public void aRecognitionErrorDestroysTheRecognizerAndListensAgainUnlessTheMicrophoneIsDenied() {
        emma.speechToTextService.StartListening();
        SpeechRecognizer failed = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_NO_MATCH destroys the recognizer and a new one starts listening.
        shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(failed).isDestroyed());
        assertNotSame(failed, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());

        SpeechRecognizer denied = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_INSUFFICIENT_PERMISSIONS also destroys the recognizer, but no new one is created.
        shadowOf(denied).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(denied).isDestroyed());
        assertSame(denied, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void theSliderGetsAndSetsTheMusicVolume() {
        emma.talkingSceneStarted(); // the music stream starts at 0 here, which AudioService takes as the max
        assertEquals(Arrays.asList("Slider.Init 15,15"), unityMessages());
        // The float 3f sets the music stream to the integer volume 3.
        emma.setVolume(3f);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pauseStopsListeningAndSpeakingAndRestoresTheVolumesASecondLaterOrOnAnEarlierResume() {
        emma.speechToTextService.StartListening();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Pausing destroys the recognizer and shuts down text-to-speech at once.
        controller.pause();
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertTrue(shadowOf(emma.textToSpeechService.tts).isShutdown());
        // The ring volume stays 0 at 999 ms and is restored to 5 exactly at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        emma.speechToTextService.StartListening();
        // A resume within that second restores the volume, and the pending restore later leaves it
        // at 5.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

        emma.speechToTextService.StartListening();
        controller.recreate();
        // After a recreation, the new activity's audioService still restores the ring volume from
        // before.
        controller.get().audioService.Unmute();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void theInterstitialShowsTwoMinutesAfterStartOnceAfterARecreation() throws Exception {
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        // The test waits 121 s of real time, past two minutes, before running the looper, so it
        // takes over two minutes to complete.
        Thread.sleep(121000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // InterstitialAd.show logs "show " followed by the ad unit id.
        assertEquals("show YOUR_AD_UNIT_ID", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }
}
