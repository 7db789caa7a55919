/*
 * Shows a radio player screen and drives playback by sending intents to RadioStreamService, then
 * reacts to broadcasts sent back with the "playing" and "network" actions. onCreateView picks the
 * player layout or a no-network layout from the current connectivity, and it reads the stream URL
 * and M3U flag from the arguments. onActivityCreated then wires the player views and registers the
 * two receivers. A play click shows a spinner and sends a play request off the UI thread, and the
 * "playing" broadcast sets the shared playing flag and restores the button. A Connected or
 * Disconnected status stops the service and relaunches NavigationActivity while the fragment is
 * visible.
 */
package com.misavex.radioelkhalij;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class RadioFragment extends Fragment {
    Typeface typeFace;
    /**
     * Radio stream URL
     */
    private String RS_STREAM_URL = "";
    /**
     * Sent to the service unchanged with every play and stop request, and false unless the "M3U"
     * argument is present.
     */
    boolean M3U;
    /**
     * Filled from the "RadioName" argument in initializeUIElements and shown as the station label;
     * it stays null when the argument is absent.
     */
    private String RadioNamevar;
    /**
     * PlayServiceReceiver class, is used to retrieve the callback
     * information notifying the the UI that the service has started playing
     * the stream.
     */
    private class PlayServiceReceiver extends BroadcastReceiver {
        /**
         * Runs when the "playing" action arrives. playing becomes true only here, so the button
         * stays disabled by showProgressBar until this broadcast comes back.
         */
        public void onReceive(Context arg0, Intent arg1) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    progBar.setVisibility(ProgressBar.INVISIBLE);
                    buttonPlay.setEnabled(true);
                    lblTop.setText(R.string.pause_text);
                    lblTop.setTypeface(typeFace);
                    playing = true;
                }
            });
        }
    }

    /**
     * NetworkStateListener class, is used to retrieve the callback
     * information notifying the the UI of the network state.
     */
    private class NetworkStateListener extends BroadcastReceiver {
        public void onReceive(Context context, final Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Only the "n_status" string extra is read, and any value other than the three
                    // checked below is ignored.
                    if (intent.hasExtra("n_status")) {
                        String status_str = intent.getStringExtra("n_status");
                        // A finished change in either direction rebuilds the screen, because the
                        // layout chosen in onCreateView depends on connectivity.
                        if ((status_str.equals("Connected"))
                                || (status_str.equals("Disconnected"))) {

                            network_reinit_activity();
                        } else if (status_str.equals("Connecting") && progBar != null) {
                            // Connecting shows the spinner only when progBar exists, which happens
                            // only after initializeUIElements has run with a network.
                            showProgressBar.run();
                        }
                    }
                }
            });
        }
    }

    /**
     * PlayServiceReceiver class, is used to retrieve the callback
     * information notifying the the UI that the service has started playing
     * the stream.
     */
    private PlayServiceReceiver receiver_playing;
    /**
     * NetworkStateListener class, is used to retrieve the callback
     * information notifying the the UI of the network state.
     */
    private NetworkStateListener receiver_network;
    /**
     * Boolean to determine if stream is playing
     */
    private boolean playing = false;

    /**
     * Boolean to determine if activity is visible
     */
    private boolean isInForeground;

    /**
     * These views stay null when the no-network layout was inflated, because initializeUIElements
     * runs only when a network was available.
     */
    private ProgressBar progBar;
    private SeekBar sBar;
    private TextView lblTop;
    private Button buttonPlay;
    private AudioManager audioManager;

    private int sdkVersion = Build.VERSION.SDK_INT;
    private TextView RadioName;

    /**
     * Shows the progress bar and disables the play button.
     */
    private Runnable showProgressBar = new Runnable() {
        // Runs on a click before a play request and on a Connecting status; the button stays
        // disabled until the "playing" broadcast enables it again.
        public void run() {
            progBar.setVisibility(ProgressBar.VISIBLE);
            buttonPlay.setEnabled(false);
            buttonPlay.setBackgroundResource(R.drawable.logo_dark);
        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, and also when one exists but is
        // not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/mobily.ttf");
        // The layout is chosen from connectivity at creation time; without a network the player
        // views are never looked up.
        if (isNetworkAvailable()) {
            rootView = inflater.inflate(R.layout.activity_main_screen, null);
        } else {
            rootView = inflater.inflate(R.layout.no_network, null);

            TextView myTextView3 = rootView.findViewById(R.id.textViewNoNetworkTitle);
            TextView myTextView4 = rootView.findViewById(R.id.textViewNoNetworkSubtitle);
            myTextView3.setTypeface(typeFace);
            myTextView4.setTypeface(typeFace);
        }

        // The arguments are optional. Without them the stream URL stays empty and M3U stays false,
        // and both are still sent to the service.
        if (getArguments() != null && getArguments().containsKey("RS_STREAM_URL")) {
            RS_STREAM_URL = getArguments().getString("RS_STREAM_URL");
        }

        if (getArguments() != null && getArguments().containsKey("M3U")) {
            M3U = getArguments().getBoolean("M3U");
        }
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // A recreated view is set up again; a receiver left from an earlier view is unregistered
        // before its replacement is registered.
        if (isNetworkAvailable()) {
            // audioManager must be set before initializeUIElements, which reads the music stream's
            // volume range from it.
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // This runs on the UI thread, so runOnUiThread calls initializeUIElements at once, and
            // getView() is already available because onCreateView has returned.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    initializeUIElements();
                }
            });
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();


            if (receiver_playing != null) getActivity().unregisterReceiver(receiver_playing);
            receiver_playing = new PlayServiceReceiver();
            IntentFilter i_f1 = new IntentFilter();
            // The "playing" receiver is registered only with a network, which matches the player
            // views it updates.
            i_f1.addAction("playing");
            getActivity().registerReceiver(receiver_playing, i_f1);
        }

        if (receiver_network != null) getActivity().unregisterReceiver(receiver_network);
        receiver_network = new NetworkStateListener();
        IntentFilter i_f2 = new IntentFilter();
        // Registered even without a network, so that a later Connected status can rebuild the
        // screen.
        i_f2.addAction("network");
        getActivity().registerReceiver(receiver_network, i_f2);

        super.onActivityCreated(savedInstanceState);
    }

    public void onStart() {
        // isInForeground gates the restart in network_reinit_activity, so a stopped fragment does
        // not launch NavigationActivity.
        isInForeground = true;
        super.onStart();
    }

    public void onStop() {
        isInForeground = false;
        super.onStop();
    }

    public void onDestroy() {
        // Both receivers were registered through the activity, so they are released through it.
        // Each is unregistered only if it was created.
        if (receiver_network != null) getActivity().unregisterReceiver(receiver_network);
        if (receiver_playing != null) getActivity().unregisterReceiver(receiver_playing);
        super.onDestroy();
    }

    /**
     * Initializing the UI elements.
     */
    private void initializeUIElements() {
        if (getArguments() != null && getArguments().containsKey("RadioName")) {
            RadioNamevar = getArguments().getString("RadioName");
        }
        progBar = getView().findViewById(R.id.progb1);
        buttonPlay = getView().findViewById(R.id.button1);
        RadioName = getView().findViewById(R.id.textViewBottom);
        RadioName.setTypeface(typeFace);
        RadioName.setText(RadioNamevar);
        sBar = getView().findViewById(R.id.volumeControl1);
        /*Set the max volume and progress*/
        sBar.setMax(audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Seek bar positions map one to one onto music volume steps; for example, a maximum of 15
        // gives positions 0 to 15. The listener is attached only after this, so the initial
        // setProgress does not set the volume.
        sBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            public void onStartTrackingTouch(SeekBar arg0) {
            }

            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Flag 0 applies the new volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
        /* Play button click handler */
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The playing flag decides the action. When true, a stop request is sent and the
                // UI resets at once; otherwise the spinner appears and a play request is sent from
                // a background task.
                if (playing) {
                    stopPlaying();
                } else {
                    Handler show_progress_h = new Handler();
                    // The Handler is created on the UI thread, so showProgressBar runs there on a
                    // later message loop pass.
                    show_progress_h.post(showProgressBar);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... arg0) {

                            // startPlaying only sends an intent, and the start of playback is
                            // reported back by the "playing" broadcast.
                            startPlaying();
                            return null;
                        }
                    }.execute();
                }
            }
        });
        lblTop = getView().findViewById(R.id.textView2);
        lblTop.setTypeface(typeFace);
    }

    private void startPlaying() {
        /* Initialize the intent to start the service*/
        Intent i_srv = new Intent(getActivity(), RadioStreamService.class);
        // The service receives the URL, the M3U flag and the action as extras; the "action" value
        // tells play and stop requests apart.
        i_srv.putExtra("RS_STREAM_URL", RS_STREAM_URL);
        i_srv.putExtra("M3U", M3U);
        i_srv.putExtra("action", "play");
        try {
            getActivity().startService(i_srv);
        } catch (Exception e) {

        }
    }

    /**
     * The stop request is also delivered through startService, and the UI is reset right after,
     * without waiting for any reply from the service.
     */
    private void stopPlaying() {
        /* Initialize the intent to stop the stream in the service*/
        Intent i_srv = new Intent(getActivity(), RadioStreamService.class);
        i_srv.putExtra("RS_STREAM_URL", RS_STREAM_URL);
        i_srv.putExtra("M3U", M3U);
        i_srv.putExtra("action", "stop");
        try {
            getActivity().startService(i_srv);
        } catch (Exception e) {

        }
        playingStopped();
    }

    /**
     * function that is called when the audio has stopped playing.
     */
    private void playingStopped() {
        // The button is not re-enabled here, because it is already enabled whenever playing is
        // true.
        buttonPlay.setBackgroundResource(R.drawable.logo_light);
        lblTop.setText(R.string.play_text);
        playing = false;
    }

    /**
     * function is called when the network state has changed.
     */
    private void network_reinit_activity() {
        // Calling run() rather than start() executes this runnable on the calling thread, which is
        // the UI thread when called from NetworkStateListener.
        new Thread(new Runnable() {
            public void run() {
                Intent new_i = new Intent(getActivity(), NavigationActivity.class);
                // Back is sent to the activity first; the service is then stopped, and
                // NavigationActivity is started again so the layout is rebuilt for the new
                // connectivity.
                getActivity().onBackPressed();

                Intent srv_i = new Intent(getActivity(), RadioStreamService.class);
                srv_i.putExtra("RS_STREAM_URL", RS_STREAM_URL);
                // stopService matches by service class, so the extra has no effect on which
                // service stops.
                getActivity().stopService(srv_i);

                // Only a fragment between onStart and onStop starts NavigationActivity again.
                if (isInForeground) startActivity(new_i);
            }
        }).run();
    }
}
