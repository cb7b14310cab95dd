package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link SystemWarning} that represents a problem with the system health check script.
 * <p>
 * Presents messages to the user as to what the possible cause of the problem might be.
 *
 */
public class SystemHealthCheckWarning extends AbstractWarning implements SystemWarning {

	private static final long serialVersionUID = 2200460482451363832L;

	private String serviceName;

	private MessageFormatArgs title;

  private MessageFormatArgs description;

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
	public SystemHealthCheckWarning(Warning.WarningCode warningCode, String serviceName, MessageFormatArgs title, MessageFormatArgs description) {
		super(warningCode);
		this.title = title;
		this.description = description;
		this.serviceName = serviceName;
	}

	/**
	 * Identity is the warning code plus the service name. Changing the service name while the
	 * warning is stored in a hash-based set breaks lookups.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(getWarningCode(), getServiceName());
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof SystemHealthCheckWarning)
				&& ObjectUtil.areEqual(((SystemHealthCheckWarning) object).getWarningCode(), getWarningCode())
				&& StringUtil.areEqual(((SystemHealthCheckWarning) object).getServiceName(), getServiceName());
	}

	@Override
	public MessageFormatArgs getDescription() {
		// Returned as passed in; the class does not check it for null.
		return description;
	}

	public void setDescription(MessageFormatArgs description) {
		this.description = description;
	}

	@Override
	public MessageFormatArgs getTitle() {
		return title;
	}

	public void setTitle(MessageFormatArgs title) {
		this.title = title;
	}

	@Override
	public List<String> getSuggestions() {
		// Fixed English suggestions that are not localised. Their order is the order shown to the
		// user.
		return list("Fix the errors and re-run the health check in server controls or restart the server.",
                "Health check script may contain errors", "Restart the service to try again.");
	}

	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Changes the identity used by equals and hashCode.
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

}
