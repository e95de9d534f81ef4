/*
 * Handles a read-later request on the IntentService worker thread. It finds the item in
 * RelatedItemDBAdapter by id, or builds one from the intent extras and stores it, then marks it
 * read-later and cancels the notification whose id is the item id.
 */
package com.elnovik;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.model.RelatedItems;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;

/**
 * "Read later" action of an article notification: saves the item for later and dismisses the notification
 */
public class SaveReadLaterService extends IntentService {

    private static final String TAG = "SaveReadLaterService";

    public SaveReadLaterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive when the system restarts the service, and then there is nothing
        // to save.
        if (intent == null) {
            return;
        }
        // A missing extra gives id 0.
        long itemId = intent.getLongExtra("itemID", 0);
        RelatedItemDBAdapter dbAdapter = RelatedItemDBAdapter.getInstance(this);
        RelatedItems item = dbAdapter.getRelatedItemsWithServerId((int) itemId);
        if (item == null) {
            item = new RelatedItems();
            item.itemID = itemId;
            item.title = intent.getStringExtra("title");
            item.uri = intent.getStringExtra("uri");
            item.thumbnailUrl = intent.getStringExtra("imageURL");
            // Without a "when" extra the publication date falls back to the current time.
            item.publicationDate = intent.getLongExtra("when", System.currentTimeMillis());
            dbAdapter.addRelatedItem(item);
        }
        CommonUtilities.saveReadLater(this, item);
        LogUtils.LOGI(TAG, "Saved for later item " + itemId);

        // the article notification was posted with the item id
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) itemId);
    }
}
