package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;

import java.util.List;

/**
 * {@link Warning} for problems relating to the inability of the site server to contact the central server.
 * <p>
 * These warnings don't remain in the warnings list indefinitely as they are used to provide information regarding
 * problems that might be transient, even after the problem has been resolved the warning is cleared. The next time one
 * of the associated problems occurs, the site server will add a warning to the warnings list.
 * 
 */
public class VdsClientFailWarning extends AbstractWarning implements SystemWarning {

	/**
	 * Displayed when the central server cannot be reached. The class holds no state, so any two
	 * instances are equal.
	 */
	private static final long serialVersionUID = 1L;

	public VdsClientFailWarning() {
		super(WarningCode.CVM_CONNECTION_FAIL);
	}

	@Override
	public MessageFormatArgs getTitle() {
		return Key.VdsClientFailWarningTitle.noArgs();
	}

	@Override
	public MessageFormatArgs getDescription() {
		return Key.VdsClientFailWarningDescription.noArgs();
	}

	@Override
	public boolean equals(Object object) {
		// True for any instance of this class or a subclass, because the class holds no state.
		return object instanceof VdsClientFailWarning;
	}

	@Override
	public int hashCode() {
		// Any constant hash is consistent with equals here, since all instances are equal.
		return 4388439;
	}

	@Override
	public List<String> getSuggestions() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

}
