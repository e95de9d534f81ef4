package com.elnovik.viewadapters.v2.recyclermodels;

/**
 * Supplies text on demand; the result may be any CharSequence, including styled text.
 */
public interface TextProvider {
    CharSequence provide();
}
