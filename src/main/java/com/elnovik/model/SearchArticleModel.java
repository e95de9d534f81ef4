package com.elnovik.model;

/**
 * Result of the article search (api3/{subsystem}/search/{query}.json); none of its fields is read by the app.
 */
public class SearchArticleModel {
}
