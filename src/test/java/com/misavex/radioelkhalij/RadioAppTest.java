package com.misavex.radioelkhalij;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's jobs, run through NavigationActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void radioScreenWithNetwork() {
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        assertEquals(app.getString(R.string.radio_name), text(activity, R.id.textViewBottom));
        assertEquals(app.getString(R.string.play_text), text(activity, R.id.textView2));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                ((SeekBar) activity.findViewById(R.id.volumeControl1)).getMax());
    }

    @Test
    public void noNetworkScreenOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        assertEquals(app.getString(R.string.no_network_title),
                text(activity, R.id.textViewNoNetworkTitle));
        assertEquals(app.getString(R.string.no_network_subtitle),
                text(activity, R.id.textViewNoNetworkSubtitle));
    }

    @Test
    public void menuShowsIntroduction() {
        Activity activity = Robolectric.setupActivity(NavigationActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_intro);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(app.getString(R.string.intro_title), text(activity, R.id.text1));
        assertEquals(app.getString(R.string.intro_text), text(activity, R.id.text2));
    }
}
