/*
 * Wraps one MediaPlayer for a single book and reports each position in whole seconds, truncated
 * from the player's milliseconds. The constructor loads the uri and prepares the player at once; a
 * prepared listener then marks it ready and seeks to the saved start time. Skips move by thirty
 * seconds within the track, and each call returns the position the player reports afterwards.
 */
package com.galvevio.rvive.minimalebookreader;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class ebookHandler {

    final Context context;
    MediaPlayer mp;
    /**
     * play starts the player only after the prepared listener has set this.
     */
    Boolean prepared = false;

    ebookHandler(final Context context, final long time, String uriString){
        this.context = context;
        Uri uri = Uri.parse(uriString);
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mp.setDataSource(context,uri);
            mp.prepare();
        } catch(IOException e) {
            e.printStackTrace();
        }

        mp.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener(){
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                        // time is in seconds, while the player seeks in milliseconds.
                        mp.seekTo((int)time*1000);
                    }
                });
    }


    public long runTime(){
        return mp.getDuration()/1000;
    }

    public long play(){
        if(prepared) {
            mp.start();
        }
        return mp.getCurrentPosition()/1000;
    }

    public long pause(){
        mp.pause();
        return mp.getCurrentPosition()/1000;
    }

    public long back30(){
        long time = mp.getCurrentPosition();
        long ret;
        // More than thirty seconds in steps back thirty; otherwise it jumps to three seconds in,
        // so 45000 ms goes to 15000 ms and 20000 ms goes to 3000 ms.
        if((time - 30000) > 0){
            ret = time - 30000;
        }else{
            ret = 3000;
        }
        mp.seekTo((int) ret);
        return mp.getCurrentPosition()/1000;
    }

    public long forw30(){
        long time = mp.getCurrentPosition();
        long ret = time + 30000;
        // A skip that would pass the end is dropped and the position stays; in a 100000 ms track,
        // 80000 ms stays at 80000.
        if( ret <= mp.getDuration()){
            ret = time + 30000;
        }else{
            ret = time;
        }
        mp.seekTo((int) ret);
        return  mp.getCurrentPosition()/1000;
    }

    public long currentTime(){
        return mp.getCurrentPosition()/1000;
    }

}
