/*
 * Immutable bundle of the data for an HTTP notification about one event, produced by a builder. An
 * absent device or user becomes an empty Optional, text fields default to empty strings, and a
 * geolocation is rendered as "lat, lng" or as "-". The AtomicBoolean is passed by reference, so a
 * consumer that sets it changes the flag seen by whoever supplied it. build is private, so
 * buildAndSendWith is the only way to get a record out of the builder.
 */
package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.notification.NotificationLogic.NotificationEvent;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public record SendHttp(NotificationEvent event,
					   AtomicBoolean sentHttp,
					   Optional<DeviceController> deviceController,
					   Optional<PssUserOrGroup> user,
					   String subject,
					   String message,
					   String streamUrl,
					   String locationUrl,
					   String currentGeoLocation) {

	static Builder builder(NotificationEvent forEvent) {
		return new Builder(forEvent);
	}

	static class Builder {
		private final NotificationEvent event;
		/**
		 * Defaults to a fresh false flag that nobody else holds, unless withSentHttp supplies a
		 * shared one.
		 */
		private AtomicBoolean sentHttp = new AtomicBoolean(false);
		private DeviceController deviceController = null;
		private PssUserOrGroup user = null;
		private String subject = "";
		private String message = "";
		private String streamUrl = "";
		private String locationUrl = "";
		private GeoFixEntryAdto currentGeoLocation = null;

		private Builder(NotificationEvent event) {
			this.event = event;
		}

		public Builder withSentHttp(AtomicBoolean sentHttp) {
			this.sentHttp = sentHttp;
			return this;
		}

		public Builder withDeviceController(DeviceController deviceController) {
			this.deviceController = deviceController;
			return this;
		}

		public Builder withUser(PssUserOrGroup user) {
			this.user = user;
			return this;
		}

		/**
		 * Overwrites both subject and message, so a later withSubject call wins over the message's
		 * subject and an earlier one is lost.
		 */
		public Builder withMessage(NotificationMessage message) {
			this.subject = message.getSubject();
			this.message = message.getContent();
			return this;
		}

		public Builder withSubject(String subject) {
			this.subject = subject;
			return this;
		}

		public Builder withStreamUrl(String streamUrl) {
			this.streamUrl = streamUrl;
			return this;
		}

		public Builder withLocationUrl(String locationUrl) {
			this.locationUrl = locationUrl;
			return this;
		}

		public Builder withCurrentGeoLocation(GeoFixEntryAdto currentGeoLocation) {
			this.currentGeoLocation = currentGeoLocation;
			return this;
		}

		private SendHttp build() {
			return new SendHttp(event,
								sentHttp,
								Optional.ofNullable(deviceController),
								Optional.ofNullable(user),
								subject,
								message,
								streamUrl,
								locationUrl,
								currentGeoLocation != null ? currentGeoLocation.lat + ", " + currentGeoLocation.lng : "-");
		}

		public void buildAndSendWith(Consumer<SendHttp> sendHttp) {
			sendHttp.accept(build());
		}
	}
}
