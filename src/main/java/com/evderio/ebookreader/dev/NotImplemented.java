/*
 * Provides a fragment that shows a single TextView with the fixed text set in
 * createPlaceholderView. onCreateView ignores the inflater, container and saved state, and builds
 * the view with the fragment's activity as its context.
 */
package com.evderio.ebookreader.dev;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class NotImplemented {

    public static Fragment newPlaceholderFragment() {
        return new PlaceholderFragment();
    }

    public static TextView createPlaceholderView(Context context) {
        TextView textView = new TextView(context);
        textView.setText("Not implemented yet");

        return textView;
    }

    /**
     * Public and static so the framework can recreate the fragment through its no-arg constructor.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return createPlaceholderView(getActivity());
        }

    }

    private static class DevException extends RuntimeException {
        public DevException() {
        }
    }

}
