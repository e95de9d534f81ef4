/*
 * Turns an article's HTML into an ordered list of FullContentItem blocks. provideItems parses the
 * HTML with Jsoup and hands the body to collect, which walks child nodes recursively. Loose text
 * and block elements become text items, img/video/iframe elements become image or video items
 * through addMedia, and elements of class "ad" become ad placeholders. A container holding none of
 * the block or media selectors is emitted whole as one text item. A runtime failure during parsing
 * is logged, and the items collected up to that point are returned.
 */
package com.elnovik.fullcontent;

import android.text.TextUtils;

import com.elnovik.utilities.LogUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the HTML of an item (get_item/{id}.html) into text, image and video blocks, in document order, and the places
 * it gives ads (an element of class "ad").
 */
public class FullContentItemProviderImpl {
    private static final String TAG = "FullContentItemProvider";
    private static final String MEDIA = "img, video, iframe";
    private static final String AD = ".ad";
    /**
     * Everything that stops collect from descending further. The ad and media selectors are part
     * of it, so a container whose only content is an image is still walked rather than emitted as
     * text.
     */
    private static final String BLOCKS = "p, h1, h2, h3, h4, h5, h6, blockquote, ul, ol, pre, table, " + AD + ", " + MEDIA;

    /**
     * Returns an empty list for null or empty html, never null.
     */
    public List<FullContentItem> provideItems(String html) {
        List<FullContentItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(html)) {
            return items;
        }
        // A RuntimeException partway through leaves the items already added in the returned list.
        try {
            collect(Jsoup.parse(html).body(), items);
        } catch (RuntimeException e) {
            LogUtils.LOGE(TAG, "Could not parse full content: " + e.getMessage());
        }
        return items;
    }

    private void collect(Element parent, List<FullContentItem> items) {
        // a container without inner blocks is a paragraph of its own
        if (parent.select(BLOCKS).isEmpty()) {
            // hasText is false for a whitespace-only or tag-only container, so such a container
            // adds nothing.
            addText(parent.html(), parent.hasText(), items);
            return;
        }
        // Direct children are visited in document order, so blocks come out in reading order.
        for (Node node : parent.childNodes()) {
            if (node instanceof TextNode) {
                TextNode loose = (TextNode) node;
                // Loose text between blocks becomes its own text item unless it is only
                // whitespace.
                addText(loose.outerHtml(), !loose.isBlank(), items);
                continue;
            }
            // Comments and other non-element nodes are skipped.
            if (!(node instanceof Element)) {
                continue;
            }
            Element e = (Element) node;
            // The ad check comes first because ".ad" is also in BLOCKS; checked later, an ad
            // element would be emitted as text.
            if (e.is(AD)) {
                items.add(new FullContentItem(FullContentItem.TYPE_AD, "", -1, -1));
            } else if (e.is(MEDIA)) {
                addMedia(e, items);
            } else if (e.is(BLOCKS)) {
                // A block holding media is split, and the media are stripped from a clone so that
                // e keeps them for the loop below. The text goes out first, then each media item
                // in turn. For example, <p><img src=a.jpg>Hi</p> yields "<p>Hi</p>" followed by
                // the image, even though the image came first in the source.
                Element text = e.clone();
                text.select(MEDIA).remove();
                addText(text.outerHtml(), text.hasText(), items);
                for (Element media : e.select(MEDIA)) {
                    addMedia(media, items);
                }
            } else {
                // Elements matching no selector (div, section and the like) are descended into, so
                // nested blocks are found at any depth.
                collect(e, items);
            }
        }
    }

    private void addText(String html, boolean hasText, List<FullContentItem> items) {
        if (hasText) {
            items.add(new FullContentItem(FullContentItem.TYPE_TEXT, html.trim(), -1, -1));
        }
    }

    private void addMedia(Element e, List<FullContentItem> items) {
        // Jsoup.parse gets no base URI here, so a relative src resolves to empty and the raw
        // attribute is used instead.
        String src = e.absUrl("src");
        if (TextUtils.isEmpty(src)) {
            src = e.attr("src");
        }
        // A video without a src of its own may name its file in a nested source element; the first
        // such element with a src is used.
        if (TextUtils.isEmpty(src) && "video".equals(e.tagName())) {
            Element source = e.selectFirst("source[src]");
            if (source != null) {
                src = source.attr("src");
            }
        }
        // Media with no usable source is dropped rather than emitted with an empty url.
        if (TextUtils.isEmpty(src)) {
            return;
        }
        // Only img carries dimensions; video and iframe both become TYPE_VIDEO with a size of -1.
        if ("img".equals(e.tagName())) {
            items.add(new FullContentItem(FullContentItem.TYPE_IMAGE, src, toInt(e.attr("width")), toInt(e.attr("height"))));
        } else {
            items.add(new FullContentItem(FullContentItem.TYPE_VIDEO, src, -1, -1));
        }
    }

    /**
     * Parses a width or height attribute. A missing attribute (empty string) or a value such as
     * "50px" or "100%" gives -1.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
