/*
 * Categories of content a served response can be classified as.
 */
package com.peldaria.ds.config;

public enum ResponseType{
	NotFound, Video, Img, Html, PDF, JSON, Text, XML, JS, Zip, Binary, CSS
}
