/*
 * Plays short sound effects through one shared SoundPool on the music stream. getInstance builds
 * the single helper from the application context. loadSound must run for a resource before
 * playSounds, which looks up its pool sound id and returns a stream id that stopPlay takes.
 * release frees the pool and clears the instance, so a later getInstance builds a new pool and an
 * empty map.
 */
package com.velratro.driveto.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.velratro.driveto.DriveToApplication;

import java.util.HashMap;

public class SoundsHelper {

    private static SoundsHelper helper = null;
    private Context mContext;
    private static SoundPool sp;
    /**
     * Maps a resource id to the sound id that SoundPool.load returned for it.
     */
    private static HashMap<Integer, Integer> spMap;
    private AudioManager am;

    /**
     * 构造方法
     */
    private SoundsHelper() {
        // Only one stream plays at a time.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap<Integer ,Integer>();
        mContext = DriveToApplication.app;
        am = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 返回SoundsHelper的对象
     * @return
     */
    public  static SoundsHelper getInstance() {
        if (helper == null) {
            synchronized (SoundsHelper.class) {
                if (helper == null) {
                    helper = new SoundsHelper();
                }
            }
        }
        return helper;
    }

    /**
     * 加载声音
     * @param resId
     */
    public void loadSound(int resId) {
        spMap.put(resId, sp.load(mContext, resId, 1));
    }

    /**
     * 播放声音
     * @param soundResId
     * @param loop
     * @return
     */
    public int playSounds(int soundResId, int loop) {

        float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume follows the music stream's level: at 5 of a maximum of 15, both channels play
        // at 0.33.
        float volumeRatio = audioCurrentVolume / audioMaxVolume;
        // An id that was never loaded gives null here, which fails on unboxing.
        return sp.play(spMap.get(soundResId), volumeRatio, volumeRatio, 1,
                loop, 1f);

    }

    /**
     * 停止播放
     * @param streamID
     */
    public void stopPlay(int streamID) {
        sp.stop(streamID);
    }

    /**
     * 释放资源
     */
    public void release() {
        // The helper goes with its pool, so the next getInstance builds a new one.
        if (sp != null) {
            sp.release();
            helper = null;
        }
    }

    /**
     * 按最大音量播放
     */
    public void setAudioConfig() {


        int maxAudio = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets the device-wide music volume to its maximum, so later playSounds calls compute a
        // ratio of 1.
        am.setStreamVolume(AudioManager.STREAM_MUSIC , maxAudio, AudioManager.FLAG_PLAY_SOUND);


    }
}
