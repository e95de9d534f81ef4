package com.elnovik.model;

import java.util.List;

/**
 * Result of the article search (api3/{subsystem}/search/{query}.json): the clusters the search cards are bound from.
 */
public class SearchArticleModel {
    /**
     * Left null unless the parsed answer sets it, so callers see null rather than an empty list
     * when no clusters came back.
     */
    public List<Clusters> clusters;

    public List<Clusters> getClusters() {
        return clusters;
    }
}
