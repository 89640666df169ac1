/*
 * Header row for the list, holding only a title and always reporting itself as a section.
 */
package com.garvanix.dictionaryplus;

public class SectionItem implements ListItem {
	private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

	@Override
	public boolean isSection() {
		return true;
	}
}
