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
import com.evderio.ebookreader.ui.MainActivity;

/**
 * The manage-devices action is hidden in M0, so the only visible action is the cancel button
 * relabelled as OK.
 */
public class MaxDeviceCountDialog extends DialogFragment
{
    private void onCancelClicked(View v)
    {
        m2();
    }

    private void onManageDevicesClicked(View v)
    {
        m2();
        MainActivity.startWithStoreUrl(L1(), "https://www.shop.example/account/devices/");
    }

    public static void show(FragmentManager fragmentManager)
    {
        String tag = MaxDeviceCountDialog.class.getName();

        // An existing instance under the same tag is removed before a new one is added, so
        // repeated calls do not stack dialogs.
        MaxDeviceCountDialog dialog = (MaxDeviceCountDialog) fragmentManager.o0(tag);

        if ( dialog != null )
        {
            FragmentTransaction transaction = fragmentManager.r();

            transaction.r( dialog );

            transaction.i();
        }

        dialog = new MaxDeviceCountDialog();

        dialog.w2(1, 0);
        dialog.u2(false);

        dialog.z2(fragmentManager, tag);
    }

    @Nullable
    @Override
    public View M0(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.max_device_count_dialog, container, false);

        final Button cancelBtn = (Button) root.findViewById(R.id.action_cancel);
        final Button manageDevicesBtn = (Button) root.findViewById(R.id.action_manage_devices);

        cancelBtn.setOnClickListener( v->onCancelClicked(v));
        manageDevicesBtn.setOnClickListener( v->onManageDevicesClicked(v));

        // While hidden, onManageDevicesClicked cannot be reached from this layout.
        manageDevicesBtn.setVisibility(View.GONE);
        // The relabelled button still runs onCancelClicked.
        cancelBtn.setText(R.string.btn_ok);

        return root;
    }
}
