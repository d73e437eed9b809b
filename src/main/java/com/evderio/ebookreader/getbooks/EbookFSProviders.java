package com.evderio.ebookreader.getbooks;

import android.content.Context;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.android.AndroidFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.sync.Session;

public final class EbookFSProviders {

    private EbookFSProviders() {
    }

    /**
     * Registers the available providers in the given container.
     * <p/>
     * Providers list:
     * - online store: provided only if user is signed in
     * - device: always provided
     *
     * @param context   Context
     * @param providers Providers container
     * @return Providers container
     */
    public static FSProviders addEbookProviders(Context context, FSProviders providers) {
        // The store provider is registered only while signed in; signed out, the device provider
        // is the only entry.
        if (Session.isSignedIn()) {
            providers.addProvider(
                    new EbooksComFSProvider(context, EbookReaderPrefs.Accounts::getAccountId),
                    new ProviderDescription(R.id.fs_ebooks_com,
                            R.string.source_ebookscom,
                            R.drawable.import_ic_e,
                            false
                    )
            );
        }

        // Registered last and always, so the device provider follows the store provider in the
        // list.
        providers.addProvider(
                new AndroidFSProvider(context),
                new ProviderDescription(R.id.fs_device,
                        R.string.source_device,
                        R.drawable.import_ic_device,
                        true
                )
        );
        // The same container that was passed in, so calls can be chained.
        return providers;
    }

}
