/*
 * Message the CVM sends to a site through sendProxyHttp. It has one list entry per request with
 * new data, carrying that request's method, path, query, headers, body pieces and end or abort
 * markers.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;

import java.util.Enumeration;
import java.util.List;

// Proxy protocol message sent from the CVM to a site.

public class VdsProxyHttpData {

	public List<VdsProxyRequestData> requests;

	public static class VdsProxyRequestData {
		public int                   id;
		public String				 method;
		public String                path;
		public String                query;

		public List<VdsProxyHeaderData> headers;
		/**
		 * Boxed fields such as this one may be null, so a message can leave them unset.
		 */
		public Long                  reqBodyLen;

		public List<String>          data;
		public Boolean               eof;        // is this the end of a request input stream
		public Boolean               abort;

		public Boolean               isSessionless;

		public PssApiKeyCvmSite cvmApiKey;


		/**
		 * Adds one entry per value, so a header repeated in the request stays as separate entries.
		 * headers must be non-null before this is called.
		 */
		public void addHeaders(String name, Enumeration<String> values) {
			while (values.hasMoreElements()) {
				String value = values.nextElement();
				headers.add(new VdsProxyHeaderData(name, value));
			}
		}

		public void addHeader(String name, String value) {headers.add(new VdsProxyHeaderData(name, value));}

		/**
		 * Debug text; reqBodyLen is not included.
		 */
		public String toString() {
			return String.format(
				"VdsProxyRequestData {\n" +
				"  id=%s\n" +
				"  method=%s\n" +
				"  path=%s\n" +
				"  query=%s\n" +
				"  eof=%s\n" +
				"  abort=%s\n" +
				"  headers={ %s }\n" +
				"  data={ %s }\n" +
				"  isSessionless={ %s }\n" +
				"  cvmApiKey={ %s }\n" +
				"}", id, method, path, query, eof, abort, headers, data, isSessionless, cvmApiKey);
		}
	}


	/**
	 * A single header name and value pair; the same name may appear in several entries.
	 */
	public static class VdsProxyHeaderData {
		public String name;
		public String value;

		protected VdsProxyHeaderData() {}
		public VdsProxyHeaderData(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String toString() { return name + "=" + value; }
	}
}
