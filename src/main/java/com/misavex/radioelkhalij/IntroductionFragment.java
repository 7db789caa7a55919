/*
 * Builds a static introduction screen by inflating a layout and applying one font, loaded from the
 * app's assets, to its two text views.
 */
package com.misavex.radioelkhalij;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntroductionFragment extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.first, null);
        TextView myTextView1 = rootView.findViewById(R.id.text1);
        TextView myTextView2 = rootView.findViewById(R.id.text2);

        // The font is loaded again on every view creation, and getActivity() is used directly, so
        // this runs only while the fragment is attached to an activity.
        Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/mobily.ttf");
        myTextView1.setTypeface(typeFace);
        myTextView2.setTypeface(typeFace);
        return rootView;
    }
}
