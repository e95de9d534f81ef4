// Stand-in for the App Indexing API (com.google.android.gms.appindexing): plain, answers every call with success.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class AppIndex {

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> start(GoogleApiClient client, Action action) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient client, Action action) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    };

    private AppIndex() {
    }
}
