package com.solvarex.plain.constructors;

/**
 * One row of the tag chooser.
 */
public class TagListItem {
    private String tag;

    public TagListItem(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
