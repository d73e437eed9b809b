/*
 * Maps reader tool positions, given as paragraph and word indexes in a text model, onto EPUB
 * positions: a spine index, a progress within that spine item in hundredths of a percent, and a
 * node and character index. The constructor builds the text model once from the book file, and
 * every conversion reads that shared model. convertBookmark and convertNote use only
 * convertStartTool. convertHighlight also calls convertEndTool, whose result supplies the end node
 * and character. The public conversions catch any exception and return null, so callers must check
 * for null.
 */
package com.evderio.ebookreader.converter;

import biz.valnonix.epub3reader.utils.ELog;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.geometerplus.zlibrary.text.model.ZLTextWritablePlainModel.ZLParagraphTranslator;
import org.geometerplus.zlibrary.text.model.ZLTextWritablePlainModel.ZLWordTranslator;

//=============================================================================================================================
public class EpubToolsConverter
//= converter for tools: bookmarks, highlighters, notes =======================================================================
{
	//=========================================================================================================================
	public static class ConvertedEpubTool
	//=========================================================================================================================
	{
		/**
		 * Spine item that the position falls in; convertEndTool never sets it, so it stays 0 in
		 * that result.
		 */
		public int spineIndex = 0;

		/**
		 * 0..10000
		 */
		public int spinePercent = 0;

		/**
		 * Node index and character offset taken from the word translator. For the end of a
		 * highlight they are copied into endNode and endChar.
		 */
		public int startNode = 0;
		public int startChar = 0;

		@Override
		public String toString()
		{
			// Prints spinePercent as a percentage; for example, 2500 prints as 25.000000%.
			return String.format(java.util.Locale.US,
			                     "converted (%d, %f%%): [%d, %d]",
			                     spineIndex, spinePercent / 100.0, startNode, startChar);
		}
	}

	//=========================================================================================================================
	public static class ConvertedEpubHighlight extends ConvertedEpubTool
	//=========================================================================================================================
	{
		/**
		 * End of the range: the node of the last word and the index of its last character, as
		 * computed by convertEndTool.
		 */
		public int endNode = 0;
		public int endChar = 0;

		@Override
		public String toString()
		{
			return String.format(java.util.Locale.US,
			                     "%s - [%d, %d]",
			                     super.toString(), endNode, endChar);
		}
	}

	//=========================================================================================================================
	public static class ConvertedEpubBookmark extends ConvertedEpubTool
	//=========================================================================================================================
	{
	}

	//=========================================================================================================================
	public static class ConvertedEpubNote extends ConvertedEpubTool
	//=========================================================================================================================
	{
	}

	//=========================================================================================================================
	public static class NonConvertedEpubTool
	//=========================================================================================================================
	{
		public char type;
		public String text;
		public long time;
		public int startParagraph;
		public int startWord;
		public int endParagraph;
		public int endWord;

		/**
		 * Holds a tool in the paragraph and word form that the conversions take, together with its
		 * type code, text and time.
		 */
		public NonConvertedEpubTool(char type, String text, long time, int startParagraph, int startWord, int endParagraph, int endWord)
		{
			this.type = type;
			this.text = text;
			this.time = time;
			this.startParagraph = startParagraph;
			this.startWord = startWord;
			this.endParagraph = endParagraph;
			this.endWord = endWord;
		}

		@Override
		public String toString()
		{
			return String.format(java.util.Locale.US,
			                     "non-converted [%s]: [%d, %d] - [%d, %d], [%s]",
			                     type, startParagraph, startWord, endParagraph, endWord, text);
		}
	}

	/**
	 * Text model built once in the constructor and shared by every conversion; its paragraphs
	 * carry the word translators that hold the EPUB positions.
	 */
	private ZLTextModel mModel;

	//=========================================================================================================================
	public EpubToolsConverter(String bookFilePath)
	//=========================================================================================================================
	{
		// A failure while loading the book or building the model is not caught here, so it reaches
		// the caller of the constructor.
		ZLFile file = ZLFile.createFileByPath(bookFilePath);
		Book book = Book.getByFile(file);
		BookModel bookModel = BookModel.createModel(book);
		mModel = bookModel.getTextBookModel();
	}

	//=========================================================================================================================
	public ConvertedEpubBookmark convertBookmark(int startParagraph, int startWord)
	//=========================================================================================================================
	{
		ConvertedEpubBookmark result = null;

		try
		{
			// Created before conversion so its fields can be filled from convertStartTool's
			// result; any exception thrown during conversion discards it and returns null.
			result = new ConvertedEpubBookmark();

			ConvertedEpubTool tmp = convertStartTool(startParagraph, startWord);
			result.spineIndex = tmp.spineIndex;
			result.spinePercent = tmp.spinePercent;
			result.startNode = tmp.startNode;
			result.startChar = tmp.startChar;

			ELog.v(999931, "convertBookmark: [%d, %d] => [%d, %d]", startParagraph, startWord, result.spineIndex, result.spinePercent);
		}
		catch (Exception e)
		{
			ELog.v(999931, "convertBookmark exception: %s", e.getMessage());
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	//=========================================================================================================================
	public ConvertedEpubNote convertNote(int startParagraph, int startWord)
	//=========================================================================================================================
	{
		ConvertedEpubNote result = null;

		try
		{
			// Same conversion as convertBookmark; only the result type differs.
			result = new ConvertedEpubNote();

			ConvertedEpubTool tmp = convertStartTool(startParagraph, startWord);
			result.spineIndex = tmp.spineIndex;
			result.spinePercent = tmp.spinePercent;
			result.startNode = tmp.startNode;
			result.startChar = tmp.startChar;

			ELog.v(999932, "convertNote: [%d, %d] => [%d, %d]", startParagraph, startWord, result.spineIndex, result.spinePercent);
		}
		catch (Exception e)
		{
			ELog.v(999932, "convertNote exception: %s", e.getMessage());
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	//=========================================================================================================================
	public ConvertedEpubHighlight convertHighlight(int startParagraph, int startWord, int endParagraph, int endWord)
	//=========================================================================================================================
	{
		ConvertedEpubHighlight result = null;

		try
		{
			result = new ConvertedEpubHighlight();

			// Both ends are converted independently. Spine index and percent come from the start
			// only, so a range ending in a later spine item keeps the start's spine.
			ConvertedEpubTool tmpStart = convertStartTool(startParagraph, startWord);
			ConvertedEpubTool tmpEnd = convertEndTool(endParagraph, endWord);

			result.spineIndex = tmpStart.spineIndex;
			result.spinePercent = tmpStart.spinePercent;
			result.startNode = tmpStart.startNode;
			result.startChar = tmpStart.startChar;
			// convertEndTool reports the end in its start fields; they are moved into endNode and
			// endChar here.
			result.endNode = tmpEnd.startNode;
			result.endChar = tmpEnd.startChar;

			ELog.v(999933, "convertHighlight: [%d, %d - %d, %d] => [%d, %d; %d, %d - %d, %d]",
			                   startParagraph, startWord, endParagraph, endWord,
			                   result.spineIndex, result.spinePercent,
			                   result.startNode, result.startChar,
			                   result.endNode, result.endChar);
		}
		catch (Exception e)
		{
			ELog.v(999933, "convertHighlight exception: %s", e.getMessage());
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	//=========================================================================================================================
	private ConvertedEpubTool convertStartTool(int paragraph, int word)
	//=========================================================================================================================
	{
		ConvertedEpubTool result = new ConvertedEpubTool();

		int paragraphSize = mModel.getMyParagraphs().size();
		ZLParagraphTranslator pt = (ZLParagraphTranslator) mModel.getMyParagraphs().get(paragraph);

		// The search for a paragraph with words first walks forward. Reaching paragraphSize steps
		// back one and switches to walking backward, and the walk gives up at paragraph 0 without
		// examining it. For example, with 5 paragraphs, a start of 3, and paragraphs 3 and 4
		// empty, it visits 4, then 5 becomes 4 again, then 3, then 2. Paragraph 2 has words, so
		// the position becomes paragraph 2, word 0.
		boolean isNeedDecrement = false;
		boolean isWrongPosition = false;
		while (pt.wordTranslators.size() == 0)
		{
			if (isNeedDecrement)
				paragraph--;
			else
				paragraph++;

			if (paragraph == paragraphSize)
			{
				paragraph--;
				isNeedDecrement = true;
			}

			if (isNeedDecrement && paragraph == 0)
			{
				isWrongPosition = true;
				break;
			}

			pt = (ZLParagraphTranslator) mModel.getMyParagraphs().get(paragraph);
			// Whenever the search moves to another paragraph, the position becomes that
			// paragraph's first word, even when walking backward.
			word = 0;
		}

		int wordTranslatorsSize = pt.wordTranslators.size();
		// Clamps the word into 0..size-1; for example, word 12 in a 10-word paragraph becomes 9.
		if (word >= wordTranslatorsSize)
			word = wordTranslatorsSize - 1;
		else if (word < 0)
			word = 0;

		int offsetInSpine = 0;
		// When the search gave up, pt is still empty, so no word translator is read and the
		// position falls back to spine 0, node 0, char 0 with offset 0.
		if ( ! isWrongPosition)
		{
			ZLWordTranslator wt = pt.wordTranslators.get(word);
			result.spineIndex = wt.spineIndex;
			result.startNode = wt.nodeIndex;
			result.startChar = wt.charIndex;
			offsetInSpine = wt.offsetInSpin;
		}
		else
		{
			result.spineIndex = 0;
			result.startNode = 0;
			result.startChar = 0;
		}

		int spineSize = mModel.getSpineSize(result.spineIndex);
		// The offset within the spine item is scaled to 0..10000 and truncated: offset 250 in a
		// spine item of size 1000 gives 2500. A zero spine size gives 0 instead of dividing.
		result.spinePercent = (spineSize == 0 ? 0 : (int) ((double) offsetInSpine / spineSize * 10000));

		ELog.v(999930, "convertStartTool: [%d, %d] => [%d, %d] (%d, %f%%)", paragraph, word, result.startNode, result.startChar, result.spineIndex, result.spinePercent / 100.0);

		return result;
	}

	//=========================================================================================================================
	private ConvertedEpubTool convertEndTool(int paragraph, int word)
	//=========================================================================================================================
	{
		ConvertedEpubTool result = new ConvertedEpubTool();

		int paragraphSize = mModel.getMyParagraphs().size();
		ZLParagraphTranslator pt = (ZLParagraphTranslator) mModel.getMyParagraphs().get(paragraph);

		boolean isNeedDecrement = false;
		boolean isWrongPosition = false;
		// Same empty-paragraph search as in convertStartTool; isWrongPosition is set when the
		// search gives up at paragraph 0.
		while (pt.wordTranslators.size() == 0)
		{
			if (isNeedDecrement)
				paragraph--;
			else
				paragraph++;

			if (paragraph == paragraphSize)
			{
				paragraph--;
				isNeedDecrement = true;
			}

			if (isNeedDecrement && paragraph == 0)
			{
				isWrongPosition = true;
				break;
			}

			pt = (ZLParagraphTranslator) mModel.getMyParagraphs().get(paragraph);
			word = 0;
		}

		int wordTranslatorsSize = pt.wordTranslators.size();
		if (word >= wordTranslatorsSize)
			word = wordTranslatorsSize - 1;
		else if (word < 0)
			word = 0;

		// Only node and character are set here; spineIndex stays 0 because convertHighlight takes
		// the spine from the start.
		if ( ! isWrongPosition)
		{
			ZLWordTranslator wt = pt.wordTranslators.get(word);
			result.startNode = wt.nodeIndex;
			// Points at the word's last character rather than its first: a word at charIndex 10
			// with text "book" ends at 13.
			result.startChar = wt.charIndex + wt.text.length() - 1;
		}
		else
		{
			result.startNode = 0;
			result.startChar = 0;
		}

		ELog.v(999930, "convertEndTool: [%d, %d] => [%d, %d]", paragraph, word, result.startNode, result.startChar);

		return result;
	}
}
