/*
 * Shares a book by email: shareMessage builds an HTML paragraph about the book, converts it to
 * styled text and passes it to an ACTION_SEND chooser with a fixed subject. If no activity can
 * take the intent, the share does nothing.
 */
package com.evderio.ebookreader.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.evderio.ebookreader.library.EBook;

public class EmailProvider implements SocialProvider {

	private Context mContext;
	private static final String MSG_SUBJECT = "Here's what I'm reading...";
	
	public EmailProvider(Context context) {
		mContext = context;
	}	
	
	@Override
	public boolean isFeaturedBySDK() {
		return true;
	}

	@Override
	public void shareMessage(EBook eBook) {

		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MSG_SUBJECT);
			// Html.fromHtml turns the markup into a Spanned, so the extra carries styled text with
			// its links rather than raw tags.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getMessageComposition(eBook)));
			mContext.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		 }
		catch (ActivityNotFoundException ex) {
		 //	no activity available to handle the intent
         }
	}

	/**
	 * For a store book titled T by A, the first paragraph reads: the reading phrase, "T" wrapped
	 * in a link that carries the book id, the by-phrase and A, then the with-phrase and a linked
	 * app name ending in a period. A second paragraph adds the store link and the devices phrase.
	 */
	private String getMessageComposition(EBook eBook) {

		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append("<body>");
		messageBuilder.append("<p>");
			messageBuilder.append(mContext.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_im_currently_reading)).append(" "); 
		// Imported books get only their bare title, unquoted and unlinked. Both isImported checks
		// must agree or the anchor tag is left unbalanced.
		if(!eBook.isImported())
		 messageBuilder.append("<a href='http://shop.example/ebr/?b=").append(eBook.getID()).append("'>\"");
		 messageBuilder.append(eBook.getTitle());
		 if(!eBook.isImported())
		 messageBuilder.append("\"</a>");
		// The author clause is dropped only when the author equals the empty string.
		if(!"".equals(eBook.getAuthor())) 
		 messageBuilder.append(" ")
		 	.append(mContext.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_by))
		 	.append(" ").append(eBook.getAuthor());
		messageBuilder.append(" ")
			.append(mContext.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_with))
			.append(" ");
		messageBuilder.append("<a href='http://reader.shop.example'>")
			.append(mContext.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_ebookreader_mail))
			.append(".</a>");
		messageBuilder.append("</p>");
		messageBuilder.append("</br>");
			messageBuilder.append("<p>");
			messageBuilder.append("<a href='http://www.shop.example/'>Shop.example</a>");
			messageBuilder.append(" - ");
			messageBuilder.append(mContext.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_ebooksdotcom_mail_devices));
		messageBuilder.append("</p>");
		messageBuilder.append("</body>");
		
		return messageBuilder.toString();
	}
	
}
