/*
 * Receiver run when the share button of a Custom Tab fires: it reads the page URL from the intent
 * data and the title and item id from extras, then starts the share intent built by ShareLogic.
 */
package com.elnovik.utilities.customtabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnovik.grow.EventParameter;
import com.elnovik.share.ShareLogic;

/**
 * Share action button of the Custom Tab: shares the page shown with the app's share chooser.
 */
public class ShareBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getDataString();
        // No URL means nothing to share.
        if (url == null) {
            return;
        }
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // Zero when the extra is missing.
        long itemID = intent.getLongExtra("itemID", 0);
        Intent shareIntent = new ShareLogic(context, url, title, itemID)
                .getShareItemIntent(true, EventParameter.from("Shared from", "Custom tab"));
        // A receiver's context is not an Activity, so the started activity needs its own task.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(shareIntent);
    }
}
