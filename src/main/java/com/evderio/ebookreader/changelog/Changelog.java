/*
 * Decides when to show release notes and shows them in a ChangelogDialogFragment.
 * showChangelogWithAction goes ahead only when the stored last version is below the app's version
 * code or a full log is requested; it builds bullet text from the parsed changelog resource and
 * passes it to showDialog. The dialog saves the version code on dismiss, so the automatic check
 * passes once per version.
 */
package com.evderio.ebookreader.changelog;

import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.UtilsPackage;

import java.io.IOException;
import java.util.List;

import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import org.xmlpull.v1.XmlPullParserException;

import rx.functions.Action0;

public final class Changelog
{
	// Show dialog explicitly
	@Nullable
    public static ChangelogDialogFragment showDialog(Context context, FragmentManager manager, String text, Action0 listener)
	{
        int newVersion = UtilsPackage.getVersionCode(context);
        String versionName = UtilsPackage.getVersionName(context);
		
		// isEmpty covers both null, returned when parsing fails, and an empty string when no
		// release matches; either way no dialog is shown and null is returned.
		if (!TextUtils.isEmpty(text))
		{
            ChangelogDialogFragment dlg = ChangelogDialogFragment.newInstance(newVersion, versionName, text);
            dlg.setListener(listener);
            dlg.show(manager, ChangelogDialogFragment.class.getSimpleName());
			return dlg;
		}

		return null;
	}
	
	// Display the dialog if conditions are met
	@Nullable
	public static ChangelogDialogFragment showChangelog(Context context, FragmentManager manager, boolean showFull)
	{
        return showChangelogWithAction(context, manager, showFull, null);
	}

	@Nullable
	public static ChangelogDialogFragment showChangelogWithAction(Context context, FragmentManager manager, boolean showFull, Action0 listener)
	{
		if (isNewVersion(context) || showFull)
		{
            int lastVersion = UtilsPackage.getVersionCode(context);
            String changelogText = buildChangelogText(context, lastVersion, showFull);
            return showDialog(context, manager, changelogText, listener);
		}

		return null;
	}


	////////// Implementation

	private static boolean matchesVersion(boolean showFull, int currentVersion, ChangelogItem item)
	{
		// Full mode keeps every release; otherwise only the one whose versionCode equals the
		// current code, so a release parsed with code -1 appears only in full mode.
		return ((showFull) || (item.versionCode == currentVersion ));
	}


	/**
	 * Used inside map only for its side effect: in full mode it appends a blank line before each
	 * release's bullets.
	 */
	private static ChangelogItem appendNewline(boolean showFull, StringBuilder builder, ChangelogItem item)
	{
		if (showFull) {
			builder.append("\n");
		}
		return item;
	}

	private static Stream<String> itemChanges(ChangelogItem item)
	{
		return StreamSupport.stream(item.changes);
	}

	private static void appendBullet(StringBuilder builder, String item) {
		builder.append("\u2022 ").append(item).append("\n");
	}

	private static String buildChangelogText(Context context, int currentVersion, boolean showFull)
	{
		try
		{
			StringBuilder result = new StringBuilder();

			List<ChangelogItem> items = new ChangelogParser().parse(context);

			// The stream is sequential, so each release's newline lands before its own bullets;
			// two releases with two changes each give a blank line, two bullets, a blank line, two
			// bullets.
			StreamSupport.stream(items)
			.filter(item -> matchesVersion(showFull, currentVersion, item))
			.map(item -> appendNewline(showFull, result, item))
			.flatMap(item -> itemChanges(item))
			.forEach(s -> appendBullet(result, s));

			return result.toString();
		}
		catch (XmlPullParserException | IOException e)
		{
			Logs.launchLog.error(e, "Changelog failed to parse config");
		}

		return null;
	}

	private static boolean isNewVersion(Context context)
	{
		int previousVer = EbookReaderPrefs.Changelog.getLastVersion();
        int currentVersion = UtilsPackage.getVersionCode(context);
		
		// Returns True if this version of the app was not used before
		return previousVer < currentVersion;
	}
	
	private Changelog() {}
}
