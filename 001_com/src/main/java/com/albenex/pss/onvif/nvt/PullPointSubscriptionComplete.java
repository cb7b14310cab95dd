/*
 * Joins the ONVIF pull-point subscription port and the WS-BaseNotification subscription manager
 * into one interface that adds no methods.
 */
package com.albenex.pss.onvif.nvt;

import org.oasis_open.docs.wsn.bw_2.SubscriptionManager;
import org.onvif.ver10.events.wsdl.PullPointSubscription;

public interface PullPointSubscriptionComplete extends PullPointSubscription,
		SubscriptionManager {

}
