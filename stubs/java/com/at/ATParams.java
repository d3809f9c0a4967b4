/*
 * Stand-in for AT Internet's tagging library (com.at), an analytics service that no registry
 * serves. It sends nothing: xt_sendTag writes the tag it would send to the log.
 */
package com.at;

import android.util.Log;

public class ATParams {

	public enum clicType {
		exitPage, action, navigation
	}

	private String page;
	private String click;

	public void setPage(String page) {
		this.page = page;
	}

	public void xt_click(String section, String name, clicType type) {
		click = type + ":" + section + ":" + name;
	}

	public void xt_sendTag() {
		ATTag tag = ATTag.current;
		Log.i("ATTag", "tag not sent: " + (tag == null ? "no init" : tag.subdomain + " site=" + tag.site)
				+ (page != null ? " page=" + page : "") + (click != null ? " click=" + click : ""));
	}
}
