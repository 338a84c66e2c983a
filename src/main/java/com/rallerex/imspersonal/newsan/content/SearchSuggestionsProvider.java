/*
 * Sets up Android's recent-search suggestions provider with this authority and a query-only mode,
 * so the framework records past search queries and offers them as suggestions. setupSuggestions is
 * called in the constructor because the base provider needs its authority and mode before it
 * serves any request.
 */
package com.rallerex.imspersonal.newsan.content;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionsProvider  extends SearchRecentSuggestionsProvider {
	/**
	 * Must match the authority the provider is registered under, or suggestion lookups will not
	 * reach it.
	 */
	public static final String AUTHORITY = "com.rallerex.imspersonal.newsan.content.SearchSuggestionsProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionsProvider() {
		 super();
        setupSuggestions(AUTHORITY, MODE);
	}

}
