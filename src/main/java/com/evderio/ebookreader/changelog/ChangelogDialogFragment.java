/*
 * Dialog showing one version's notes, with code, name and text kept in the fragment arguments so
 * they survive recreation. Dismissing it saves the version code as the last seen version, then
 * runs the optional listener.
 */
package com.evderio.ebookreader.changelog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.SLogBase;

import rx.functions.Action0;

public class ChangelogDialogFragment extends DialogFragment
{
	private Action0 listener;
	private int     versionCode;
	private String  versionName;
	private String  notes;
	
	/**
	 * These keys must match the ones read back in onCreate.
	 */
	public static ChangelogDialogFragment newInstance(int newVersion, String versionName, String notes)
	{
		ChangelogDialogFragment dlg = new ChangelogDialogFragment();
		
		Bundle arguments = new Bundle();
		arguments.putInt("version", newVersion);
		arguments.putString("version_name", versionName);
		arguments.putString("notes", notes);
		dlg.setArguments(arguments);
		
		return dlg;
	}

	/**
	 * The listener lives only in this field, not in the arguments, so it outlasts Activity
	 * recreation only because the instance is retained.
	 */
	public void setListener(Action0 listener)
    {
        this.listener = listener;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Keep dialog loaded even if Activity is recreated
		setRetainInstance(true);
		
		Bundle args = getArguments();
		if (args != null)
		{
			this.versionCode = args.getInt("version");
			this.versionName = args.getString("version_name");
			this.notes = args.getString("notes");
		}	
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// versionName is substituted into the changelog_title format string.
		Context context = getActivity();
		
		// Build the dialog
		return new MaterialDialog.Builder(context)
	    	.title(String.format(context.getString(R.string.changelog_title), this.versionName))
	    	.content(this.notes)
	    	.positiveText(R.string.btn_ok)
	    	.build();
	}
	
	@Override
    public void onDestroyView()
    {
    	Dialog dlg = getDialog();
        
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dlg != null) && getRetainInstance())
        {
			dlg.setDismissMessage(null);
        }
        
        super.onDestroyView();
    }
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		SLogBase.generalLog.debug("DFG: onDismiss");
		
		// Saving on dismiss rather than on show means notes that were never dismissed show again
		// at the next check.
		EbookReaderPrefs.Changelog.setLastVersion(this.versionCode);

		if (this.listener != null)
		{
			this.listener.call();		
		}
		
		super.onDismiss(dialog);
	}
}
