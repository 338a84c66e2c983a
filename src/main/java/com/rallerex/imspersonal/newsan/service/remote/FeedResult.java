package com.rallerex.imspersonal.newsan.service.remote;

import java.util.List;

public class FeedResult {
	private int totalResults;
	private List<FeedItem> items;
	
	/**
	 * @return the totalResults
	 */
	public int getTotalResults() {
		return totalResults;
	}
	/**
	 * @return the items
	 */
	public List<FeedItem> getItems() {
		return items;
	}
	/**
	 * @param totalResults the totalResults to set
	 */
	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}
	/**
	 * @param items the items to set
	 */
	public void setItems(List<FeedItem> items) {
		this.items = items;
	}

}
