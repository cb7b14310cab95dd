/*
 * Sends alert notifications about device streams, first logins, storage thresholds, scheduled
 * reports and tests by email, SMS and HTTP, and keeps per-user acknowledgement times for in-app
 * notifications. The initialise method builds each channel service and sets the flags that every
 * send path checks. It then registers a streaming listener and a configuration listener, and these
 * call back into the send methods or rebuild the email service. Most sends are queued on one
 * executor and run inside their own database context. Every channel reports server errors by
 * raising a system warning, and a later successful send on that channel clears the warning.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationException;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandler;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationHandlerFactory;
import com.albenex.pss.manager.logic.notification.reports.ReportNotificationTemplateFields;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.streaming.StreamingState;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.NotificationWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiList;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every public send method returns at once when the combined enabled flag is false, so a missing
 * service or a missing executor is never reached through those methods.
 */
public class NotificationLogic extends BaseLogic {

	/**
	 * Log messages below use %s placeholders, so NotificationEvent values print through toString
	 * as their description text.
	 */
	private static final Log LOG = Log.makeLog();
	private final EmailServiceProvider emailServiceProvider;
	/**
	 * The three service names act as the key of each channel's system warning; raise and clear
	 * calls must use the same name to refer to the same warning.
	 */
	private static final String EMAIL_SERVICE = "Email Message Service";
	private static final String SMS_SERVICE = "SMS Message Service";
	private static final String HTTP_SERVICE = "Http Message Service";

	/**
	 * True when at least one channel started; each channel flag is set by its own init method and
	 * cleared when that service fails or shuts down.
	 */
	private boolean enabled;
	private boolean smsEnabled;
	private boolean emailEnabled;
	private boolean httpEnabled;
	/**
	 * Static and set on every initialise call, even when the notification feature is absent, so
	 * getMobileValidationRegex always reflects the latest init settings.
	 */
	private static String mobileValidationRegex;

	private MessageService emailService;
	private MessageService smsService;
	private HttpMessageService httpService;
	/**
	 * Held while the email service and emailEnabled are replaced or used, so a send cannot run
	 * against a service that updateEmailProperties is shutting down.
	 */
	private final Object emailUpdateLock = new Object();

	private ExecutorService notificationsExecutor;

	private DeviceStreamingAndEscalationListener streamingListener;
	private PssServerListener.ConfigChangeListener configChangeListener;

	/**
	 * Each event carries two strings: name is the machine key put into the HTTP "event" template
	 * value, and description is what toString returns for logs and audits.
	 */
	public enum NotificationEvent {
		STREAM_START("stream.start", "stream start"),
		STREAM_STOP("stream.stop", "stream stop"),
		FIRST_LOG_IN("first.login", "first log in"),
		STORAGE_FULL("storage.full", "storage full"),
		REPORT("report", "report"),
		TEST("test", "test");
		private final String description;
		private final String name;

		private NotificationEvent(String name, String description) {
			this.name = name;
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}

		public String getName() {
			return name;
		}
	}

	public NotificationLogic(Logic logic, PssServerListenerSet listeners, EmailServiceProvider emailServiceProvider) {
		super(logic, listeners);
		this.emailServiceProvider = emailServiceProvider;
	}

	/**
	 * Uses the default single-thread executor, so queued notifications run one at a time in the
	 * order they were submitted.
	 */
	public void initialise() {
		initialise(null);
	}

	public void initialise(ExecutorService executor) {

		if (PssOptionalFeature.hasNotification()) {
			// A caller-supplied executor takes priority; the default one is built only when none
			// is given. The executor stays null without the feature, but enabled also stays false
			// then.
			notificationsExecutor = Objects.requireNonNullElseGet(executor,
					() -> ThreadUtil.newSingleThreadExecutor("NotificationLogic", 0L));

			// The database-core node always tries all three channels; other grid nodes start only
			// the channels their grid settings turn on.
			if (logic.gridLogic().isDbCore()) {
				initSmsService();
				initEmailService();
				initHttpService();
			} else {
				initServicesForGrid();
			}

			enabled = smsEnabled || emailEnabled || httpEnabled;
		}
		mobileValidationRegex = getInitSettings().getSmsRegex();

		// This call runs even without the feature, so the configuration listener can still be
		// registered with enabled set to false.
		initialiseListener(enabled);
	}

