package com.albenex.pss.manager.model.reports.devices;

/**
 * One step of the breadcrumb trail at the top of an HTML report page: the page it links to and
 * its title. The report templates read both.
 */
public class Crumb {

	/**
	 * Both are fixed at construction. The templates read them through the getters, so the getter
	 * names must stay.
	 */
	private final String path;
	private final String title;

	public Crumb(String path, String title) {
		this.path = path;
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}
}
