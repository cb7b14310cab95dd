package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link SystemWarning} that represents a problem with the notification settings.
 * <p>
 * Presents messages to the user as to where the problems in the settings file are located.
 *
 */
public class NotificationWarning extends AbstractWarning implements SystemWarning {

	private static final long serialVersionUID = -3078814941099296663L;

	private String serviceName;

	private Key title;

	private String description;

	/**
	 * Create a new warning.
	 * 
	 * @param warningCode
	 *            warning code
	 * @param serviceName
	 *            service name
	 * @param title
	 *            title string
	 * @param description
	 *            description text
	 */
	public NotificationWarning(Warning.WarningCode warningCode, String serviceName, Key title, String description) {
		super(warningCode);
		this.title = title;
		this.description = description;
		this.serviceName = serviceName;
	}

	/**
	 * Equality and hash use only the warning code and service name, so two warnings for the same
	 * service that differ in title or description count as the same warning.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(getWarningCode(), getServiceName());
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof NotificationWarning)
				&& ObjectUtil.areEqual(((NotificationWarning) object).getWarningCode(), getWarningCode())
				&& StringUtil.areEqual(((NotificationWarning) object).getServiceName(), getServiceName());
	}

	@Override
	public MessageFormatArgs getDescription() {
		// The stored description text is passed as the single argument of a fixed message key, so
		// the shown text is wrapped rather than used as the key itself.
		return Key.NotificationWarningDescription.addArgs(description);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public MessageFormatArgs getTitle() {
		// Throws if title is null, because noArgs is called on it directly.
		return title.noArgs();
	}

	public void setTitle(Key title) {
		this.title = title;
	}

	@Override
	public List<String> getSuggestions() {
		// The suggestions are fixed English strings and are not looked up through the message
		// bundle.
		return list("Settings file contain errors.", "Check there is network connectivity to the server.",
				"Restart the service to try again.");
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

}
