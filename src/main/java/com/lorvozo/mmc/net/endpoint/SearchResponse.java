/*
 * Holds the outcome of a search call. The caller must set searchPath, navigationRule and
 * navigationProperties before the XML is parsed, because the parser reads them when it meets a
 * results element. Each results element becomes a normalized Results object. The latest one is
 * exposed through getResults(), and every one is appended to resultsList. Completion and failure
 * are reported through the connector's search-specific callbacks.
 */
package com.lorvozo.mmc.net.endpoint;

import com.lorvozo.mmc.net.MMCService;
import com.lorvozo.mmc.net.data.NavigationRule;
import com.lorvozo.mmc.net.data.Property;
import com.lorvozo.mmc.net.data.Results;
import com.lorvozo.mmc.net.engine.AbstractResponse;

import java.util.ArrayList;
import java.util.Hashtable;

public class SearchResponse extends AbstractResponse {

	public static final int ACTION_SEARCH = 0;
	public static final int ACTION_ROOT_ITEM = 1;
	public static final int ACTION_CAMPAIGN = 2;
	public static final int ACTION_COUNT = 3;
	public static final int ACTION_PROPERTY_VALUE = 4;
	
	private ArrayList<Results> resultsList = new ArrayList<Results>();
	private int action;

	private NavigationRule navigationRule;
	private Hashtable<String, Property> navigationProperties;
	private String searchPath;
	private Results results;
	
	@Override
	protected void notifyCompleted(MMCService s) {
		s.getConnector().notifySearchPerformed(this);
	}

	@Override
	protected void notifyFailed(MMCService s, Throwable t) {
		s.getConnector().notifySearchFailed(this, t);
	}

	@Override
	protected ResponseParser getParser() {
		return new SearchResponseParser();
	}
	
	public Results getResults() {
		return results;
	}
	

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public NavigationRule getNavigationRule() {
		return navigationRule;
	}

	public void setNavigationRule(NavigationRule navigationRule) {
		this.navigationRule = navigationRule;
	}
	
	public Hashtable<String, Property> getNavigationProperties() {
		return navigationProperties;
	}

	public void setNavigationProperties(
			Hashtable<String, Property> navigationProperties) {
		this.navigationProperties = navigationProperties;
	}

	private class SearchResponseParser extends ResponseParser {		

		@Override
		protected void parseResponseBody(String tag) throws Exception {
			if ( tag.equals("results") ) {
				try {
					// Passing true means each parsed item gets searchPath and the rule. The first
					// Property's values are also turned into Items carrying navigationProperties.
					results = parseResults(true, searchPath, navigationRule, navigationProperties);
					resultsList.add(results);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
}
