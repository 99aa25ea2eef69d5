/*
 * Inflates the main layout into the container without attaching it and adds no behaviour of its
 * own.
 */
package com.cyvitra.textdrive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class  MainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_new, container, false);

        return view;
    }
}
