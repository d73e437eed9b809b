/*
 * Highlight annotation that wraps a Highlight object holding the selected range as start and end
 * node numbers and character positions. The spine index, range and id are read back from that
 * wrapped object rather than from the base fields. getTextCursor turns the start of the range into
 * a reading position.
 */
package com.belnevo.ebookreader.bookmark;

import biz.valnonix.epub3reader.highlights.Highlight;

import com.evderio.ebookreader.library.TextCursor;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;

import java.util.Date;

public class EpubHighlight extends EpubAnnotation {

	private Highlight mHighlight;
	
	public EpubHighlight(long id, long bookId, int spinePercent, Date date,
			Highlight highLightItem) {
		super(id, bookId, highLightItem.getStart().getSpine(), spinePercent, highLightItem.getText(), date);
		mHighlight = highLightItem;
		// Replaces the spinePercent argument with the percent the highlight already carries.
		setSpinePercent(highLightItem.getSpinePercent());
		
		// Gives the wrapped highlight the annotation id, since getId reads the id from it.
		mHighlight.setId(id);
	}
	
	public EpubHighlight(long id, long bookId, int spinePercent, String text, Date date, 
			int spineIndex, int startNodeNum, int startPos, int endNodeNum, int endPos){
		super(id, bookId, spineIndex, spinePercent, text, date);
		mHighlight = new Highlight(id, spineIndex, startNodeNum, startPos, endNodeNum, endPos);
		mHighlight.setSpinePercent(spinePercent);
	}
	
	@Override
	public char getMarkType() {
		return 'H';
	}
	public Highlight getHighlight() {
		return mHighlight;
	}
	
	@Override
	public int getSpineIndex() {
		return mHighlight.getStart().getSpine();
	}
	
	public int getStartNodeNum() {
		return mHighlight.getStartNodeNum();
	}

	public int getStartPos() {
		return mHighlight.getStartPos();
	}
	
	public int getEndNodeNum() {
		return mHighlight.getEndNodeNum();
	}

	public int getEndPos() {
		return mHighlight.getEndPos();
	}
	
	@Override
	public long getId(){
		return mHighlight.getId();
	}
	
	public TextCursor getTextCursor() {
		return new TextCursor(getSpineIndex(), getStartNodeNum(), getStartPos(), getSpinePercent());
	}
	
}
