/*
 * Builds URL filtering settings from the "history" object of a JSON config. It fills global
 * parameter-name, parameter-regex and path-regex sets, global domain filters, per-domain (domain,
 * value) pairs, and HTTPS exclude, block and ignore sets. The no-argument constructor leaves every
 * collection empty. In the JSON constructor, any missing required key throws inside one try block,
 * which prints the error and keeps whatever was added before that point.
 */
package com.peldaria.ds.model;

import com.peldaria.ds.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * This class models the Global and per-domain filters which will be applied. This will define the regex/params to filter/block
 * 
 *
 */
public class URLFilterConfig {
	// global filters
	public HashSet<String> filterByParamName, filterByPathRegex, filterByParamRegex;

	/**
	 * Each entry pairs a domain with one path regex, parameter name or parameter regex, so one
	 * domain can appear in many entries.
	 */
	public ArrayList<Pair<String,String>> filterByDomainPathRegex,
		filterByDomainParamName,
		filterByDomainParamRegex;

	/**
	 * Each entry pairs a global domain key with its set of values.
	 */
	public ArrayList<Pair<String,HashSet<String>>> filterByDomains;
	public HashSet<String> excudeHttpsServers,	excludeHttpsUrls, blockHttpsServers, urlsExclude, blockHttpsUrls;

	
	public URLFilterConfig(){
		init();
	}
	
	private void init(){
		filterByParamName = new HashSet<String>();
		filterByPathRegex = new HashSet<String>();
		filterByParamRegex = new HashSet<String>();
		filterByDomainPathRegex = new ArrayList<Pair<String,String>>();
		filterByDomainParamName = new ArrayList<Pair<String,String>>();
		filterByDomainParamRegex = new ArrayList<Pair<String,String>>();
		filterByDomains = new ArrayList<Pair<String,HashSet<String>>>();
		excudeHttpsServers = new HashSet<String>();
		excludeHttpsUrls = new HashSet<String>();
		blockHttpsServers = new HashSet<String>();
		urlsExclude = new HashSet<String>();
		blockHttpsUrls = new HashSet<String>();
	}
	
