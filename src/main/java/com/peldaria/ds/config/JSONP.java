/*
 * Builds a JSONP call string "callback(arg);". Null, Integer and Boolean arguments are inserted as
 * they are; anything else is escaped from its toString into a double-quoted JavaScript string.
 */
package com.peldaria.ds.config;

public class JSONP {

	@Override
	public String toString() {
		return content;
	}
	public JSONP(String theContent, Object obj) {
		if(obj == null || (obj instanceof Integer) || (obj instanceof Boolean)) {
			content =  theContent +"(" + obj +");";
			return;
		}
		String objdata = obj.toString();
		// Backslashes are escaped first so that the backslashes added by later replacements are
		// not doubled. For example, a"b becomes a\"b.
		objdata = objdata.replace("\\", "\\\\");
		objdata = objdata.replace("\"", "\\\"");
		objdata = objdata.replace("\n", "\\n");
		objdata = objdata.replace("\r", "\\r");
		// U+2028 and U+2029 end lines inside JavaScript string literals, so they are escaped too.
		objdata = objdata.replace("\u2028", "\\u2028");
		objdata = objdata.replace("\u2029", "\\u2029");
		
		content = theContent +"(\"" + objdata +"\");";
	}
	
	private final String content;
	

}
