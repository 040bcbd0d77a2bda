/*
 * Captures the device's volume levels for five audio streams when constructed, so that Mute can
 * set them all to zero and Unmute can put the captured levels back. The music level is also the
 * adjustable volume: setVolume changes it at once and it is the level Unmute restores, while
 * getVolume and getMaxVolume give a slider its current value and upper bound.
 */
package com.garvaro.TalkingEmma;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class AudioService {
    Activity context;
    private AudioManager audio;
    private int stream_notification;
    private int stream_alarm;
    private int stream_music;
    private int stream_ring;
    private int stream_system;
    private int stream_volume;


    AudioService(Activity aContext)
    {
        audio = (AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE);
        stream_notification = audio.getStreamVolume (AudioManager.STREAM_NOTIFICATION);
        stream_alarm = audio.getStreamVolume (AudioManager.STREAM_ALARM);
        stream_music = audio.getStreamVolume (AudioManager.STREAM_MUSIC);
        stream_ring = audio.getStreamVolume (AudioManager.STREAM_RING);
        stream_system = audio.getStreamVolume (AudioManager.STREAM_SYSTEM);
        // A captured music volume of zero would make Unmute restore silence, so the stream's
        // maximum is used instead; a phone whose music was at 0 comes back at full music volume
        // after the first Unmute.
        if(stream_music == 0){
            stream_music = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }


    /**
     * Flags of 0 apply each change without showing the system volume panel or playing a feedback
     * sound.
     */
    void Mute(){
        // mute audio
        audio.setStreamVolume (AudioManager.STREAM_MUSIC, 0, 0);
        audio.setStreamVolume (AudioManager.STREAM_NOTIFICATION, 0, 0);
        audio.setStreamVolume (AudioManager.STREAM_ALARM, 0, 0);
        audio.setStreamVolume (AudioManager.STREAM_RING, 0, 0);
        audio.setStreamVolume (AudioManager.STREAM_SYSTEM, 0, 0);
    }


    void Unmute(){
        // unmute audio
        audio.setStreamVolume (AudioManager.STREAM_MUSIC, stream_music, 0);
        audio.setStreamVolume (AudioManager.STREAM_NOTIFICATION, stream_notification, 0);
        audio.setStreamVolume (AudioManager.STREAM_ALARM, stream_alarm, 0);
        audio.setStreamVolume (AudioManager.STREAM_RING, stream_ring, 0);
        audio.setStreamVolume (AudioManager.STREAM_SYSTEM, stream_system, 0);
    }


    int getMaxVolume(){
        return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * The value is stored as well as applied, so a later Unmute restores this level rather than
     * the one captured at construction.
     */
    void setVolume(int volume){
        stream_music = volume;
        audio.setStreamVolume (AudioManager.STREAM_MUSIC, stream_music , 0);
    }


    int getVolume(){
        return stream_music;
    }
}
