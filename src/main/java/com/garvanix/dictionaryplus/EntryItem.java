/*
 * Immutable row data for the main list; MainActivity and the tests find entries by comparing
 * getTitle with localized strings, and isSection returning false marks the row as clickable.
 */
package com.garvanix.dictionaryplus;

/**
 * An entry of the main list: a title, a summary and an icon.
 */
public class EntryItem implements ListItem {
	public final String title;
	public final String summary;
	private final int iconResource;

	public EntryItem(String title, String summary, int iconResource) {
		this.title = title;
		this.summary = summary;
		this.iconResource = iconResource;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResource() {
		return iconResource;
	}

	@Override
	public boolean isSection() {
		return false;
	}
}
