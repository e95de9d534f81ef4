/*
 * Request for a view model identified by id, with optional parent id, detail flag and topic.
 */
package com.elnovik.data;

public class ViewModelApiRequest extends ApiRequest {
    public long id;
    public long parentID;
    public boolean isDetailView;
    public String topic;

    /**
     * topic stays null here, while the other id-only overload passes an empty string.
     */
    public ViewModelApiRequest(long id) {
        this.id = id;
    }

    public ViewModelApiRequest(long id, boolean isDetailView) {
        this(id, 0, isDetailView, "");
    }

    public ViewModelApiRequest(long id, long parentID, boolean isDetailView) {
        this(id, parentID, isDetailView, "");
    }

    public ViewModelApiRequest(long id, String topic) {
        this.id = id;
        this.topic = topic;
    }

    public ViewModelApiRequest(long id, long parentID, boolean isDetailView, String topic) {
        this.id = id;
        this.parentID = parentID;
        this.isDetailView = isDetailView;
        this.topic = topic;
    }

    @Override
    public String key() {
        // Only the id forms the key, so requests differing in topic or parentID share one; id 42
        // gives "42".
        return Long.toString(id);
    }
}
