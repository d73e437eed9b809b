/*
 * Shows a non-cancelable dialog built from a layout with two actions. The cancel action only
 * dismisses the dialog, while the manage-devices action dismisses it and then opens a store page
 * through MainActivity.openStoreUrl, using the address returned by the URL helper's resolve call.
 */
package com.evderio.ebookreader.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.ui.MainActivity;

/**
 * The manage-devices action is hidden in onCreateView, so the only visible action is the cancel button
 * relabelled as OK.
 */
public class MaxDeviceCountDialog extends DialogFragment
{
    private void onCancelClicked(View v)
    {
        dismiss();
    }

    private void onManageDevicesClicked(View v)
    {
        dismiss();
        MainActivity.openStoreUrl(requireContext(), EbooksComUrls.resolve("https://www.shop.example/account/devices/"));
    }

    /**
     * Replaces any instance already registered under the class-name tag, so repeated calls leave a
     * single dialog.
     */
    public static void show(FragmentManager fragmentManager)
    {
        String tag = MaxDeviceCountDialog.class.getName();

        MaxDeviceCountDialog dialog = (MaxDeviceCountDialog) fragmentManager.findFragmentByTag(tag);

        if ( dialog != null )
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.remove( dialog );

            transaction.commit();
        }

        dialog = new MaxDeviceCountDialog();

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back presses and outside touches do not close the dialog; tapping a button is the only
        // way to dismiss it.
        dialog.setCancelable(false);

        dialog.show(fragmentManager, tag);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.max_device_count_dialog, container, false);

        final Button cancelBtn = (Button) root.findViewById(R.id.action_cancel);
        final Button manageDevicesBtn = (Button) root.findViewById(R.id.action_manage_devices);

        // Both listeners are wired even though the manage-devices button is hidden below, so
        // making that button visible again would give it its click action.
        cancelBtn.setOnClickListener( v->onCancelClicked(v));
        manageDevicesBtn.setOnClickListener( v->onManageDevicesClicked(v));

        manageDevicesBtn.setVisibility(View.GONE);
        cancelBtn.setText(R.string.btn_ok);

        return root;
    }
}
