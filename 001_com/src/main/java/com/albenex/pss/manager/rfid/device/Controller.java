/*
 * Empty marker interface that bounds RfidReaderController's type parameter.
 */
package com.albenex.pss.manager.rfid.device;

public interface Controller {
}
