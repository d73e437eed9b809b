/*
 * Shows a screen saying that the system web view component is unavailable, with a back action and
 * an install action. Install tries to open that component's store listing, falling back to a
 * generic view intent. It then leaves the screen the same way back does, whether or not the store
 * opened.
 */
package com.evderio.ebookreader.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.R;

public class NoWebViewFragment extends BaseFragment {

    private void onBackClicked(View view) {
        requireActivity().onBackPressed();
    }

    private void onInstallClicked(View view) {
        openWebViewStore();
        // This runs right after the store is launched or the toast is shown, so this screen closes
        // in every case.
        requireActivity().onBackPressed();
    }

    private void openWebViewStore() {
        try {
            // Attempt to open Google Play app directly
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
            // Pinning the intent to the store app's package makes startActivity throw when that
            // app is absent, which triggers the fallback below.
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            try {
                // Fallback to web browser if Play app is not installed
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                // The same link with no package set, so any app that handles it, such as a
                // browser, can open it.
                startActivity(intent);
            } catch (Exception e2) {
                // Show error message if neither option works
                Toast.makeText(requireContext(), "Unable to open app store.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_no_webview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.action_back).setOnClickListener(this::onBackClicked);
        view.findViewById(R.id.action_install).setOnClickListener(this::onInstallClicked);
    }
}
