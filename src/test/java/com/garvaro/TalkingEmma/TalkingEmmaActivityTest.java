package com.garvaro.TalkingEmma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkingEmmaActivityTest {
    @Test
    public void launchCreatesTheServicesAndAsksForTheMicrophone() {
        TalkingEmmaActivity emma = Robolectric.buildActivity(TalkingEmmaActivity.class).setup().get();
        assertNotNull(emma.audioService);
        assertNotNull(emma.speechToTextService);
        assertNotNull(emma.textToSpeechService.tts);
        assertNotNull(emma.emmaHttp.queue);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(emma).getLastRequestedPermission().requestedPermissions);
    }
}
