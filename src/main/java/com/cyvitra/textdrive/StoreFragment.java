/*
 * Fragment that only inflates the store layout and returns it without attaching it to the
 * container, leaving attachment to the fragment manager.
 */
package com.cyvitra.textdrive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

@SuppressWarnings("ALL")
public class StoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_store_fragment, container, false);
    }
}
