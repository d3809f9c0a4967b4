/*
 * Stand-in for AT Internet's tagging library (com.at), an analytics service that no registry
 * serves. It sends nothing: ATParams writes each tag it would send to the log.
 */
package com.at;

import android.content.Context;

public class ATTag {

	/** The tagger of the last init, or null before any. */
	static ATTag current;

	final String subdomain;
	final String site;

	private ATTag(String subdomain, String site) {
		this.subdomain = subdomain;
		this.site = site;
	}

	public static ATTag init(Context context, String subdomain, String site) {
		current = new ATTag(subdomain, site);
		return current;
	}
}
