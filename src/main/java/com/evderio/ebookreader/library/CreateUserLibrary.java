/*
 * Builds a user's book library on a background thread, then reports completion through the
 * callback on the main thread. doInBackground registers the user in SQLiteLibrary and fills its
 * books. A login with an account book list first gets the free account's books and then its
 * account books. Otherwise template free books are migrated into the free account. Last, it reads
 * the current-book ID from the bundled library.xml asset and marks that book current.
 */
package com.evderio.ebookreader.library;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CreateUserLibrary extends AsyncTask<Void, Void, Void> {

	private String mLogin;
	private final LibraryCreatorCallback mCallback;
	private final Context mContext;
	private ArrayList<EBook> mUserBooks;
	private String mUserID;

	public CreateUserLibrary(Context context, LibraryCreatorCallback callback,
							 String login,
							 ArrayList<EBook> userBooksOnAccount,
							 String userID) {
		mContext = context;
		mCallback = callback;
		mLogin = login;

		mUserBooks = userBooksOnAccount;
		mUserID = userID;
	}

	@Override
	protected Void doInBackground(Void... params) {

		SQLiteLibrary library = SQLiteLibrary.getInstance();
		library.addUser(mLogin, mUserID);

		if (!mLogin.equals("FreeUserLoginWithoutAccount") && mUserBooks != null) { // create user with account books

			//Any way we check if free books in FreeUserLoginWithoutAccount table
			if(!library.isUser("FreeUserLoginWithoutAccount")) {
				library.addUser("FreeUserLoginWithoutAccount", "");
				library.migrateFromTemplateFreeBooks("FreeUserLoginWithoutAccount");
			}

			library.copyEBooks(mLogin, "FreeUserLoginWithoutAccount"); //First all books copy from Free account
			library.migrateFromTemplateUserAccountBooks(mContext, mLogin, mUserBooks); // Then add account books
		} else { // create user without account
			// Let's create an Empty Free Account With Initial Books
			library.migrateFromTemplateFreeBooks("FreeUserLoginWithoutAccount");
		}

		this.setCurrentBook(mLogin);

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mCallback.doneLibraryCreated();
	}

	private void setCurrentBook(String login){
		InputStream in;

		// If the asset cannot be opened, the method returns and no current book is set.
		try {
			in = mContext.getAssets().open("library.xml");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		final DocumentBuilderFactory factory =
				DocumentBuilderFactory.newInstance();
		final DocumentBuilder db;
		final Document doc;

		try {
			db = factory.newDocumentBuilder();
			doc = db.parse(new InputSource(in));
			doc.getDocumentElement().normalize();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only the first currentBook element is read, and its ID attribute must parse as a long.
		Element element = (Element) doc.getElementsByTagName("currentBook").item(0);
		String currentBookID = element.getAttribute("ID");

		EBook eBook = SQLiteLibrary.getInstance().getEBook(Long.valueOf(currentBookID), login);

		// The ID is set as current only when that book exists for this login.
		if(eBook != null){
			SQLiteLibrary.getInstance().setCurrentEBookID(Long.valueOf(currentBookID), login);
		}
	}

}
