/*
 * Runs platform setup by initializing Firebase with the application instance as its context.
 */
package com.evderio.ebookreader;

import com.google.firebase.FirebaseApp;

public class PlatformSpecificInitializer
{
    public static void initialize(EbookReaderApp ebookReaderApp)
    {
		FirebaseApp.initializeApp(ebookReaderApp);
    }
}