	private void initHttpService() {
		// init http message service
		try {
			// initialise reports whether any HTTP receivers are usable; false leaves the service
			// object in place but keeps the channel off.
			httpService = new HttpMessageService(getInitSettings(), HttpUtil.getHttpClient());
			httpEnabled = httpService.initialise();
			if (!httpEnabled) {
				LOG.info("Http notifications have been disabled.");
			}
		} catch (Exception e) {
			// Any exception during construction disables HTTP and raises a
			// NOTIFICATION_INIT_FAILED warning under the HTTP service name, so the failure is
			// visible outside the log.
			LOG.error(e, "Error initialising Http Service");
			raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED,
					HTTP_SERVICE,
					UiBundle.Key.NotificationWarningHttpServiceInitTitle,
					e.getMessage());
			httpService = null;
			httpEnabled = false;
		}
	}

	/**
	 * The email settings come from the live settings, not the init settings, so this and later
	 * updates read the same source.
	 */
	private void initEmailService() {
		try {
			EmailProperties emailProperties = logic.getSettings().getEmailProperties();
			setupEmailServiceFromProperties(emailProperties);
			if (!emailEnabled) {
				LOG.info("Email notifications have been disabled.");
			}
		} catch (Exception e) {
			raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED,
					EMAIL_SERVICE,
					UiBundle.Key.NotificationWarningEmailServiceInitTitle,
					e.getMessage());
			emailService = null;
			emailEnabled = false;
		}
	}

	private void initSmsService() {
		try {
			// Only NotificationException is caught here; any other exception from this constructor
			// or from initialise propagates out of initialise.
			smsService = new TwilioMessageService(getInitSettings());
			smsEnabled = smsService.initialise();
			if (!smsEnabled) {
				LOG.info("SMS notifications have been disabled.");
			}
		} catch (NotificationException e) {
			raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED,
					SMS_SERVICE,
					UiBundle.Key.NotificationWarningSmsServiceInitTitle,
					e.getMessage());
			smsService = null;
			smsEnabled = false;
		}
	}

	/**
	 * Re-entrant on emailUpdateLock, so it is safe to call both from updateEmailProperties, which
	 * already holds the lock, and from initEmailService, which does not.
	 */
	private void setupEmailServiceFromProperties(EmailProperties emailProperties) {
		synchronized (emailUpdateLock) {
			try {
				emailService = emailServiceProvider.createEmailService(emailProperties);
				// The service object is created even when notifications are switched off, so
				// getEmailService can return it; only initialise is skipped.
				if (emailProperties.enableNotifications) {
					emailEnabled = emailService.initialise();
				} else {
					emailEnabled = false;
					// Turning email off on purpose removes any earlier init-failure warning,
					// because no failure is pending any more.
					clearSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED, EMAIL_SERVICE);
				}
			} catch (Exception e) {
				raiseSystemWarning(Warning.WarningCode.NOTIFICATION_INIT_FAILED,
						EMAIL_SERVICE,
						UiBundle.Key.NotificationWarningEmailServiceInitTitle,
						e.getMessage());
				emailService = null;
				emailEnabled = false;
			}
		}
	}

	public void updateEmailProperties(EmailProperties emailProperties) {
		// Email is left out of the combined flag while the service is swapped, so new sends are
		// not queued against the old or half-built email service.
		enabled = smsEnabled || httpEnabled;

		synchronized (emailUpdateLock) {
			LOG.info("Updating email properties");
			// Shutting down also removes the configuration listener; initialiseListener below
			// registers it again.
			shutdownEmailService();
			setupEmailServiceFromProperties(emailProperties);
			if (!emailEnabled) {
				LOG.info("Email notifications have been disabled.");
			}

			// Recomputed once the new email service exists; initialiseListener then registers the
			// streaming listener or removes it to match this combined flag. Without the
			// notification feature there is no executor, so notifications stay off.
			enabled = PssOptionalFeature.hasNotification() && (smsEnabled || emailEnabled || httpEnabled);
			initialiseListener(enabled);

			if (emailProperties.enableNotifications) {
				LOG.info("Started email service");
			}
		}
	}

	/**
	 * The streaming listener is removed first so that no new stream events queue work while the
	 * services are being stopped.
	 */
	public void shutdown() {
		if (streamingListener != null) {
			logic.removeServerListener(streamingListener);
		}
		enabled = false;
		smsEnabled = false;
		httpEnabled = false;
		if (smsService != null) {
			smsService.shutdown();
		}
		if (httpService != null) {
			httpService.shutdown();
		}
		if (notificationsExecutor != null) {
			// shutdownNow discards queued tasks and interrupts the running one, so notifications
			// that are pending at shutdown are not sent.
			notificationsExecutor.shutdownNow();
		}

		shutdownEmailService();
	}

	/**
	 * Package-visible and called from both shutdown and updateEmailProperties; emailService itself
	 * is kept, so getEmailService still returns the stopped instance until a new one is built.
	 */
	void shutdownEmailService() {
		LOG.info("Shutting down email service");
		emailEnabled = false;

		if (configChangeListener != null) {
			listeners.removeServerListener(configChangeListener);
			this.configChangeListener = null;
		}

		if (emailService != null) {
			emailService.shutdown();
		}
	}

	/**
	 * The parameter hides the field of the same name; callers pass the freshly computed combined
	 * flag.
	 */
	private void initialiseListener(boolean enabled) {
		if (logic.gridLogic().isDbCore()) {
			if (enabled) {
				// The null check stops a second listener from being registered when initialise and
				// updateEmailProperties both run with enabled true.
				if (streamingListener == null) {
					// The listener's escalation-only flag and its wait time are read once here, so
					// later changes take effect only after the listener is removed and created
					// again.
					streamingListener = new DeviceStreamingAndEscalationListener(this,
							logic.getInitSettings().notifyForEscalatedLiveStreamsOnly(),
							getInitSettings().getNotificationsWaitTime());
					logic.addServerListener(streamingListener);
				}
			} else {
				if (streamingListener != null) {
					logic.removeServerListener(streamingListener);
					streamingListener = null;
				}
			}
			initialiseConfigChangeListener();
		} else if (logic.gridLogic().isGridWorkerEmailNotificationsEnabled()) {
			initialiseConfigChangeListener();
		}
	}

	/**
	 * Reacts only to email property changes, which it passes to updateEmailProperties; the null
	 * check keeps the listener registered at most once.
	 */
	void initialiseConfigChangeListener() {
		if (configChangeListener == null) {
			configChangeListener = (changes) -> {
				if (changes.emailPropertiesConfigChanged) {
					updateEmailProperties(logic.getSettings().getEmailProperties());
				}
			};
			listeners.addServerListener(configChangeListener);
		}
	}

	public static String getMobileValidationRegex() {
		return mobileValidationRegex;
	}

	/**
	 * The flag is checked here and again inside the task, because shutdown or an email update may
	 * clear it before the queued task runs.
	 */
	public void sendDeviceStreamingNotification(DeviceController deviceController) {
		if (enabled) {
			notificationsExecutor.execute(() -> deviceStreamingNotification(deviceController));
		}
	}

	private void deviceStreamingNotification(DeviceController deviceController) {

		if (!enabled) {
			return;
		}

		// The assigned operator is the user whose supervisors, and the operator too if permitted,
		// get the notification.
		PssUserOrGroup targetUser = deviceController.getAssignedOperator();

		if (targetUser == null) {
			LOG.error("Null User in Device Controller. Could not get Device Operator from DeviceController. " +
					"Therefore cannot find Users who supervise this user.");
			return;
		}
		doNotificationOfStreamStartFor(deviceController, targetUser);
	}

	private void doNotificationOfStreamStartFor(DeviceController deviceController, PssUserOrGroup targetUser) {
		// The context is opened without a new transaction flag; each path below either rolls it
		// back or commits it.
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			// Each permission lookup returns groups of role IDs. The stream-me groups select the
			// operator and the supervised groups select the operator's supervisors, and the query
			// combines them into one recipient list.
			List<List<Long>> streamSupervisedPermissions =
					logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_STREAM_SUPERVISED);
			List<List<Long>> streamMePermissions =
					logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_STREAM_ME);

			List<PssUserOrGroup> recipientUsers = ctxt.db.pssUsers.findAllUsersForNotifications(
					streamMePermissions, streamSupervisedPermissions, null, targetUser);

			AtomicBoolean sentEmail = new AtomicBoolean(false);
			AtomicBoolean sentSms = new AtomicBoolean(false);
			AtomicBoolean sentHttp = new AtomicBoolean(false);

			Device device = deviceController.getDevice();
			GeoFixEntryAdto currentGeoLocation = deviceController.getCurrentGeoFix();

			String streamUrl = logic.streamingLogic().getStreamUrl(deviceController);
			String locationUrl = logic.streamingLogic().getLocationUrl(deviceController);

			// If either link is missing the device has stopped streaming in the meantime, so
			// nothing is sent and the context is rolled back.
			if (streamUrl == null || locationUrl == null) {
				LOG.warn("Could not create anonymous link because the device '%s' is not streaming.", device.getDisplayId());
				ctxt.rollback();
				return;
			}
			DeviceStreamInfo deviceStreamInfo = new DeviceStreamInfo(device, streamUrl, deviceController.getExternalId());

			// Email and SMS go per recipient and share one message object; each channel sets its
			// own address on it just before sending.
			for (PssUserOrGroup recipient : recipientUsers) {
				AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);

				NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(
						SelfServiceLogic.TemplateType.DEVICE_STREAMING,
						recipient.getEmail(), deviceStreamInfo);

				sendEmail(message, recipient, recipientAuditUser, sentEmail,
						NotificationEvent.STREAM_START,
						false);

				sendSms(message, recipient, recipientAuditUser, sentSms,
						NotificationEvent.STREAM_START,
						false);
			}

			String deviceDescription = describeDevice(deviceController);
			String systemName = createSystemName();

			// HTTP is sent once per event, not per recipient. Example: system name "alpha" and
			// device display ID "D12" give "alpha : D12 has started streaming".
			NotificationMessage message = new NotificationMessage();
			message.setSubject(String.format(
					"%s : %s has started streaming", systemName, deviceDescription));

			SendHttp.builder(NotificationEvent.STREAM_START)
					.withSentHttp(sentHttp)
					.withDeviceController(deviceController)
					.withSubject(message.getSubject())
					.withStreamUrl(streamUrl)
					.withLocationUrl(locationUrl)
					.withCurrentGeoLocation(currentGeoLocation)
					.buildAndSendWith(this::sendHttp);

			// The start time is recorded only if the device is still streaming, so a stream that
			// has already ended does not get a start-sent mark.
			StreamingState state = logic.streamingLogic().getStreamingState(deviceController);
			if (state.streaming) {
				state.startedNotificationSent = DateUtil.currentTimeMillis();
			}

			checkAndClearSystemWarning(sentEmail, sentSms, sentHttp);

			ctxt.commit();
		} catch (Throwable e) {
			LOG.error(e, "Error occurred in stream start notification execute.");
		}
	}

	/**
	 * Note: Sends HTTP notifications ONLY
	 */
	public void sendDeviceStreamingStoppedNotification(DeviceController deviceController) {
		if (enabled) {
			notificationsExecutor.execute(() -> doSendStreamingStopped(deviceController));
		}
	}

	/**
	 * Unlike stream start, no recipients are looked up and nothing is rolled back when the links
	 * are missing; the stop event only carries the device, subject and location.
	 */
	private void doSendStreamingStopped(DeviceController deviceController) {
		if (!enabled) {
			return;
		}
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			LOG.info("Starting Stop Stream Notification Sending");
			AtomicBoolean sentHttp = new AtomicBoolean(false);

			String deviceDescription = describeDevice(deviceController);
			String systemName = createSystemName();

			NotificationMessage message = new NotificationMessage();
			message.setSubject(String.format(
					"%s : %s has stopped streaming", systemName, deviceDescription));

			SendHttp.builder(NotificationEvent.STREAM_STOP)
					.withSentHttp(sentHttp)
					.withDeviceController(deviceController)
					.withSubject(message.getSubject())
					.withCurrentGeoLocation(deviceController.getCurrentGeoFix())
					.buildAndSendWith(this::sendHttp);

			StreamingState state = logic.streamingLogic().getStreamingState(deviceController);
			// The stop time is recorded only while the device is still not streaming, so a stream
			// that restarted quickly keeps its current state untouched.
			if (!state.streaming) {
				state.stoppedNotificationSent = DateUtil.currentTimeMillis();
			}

			// Only HTTP ran, so only the HTTP server-error warning can be cleared; the null flags
			// skip email and SMS.
			checkAndClearSystemWarning(null, null, sentHttp);
			ctxt.commit();
		} catch (Throwable e) {
			LOG.error(e, "Error occurred in stream stop notification execute.");
		}
	}

	public void sendFirstLoginNotification(PssUserOrGroup pssUser) {

		if (enabled) {
			notificationsExecutor.execute(() -> {
				try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
					List<List<Long>> loginPermissions =
							logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_RECEIVE_LOGIN_ANY);
					List<PssUserOrGroup> recipients =
							ctxt.db.pssUsers.findAllUsersForNotifications(null, null, loginPermissions, null);

					String displayName = "";
					// Example: username "u1" with display name "Unit One" and system name "alpha"
					// gives the HTTP content "User u1 (Unit One) has logged in for the first time
					// on alpha."; with an empty display name the brackets are left out.
					if (StringUtil.isNotEmpty(pssUser.getDisplayName())) {
						displayName = String.format(" (%s)", pssUser.getDisplayName());
					}

					// Each flag ends up holding the outcome of the last send on its channel that
					// succeeded or hit a server error. Example: recipient A succeeds and recipient
					// B hits a server error, so the flag is false and the warning stays; in the
					// reverse order it is cleared.
					AtomicBoolean serverErrorClearedEmail = new AtomicBoolean(false);
					AtomicBoolean serverErrorClearedSms = new AtomicBoolean(false);
					AtomicBoolean serverErrorClearedHttp = new AtomicBoolean(false);

					for (PssUserOrGroup recipient : recipients) {
						AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);
						NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(
								SelfServiceLogic.TemplateType.FIRST_LOGIN,
								recipient.getEmail(), pssUser, null, null);
						sendEmail(message, recipient, recipientAuditUser, serverErrorClearedEmail,
								NotificationEvent.FIRST_LOG_IN,
								false);

						sendSms(message, recipient, recipientAuditUser, serverErrorClearedSms,
								NotificationEvent.FIRST_LOG_IN,
								false);
					}

					NotificationMessage message = new NotificationMessage();
					String systemName = createSystemName();
					message.setContent(String.format("User %s%s has logged in for the first time on %s.",
							pssUser.getUsername(), displayName, systemName));

					message.setSubject(String.format("%s : User first log in", systemName));

					SendHttp.builder(NotificationEvent.FIRST_LOG_IN)
							.withSentHttp(serverErrorClearedHttp)
							.withUser(pssUser)
							.withMessage(message)
							.buildAndSendWith(this::sendHttp);

					checkAndClearSystemWarning(serverErrorClearedEmail, serverErrorClearedSms, serverErrorClearedHttp);
					ctxt.commit();
				} catch (Throwable e) {
					LOG.error(e, "Error occured in stream start notification execute.");
				}
			});
		}
	}

	/**
	 * Send a test notification email to the given user asynchronously
	 */
	public void sendNotificationTestEmail(String email, PssUserOrGroup user) {
		if (enabled) {
			notificationsExecutor.execute(() -> {
				try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
					NotificationMessage message = new NotificationMessage();
					message.setContent("This is a Notification test email");
					message.setSubject("Test Notification Email");
					AtomicBoolean serverErrorClearedEmail = new AtomicBoolean(false);

					AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(user, null);
					// The copy carries the test address, so the message goes there rather than to
					// the user's stored email; passing true skips the user's email opt-in check.
					PssUserOrGroup tmp = new PssUserOrGroup(user);
					tmp.setEmail(email);
					sendEmail(message, tmp, recipientAuditUser, serverErrorClearedEmail, NotificationEvent.TEST, true);

					checkAndClearSystemWarning(serverErrorClearedEmail, null, null);
					ctxt.commit();
				} catch (Exception e) {
					LOG.error(e, "Error occured in test email notification execute.");
				}
			});
		}
	}

	/**
	 * Send a test notification sms to the given user asynchronously
	 */
	public void sendNotificationTestMobile(String mobile, PssUserOrGroup user) {

		if (enabled) {
			notificationsExecutor.execute(() -> {
				try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
					NotificationMessage message = new NotificationMessage();
					message.setContent("This is a test notification SMS");
					AtomicBoolean serverErrorClearedMobile = new AtomicBoolean(false);

					AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(user, null);
					// The copy carries the test number, and passing true sends even when the user
					// has not turned on mobile notifications.
					PssUserOrGroup tmp = new PssUserOrGroup(user);
					tmp.setMobile(mobile);
					sendSms(message, tmp, recipientAuditUser, serverErrorClearedMobile, NotificationEvent.TEST, true);

					checkAndClearSystemWarning(null, serverErrorClearedMobile, null);
					ctxt.commit();
				} catch (Exception e) {
					LOG.error(e, "Error occured in test SMS notification execute.");
				}
			});
		}
	}

	/**
	 * The content text is used only for HTTP; email and SMS recipients get the STORAGE_WARNING
	 * template instead.
	 */
	public void fileStorageNearlyFullNotification(String content) {
		if (enabled) {
			notificationsExecutor.execute(() -> {
				try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
					// Recipients are every user whose roles hold the file-space threshold
					// permission; unlike stream start, there is no target user.
					List<List<Long>> receiveNotificationPermissions =
							logic.roleLogic().findRoleIdsWithPermissions(PssPermission.NOTIFICATION_FILESPACE_THRESHOLD);
					List<PssUserOrGroup> recipients =
							ctxt.db.pssUsers.findAllUsersForNotifications(null, null, receiveNotificationPermissions, null);

					AtomicBoolean serverErrorClearedEmail = new AtomicBoolean(false);
					AtomicBoolean serverErrorClearedSms = new AtomicBoolean(false);
					AtomicBoolean serverErrorClearedHttp = new AtomicBoolean(false);

					for (PssUserOrGroup recipient : recipients) {
						NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(
								SelfServiceLogic.TemplateType.STORAGE_WARNING,
								recipient.getEmail(),
								null, null, null);
						AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);
						sendEmail(message, recipient, recipientAuditUser, serverErrorClearedEmail,
								NotificationEvent.STORAGE_FULL,
								false);
						sendSms(message, recipient, recipientAuditUser, serverErrorClearedSms,
								NotificationEvent.STORAGE_FULL,
								false);
					}

					NotificationMessage message = new NotificationMessage();
					message.setContent(content);
					message.setSubject(String.format("%s : Storage threshold exceeded", createSystemName()));
					SendHttp.builder(NotificationEvent.STORAGE_FULL)
							.withSentHttp(serverErrorClearedHttp)
							.withMessage(message)
							.buildAndSendWith(this::sendHttp);

					checkAndClearSystemWarning(serverErrorClearedEmail, serverErrorClearedSms, serverErrorClearedHttp);
					ctxt.commit();
				} catch (Throwable e) {
					LOG.error(e, "Error occurred in storage full notification execute.");
				}
			});
		}
	}

	private void sendEmail(NotificationMessage message, PssUserOrGroup recipient, AuditUser recipientAuditUser,
						   AtomicBoolean serverErrorCleared, NotificationEvent messageType, boolean skipNotificationRequired) {

		// Held across the whole send, so updateEmailProperties waits until the send is done before
		// it shuts the service down.
		synchronized (emailUpdateLock) {
			if (emailEnabled) {
				// A recipient who has not opted in is not sent anything; an audit entry using the
				// SRV_UNAVAILABLE template records the skip instead.
				if (!skipNotificationRequired && !recipient.isEmailNotification()) {
					logic.auditLogic().logAudit(
							AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
							AuditTemplateType.NOTIFICATION_FAILED_EMAIL_SRV_UNAVAILABLE, recipient.getDisplayName());
				} else {
					message.setTo(recipient.getEmail());
					try {
						emailService.send(message);
						logic.auditLogic().logAudit(
								AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
								AuditTemplateType.NOTIFICATION_SENT_EMAIL, messageType, recipient.getUsername(), recipient.getEmail());
						// Success sets the flag; a failure that is not a server error leaves it as
						// it was, so only a server error can undo an earlier success in the same
						// batch.
						serverErrorCleared.set(true);
					} catch (NotificationException e) {
						LOG.error(e, "Error sending %s notification by email: User %s, Email %s", messageType, recipient.getUsername(), recipient.getEmail());
						logic.auditLogic().logAudit(
								AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
								AuditTemplateType.NOTIFICATION_FAILED_EMAIL, messageType, recipient.getUsername(), recipient.getEmail());
						// Only server-side failures raise a system warning; other failures, such
						// as a bad address, are only logged and audited.
						if (e.failureCause == NotificationException.NotificationFailureCause.SERVER_ERROR) {
							raiseSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR,
									EMAIL_SERVICE,
									UiBundle.Key.NotificationWarningEmailNotifyTitle,
									e.getMessage());
							serverErrorCleared.set(false);
						}
					}
				}
			}
		}
	}

	private void sendSms(NotificationMessage message, PssUserOrGroup recipient, AuditUser recipientAuditUser,
						 AtomicBoolean serverErrorCleared, NotificationEvent messageType, boolean skipNotificationRequired) {
		// Not synchronised, unlike email: the SMS service is never swapped at runtime, only
		// created during init and stopped at shutdown.
		if (smsEnabled) {
			// As with email, recipients without mobile notifications turned on are audited and
			// skipped unless the caller sets skipNotificationRequired.
			if (!skipNotificationRequired && !recipient.isMobileNotification()) {
				logic.auditLogic().logAudit(
						AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
						AuditTemplateType.NOTIFICATION_FAILED_SMS_SRV_UNAVAILABLE, recipient.getMobile());
			} else {
				message.setTo(recipient.getMobile());
				try {
					smsService.send(message);
					logic.auditLogic().logAudit(
							AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
							AuditTemplateType.NOTIFICATION_SENT_SMS, messageType, recipient.getUsername(), recipient.getMobile());
					serverErrorCleared.set(true);
				} catch (NotificationException e) {
					logic.auditLogic().logAudit(
							AuditEntryBuilder.createWithSystemSession().withAffectedUserOrGroup(recipientAuditUser),
							AuditTemplateType.NOTIFICATION_FAILED_SMS, messageType, recipient.getUsername(), recipient.getMobile());
					if (e.failureCause == NotificationException.NotificationFailureCause.SERVER_ERROR) {
						raiseSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR,
								SMS_SERVICE,
								UiBundle.Key.NotificationWarningSmsNotifyTitle,
								e.getMessage());
						serverErrorCleared.set(false);
					}
				}
			}
		}
	}

	private void sendHttp(SendHttp args) {
		// The short-circuit keeps httpService from being touched when HTTP is off, which includes
		// when it is null after a failed init. Nothing is built when no receiver listens for the
		// event.
		if (httpEnabled && httpService.hasReceiversForEvent(args.event())) {
			NotificationMessage notificationMessage = new NotificationMessage();
			notificationMessage.setEvent(args.event());

			// Add defaults
			notificationMessage.setTemplateValue("event", args.event().name);
			notificationMessage.setTemplateValue("now", DateUtil.getNow());
			notificationMessage.setTemplateValue("device", "");
			notificationMessage.setTemplateValue("operator", "");
			notificationMessage.setTemplateValue("stream", "");
			notificationMessage.setTemplateValue("message", args.message());

			notificationMessage.setTemplateValue("subject", args.subject());

			if (args.deviceController().isPresent()) {
				DeviceController dc = args.deviceController().get();
				notificationMessage.setTemplateValue("device", dc.getDid());
				// Without an assigned operator the default empty operator value is kept.
				if (dc.getAssignedOperator() != null) {
					notificationMessage.setTemplateValue("operator", dc.getAssignedOperator().getUsername());
				}

				// external_id is added only when it is present, so unlike the keys above it has no
				// empty default.
				if (dc.getExternalId() != null) {
					notificationMessage.setTemplateValue("external_id", dc.getExternalId());
				}

				// Stream start adds location, location link and stream link; stream stop adds only
				// location, because the links are no longer available then.
				if (NotificationEvent.STREAM_START.equals(args.event())) {
					notificationMessage.setTemplateValue("location", args.currentGeoLocation());
					notificationMessage.setTemplateValue("location_url", args.locationUrl());
					notificationMessage.setTemplateValue("stream", args.streamUrl());
				} else if (NotificationEvent.STREAM_STOP.equals(args.event())) {
					notificationMessage.setTemplateValue("location", args.currentGeoLocation());
				}
			} else if (args.user().isPresent()) {
				notificationMessage.setTemplateValue("operator", args.user().get().getUsername());
			}

			sendNotificationMessage(args, notificationMessage);
		}
	}

	/**
	 * The audit entry names the event but no affected user, because one HTTP message serves every
	 * receiver.
	 */
	private void sendNotificationMessage(SendHttp args, NotificationMessage notificationMessage) {
		try {
			httpService.send(notificationMessage);
			args.sentHttp().set(true);
		} catch (NotificationException e) {
			logic.auditLogic().logAudit(
					AuditEntryBuilder.createWithSystemSession(),
					AuditTemplateType.NOTIFICATION_FAILED_HTTP, args.event());
			if (e.failureCause == NotificationException.NotificationFailureCause.SERVER_ERROR) {
				raiseSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR,
						HTTP_SERVICE,
						UiBundle.Key.NotificationWarningHttpNotifyTitle,
						e.getMessage());
				args.sentHttp().set(false);
			}
		}
	}

	/**
	 * A separate, throwaway service is built from the given properties, so the running email
	 * service and its flags are not changed. Exceptions reach the caller, and the audit is written
	 * only after a successful send.
	 */
	public void testEmailProperties(EmailProperties emailProperties, String to)
			throws NotificationException, ScrambleKeyMissingException, KeyInvalidException {
		EmailMessageService testEmailService = emailServiceProvider.createEmailService(emailProperties);
		testEmailService.initialise();
		NotificationMessage message = new NotificationMessage(
				"This is a email properties test from " + Brand.getManagerName(),
				"Email properties test",
				to);
		testEmailService.send(message);
		logic.auditLogic().logAudit(
				AuditEntryBuilder.createWithSystemSession()
						.withAffectedUserOrGroup(AuditUser.SYSTEM_USER),
				AuditTemplateType.NOTIFICATION_SENT_EMAIL_TEST,
				NotificationEvent.TEST, to);
	}

	/**
	 * The operator is turned into text through string concatenation, so its string form is what
	 * appears in the subject.
	 */
	private String describeDevice(DeviceController deviceController) {
		// If the Device is assigned to a User, its owner,
		// use that description in the notification message
		if (deviceController.getAssignedOperator() != null)
			return "" + deviceController.getAssignedOperator();
		// Otherwise just use its display ID
		return deviceController.getDisplayId();
	}

	/**
	 * Later settings override earlier ones. Example: listen host "alpha" with an empty system name
	 * gives "alpha"; if the system name is "Control" as well, the result is "Control".
	 */
	public String createSystemName() {
		// Default product name
		String systemName = Brand.getProductName();
		// Use hostname if available
		if (!StringUtil.isEmpty(logic.getInitSettings().getWebserverListenHost())) {
			systemName = logic.getInitSettings().getWebserverListenHost();
		}
		// Use configured name if available
		if (!StringUtil.isEmpty(logic.getInitSettings().getNotificationSystemName())) {
			systemName = logic.getInitSettings().getNotificationSystemName();
		}

		return systemName;
	}

	/**
	 * A null flag means that channel was not attempted by the caller and is skipped.
	 */
	private void checkAndClearSystemWarning(AtomicBoolean sentEmail, AtomicBoolean sentSms, AtomicBoolean sentHttp) {
		if (sentEmail != null && sentEmail.get()) {
			clearSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, EMAIL_SERVICE);
		}
		if (sentSms != null && sentSms.get()) {
			clearSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, SMS_SERVICE);
		}
		if (sentHttp != null && sentHttp.get()) {
			clearSystemWarning(Warning.WarningCode.NOTIFICATION_SERVER_ERROR, HTTP_SERVICE);
		}
	}

	/**
	 * The warning is keyed by code and service name; the title key is turned into text only for
	 * the log line.
	 */
	protected void raiseSystemWarning(Warning.WarningCode warningCode, String serviceName, UiBundle.Key title, String description) {
		LOG.error("raiseSystemWarning: %s, %s, %s, %s",
				warningCode, serviceName, logic.getServerBundle().formatString(title), description);
		NotificationWarning failure = new NotificationWarning(warningCode, serviceName, title, description);
		logic.addWarning(failure);
	}

	protected void clearSystemWarning(Warning.WarningCode warningCode, String serviceName) {
		// Built with only code and service name, the same pair used when raising, and null title
		// and description.
		NotificationWarning failure = new NotificationWarning(warningCode, serviceName, null, null);
		logic.clearWarning(failure);
	}

	public MessageService getEmailService() {
		synchronized (emailUpdateLock) {
			return emailService;
		}
	}

	/**
	 * Creates the stats row on first use and commits, so later reads through
	 * getUserNotificationData have a row to use.
	 */
	public PssUserStats initialiseUserStats(PssUserOrGroup user) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(user);
			ctxt.commit();
			return stats;
		}
	}

	public MultiList<Long, Long> getUserNotificationData(PssUserStats stats, NotificationType type, int maxResults) {
		// A null stats gives an empty result without opening a database context.
		if (stats == null) {
			return new MultiList<>();
		}
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.pssUserStats.getUserNotificationData(stats, type, maxResults);
		}
	}

	public void clearNotification(PssUserOrGroup user, NotificationType type) {
		if (user == null) {
			return;
		}

		// Each case records now as the acknowledgement time for one notification type.
		// Notifications at or before that time are treated as seen.
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(user);
			Date now = DateUtil.getNow();

			switch (type) {
				case SHARED_VIDEO:
					stats.setLastVideoShareAckTime(now);
					break;
				case OWNER_VIDEO_CHANGED:
					stats.setLastVideoOwnerChangeTime(now);
					break;
				case SHARED_INCIDENT:
					stats.setLastIncidentShareAckTime(now);
					break;
				case OWNER_INCIDENT_CHANGED:
					stats.setLastIncidentOwnerChangeTime(now);
					break;
				case RECORDED_VIDEO_DOWNLOADED:
					stats.setLastVideoDownloadedAckTime(now);
					break;
				case COMPLETED_EXPORTS:
					stats.setLastExportAckTime(now);
					break;
				case FAILED_EXPORTS:
					stats.setLastExportErrorAckTime(now);
					break;
				case COMPLETED_IMPORTS:
					stats.setLastImportAckTime(now);
					break;
				case REDACT_READY:
					stats.setLastRedactionAckTime(now);
					break;
				case COMPLETED_REDACTION:
					stats.setLastRedactionChangeTime(now);
					break;
				case ERROR_REDACTION:
					stats.setLastRedactionErrorAckTime(now);
					break;
				default:
					// A type without a case here fails loudly with an Error, so a newly added
					// NotificationType needs its own case.
					throw new Error("Unknown notification type: " + type);
			}
			user.setStats(stats);
			// The cleared event fires only once the commit succeeds, so listeners never see a
			// clear that was rolled back.
			ctxt.onCommit(() -> listeners.fireNotificationCleared(user, type));
			ctxt.commit();
		}
	}

	/**
	 * Only scheduled report jobs notify. The handler lookup runs on the caller's thread, and the
	 * email sending runs on the executor.
	 */
	public void doReportCompleteNotificationIfRequired(ReportNotificationHandlerFactory handlerFactory, ReportJob reportJob) {
		if (!enabled || !reportJob.isScheduled()) {
			return;
		}
		try {
			ReportNotificationHandler handler = handlerFactory.get(logic, reportJob);
			if (handler != null) {
				if (handler.isReportForNotifications()) {
					notificationsExecutor.execute(() -> triggerReportNotifications(handler));
				}
			}
		} catch (ReportNotificationException e) {
			LOG.error(e, "Failure while processing a report for notifications");
		}
	}

	private void triggerReportNotifications(ReportNotificationHandler reportHandler) {
		// Recipient data is gathered before the context opens; only recipients with email turned
		// on and a non-empty address are emailed.
		Map<PssUserOrGroup, ReportNotificationTemplateFields> notificationsToSend = reportHandler.getDataForNotifications();
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			for (Map.Entry<PssUserOrGroup, ReportNotificationTemplateFields> entry : notificationsToSend.entrySet()) {
				if (entry.getKey().isEmailNotification() && !StringUtil.isEmpty(entry.getKey().getEmail())) {
					// Each recipient's failure is caught on its own, so one bad send does not stop
					// the rest, and the context still commits.
					try {
						sendReportEmailNotification(ctxt, entry.getKey(), entry.getKey().getEmail(), entry.getValue());
					} catch (Throwable t) {
						LOG.error(t, "Failed to send report email notification");
					}
				}
			}
			ctxt.commit();
		}
	}

	private void sendReportEmailNotification(PssHibernateThreadContext ctxt, PssUserOrGroup recipient, String email, ReportNotificationTemplateFields reportConfig) throws Throwable {
		NotificationMessage message = logic.selfServiceLogic().getNotificationMessage(
				SelfServiceLogic.TemplateType.REPORT,
				email, recipient, null, reportConfig);
		AuditUser recipientAuditUser = ctxt.db.auditUsers.findOrCreate(recipient, null);
		// The fresh flag is thrown away afterwards, so report emails never clear an email
		// server-error warning.
		sendEmail(message, recipient, recipientAuditUser, new AtomicBoolean(false), NotificationEvent.REPORT, false);
	}

	/**
	 * Public and safe to call again: each channel starts only if its grid setting is on and its
	 * service has not been created yet.
	 */
	public void initServicesForGrid() {
		LOG.info("Initialising notification services...");

		if (logic.gridLogic().isGridWorkerSmsNotificationsEnabled() && this.smsService == null) {
			initSmsService();
		}

		if (logic.gridLogic().isGridWorkerEmailNotificationsEnabled() && this.emailService == null) {
			initEmailService();
			// Grid workers that send email register the configuration listener here so email
			// settings changes reach this node too.
			initialiseConfigChangeListener();
		}

		if (logic.gridLogic().isGridWorkerHttpNotificationsEnabled() && this.httpService == null) {
			initHttpService();
		}
	}
}
