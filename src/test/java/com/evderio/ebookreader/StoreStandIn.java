package com.evderio.ebookreader;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;

import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import standin.store.StoreServer;

/**
 * Test rule: the store stand-in on a free port with an empty catalogue, the app pointed at it
 * (ebookreader.server) for the test; the setting is put back afterwards.
 */
public class StoreStandIn extends ExternalResource {

    private StoreServer store;
    private String server;

    public StoreServer get() {
        return store;
    }

    @Override
    protected void before() throws Throwable {
        store = StoreServer.start(0, Files.createTempDirectory("store").toFile());
        server = System.getProperty(EbooksComUrls.SERVER_PROPERTY);
        System.setProperty(EbooksComUrls.SERVER_PROPERTY, store.getBaseUrl());
    }

    @Override
    protected void after() {
        store.stop();
        if (server == null) {
            System.clearProperty(EbooksComUrls.SERVER_PROPERTY);
        } else {
            System.setProperty(EbooksComUrls.SERVER_PROPERTY, server);
        }
    }
}
