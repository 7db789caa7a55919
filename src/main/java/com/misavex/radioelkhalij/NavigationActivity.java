package com.misavex.radioelkhalij;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start: opens on the radio screen, and its options menu moves between the radio screen and
 * the introduction screen. Nothing is kept on a back stack, so going back leaves the activity.
 */
public class NavigationActivity extends FragmentActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Only on a fresh start: after a restore the fragment manager brings back the earlier
        // fragment, and showing a new one here would replace it.
        if (savedInstanceState == null) show(newRadioFragment());
    }

    /**
     * A radio screen for the station named in the settings.
     */
    private Fragment newRadioFragment() {
        Bundle args = new Bundle();
        // The play request the radio screen sends carries RS_STREAM_URL and M3U as put here.
        args.putString("RS_STREAM_URL", getString(R.string.stream_url));
        args.putBoolean("M3U", getResources().getBoolean(R.bool.m3u));
        args.putString("RadioName", getString(R.string.radio_name));
        Fragment fragment = new RadioFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_intro) {
            show(new IntroductionFragment());
        } else if (item.getItemId() == R.id.menu_radio) {
            // A new fragment each time, so choosing the radio again rebuilds that screen from the
            // settings.
            show(newRadioFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
