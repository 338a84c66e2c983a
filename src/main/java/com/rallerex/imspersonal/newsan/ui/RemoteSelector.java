/*
 * Base for screens that browse a remote UPnP source as channel video, with one UPnPBrowser as
 * their only filter. A new intent keeps the root id from the current intent. A search intent
 * stores its query as a recent suggestion, and search results are then opened.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.SearchRecentSuggestions;

import com.rallerex.imspersonal.newsan.ui.filter.Filter;
import com.rallerex.imspersonal.newsan.ui.filter.UPnPBrowser;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import java.util.LinkedList;
import java.util.List;

public abstract class RemoteSelector extends Selector
{
  private List<Filter> filters;

  protected UPnPBrowser browser;

  @Override
  protected void init()
  {
    // getFilters returns null until this init has run.
    this.filters = new LinkedList<Filter>();
    this.browser = new UPnPBrowser(this);
    this.filters.add(this.browser);

    super.init();
  }

  @Override
  protected List<Filter> getFilters()
  {
    return this.filters;
  }

  @Override
  protected String getContentType()
  {
    return "video/*";
  }
  
  @Override
  protected int getSourceType()
  {
    return ControllerItem.SourceType.CHANNEL;
  }
  
  @Override
  protected boolean rootLevelIsOnLeft()
  {
    return false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // Copies the root id into the incoming intent so setIntent does not lose it. This requires the
    // current intent to carry extras.
    intent.putExtra("com.rallerex.imspersonal.newsan.rootId",
        getIntent().getExtras().getString("com.rallerex.imspersonal.newsan.rootId"));
    this.setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent)
  {
    if (Intent.ACTION_SEARCH.equals(intent.getAction()))
    {
      // query is inherited state, set here before openSearchResults is called.
      query = intent.getStringExtra(SearchManager.QUERY);

      // saves the recent query from the user to the search suggestions table
      SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
          "com.rallerex.imspersonal.newsan.content.SearchSuggestionsProvider", 1);
      suggestions.saveRecentQuery(query, null);
    }

    // Runs for every new intent, whether or not it is a search.
    openSearchResults();
  }
}