	public URLFilterConfig(JSONObject jsonConfig) {
		try{
			init();
			// history.filter.global.query.name and history.filter.perDomains are required; a
			// missing one throws and stops parsing.
			JSONObject jsonRecording = jsonConfig.getJSONObject("history");

			JSONObject jsonFilter = jsonRecording.getJSONObject("filter");

			JSONObject jsonGlobal = jsonFilter.getJSONObject("global");

			JSONObject jsonQuery = jsonGlobal.getJSONObject("query");
			JSONArray jsonFilterName = jsonQuery.getJSONArray("name");

			// Read before anything is added, so a config without perDomains leaves every
			// collection empty.
			JSONArray  jsonDomains = jsonFilter.getJSONArray("perDomains");

			// add global domain filters
			if( jsonGlobal.has("domains")){
				JSONArray jsonFilterDomains = jsonGlobal.getJSONArray("domains");
				JSONObject currentDomain;
				// Arrays are walked from the end, so list order is the reverse of the JSON order;
				// for sets the order does not matter.
				for (int i = jsonFilterDomains.length()-1; i >=0; i--){
					currentDomain = jsonFilterDomains.getJSONObject(i);
					JSONArray currentValues = currentDomain.getJSONArray("values");
					HashSet<String> currentRegex = new HashSet<String>();
					for(int j = currentValues.length()-1;j>=0; j--){
						currentRegex.add(currentValues.getString(j));
					}
					// Each global domain entry needs both "key" and "values".
					this.filterByDomains.add(new Pair<String,HashSet<String>>(currentDomain.getString("key"),currentRegex));
				}

			}

			for (int i = jsonFilterName.length()-1; i >=0; i--)
				filterByParamName.add( jsonFilterName.getString(i));

			// add regex filter
			if( jsonQuery.has("regex")){
				JSONArray jsonRegex = jsonQuery.getJSONArray("regex");
				for (int i = jsonRegex.length()-1; i >=0; i--)
					filterByParamRegex.add( jsonRegex.getString(i));
			}

			// add path filter
			if( jsonGlobal.has("path")){
				JSONObject jsonPath = jsonGlobal.getJSONObject("path");
				if( jsonPath.has("regex")){
					JSONArray jsonRegex = jsonPath.getJSONArray("regex");
					for (int i = jsonRegex.length()-1; i >=0; i--)
						filterByPathRegex.add( jsonRegex.getString(i));
				}
			}

			int countDomains = jsonDomains.length();

			JSONObject domainObject;
			// Entries with no "domain" or an empty one are skipped without error.
			for(int idxDomain=0;idxDomain<countDomains;idxDomain++){
				domainObject = jsonDomains.getJSONObject(idxDomain);
				String domain ="";
				if (domainObject.has("domain")) {
					domain = domainObject.getString("domain");
				}
				if (!domain.isEmpty()) {
					if (domainObject.has("path")) {
						JSONObject jsonPath = domainObject.getJSONObject("path");
						if (jsonPath.has("regex")) {
							JSONArray jsonRegex = jsonPath.getJSONArray("regex");
							int countRegex = jsonRegex.length();
							// For domain "x" with regex ["a","b"], this adds (x,b) and then (x,a).
							for (int i = countRegex - 1; i >= 0; i--)
								filterByDomainPathRegex.add(new Pair<String, String>(domain, jsonRegex.getString(i)));
						}
					}

					if (domainObject.has("query")) {
						JSONObject jsonDomainQuery = domainObject.getJSONObject("query");
						if (jsonDomainQuery.has("regex")) {
							JSONArray jsonRegex = jsonDomainQuery.getJSONArray("regex");
							for (int i = jsonRegex.length() - 1; i >= 0; i--) {
								filterByDomainParamRegex.add(new Pair<String, String>(domain, jsonRegex.getString(i)));
							}
						}

						if (jsonDomainQuery.has("name")) {
							JSONArray jsonParamName = jsonDomainQuery.getJSONArray("name");
							for (int i = jsonParamName.length() - 1; i >= 0; i--)
								filterByDomainParamName.add(new Pair<String, String>(domain, jsonParamName.getString(i)));
						}

					}
				}

			}

			// https cases
			JSONObject https = jsonRecording.getJSONObject("https");

			JSONObject exclude = https.getJSONObject("exclude");

			JSONArray domains = exclude.getJSONArray("domains");

			for (int i = domains.length()-1; i >=0; i--)
				this.excudeHttpsServers.add( domains.getString(i));

			if( exclude.has("urls")){
				domains = exclude.getJSONArray("urls");
				for (int i = domains.length()-1; i >=0; i--)
					this.excludeHttpsUrls.add( domains.getString(i));

			}

			if( https.has("block")){
				// The exclude variable is reused for the block object; once "block" is present,
				// its "domains" array is required too.
				exclude = https.getJSONObject("block");
				domains = exclude.getJSONArray("domains");
				for (int i = domains.length()-1; i >=0; i--)
					this.blockHttpsServers.add( domains.getString(i));

				if( exclude.has("urls")){
					domains = exclude.getJSONArray("urls");
					for (int i = domains.length()-1; i >=0; i--)
						this.blockHttpsUrls.add( domains.getString(i));
				}
			}

			// urls excluded from injection
			if( https.has("ignoreUrlsToInject")){
				// These URLs go to urlsExclude.
				domains = https.getJSONArray("ignoreUrlsToInject");
				for (int i = domains.length()-1; i >=0; i--)
					this.urlsExclude.add( domains.getString(i));
			}

		} catch( Exception e){
			// Errors are only printed, so callers cannot tell a full load from a partial one.
			e.printStackTrace();
		}
	}
}
