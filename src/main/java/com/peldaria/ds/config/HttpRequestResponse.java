/*
 * Pairs one request with its response and turns the pair into a HAR entry, with the start time
 * taken from the request's timestamp.
 */
package com.peldaria.ds.config;

import com.peldaria.ds.util.DateUtils;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONObject;

public class HttpRequestResponse {
	public long startTime;
	public HttpRequest request;
	public HttpResponse response;


	public HttpRequestResponse(HttpRequest req, HttpResponse res) {
		request=req;
		startTime = req.timestamp;
		response = res;
	}



	/**
	 * "time" comes from the response; startedDateTime is the request timestamp formatted by
	 * DateUtils.
	 */
	public JSONObject toHAR(HashSet<String>requiredFiles) throws Exception{
		final	JSONObject obj = new JSONObject();

		obj.put("request", request.toHAR(requiredFiles));
		obj.put("time", response.time);
		obj.put("response", response.toHAR(requiredFiles));
		obj.put("startedDateTime", DateUtils.format(new Date(startTime)));
		
		return obj;
	}
}
