package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link SystemWarning} that represents a problem with the two factor authentication setup.
 * <p>
 * Presents messages to the user as to what the possible cause of the problem might be.
 *
 */
public class TwoFactorAuthenticationWarning extends AbstractWarning implements SystemWarning {

	private static final long serialVersionUID = -6451955726868813411L;

	private UiBundle.Key title;

	private UiBundle.Key description;

	/**
	 * Create a new warning.
	 *
   * @param warningCode
	 *            warning code
	 * @param title
	 *            title string
   * @param description
	 *            description text
	 */
	public TwoFactorAuthenticationWarning(WarningCode warningCode, Key title, Key description) {
    super(warningCode);
		this.title = title;
		this.description = description;
	}

	@Override
	public int hashCode() {
		// Only the code takes part in hash and equals, so different title or description keys
		// still count as one warning.
		return ObjectUtil.hashCode(getWarningCode());
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof TwoFactorAuthenticationWarning)
				&& ObjectUtil.areEqual(((TwoFactorAuthenticationWarning) object).getWarningCode(), getWarningCode());
	}

	@Override
	public MessageFormatArgs getDescription() {
		// Throws a NullPointerException if the description key was null.
		return description.noArgs();
	}

	public void setDescription(Key description) {
		this.description = description;
	}

	@Override
	public MessageFormatArgs getTitle() {
		// Throws a NullPointerException if the title key was null.
		return title.noArgs();
	}

	public void setTitle(Key title) {
		this.title = title;
	}

	@Override
	public List<String> getSuggestions() {
		// Fixed English suggestions, not taken from the message bundle.
		return list("Invalid options for Key or password generation.",
                "Restart the service to try again.");
	}

}
