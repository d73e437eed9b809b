/*
 * Reads the raw changelog XML resource into ChangelogItem entries, one per release element under
 * changelog, each collecting the text of its change children through the XmlParser helpers.
 */
package com.evderio.ebookreader.changelog;

import android.content.Context;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ChangelogParser extends XmlParser
{
	private ChangelogItem readItemHeader() throws IOException, XmlPullParserException
	{
		ChangelogItem result = new ChangelogItem();

		result.versionName = getAttribute("version");
		try
		{
			// A missing or non-numeric versioncode makes Integer.valueOf throw
			// NumberFormatException and becomes -1, so Changelog matches that release only in full
			// mode.
			result.versionCode = Integer.valueOf(getAttribute("versioncode"));
		}
		catch (NumberFormatException e)
		{
			result.versionCode = -1;
		}

		return result;
	}

	private void readChange(ChangelogItem item) throws IOException, XmlPullParserException
	{
		item.changes.add(getElementText());
	}

	private void readChanges(ChangelogItem item) throws IOException, XmlPullParserException
	{
		onElementSimple("change", () -> readChange(item));
	}

	private boolean readRelease(List<ChangelogItem> items) throws IOException, XmlPullParserException
	{
		return onElementValueStore("release", () -> readItemHeader(), item -> readChanges(item), items::add);
	}

	public List<ChangelogItem> parse(Context context) throws XmlPullParserException, IOException
	{
		// try-with-resources closes the stream even if parsing throws; release is called only when
		// parsing succeeds.
		try (InputStream input = context.getResources().openRawResource(R.raw.changelog))
		{
			final List<ChangelogItem> items = new ArrayList<>();
			parse3(input, "UTF-8", true);
			onElement("changelog", () -> readRelease(items));

			release();

			return items;
		}
	}
}
