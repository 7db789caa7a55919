/*
 * Drives the app in Robolectric as a user and the system would: it launches NavigationActivity,
 * clicks its views and menu, changes the active network and starts RadioStreamService by hand with
 * the intents the screen asked for. Every test shares the same setup: STREAM is registered as
 * playable, each MediaPlayer shadow is collected in players as it is created, and a local HTTP
 * server answers playlist requests. Playlists must be served before anything plays them, and after
 * each play request finishBackgroundWork must run before checking players, because the service
 * fetches the playlist on an AsyncTask and only creates its player on the main thread afterwards.
 */
package com.misavex.radioelkhalij;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The app's jobs, run through NavigationActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
    /**
     * Never fetched over HTTP: the shadow player accepts it because setUp registers it, and the
     * served playlists name it as their entry.
     */
    private static final String STREAM = "http://localhost/live.mp3";
    /**
     * A WiFi network that is connecting but not connected, so NetworkStateReceiver reports
     * "Connecting" for it rather than "Connected".
     */
    private static final NetworkInfo CONNECTING = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTING);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order, so players.get(0) is the first MediaPlayer created in the test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A one-hour stream with no preparation delay, so prepareAsync completes as soon as the
        // main looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Port 0 lets the system pick a free port; serve reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Serves the playlist on this machine and returns its URL.
     */
    private String serve(String name, String playlist) {
        // One handler per path, so a test serves each name only once.
        server.createContext("/" + name, exchange -> {
            byte[] body = playlist.getBytes(UTF_8);
            // The declared length equals the body, so the reader sees the whole playlist and then
            // end of stream.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Waits for the background tasks started so far, then runs what they handed to the UI thread.
     */
    private static void finishBackgroundWork() throws Exception {
        // AsyncTask.execute queues work on SERIAL_EXECUTOR, which runs one task at a time in
        // order. When this marker finishes, every task queued before it has finished
        // doInBackground. Idling the main looper then runs their onPostExecute and any player
        // callbacks. The get times out after 10 seconds if a task hangs.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts NavigationActivity with its radio screen's stream pointed at the given URL.
     */
    private static NavigationActivity launch(String url) {
        // The radio fragment is added by a transaction in onCreate; executing it makes the
        // fragment findable. Its URL is replaced before start, so the play request carries the
        // local playlist URL.
        ActivityController<NavigationActivity> controller =
                Robolectric.buildActivity(NavigationActivity.class).create();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.get().getSupportFragmentManager().findFragmentById(R.id.container)
                .getArguments().putString("RS_STREAM_URL", url);
        return controller.start().postCreate(null).resume().visible().get();
    }

    private static ServiceController<RadioStreamService> startService(Intent intent) {
        // Creates a fresh service instance and delivers one command with start id 1.
        return Robolectric.buildService(RadioStreamService.class, intent).create().startCommand(0, 1);
    }

    private static ServiceController<RadioStreamService> play(String url, boolean m3u) {
        return startService(new Intent().putExtra("RS_STREAM_URL", url).putExtra("M3U", m3u)
                .putExtra("action", "play"));
    }

    /**
     * Counts "playing" broadcasts recorded by the shadow application since the test began, one per
     * player that reached onPrepared.
     */
    private int playingBroadcasts() {
        int count = 0;
        for (Intent intent : shadowOf((android.app.Application) app).getBroadcastIntents()) {
            if ("playing".equals(intent.getAction())) count++;
        }
        return count;
    }

    /**
     * Sets the active network and tells the app of the change.
     */
    private void setNetwork(NetworkInfo info) {
        // A null info means no active network, which NetworkStateReceiver reports as
        // "Disconnected". Idling the looper delivers the broadcasts on the main thread.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void radioScreenWithNetwork() {
        NavigationActivity activity = Robolectric.setupActivity(NavigationActivity.class);
        assertEquals(app.getString(R.string.radio_name), text(activity, R.id.textViewBottom));
        assertEquals(app.getString(R.string.play_text), text(activity, R.id.textView2));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) activity.findViewById(R.id.volumeControl1)).getMax());
        // A recreated view is set up again, and each receiver stays registered once.
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment radio = manager.findFragmentById(R.id.container);
        // Each commit is executed at once, so the detach is complete before the attach recreates
        // the view.
        manager.beginTransaction().detach(radio).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(radio).commit();
        manager.executePendingTransactions();
        assertTrue(activity.findViewById(R.id.button1).performClick());
        assertEquals(1, shadowOf((android.app.Application) app)
                .getReceiversForIntent(new Intent("network")).size());
    }

    @Test
    public void noNetworkScreenOffline() {
        // Set before launch so the first screen is built while offline.
        setNetwork(null);
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        assertEquals(app.getString(R.string.no_network_title),
                text(activity, R.id.textViewNoNetworkTitle));
        assertEquals(app.getString(R.string.no_network_subtitle),
                text(activity, R.id.textViewNoNetworkSubtitle));
        // A connecting network leaves the no-network screen as it is.
        setNetwork(CONNECTING);
        assertEquals(app.getString(R.string.no_network_title),
                text(activity, R.id.textViewNoNetworkTitle));
    }

    @Test
    public void menuShowsIntroduction() {
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        // The menu handler's replace is committed asynchronously; idling the looper applies it
        // before the texts are read.
        shadowOf(activity).clickMenuItem(R.id.menu_intro);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.intro_title), text(activity, R.id.text1));
        assertEquals(app.getString(R.string.intro_text), text(activity, R.id.text2));
    }

    @Test
    public void playThenStop() throws Exception {
        // firstEntry skips the header, the blank line and the #EXTINF line, so STREAM is the entry
        // returned.
        String url = serve("radio.m3u", "#EXTM3U\n\n#EXTINF:-1,Radio El Khalij\n" + STREAM + "\n");
        NavigationActivity activity = launch(url);
        View button = activity.findViewById(R.id.button1);
        button.performClick();
        finishBackgroundWork();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progb1).getVisibility());
        // The shadow only records startService, so the test runs the service itself with the same
        // intent.
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals(url, play.getStringExtra("RS_STREAM_URL"));
        assertTrue(play.getBooleanExtra("M3U", false));
        assertEquals("play", play.getStringExtra("action"));

        // The fetch from the local server runs on an AsyncTask. Finishing it lets onPostExecute
        // create the player, whose zero-delay preparation starts it and broadcasts "playing",
        // which the screen shows as the pause text.
        ServiceController<RadioStreamService> service = startService(play);
        finishBackgroundWork();
        assertEquals(DataSource.toDataSource(STREAM), players.get(0).getDataSource());
        assertEquals(State.STARTED, players.get(0).getState());
        assertEquals(app.getString(R.string.pause_text), text(activity, R.id.textView2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progb1).getVisibility());
        assertTrue(button.isEnabled());

        button.performClick();
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("stop", stop.getStringExtra("action"));
        assertEquals(app.getString(R.string.play_text), text(activity, R.id.textView2));
        assertEquals(R.drawable.logo_light, shadowOf(button.getBackground()).getCreatedFromResId());
        // Start id 2 on the same instance; "stop" releases the player, moving it to END.
        service.withIntent(stop).startCommand(0, 2);
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void volumeBarSetsMusicVolume() {
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((SeekBar) activity.findViewById(R.id.volumeControl1)).setProgress(max);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playRules() throws Exception {
        // Without M3U the URL is played as it is.
        play(STREAM, false);
        // The URL is used directly with no fetch, giving one player and one "playing" broadcast.
        finishBackgroundWork();
        assertEquals(DataSource.toDataSource(STREAM), players.get(0).getDataSource());
        assertEquals(1, playingBroadcasts());
        // A playlist with no entry plays nothing.
        play(serve("empty.m3u", "#EXTM3U\n\n# no entry\n"), true);
        finishBackgroundWork();
        assertEquals(1, players.size());
        assertEquals(1, playingBroadcasts());
        // A new play on the same service replaces its player.
        ServiceController<RadioStreamService> service = play(STREAM, false);
        // The second command queues another task on the same instance. Its play releases the
        // player made by the first, so players.get(1) ends and players.get(2) plays; index 0
        // belongs to the first service.
        service.startCommand(0, 2);
        finishBackgroundWork();
        assertEquals(State.END, players.get(1).getState());
        assertEquals(State.STARTED, players.get(2).getState());
    }

    @Test
    public void networkLossRebuildsScreen() {
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        // Losing the network while the radio screen is shown finishes the activity, stops the
        // service and starts a new activity. The recorded intent is then launched to check the
        // offline screen.
        setNetwork(null);
        assertTrue(activity.isFinishing());
        assertEquals(RadioStreamService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        Activity offline = Robolectric.buildActivity(NavigationActivity.class, restart).setup().get();
        assertEquals(app.getString(R.string.no_network_title),
                text(offline, R.id.textViewNoNetworkTitle));
    }

    @Test
    public void connectingShowsProgress() {
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        // The screen shows progress and disables the button until the network connects.
        setNetwork(CONNECTING);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progb1).getVisibility());
        assertFalse(activity.findViewById(R.id.button1).isEnabled());
    }
}
