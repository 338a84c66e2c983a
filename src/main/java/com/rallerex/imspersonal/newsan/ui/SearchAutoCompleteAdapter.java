package com.rallerex.imspersonal.newsan.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * The custom auto complete list adapter, 
 * this does lookup for list items based on the search query passed in. 
 */
public class SearchAutoCompleteAdapter extends ArrayAdapter<String>{
	/**
	 * Filled by the filter on each lookup; getCount and getItem read only this list, not the
	 * ArrayAdapter's own storage.
	 */
	private ArrayList<String> resultList =new ArrayList<String> ();
	
	private static final String SEARCH_AUTOCOMPLETE_URL="http://suggestqueries.google.com/complete/search?client=firefox&ds=yt";	

	/**
	 * custom adapter constructor
	 * @param context
	 * @param textViewResourceId
	 */
	public SearchAutoCompleteAdapter(final Context context,final int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return resultList.size();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getItem(final int index) {
		return resultList.get(index);
	}

	/**
	 * {@inheritDoc}
	 */
    @Override
    public Filter getFilter() {
        // A new Filter per call. performFiltering runs on a worker thread and publishResults on
        // the UI thread.
        Filter filter = new Filter() {
            @Override
			protected FilterResults performFiltering(final 
            		CharSequence constraint) {
            	
            	final FilterResults filterResults = new FilterResults();
                // A null constraint leaves resultList as it was and returns a count of 0, so
                // publishResults invalidates the list.
                if (constraint != null) {
                	final ArrayList<String> suggestions = invokeAutoComplete(constraint.
                			toString());
                	// a failed lookup yields no suggestions; the adapter's list is swapped in
                	// publishResults, on the UI thread that reads it
                	final ArrayList<String> found = suggestions != null ? suggestions : new ArrayList<String>();

                	filterResults.values = found;
                    filterResults.count = found.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
			protected void publishResults(final 
            		CharSequence constraint, 
            		final FilterResults results) {
                if (results != null && results.values != null) {
                    resultList = (ArrayList<String>) results.values;
                }
                // Zero results, including a failed or empty lookup, invalidate the list instead of
                // refreshing it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * 
     * @param input - the input query
     * @return the list suggestion query list.
     */
    private ArrayList<String> invokeAutoComplete(final String input) {
        // Stays null when the connection or read throws, or the answer holds no such array; the
        // filter turns null into an empty list.
        ArrayList<String> suggestionList = null;

        HttpURLConnection conn = null;
        StringBuilder results = new StringBuilder();
        
                
        try {
        	
        	// The query is UTF-8 URL-encoded and appended as the q parameter.
        	String params="&q="+URLEncoder.encode(input, "utf8");

        	URL url = new URL(SEARCH_AUTOCOMPLETE_URL+params);
        	conn = (HttpURLConnection) url.openConnection();
        	InputStreamReader in = new InputStreamReader(conn.getInputStream());
        	try {
        		char[] buff=new char[1024];
        		int read;
        		while ((read=in.read(buff)) != -1) {
        			results.append(buff, 0, read);
        		}
        	} finally {
        		in.close();
        	}
        } catch (MalformedURLException e) {
        	return suggestionList;
        } catch (IOException e) {
        	return suggestionList;
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
        }
        
        if (results.length() > 0) {
        	suggestionList = new ArrayList<String>();

        	// The parsing expects the suggestions as the second array, e.g. ["ab",["ab one","ab
        	// two"]] gives "ab one" and "ab two". It is read as JSON, since the query echoed first
        	// may hold brackets of its own.
        	StringBuilder joined=new StringBuilder();
        	try {
        		JSONArray suggestions=new JSONArray(results.toString()).getJSONArray(1);
        		for (int i = 0; i < suggestions.length(); i++) {
        			joined.append(i > 0 ? "," : "").append(suggestions.getString(i));
        		}
        	} catch (JSONException e) {
        		return null;
        	}

        	// Quotes are stripped and entries split on commas, so a suggestion containing a comma
        	// becomes two entries. An empty inner array gives an empty list.
        	String s=joined.toString().replaceAll("\"", "");
StringTokenizer st=new StringTokenizer(s, ",");
while(st.hasMoreElements()){
	suggestionList.add((String) st.nextElement());
}
        }

        return suggestionList;
    }
}
