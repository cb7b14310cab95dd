package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import static com.albenex.pss.util.CollectionUtil.list;

/**
 * {@link SystemWarning} that represents a problem starting the RTSP server.
 * <p>
 * Presents messages to the user as to what the possible cause of the problem might be.
 *
 */
public class RTSPServerWarning extends AbstractWarning implements SystemWarning {

	private static final long serialVersionUID = -6497043800459229139L;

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
	public RTSPServerWarning(Warning.WarningCode warningCode, String serviceName, MessageFormatArgs title, MessageFormatArgs description) {
		super(warningCode);
		this.title = title;
		this.description = description;
		this.serviceName = serviceName;
	}

	/**
	 * Identity is the warning code plus the service name; title and description do not take part.
	 * Changing the service name through its setter changes the hash, so do not do it while the
	 * warning is held in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(getWarningCode(), getServiceName());
	}

	@Override
	public boolean equals(Object object) {
		return (object instanceof RTSPServerWarning)
				&& ObjectUtil.areEqual(((RTSPServerWarning) object).getWarningCode(), getWarningCode())
				&& StringUtil.areEqual(((RTSPServerWarning) object).getServiceName(), getServiceName());
	}

	@Override
	public MessageFormatArgs getDescription() {
		// Returned as given; may be null if the constructor or setter received null.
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
		// Fixed English suggestions, not localised. They are the same as those of the notification
		// warning.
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
