/*
 * Shows the fragment_intro1 layout as a static intro page, inflating it once, keeping it in a
 * field and returning that same view on later onCreateView calls.
 */
package com.raldedex.nightcat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raldedex.nightcat.R;

public class Intro1Fragment extends Fragment {
    View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(this.view != null)
            return  view;

        view = inflater.inflate(R.layout.fragment_intro1, container, false);
        return view;
    }
}
