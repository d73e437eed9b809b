/*
 * Tells in-app listeners that a purchase happened by sending the PURCHASE event action through the
 * app's local broadcast manager.
 */
package com.evderio.ebookreader.cloudmsg.commands;

import android.content.Intent;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.utils.Command;
import com.evderio.ebookreader.utils.GlobalEventListener;

public class PurchaseCommand extends Command {

    public void broadcastPurchase() {
        EbookReaderAppBase.getLocalBroadcastManager()
                          .sendBroadcast(new Intent(GlobalEventListener.Event.PURCHASE.getAction()));
    }
}
