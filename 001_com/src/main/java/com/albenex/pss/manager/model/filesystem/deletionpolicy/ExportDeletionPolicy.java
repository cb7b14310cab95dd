/*
 * Holds whether exports are deleted automatically and how many seconds they are kept, with
 * copyFrom to overwrite one instance from another and getSummary for readable text; equals and
 * hashCode both use the same two values.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.util.Objects;

public class ExportDeletionPolicy implements Serializable {
	private static final long serialVersionUID = -1011745762449094923L;

	private boolean autoDeleteExports;
	private int keepExportsForSecs;

	public ExportDeletionPolicy() {
	}

	public ExportDeletionPolicy(
			boolean autoDeleteExports,
			int keepExportsForSecs){
		this.autoDeleteExports = autoDeleteExports;
		this.keepExportsForSecs = keepExportsForSecs;
	}

	public boolean isAutoDeleteExports() {
		return autoDeleteExports;
	}

	public void setAutoDeleteExports(boolean autoDeleteExports) {
		this.autoDeleteExports = autoDeleteExports;
	}

	public int getKeepExportsForSecs() {
		return keepExportsForSecs;
	}

	public void setKeepExportsForSecs(int keepExportsForSecs) {
		this.keepExportsForSecs = keepExportsForSecs;
	}

	/**
	 * Copies both values through the setters; other must not be null.
	 */
	public void copyFrom(final ExportDeletionPolicy other) {
		setAutoDeleteExports(other.isAutoDeleteExports());
		setKeepExportsForSecs(other.getKeepExportsForSecs());
	}

	/**
	 * The auto-delete branch uses %n, which formatted turns into the platform line separator,
	 * while the never branch uses a literal \n, so the two summaries can end lines differently on
	 * some platforms.
	 */
	public String getSummary() {
		return "For exports:"
				+ (autoDeleteExports ?
				"%n\tAuto delete %s after creation.".formatted(
						DateUtil.secondsToString(getKeepExportsForSecs()))
				: "\n\tNever auto delete.");
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;

		if (!(o instanceof final ExportDeletionPolicy that)) return false;

		return isAutoDeleteExports() == that.isAutoDeleteExports() && getKeepExportsForSecs() == that.getKeepExportsForSecs();
	}

	@Override
	public int hashCode() {
		return Objects.hash(isAutoDeleteExports(), getKeepExportsForSecs());}
			
    @Override
    public String toString() {
        return "ExportDeletionPolicy{" + "autoDeleteExports=" + autoDeleteExports + ", keepExportsForSecs="
        		+ keepExportsForSecs + '}';
    }
}
