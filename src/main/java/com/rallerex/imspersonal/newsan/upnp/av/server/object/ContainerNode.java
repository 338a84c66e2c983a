package com.rallerex.imspersonal.newsan.upnp.av.server.object;

import com.rallerex.imspersonal.newsan.xml.Node;

import java.util.Collections;
import java.util.Comparator;

public class ContainerNode extends ContentNode {
	public static final String NAME = "container";
	public static final String CHILD_COUNT = "childCount";

	private boolean searchResultsContainer;

	public ContainerNode() {
		super(NAME);
		setAttribute(CHILD_COUNT, "0");
		setUPnPClass("object.container");
	}

	public static boolean isContainerNode(Node node) {
		return NAME.equals(node.getName());
	}

	/** The number of children held, or the childCount set (for children not loaded yet). */
	public int getChildCount() {
		if (getNNodes() > 0)
			return getNNodes();
		try {
			return Integer.parseInt(getAttributeValue(CHILD_COUNT));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setChildCount(int count) {
		setAttribute(CHILD_COUNT, String.valueOf(count));
	}

	@Override
	public boolean isSearchResultsContainer() {
		return searchResultsContainer;
	}

	public void setSearchResultsContainer(boolean searchResultsContainer) {
		this.searchResultsContainer = searchResultsContainer;
	}

	public void sortAlphabetically() {
		Collections.sort(getContentNodes(), new Comparator<ContentNode>() {
			public int compare(ContentNode a, ContentNode b) {
				return a.getTitle().compareToIgnoreCase(b.getTitle());
			}
		});
	}

	@Override
	public void output(StringBuilder sb, String parentID) {
		setChildCount(getChildCount());
		super.output(sb, parentID);
	}
}
