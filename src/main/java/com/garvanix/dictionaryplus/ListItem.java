/*
 * Marks list rows as section headers or entries for the list adapter.
 */
package com.garvanix.dictionaryplus;

public interface ListItem {
	boolean isSection();
}
