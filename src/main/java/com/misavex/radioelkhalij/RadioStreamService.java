package com.misavex.radioelkhalij;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Plays the radio stream for RadioFragment. Each start request is one command, named by the
 * "action" extra: "play" plays RS_STREAM_URL (or, when M3U is true, the first entry of the
 * playlist it names) and sends the broadcast "playing" once playback has started; "stop" releases
 * the player and stops the service.
 */
public class RadioStreamService extends Service {
    private MediaPlayer player;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        if ("play".equals(action)) {
            final String url = intent.getStringExtra("RS_STREAM_URL");
            final boolean m3u = intent.getBooleanExtra("M3U", false);
            // The playlist is fetched off the main thread; the player is set up back on it.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return m3u ? firstEntry(url) : url;
                    } catch (IOException e) {
                        // A failed fetch, like a playlist with no entry, yields null, and nothing
                        // is played.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String stream) {
                    // onPostExecute runs on the main thread, as onStartCommand does, so the player
                    // field is only touched there.
                    if (stream != null) play(stream);
                }
            }.execute();
        } else if ("stop".equals(action)) {
            releasePlayer();
            stopSelf();
        }
        // The system does not restart the service after a kill, so a play is never repeated
        // without a new request.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Returns the first entry of the M3U playlist at the given URL, or null if it has none; blank
     * lines and lines that start with # are not entries.
     */
    static String firstEntry(String playlistUrl) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(playlistUrl).openStream(), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Trimmed first, so lines of spaces and indented # lines are skipped too, and the
                // entry comes back without surrounding spaces.
                if (line.length() > 0 && !line.startsWith("#")) return line;
            }
            return null;
        } finally {
            // Closes the connection whether an entry was found, none was, or reading threw.
            reader.close();
        }
    }

    private void play(String stream) {
        // A second play on the same service drops the current player first, so only one ever
        // plays.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Playback starts, and "playing" is sent, only once preparation finishes. A
                // preparation that never completes sends nothing.
                mp.start();
                sendBroadcast(new Intent("playing"));
            }
        });
        try {
            player.setDataSource(stream);
            player.prepareAsync();
        } catch (IOException e) {
            // A source the player rejects leaves no player behind and sends no broadcast.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
