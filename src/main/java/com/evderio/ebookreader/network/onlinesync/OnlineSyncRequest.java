/*
 * Builds the XML sync query that uploads local bookmark, note, highlight and reading-place changes
 * for a list of books, wraps it in a signed SOAP call, and applies the server's XML reply to the
 * local library. compose walks mList and turns each BookOnlineSyncStorage into a book element.
 * Each change element in it carries actionID, the mark's index in that storage's mark list. parse
 * matches each reply book element back to its storage by id and uses the echoed actionID to find
 * the same local mark, so mList and every mark list must keep their order between the two calls.
 * Positions travel as "{pi:..;wi:..;ci:..[;pr:..]}" strings; for EPUB books the word index of
 * reading places, bookmarks and notes, and any positive progress, are multiplied by 100 going out
 * and divided by 100 coming in. The OnlineSync sync mode decides whether the reading place is sent
 * or fetched and how a fetched one is applied, and it is reset after a reply parses.
 */
package com.evderio.ebookreader.network.onlinesync;

import android.content.Context;
import android.content.Intent;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.library.TextCursor;
import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.network.SingleSoapRequest;
import com.evderio.ebookreader.receivers.ToastReceiver;
import com.cyneren.ebooks.ebookreader.library.EBookReaderBookmark;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.jalvator.ebooks.ebookreader.activities.PdfActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import org.geometerplus.fbreader.library.Bookmark;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OnlineSyncRequest extends SingleSoapRequest {
	
	/**
	 * Per-book upload data; compose reads it and parse writes server versions and results back
	 * into the same objects.
	 */
	private List<BookOnlineSyncStorage> mList;
	/**
	 * Sent as the userId attribute of the sync root; a null value becomes the text "null" through
	 * string concatenation.
	 */
	private String mARUserID;
	private Context mContext;

	/**
	 * START_READING_PLACE, END_READING_PLACE and READING_PLACE tell parseReadingPlace which
	 * MarkStorage fields to fill: start only, end only, or both.
	 */
	private static final int START_READING_PLACE = 0;
    private static final int END_READING_PLACE = 1;
    private static final int READING_PLACE = 2;
    /**
     * A server mark is accepted only when its Device value is empty or equals one of these two
     * ids; parseMark drops any other. Outgoing books are always tagged with the Android id.
     */
    private static final String ONLINE_SYNC_DEVID_ANDROID = "1";
    private static final String ONLINE_SYNC_DEVID_IOS = "2";
    
    private static final String PROPERTY_PARTNER_ID = "partnerId";    
	public static final String PROPERTY_SIGNATURE = "signature";
    
	
    /**
     * The list is kept by reference, not copied, so the caller must not reorder it or its mark
     * lists before the reply is parsed.
     */
    public OnlineSyncRequest(String ID, List<BookOnlineSyncStorage> list, String ARUserID, Context context) {
        super(ID, "OnlineSync");
        mList = list;
        mARUserID = ARUserID;
        mContext = context;
    }
    
    /**
     * Returns the same list that parse updates, so callers see new versions and reading places
     * after the request completes.
     */
    public List<BookOnlineSyncStorage> getBookOnlineSyncStorageList() {
		return mList;
	}

    @Override
    public InputStream getContentAsStream() {
        return null;
    }

    @Override
    protected SoapObject compose() {
        // The root holds one book element per entry of mList, in list order.
        Element root = new Element("sync");
        root.addAttribute(new Attribute("userId", "" + mARUserID));
        
        for (BookOnlineSyncStorage bs: mList) {
        	Element book = composeBook(bs);
        	if (book != null) {
        		root.appendChild(book);
        	}
        }
        
        Document doc = new Document(root);
        String result = doc.toXML();
        ELog.m(1002, "request: %s", result);
        SoapObject soap = new SoapObject("http://tempuri.org/", mMethod);
        // The whole query travels as one string property, and the signature below is computed over
        // exactly this string.
        soap.addProperty("syncQuery", result);
        soap.addProperty(PROPERTY_PARTNER_ID, Integer.parseInt("12"));
        // The signature is getMD5Hash over the query XML, a pipe and a key string, so any change
        // to the XML after this point would no longer match it.
        soap.addProperty(PROPERTY_SIGNATURE, getMD5Hash(result + "|" + "PARTNER_KEY_PLACEHOLDER"));
        return soap;
    }
    
    /**
     * Builds one book element: identity and current list versions as attributes, then an optional
     * reading-place child, then one child per pending local mark.
     */
    private Element composeBook(BookOnlineSyncStorage bs) {
    	
    	long bookId = bs.getBookID();
    	BookType bookType = bs.getBookType();
    	
    	Element book = new Element("book");
    	book.addAttribute(new Attribute("bookId", String.valueOf(bookId)));
    	// The enum ordinal is sent as the type; parseBook reads the echoed value back as 0 epub, 1
    	// pdf, 2 epub3.
    	book.addAttribute(new Attribute("type", String.valueOf(bookType.ordinal())));
    	book.addAttribute(new Attribute("formatId", ""));
    	// The three versions tell the server which revision of each list the device already holds;
    	// parseBookUserData replaces them with the server's values.
    	book.addAttribute(new Attribute("highlightVersion", String.valueOf(bs.getHLVersion())));
    	book.addAttribute(new Attribute("noteVersion", String.valueOf(bs.getNTVersion())));
    	book.addAttribute(new Attribute("bookmarkVersion", String.valueOf(bs.getBMVersion())));
    	book.addAttribute(new Attribute("deviceDescription", ONLINE_SYNC_DEVID_ANDROID));
    	
    	// With no sync allowed for this context, no reading-place child is added and only mark
    	// changes are sent.
    	if (OnlineSync.shouldSync(mContext, false)) {
    		SQLiteLibrary library = SQLiteLibrary.getInstance();
	    	// The parse methods store state 3 after each server exchange of the reading place, so
	    	// any other state means the local place changed since then.
	    	boolean changed = library.getReadingPlaceStateForBookId(bookId) != 3;
	    	int syncMode = OnlineSync.getSyncMode(mContext);
	    	
	    	// The local place is uploaded only when it changed and the mode includes force, timer
	    	// or close; otherwise the server's place is requested, for example on open with an
	    	// unchanged place.
	    	boolean setReadingPlace = changed &&
	    			(( OnlineSync.containsSyncMode(syncMode, OnlineSync.SYNC_MODE_FORCE) ||
	    					OnlineSync.containsSyncMode(syncMode, OnlineSync.SYNC_MODE_TIMER) ||
	    					OnlineSync.containsSyncMode(syncMode, OnlineSync.SYNC_MODE_CLOSE)
	    			));
	    	
	    	if (setReadingPlace) {
	    		// This cursor is changed in place by composeReadingPlace when its values are
	    		// scaled.
	    		TextCursor readingPlace = SQLiteLibrary.getInstance().getReadingPlaceForBookId(bookId);
	    		book.appendChild(composeSetCurrentBookReadingPlace(readingPlace, bookType));
	    		
	    	} else {
	    		book.appendChild(composeGetCurrentBookReadingPlace());
	    	}			
    	}
    	
    	List<EBookReaderBookmark> markList = bs.getMarkList();
    	for (int i=0 ;  i<markList.size(); i++) {
    		book.appendChild(composeMark(markList.get(i), i, bookType));
    	}
    	
    	return book;
    }
    
    /**
     * An empty request element; the server answers with a BookReadingPlace element that
     * parseCurrentBookReadingPlace reads.
     */
    private Element composeGetCurrentBookReadingPlace() {
    	Element xmark = new Element("getBookReadingPlace");
    	return xmark;
    }
    
    private Element composeSetCurrentBookReadingPlace(TextCursor readingPlace, BookType bookType) {
    	Element xmark = new Element("setBookReadingPlace");
    	// The word index attribute is always "0"; the real position travels in the readingPlace
    	// string.
    	xmark.addAttribute(new Attribute("wordIndex", "0"));    	
    	xmark.addAttribute(new Attribute("readingPlace", composeReadingPlace(readingPlace, bookType, 'R')));
    	return xmark;
    }
    
    /**
     * Turns one local mark into a create, edit or delete element, chosen by the mark's type char
     * and its update state. actionId is the mark's position in the book's mark list and is echoed
     * by the server.
     */
    private Element composeMark(EBookReaderBookmark mark, int actionId, BookType bookType) {
    	
    	Element xmark = null;
		// Only the start cursor carries book progress; the end cursor is used only by highlights.
		TextCursor start = new TextCursor(mark.ParagraphIndex, mark.ElementIndex, mark.CharIndex, mark.bookProgress);
		TextCursor end = new TextCursor(mark.endParagraphIndex, mark.endElementIndex, mark.endCharIndex);
    	
		// high 16 bits: mark type char; low bits: update state ordinal (0 create, 1 edit, 2 delete)
    	switch((mark.getMarkType() << 16) | mark.getArUpdateState().ordinal()) {
    	
    	// For example a new bookmark gives 'B' << 16 with state 0, which is 66 * 65536 = 4325376;
    	// an edited note gives 'N' << 16 | 1.
    	case 'B' << 16:
    		xmark = new Element("createBookmark");
    		xmark.addAttribute(new Attribute("wordIndex", "0"));
    		xmark.addAttribute(new Attribute("readingPlace", composeReadingPlace(start, bookType, 'B')));
    		xmark.addAttribute(new Attribute("sharing", mark.isSharing() ? "1" : "0"));
    		// Bookmark text is sent as is, while notes and highlights are URL-encoded; parseMark
    		// decodes text for every type except 'B' to match.
    		xmark.addAttribute(new Attribute("text", mark.getText()));    		
    		break;

    	case 'B' << 16 | 1:
    		xmark = new Element("editBookmark");
    		xmark.addAttribute(new Attribute("id", "" + mark.getArId()));
    		xmark.addAttribute(new Attribute("wordIndex", "0"));
    		xmark.addAttribute(new Attribute("readingPlace", composeReadingPlace(start, bookType, 'B')));
    		xmark.addAttribute(new Attribute("sharing", mark.isSharing() ? "1" : "0"));
    		xmark.addAttribute(new Attribute("text", mark.getText()));
    		break;

    	// Delete elements carry only the server id, since the server needs no position or text to
    	// remove a mark.
    	case 'B' << 16 | 2:
    		xmark = new Element("deleteBookmark");
    		xmark.addAttribute(new Attribute("id", "" + mark.getArId()));
    		break;

    	case 'N' << 16:
    		xmark = new Element("createNote");
    		xmark.addAttribute(new Attribute("wordIndex", "0"));
    		xmark.addAttribute(new Attribute("readingPlace", composeReadingPlace(start, bookType, 'N')));
    		xmark.addAttribute(new Attribute("sharing", mark.isSharing() ? "1" : "0"));
    		xmark.addAttribute(new Attribute("text", URLEncode(mark.getText())));
    		break;
    		
    	case 'N' << 16 | 1:
    		xmark = new Element("editNote");
    		xmark.addAttribute(new Attribute("id", "" + mark.getArId()));
    		xmark.addAttribute(new Attribute("wordIndex", "0"));
    		xmark.addAttribute(new Attribute("readingPlace", composeReadingPlace(start, bookType, 'N')));
    		xmark.addAttribute(new Attribute("sharing", mark.isSharing() ? "1" : "0"));
    		xmark.addAttribute(new Attribute("text", URLEncode(mark.getText())));
    		break;
    		
    	case 'N' << 16 | 2:
    		xmark = new Element("deleteNote");
    		xmark.addAttribute(new Attribute("id", "" + mark.getArId()));
    		break;
    		
    	case 'H' << 16:
    		xmark = new Element("createHighlight");
    		xmark.addAttribute(new Attribute("wordIndexStart", "0"));
    		xmark.addAttribute(new Attribute("wordIndexEnd", "0"));
    		xmark.addAttribute(new Attribute("readingPlaceStart", composeReadingPlace(start, bookType, 'H')));
    		xmark.addAttribute(new Attribute("readingPlaceEnd", composeReadingPlace(end, bookType, 'H')));
    		xmark.addAttribute(new Attribute("text", URLEncode(mark.getText())));
    		break;
    		
    	case 'H' << 16 | 1:
    		xmark = new Element("editHighlight");
    		xmark.addAttribute(new Attribute("id", "" + mark.getArId()));
    		xmark.addAttribute(new Attribute("wordIndexStart", "0"));
    		xmark.addAttribute(new Attribute("wordIndexEnd", "0"));
    		xmark.addAttribute(new Attribute("readingPlaceStart", composeReadingPlace(start, bookType, 'H')));
    		xmark.addAttribute(new Attribute("readingPlaceEnd", composeReadingPlace(end, bookType, 'H')));
    		xmark.addAttribute(new Attribute("text", URLEncode(mark.getText())));
    		break;
    		
    	case 'H' << 16 | 2:
    		xmark = new Element("deleteHighlight");
    		xmark.addAttribute(new Attribute("id", "" + mark.getArId()));
    		break;
    	}

		// Added after the switch, so it applies to every create, edit and delete element alike.
		xmark.addAttribute(new Attribute("actionID", "" + actionId));
		
		return xmark;
    }

    /**
     * Formats a TextCursor as the position string and mutates the cursor's word and progress while
     * scaling. Only epub and epub3 are scaled; other book types are formatted as stored.
     */
    private String composeReadingPlace(TextCursor readingPlace, BookType bookType, char markType) {

    	scale:
    	switch (bookType) {

    	case epub:
    	case epub3:
    		// Reading places, bookmarks and notes get their word index times 100; highlights keep
    		// theirs unscaled. 'R' falls through into the 'B' and 'N' case.
    		switch (markType) {
    		case 'R':
    			// A negative word index on a reading place is replaced and the labelled break
    			// leaves the outer switch, so neither word nor progress is scaled.
    			if (readingPlace.word < 0) {
    				// unknown word index: sent as is, without scaling
    				readingPlace.word = 999999;
    				break scale;
    			}
    		case 'B':
    		case 'N':
    			readingPlace.word *= 100;
    		}
    		
    		// Zero or negative progress stays unscaled and is left out of the string below.
    		if (readingPlace.progress > 0) {
    			readingPlace.progress *= 100;
    		}
    		
    		break;
    	}


    	// Example: an EPUB bookmark at paragraph 3, word 7, char 5 with progress 42 becomes
    	// "{pi:3;wi:700;ci:5;pr:4200}"; with progress -1 it becomes "{pi:3;wi:700;ci:5}".
    	return (readingPlace.progress > 0) ? 
    			String.format(Locale.getDefault(), "{pi:%d;wi:%d;ci:%d;pr:%d}",
    					readingPlace.paragraph, readingPlace.word, readingPlace.character, readingPlace.progress) :
    						String.format(Locale.getDefault(), "{pi:%d;wi:%d;ci:%d}",
    								readingPlace.paragraph, readingPlace.word, readingPlace.character);


    }
    
    // Parser that does not resolve external entities
    private static DocumentBuilder newSafeDocumentBuilder() throws ParserConfigurationException {
    	// A new builder is made for each parse, so none is shared between calls.
    	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    	builder.setEntityResolver(new EntityResolver() {
    		@Override
    		public InputSource resolveEntity(String publicId, String systemId) {
    			// Every external entity or DTD reference reads as empty text, so parsing reads
    			// nothing beyond the given body.
    			return new InputSource(new StringReader(""));
    		}
    	});
    	return builder;
    }
    
    /**
     * Handles the OnlineSyncResult string: an error root sets the request error, and any other
     * root is scanned for book elements.
     */
    @Override
    protected void parse(SoapObject response) {
		String body = response.getPropertyAsString("OnlineSyncResult");
		ELog.m(1002, "response: %s", body);

		// The check is a plain string prefix, so it matches only when the body starts exactly with
		// the error tag, with no XML declaration or whitespace before it.
		if(body.startsWith("<error")) {
		  	try
	    	{
		  		// The root's code attribute picks the request error; a missing or non-numeric code
		  		// throws and is caught below, leaving mRequestError and mCode unchanged.
		  		mRequestError = Errors.RequestError.getErrorByCode(Integer.parseInt(newSafeDocumentBuilder()
			    		.parse(new ByteArrayInputStream(body.getBytes()))
			    		.getDocumentElement().getAttribute("code")));
		  		mCode = NetworkAction.Code.SERVER_MESSAGE;
	    	} 
			catch (SAXException e) { e.printStackTrace();} 
			catch (IOException e) {e.printStackTrace();}
			catch (ParserConfigurationException e) {e.printStackTrace();} 
			catch (FactoryConfigurationError e) {e.printStackTrace();}
			catch (NumberFormatException e) { e.printStackTrace();}
			catch (Exception e) {e.printStackTrace();}

		} else {

			try {
				NodeList nl = newSafeDocumentBuilder()
		    	.parse(new ByteArrayInputStream(body.getBytes()))
		    	.getDocumentElement().getChildNodes();

				// Only direct children named book are handled; other root children are ignored.
				for (int i=0; i < nl.getLength(); i++) {
					if(nl.item(i).getNodeName().equals("book")) {
						parseBook(nl.item(i));
					}
				}
				// The force-mode check must run before resetSyncMode clears the mode.
				if (OnlineSync.containsSyncMode(mContext, OnlineSync.SYNC_MODE_FORCE)) {
					ToastReceiver.show(mContext, "Sync completed");
				}
				// Reached only when every book parsed without throwing; an exception from any book
				// skips the toast and leaves the sync mode set.
				OnlineSync.resetSyncMode(mContext);		    	
			} 
			catch (SAXException e) { e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();
			} catch (ParserConfigurationException e) {e.printStackTrace();
			} catch (FactoryConfigurationError e) {e.printStackTrace();
			} catch (NumberFormatException e) { e.printStackTrace();
			} catch (Exception e) {e.printStackTrace();}
	    }
	}
    
    /**
     * Applies one reply book element. It checks that the echoed type matches the local book, then
     * applies each child in document order, records the new list versions and asks an open PDF
     * page to redraw.
     */
    private void parseBook(Node book) {
    	
    	BookType bookType;    	
    	long bookId = Long.parseLong(((org.w3c.dom.Element)book).getAttribute("bookId"));
    	SQLiteLibrary.getInstance().getBookType(bookId);

    	int type = Integer.parseInt(((org.w3c.dom.Element)book).getAttribute("type"));
    	// Any type other than 0, 1 or 2 gives null, which the type check below compares against
    	// the local type.
    	switch (type) {
    	case 0:
    		bookType = BookType.epub;
    		break;
    	case 1:
    		bookType = BookType.pdf;
    		break;
    	case 2:
    		bookType = BookType.epub3;
    		break;
    	default:
    		bookType = null;
    		
    	}
    	
    	// epub is treated as epub3 here, so a book sent with ordinal 0 is matched only against a
    	// local epub3 type.
    	if (bookType == BookType.epub) {
    		bookType = BookType.epub3;
    	}
    	
    	// A type mismatch skips the whole book, so its marks and versions are not updated.
    	if (BooksContract.getBookType(mContext, bookId) != bookType) {
    		return; 
    	}
    	
    	// Books in the reply with no matching storage in mList are ignored.
    	BookOnlineSyncStorage bs = getBookOnlineSyncStorageByBookID(bookId);
    	if (bs != null) {
    		bs.setBookType(bookType);
	    	NodeList nl = book.getChildNodes();
	    	for (int i=0; i<nl.getLength(); i++) {
	    		if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
	    			org.w3c.dom.Element el = (org.w3c.dom.Element) nl.item(i);
	    			String nodeName = el.getNodeName();
	    			
	    			if (nodeName.startsWith("create")) {
	    				
	    				// A create answer carries the new server id and version; the local mark
	    				// found through actionID stores both and becomes UNCHANGED, so it is not
	    				// sent again.
	    				long arID = Long.parseLong(el.getAttribute("id"));
	    				int version = Integer.parseInt(el.getAttribute("version"));
	    				int actionID = Integer.parseInt(el.getAttribute("actionID"));
		    			
		    			Bookmark bm = (Bookmark) bs.getMarkList().get(actionID);
						bm.setBookType(bookType);
		    			bm.setArId(arID);
		    			bm.setArRevisionVersion(version);
		    			bm.setArUpdateState(IAnnotation.ARUpdateState.UNCHANGED);
		    			bm.makeDirty();
		    			bm.save();
		    			
		    			continue;
	
	    			} else if (nodeName.startsWith("edit")) {
	    				
	    				// An edit answer only moves the version forward; the server id the mark
	    				// already has is kept.
	    				int version = Integer.parseInt(el.getAttribute("version"));
	    				int actionID = Integer.parseInt(el.getAttribute("actionID"));
	    				
	    				Bookmark bm = (Bookmark) bs.getMarkList().get(actionID);
						bm.setBookType(bookType);
	    				bm.setArRevisionVersion(version);
	    				bm.setArUpdateState(IAnnotation.ARUpdateState.UNCHANGED);
	    				bm.makeDirty();
	    				bm.save();
		    			
		    			continue;
	    				
	    			} else if (nodeName.startsWith("delete")) {
	    				
	    				int actionID = Integer.parseInt(el.getAttribute("actionID"));
	    				
	    				// The server confirmed the delete, so the local record is purged.
	    				EBookReaderBookmark bm = (EBookReaderBookmark) bs.getMarkList().get(actionID);
	    				bm.purge();
		    			
		    			continue;
	    				
	    			} else if (nodeName.equals("BookReadingPlace")) {
	    				
		    			// Returns null when the sync mode is neither open nor download, and that
		    			// null then replaces the storage's reading place.
		    			MarkStorage ms = parseCurrentBookReadingPlace(el, bookId, bookType);
		    			bs.setReadingPlace(ms);
		    			
		    			continue;
		    			
					} else if (nodeName.equals("setBookReadingPlace")) {

						// The server accepted the uploaded reading place; only its new version and
						// state are stored.
						parseSetCurrentBookReadingPlace(el, bookId);
		    			
		    			continue;
		    			
					} else if (nodeName.equals("BookUserData")) {

						parseBookUserData(el, bs);
		    			
			    		continue;
			    		
					} else if (nodeName.startsWith("error")) {

						// An error child stops processing this book before the versions are
						// written to the library, so the versions stored for it stay as they were.
						ELog.m(1002, "Error (%s): %s", el.getAttribute("code"), el.getAttribute("msg"));
						ToastReceiver.show(mContext, R.string.onlinesync_server_error);
						return;
						
	    			}
	    		}
	    	}
	    	
	    	// Persists the list versions, which parseBookUserData may have just raised, so the
	    	// next request reports them.
	    	SQLiteLibrary.getInstance().updateBookSyncData(bookId, bs.getBMVersion(), bs.getNTVersion(), bs.getHLVersion());
	    	
	    	if (OnlineSync.containsSyncMode(mContext, OnlineSync.SYNC_MODE_OPEN) && bookType == BookType.pdf) {
	    		PdfActivity.sendShouldRedrawPage(mContext);
	    	}
    	}
    }
    
    /**
     * Reads the server's bookmark, note and highlight lists. Each list's version is stored in the
     * storage first and then passed on as the default revision of the marks in that list.
     */
    private void parseBookUserData(org.w3c.dom.Element bookUserData, BookOnlineSyncStorage bs) {
    	NodeList nl = bookUserData.getChildNodes();
    	for (int i=0; i<nl.getLength(); i++) {
    		if (nl.item(i).hasChildNodes()) {
    			org.w3c.dom.Element el = (org.w3c.dom.Element) nl.item(i);
    			String nodeName = el.getNodeName();
    			// Example: BookmarkList version="5" sets BM version 5, and each bookmark without
    			// its own Version child gets revision 5.
    			if (nodeName.equals("BookmarkList")) {
    				bs.setBMVersion(Integer.parseInt(el.getAttribute("version")));
        			parseMarkList(el, bs.mMarkUpdatedList, bs.getBookID(), bs.getBookType(), 'B', bs.getBMVersion());
    				
    			} else if (nodeName.equals("NoteList")) {
    				bs.setNTVersion(Integer.parseInt(el.getAttribute("version")));
        			parseMarkList(el, bs.mMarkUpdatedList, bs.getBookID(), bs.getBookType(), 'N', bs.getNTVersion());
    				
    			} else if (nodeName.equals("HighlightList")) {
    				bs.setHLVersion(Integer.parseInt(el.getAttribute("version")));
        			parseMarkList(el, bs.mMarkUpdatedList, bs.getBookID(), bs.getBookType(), 'H', bs.getHLVersion());
    			}
    		}
		}
    }
    
    /**
     * Saves or purges one local record per Bookmark, Note or Highlight child. Marks from another
     * device, which parseMark rejects, are skipped.
     */
    private void parseMarkList(org.w3c.dom.Element markList, List<MarkStorage> markUpdatedList, long bookId, BookType bookType,
    		char type, int revision) {
    	NodeList nl = markList.getChildNodes();
    	for (int i=0; i<nl.getLength(); i++) {
    		
    		if (nl.item(i) instanceof org.w3c.dom.Element) {
    			org.w3c.dom.Element el = (org.w3c.dom.Element) nl.item(i);
    			String nodeName = el.getNodeName();
    			if (nodeName.equals("Bookmark") || nodeName.equals("Note") || nodeName.equals("Highlight")) {
    				MarkStorage markStorage = parseMark(el, bookId, bookType, type, revision);
    				if (markStorage != null) {
    					if (bookType == BookType.epub3 && (type == 'B' ||
    							type == 'N')) {
    						// For epub3 bookmarks and notes the stored progress is replaced with
    						// the start word index already divided by 100.
    						markStorage.bookProgress = markStorage.wordIndexStart;
    					}
    					
    					// The server id is mapped to a local record id so the bookmark below is
    					// built with that id.
    					long id = Library.getInstance(mContext).getRecordIdByArId(markStorage.getArID());
    					EBookReaderBookmark bm = new EBookReaderBookmark(
    	                		id, markStorage.getBookID(), bookType, markStorage.getText(),
    	                		new Date(), markStorage.getType(),
    	                		markStorage.getParagraphStart(), markStorage.getWordIndexStart(),
    	                		markStorage.getCharIndexStart(), markStorage.getParagraphEnd(),
    	                		markStorage.getWordIndexEnd(), markStorage.getCharIndexEnd(),
    	                		markStorage.getBookProgress(), markStorage.getArID(), markStorage.getRevision(),
    	                		IAnnotation.ARUpdateState.UNCHANGED);
    					// isActive defaults to true, so a mark with no IsActive child is saved;
    					// "false" or any other value purges it.
    					if (markStorage.isActive) {
    						bm.save();
    					} else {
    						bm.purge();
    					}
    				}
    			}
    		}
		}
    }
    
    /**
     * In open or download mode, reads the server reading place and adopts it when local data
     * allows. In open mode it is sent to the open reader by broadcast; otherwise it is written
     * straight to the book's stored position.
     */
    private MarkStorage parseCurrentBookReadingPlace(org.w3c.dom.Element mark, long bookId, BookType bookType) {
    	MarkStorage storage = null;
    	
    	if (OnlineSync.containsSyncMode(mContext, OnlineSync.SYNC_MODE_OPEN)
    			|| OnlineSync.containsSyncMode(mContext, OnlineSync.SYNC_MODE_DOWNLOAD)
    			) {
    		
			// Revision 0 is only a default; a Version child in the element sets the real remote
			// version.
			storage = parseMark(mark, bookId, bookType, 'R', 0);
			if (storage != null) {
				
				SQLiteLibrary library = SQLiteLibrary.getInstance();
				TextCursor cursor = new TextCursor(storage.paragraphStart, storage.wordIndexStart, storage.charIndexStart);
				int localReadingPlace = library.getReadingPlaceVersionForBookId(bookId);
				int remoteReadingPlace = storage.revision;
				int localReadingPlaceState = library.getReadingPlaceStateForBookId(bookId);
	
				ELog.v(3, "got rp. local: %d (state: %d), remote: %d, cursor: %s",
						localReadingPlace, localReadingPlaceState, remoteReadingPlace, cursor.toString());
	
				// && binds tighter than ||, so a local version of 0 always adopts the server
				// place. Otherwise the server must be newer and the local state 3 or 0: local 4,
				// remote 6, state 3 adopts; local 4, remote 6, state 1 keeps the local place.
				if (localReadingPlace == 0 || localReadingPlace < remoteReadingPlace &&
		                            (localReadingPlaceState == 3 ||
		                                    localReadingPlaceState == 0)) {
	
					library.setReadingPlaceForBookId(bookId, cursor);
					library.setReadingPlaceVersionForBookId(bookId, remoteReadingPlace);
					// State 3 marks the place as matching the server, so composeBook will request
					// rather than upload it next time.
					library.setReadingPlaceStateForBookId(bookId, 3);
	
					if (OnlineSync.containsSyncMode(mContext, OnlineSync.SYNC_MODE_OPEN)) {
						String action = null;
	
						// Only pdf, epub and epub3 get an action; any other type leaves it null
						// and no broadcast is sent.
						switch (bookType) {
						case pdf: action = "CHANGE_PAGE_PDF"; break;
						case epub:
						case epub3: action = "CHANGE_PAGE_EPUB"; break;
						}
	
						ELog.v(3, "preparing intent: %s", (action == null ? "null" : action));
						if (action != null) {
							Intent intent = new Intent(action);
							intent.putExtra("DATA_TEXTCURSOR", cursor);
	
							mContext.sendBroadcast(intent);
						}
					} else {
						// Without an open reader the position goes to the PDF page store or the
						// EPUB position store, matching the book type.
						switch (bookType) {
						case pdf:
							Library.getInstance(mContext).updateCurrentOpenPage(bookId,
									cursor.paragraph, cursor.word, cursor.character);
							break;
						case epub:
						case epub3:
							EBookReaderSQLiteBooksDatabase.getInstance().storePosition(
									bookId, cursor.paragraph, cursor.word, cursor.character);
							break;
						}
					}
				}
			}
		}
    	
    	return storage;
    }
    
    /**
     * Records the version the server gave the uploaded place and sets state 3, so composeBook does
     * not send it again until the state changes.
     */
    private void parseSetCurrentBookReadingPlace(org.w3c.dom.Element el, long bookId) {
    	SQLiteLibrary library = SQLiteLibrary.getInstance();
		// A missing or non-numeric version attribute throws NumberFormatException, which ends the
		// current book's parse.
		library.setReadingPlaceVersionForBookId(bookId, Integer.valueOf(el.getAttribute("version")));
		library.setReadingPlaceStateForBookId(bookId, 3);
    }
    
    /**
     * Builds a MarkStorage from the child elements of one server mark, in document order, so a
     * later Version child overrides the revision passed in. Returns null for a mark from an
     * unaccepted device.
     */
    private MarkStorage parseMark(org.w3c.dom.Element mark, long bookId, BookType bookType, char type, int revision) {
    	MarkStorage markStorage = new MarkStorage();
    	markStorage.setType(type);
    	markStorage.setBookID(bookId);
    	markStorage.setRevision(revision);
    	NodeList nl = mark.getChildNodes();
    	for (int i=0; i<nl.getLength(); i++) {
    		if (nl.item(i) instanceof org.w3c.dom.Element) {
    			org.w3c.dom.Element el = (org.w3c.dom.Element) nl.item(i);
    			String nodeName = el.getNodeName();
    			if (nodeName.equals("Id")) {
    				markStorage.setArID(Long.parseLong(el.getFirstChild().getNodeValue()));
    				
    			} else if (nodeName.equals("Device")) {
    				if (el.getFirstChild() != null) {
	    				String deviceId = el.getFirstChild().getNodeValue();
						if (!deviceId.equals(ONLINE_SYNC_DEVID_ANDROID) && 
								!deviceId.equals(ONLINE_SYNC_DEVID_IOS)) {
							// Returning here drops the mark even if earlier children were already
							// read.
							return null;
						}
    				}
    				
    			} else if (nodeName.equals("ReadingPlaceStart")) {
    				parseReadingPlace(el, markStorage, START_READING_PLACE, bookType, type);
    				
    			} else if (nodeName.equals("ReadingPlaceEnd")) {
    				parseReadingPlace(el, markStorage, END_READING_PLACE, bookType, type);
    				
    			} else if (nodeName.equals("Text")) {
    				if (el.getFirstChild() != null) {
    					String text = el.getFirstChild().getNodeValue();
	    				// Text for every type except bookmarks is URL-decoded, mirroring how
	    				// composeMark encodes notes and highlights.
	    				if (type != 'B') {
	    					text = URLDecode(text);
	    				}
	    				markStorage.setText(text);
    				}
    				
    			} else if (nodeName.equals("Sharing")) {
    				// Only the exact text "1" means shared; IsActive below needs the exact text
    				// "true".
    				markStorage.setSharing(el.getFirstChild().getNodeValue().equals("1"));
    				
    			} else if (nodeName.equals("IsActive")) {
    				markStorage.setActive(el.getFirstChild().getNodeValue().equals("true"));
    				
    			} else if (nodeName.equals("ReadingPlace")) {
    				// A single reading place fills both start and end fields, which reading
    				// places, bookmarks and notes use.
    				parseReadingPlace(el, markStorage, READING_PLACE, bookType, type);
    				
    			} else if (nodeName.equals("Version")) {
    				markStorage.setRevision(Integer.parseInt(el.getFirstChild().getNodeValue()));
    				
    			}
    		}
    	}
    	
    	return markStorage;
    }
    
    /**
     * Parses a position string into markStorage fields, undoing the EPUB scaling applied by
     * composeReadingPlace.
     */
    private void parseReadingPlace(Node readingPlaceNode, MarkStorage markStorage, int place, BookType bookType, char markType) {
    	
    	TextCursor readingPlace = new TextCursor();
    	
    	if (readingPlaceNode.hasChildNodes()) {
			// Splitting on runs of non-digits leaves an empty first item for the leading "{pi:",
			// so the numbers start at index 1: "{pi:3;wi:700;ci:5;pr:4200}" gives "", "3", "700",
			// "5", "4200".
			String[] parseResult = readingPlaceNode.getFirstChild().getNodeValue().split("([^0-9])+");
			// Fewer than four items, for example an empty or malformed string, leaves markStorage
			// fields untouched at their defaults.
			if (parseResult.length >= 4) {
				
				readingPlace.paragraph = Integer.parseInt(parseResult[1]);
				
		    	readingPlace.word = Integer.parseInt(parseResult[2]);
		    	readingPlace.character = Integer.parseInt(parseResult[3]);
		    	if (parseResult.length > 4) {
		    		readingPlace.progress = Integer.parseInt(parseResult[4]);
		    	} else {
		    		// -1 stands for no progress; it is neither scaled below nor positive, matching
		    		// how composeReadingPlace leaves out pr.
		    		readingPlace.progress = -1;
		    	}
		    	
		    	if (bookType == BookType.epub || bookType == BookType.epub3) {
		    		/**
		    		 * Scale 100% of text reading place from server to 1%
		    		 */
		    		switch (markType) {
		    		case 'R':
		    		case 'B':
		    		case 'N':
		    			// Integer division drops the remainder: wi 700 gives 7, and wi 750 also
		    			// gives 7. Highlight word indexes are left unscaled.
		    			readingPlace.word /= 100;
		    			break;
		    		}
		    		
		    		if (readingPlace.progress > 0) {
		    			// pr 4200 becomes 42; only positive progress is divided.
		    			readingPlace.progress /= 100;
		    		}
		    	}
		    	
		    	ELog.v(1002, "parseReadingPlace result for %s: %s", markType, readingPlace);
		    	if (place == READING_PLACE || place == START_READING_PLACE) {
		    		markStorage.setParagraphStart(readingPlace.paragraph);
			    	markStorage.setWordIndexStart(readingPlace.word);
			    	markStorage.setCharIndexStart(readingPlace.character);
			    	// Progress is stored only on the start side; end positions carry none.
			    	markStorage.setBookProgress(readingPlace.progress);
		    	} 
		    	if (place == READING_PLACE || place == END_READING_PLACE) {
		    		markStorage.setParagraphEnd(readingPlace.paragraph);
			    	markStorage.setWordIndexEnd(readingPlace.word);
			    	markStorage.setCharIndexEnd(readingPlace.character);
		    	}
			}
    	}
    }
    
    /**
     * Linear search returning the first storage with this book id, or null when none matches.
     */
    private BookOnlineSyncStorage getBookOnlineSyncStorageByBookID(long bookID) {
    	for (BookOnlineSyncStorage item: mList) {
    		if (item.getBookID() == bookID) {
    			return item;
    		}
    	}
    	return null;
    }
    
    /**
     * Bookmark, note, highlight or reading place received from the server.
     */
    public static class MarkStorage {
    	private long arID;
    	private int paragraphStart;
    	private int paragraphEnd;
    	private int wordIndexStart;
    	private int wordIndexEnd;
    	private int charIndexStart;
    	private int charIndexEnd;
    	private int bookProgress;
    	private String text;
    	private boolean sharing;
    	/**
    	 * Defaults to true, so a server mark without an IsActive child counts as active.
    	 */
    	private boolean isActive = true;
    	/**
    	 * One of 'B', 'N', 'H' for marks or 'R' for a reading place; parseReadingPlace uses it to
    	 * choose the word-index scaling.
    	 */
    	private char type;
    	private long bookID;
    	/**
    	 * Server version of the mark or reading place; parseCurrentBookReadingPlace compares it
    	 * with the local version.
    	 */
    	private int revision;
    	
    	public long getArID() {
    		return arID;
    	}
    	public void setArID(long arID) {
    		this.arID = arID;
    	}
    	public int getParagraphStart() {
    		return paragraphStart;
    	}
    	public void setParagraphStart(int paragraphStart) {
    		this.paragraphStart = paragraphStart;
    	}
    	public int getParagraphEnd() {
    		return paragraphEnd;
    	}
    	public void setParagraphEnd(int paragraphEnd) {
    		this.paragraphEnd = paragraphEnd;
    	}
    	public int getWordIndexStart() {
    		return wordIndexStart;
    	}
    	public void setWordIndexStart(int wordIndexStart) {
    		this.wordIndexStart = wordIndexStart;
    	}
    	public int getWordIndexEnd() {
    		return wordIndexEnd;
    	}
    	public void setWordIndexEnd(int wordIndexEnd) {
    		this.wordIndexEnd = wordIndexEnd;
    	}
    	public int getCharIndexStart() {
    		return charIndexStart;
    	}
    	public void setCharIndexStart(int charIndexStart) {
    		this.charIndexStart = charIndexStart;
    	}
    	public int getCharIndexEnd() {
    		return charIndexEnd;
    	}
    	public void setCharIndexEnd(int charIndexEnd) {
    		this.charIndexEnd = charIndexEnd;
    	}
    	public int getBookProgress() {
			return bookProgress;
		}
		public void setBookProgress(int bookProgress) {
			this.bookProgress = bookProgress;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public boolean isSharing() {
			return sharing;
		}
		public void setSharing(boolean sharing) {
			this.sharing = sharing;
		}
		public boolean isActive() {
			return isActive;
		}
		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}
		public char getType() {
			return type;
		}
		public void setType(char type) {
			this.type = type;
		}
		public long getBookID() {
			return bookID;
		}
		public void setBookID(long bookID) {
			this.bookID = bookID;
		}
		public int getRevision() {
			return revision;
		}
		public void setRevision(int revision) {
			this.revision = revision;
		}
    }
    
    /**
     * Sync state for one book: the list versions the device holds, the local marks to upload and
     * the results read from the reply.
     */
    public static class BookOnlineSyncStorage {
    	
    	private long mBookID;
    	/**
    	 * Highlight, bookmark and note list versions; sent in the request and overwritten from the
    	 * reply's list versions.
    	 */
    	private int mHLVersion;
    	private int mBMVersion;
    	private int mNTVersion;
    	/**
    	 * Local marks to upload; a mark's index here is the actionID the server echoes, used by
    	 * parseBook to find it again.
    	 */
    	private List<EBookReaderBookmark> mMarkList;
    	private List<MarkStorage> mMarkUpdatedList;
    	private BookType mBookType;
    	
    	/**
    	 * Starts as an empty MarkStorage and is replaced by parseBook whenever the reply has a
    	 * BookReadingPlace element, with null outside open and download modes.
    	 */
    	private MarkStorage mReadingPlace;
    	
    	public BookOnlineSyncStorage(long bookID, BookType bookType, int HLVersion, int BMVersion, int NTVersion) {
    		mBookID = bookID;
    		mBookType = bookType;
    		mHLVersion = HLVersion;
    		mBMVersion = BMVersion;
    		mNTVersion = NTVersion;
    		mBookID = bookID;
    		mMarkList = new ArrayList<EBookReaderBookmark>();
    		mMarkUpdatedList = new ArrayList<MarkStorage>();
    		mReadingPlace = new MarkStorage();
    	}
    	
    	public int getHLVersion() {
    		return mHLVersion;
    	}
    	public void setHLVersion(int hlVersion) {
    		this.mHLVersion = hlVersion;
    	}
    	public int getBMVersion() {
    		return mBMVersion;
    	}
    	public void setBMVersion(int bmVersion) {
    		this.mBMVersion = bmVersion;
    	}
    	public int getNTVersion() {
    		return mNTVersion;
    	}
    	public void setNTVersion(int ntVersion) {
    		this.mNTVersion = ntVersion;
    	}
    	public long getBookID() {
    		return mBookID;
    	}
    	public List<EBookReaderBookmark> getMarkList() {
    		return mMarkList;
    	}
    	public void setMarkList(List<EBookReaderBookmark> markList) {
    		this.mMarkList = markList;
    	}
    	public List<MarkStorage> getMarkUpdatedList() {
    		return mMarkUpdatedList;
    	}
    	public void setMarkUpdatedList(List<MarkStorage> markUpdatedList) {
    		this.mMarkUpdatedList = markUpdatedList;
    	}
    	public BookType getBookType() {
    		return mBookType;
    	}
    	public void setBookType(BookType bookType) {
    		this.mBookType = bookType;
    	}
    	public MarkStorage getReadingPlace() {
    		return mReadingPlace;
    	}
    	public void setReadingPlace(MarkStorage readingPlace) {
    		this.mReadingPlace = readingPlace;
    	}
    	
    	@Override
    	public String toString() {	
    		// Reports the upload count from the mark list and the download count from the updated
    		// list.
    		return "BookID: " + mBookID + "; HLVersion: " + mHLVersion + "; BMVersion: " + mBMVersion + "; NTVersion: " + mNTVersion +
    				"; QuantityUPloadedMark: " + mMarkList.size() + "; QuantityDOWNloadedMark: " + mMarkUpdatedList.size() + ". ";
    	}
    }
    
    private static String URLEncode(String text) {
    	try {
			// URLEncoder turns spaces into "+" and a literal plus into "%2B", so the replace
			// changes only spaces: "a b+c" becomes "a%20b%2Bc".
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {}
    	// Reached only if UTF-8 is unsupported, which every Java platform is required to support.
    	return "...";
    }
    
	private static String URLDecode(String text) {
		try {
			// Decodes both "%20" and "+" as a space, so text encoded by URLEncode comes back
			// unchanged.
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
    	return "...";
    }


}
