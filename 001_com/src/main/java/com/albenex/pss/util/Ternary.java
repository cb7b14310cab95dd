/*
 * Three-valued logic in which OTHER stands for unknown. An or is TRUE if either side is TRUE, an
 * and is FALSE if either side is FALSE, and otherwise an OTHER operand gives OTHER. The Callable
 * overloads run the right operand only when the left one does not already decide the result.
 */
package com.albenex.pss.util;

import java.util.concurrent.Callable;

public enum Ternary {
	FALSE, TRUE, OTHER;

	public Ternary or(Ternary t) {
		if (this == TRUE)
			return TRUE;
		if (this == FALSE)
			return t;
		if (t == TRUE)
			return TRUE;
		return OTHER;
	}

	/**
	 * When this is TRUE, t is never called. When this is FALSE or OTHER, it is called exactly
	 * once, and any exception it throws propagates.
	 */
	public Ternary or(Callable<Ternary> t) throws Exception {
		if (this == TRUE)
			return TRUE;
		if (this == FALSE)
			return t.call();
		if (t.call() == TRUE)
			return TRUE;
		return OTHER;
	}
	
	public Ternary and(Ternary t) {
		if (this == TRUE)
			return t;
		if (this == FALSE)
			return FALSE;
		if (t == FALSE)
			return FALSE;
		return OTHER;
	}
	
	/**
	 * When this is FALSE, t is never called. When this is TRUE or OTHER, it is called once.
	 */
	public Ternary and(Callable<Ternary> t) throws Exception {
		if (this == TRUE)
			return t.call();
		if (this == FALSE)
			return FALSE;
		if (t.call() == FALSE)
			return FALSE;
		return OTHER;
	}

	
	public Ternary not() {
		if (this == TRUE)
			return FALSE;
		if (this == FALSE)
			return TRUE;
		return OTHER;
	}

	public boolean isTrue() {
		return this == TRUE;
	}

	public boolean isFalse() {
		return this == FALSE;
	}

	public boolean isOther() {
		return this == OTHER;
	}
	
	public boolean isIndeterminate() {
		return this == OTHER;
	}

	public boolean isUnknown() {
		return this == OTHER;
	}

	public Boolean toBoolean() {
		if (this == TRUE)
			return true;
		if (this == FALSE)
			return false;
		return null;
	}

	/**
	 * Maps null to OTHER, so valueOf(x.toBoolean()) returns x for every constant.
	 */
	public static Ternary valueOf(Boolean b) {
		if (b == null)
			return OTHER;
		return b ? TRUE : FALSE;
	}
}
