package com.elnovik.model;

import java.util.List;

/**
 * Data holder for a list of clusters and a maxResults count.
 */
public class LatestNewsResultModel {
    public List<Clusters> clusters;
    public int maxResults;

    public List<Clusters> getClusters() {
        return clusters;
    }
}
