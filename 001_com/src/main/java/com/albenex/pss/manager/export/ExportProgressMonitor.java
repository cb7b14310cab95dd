/*
 * Sums progress from many steps into one position, measured against a total of estimated
 * milliseconds. It calls the callback with a "N% : desc" message only when the description or the
 * whole-number percentage changes.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.util.StringUtil;

import java.util.function.BiConsumer;

public class ExportProgressMonitor {


	private long total;
	private String desc;
	private long position;
	private BiConsumer<String, Integer> onProgress;


	public ExportProgressMonitor(BiConsumer<String, Integer> onProgress) {
		this.onProgress = onProgress;
	}

	public void advance(String desc, long delta) {
		// For example, with total 1000, position 400 and delta 5, both values give 40%, so an
		// unchanged description fires nothing.
		boolean fire = !StringUtil.areEqual(desc, this.desc) || calcPercent(position) != calcPercent(position + delta);
		this.desc = desc;
		this.position += delta;
		if (fire) {
			int percentComplete = calcPercent(position);
			StringBuffer msg = new StringBuffer();
			msg.append(percentComplete);
			msg.append("% : ");
			msg.append(desc);
			onProgress.accept(msg.toString(), percentComplete);
		}
	}

	public void addTotal(long total) {
		this.total += total;
	}


	private int calcPercent(long p) {
		if (total <= 0) return 0;
		if (p >= total) return 100;
		return (int) ((100L * p) / total);
	}




}
