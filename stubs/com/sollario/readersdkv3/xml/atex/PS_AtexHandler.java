/*
 * Stand-in for the vendor reader SDK (com.sollario.readersdkv3), which can't be had:
 * the reader of in-app actions carried by PDF link URIs.
 */
package com.sollario.readersdkv3.xml.atex;

import android.net.Uri;

import java.util.HashMap;

/**
 * In-app actions are link URIs of the form atex://&lt;action&gt;?key=value&amp;...
 */
public class PS_AtexHandler {

	/**
	 * One in-app action: its name and its parameters.
	 */
	public static class AtexObject {
		public String action;
		public HashMap<String, String> params = new HashMap<String, String>();

		/**
		 * Reads an atex:// URI; any other URI gives null.
		 */
		public static AtexObject fromString(String uri) {
			try {
				Uri parsed = Uri.parse(uri);
				if (!"atex".equalsIgnoreCase(parsed.getScheme())) {
					return null;
				}
				AtexObject atex = new AtexObject();
				atex.action = parsed.getHost();
				for (String key : parsed.getQueryParameterNames()) {
					atex.params.put(key, parsed.getQueryParameter(key));
				}
				return atex;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
}
