/*
 * Static helpers for building and reading ONVIF SOAP message parts: XML durations and dateTimes,
 * ItemList and IntRange values, SOAP faults that carry ONVIF error subcodes, and a PullMessages
 * timeout that did not bind to its typed field. One DatatypeFactory is created in the static
 * initializer and shared, and every use of it is wrapped in a synchronized block on that object.
 * Parsed durations go through durationToTime, which resolves them to milliseconds counted from a
 * given start instant.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.util.StringUtil;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapFault;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.ItemList;
import org.w3c.dom.Node;

public class Onvif {

    public static final String NS_ONVIF_ERROR  = "http://www.onvif.org/ver10/error";
    public static final String NS_ADDRESSING   = "http://www.w3.org/2005/08/addressing";

    /**
     * Shared by every helper in this class, and each access locks on this object.
     */
    private static final DatatypeFactory datatypeFactory;
    static {
        try {
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // Throwing an Error here aborts class initialization, so no method of this class can
            // be used.
            throw new Error("Cannot instantiate datatypeFactory, which of course can't happen.");
        }
    }

    /**
     * Null or empty text returns null instead of being passed to newDuration. Malformed non-empty
     * text still throws IllegalArgumentException. For example, "PT10S" yields a ten-second
     * Duration.
     */
    public static Duration parseDuration(String text) {
        synchronized (datatypeFactory) {
            return (!StringUtil.isEmpty(text) ? datatypeFactory.newDuration(text) : null);
        }
    }

    /**
     * A missing duration gives defaultIfNull. Otherwise the result is milliseconds measured from
     * startTime, e.g. "PT1M" gives 60000.
     */
    public static long parseDurationMillis(String durStr, Instant startTime, long defaultIfNull) {
        Duration dur = parseDuration(durStr);
        return (dur == null ? defaultIfNull : durationToTime(dur, startTime));
    }

    /**
     * A null element and an element with a null value both fall back to defaultIfNull.
     */
    public static long parseDurationMillis(JAXBElement<String> durEl, Instant startTime, long defaultIfNull) {
        return parseDurationMillis((durEl == null ? null : durEl.getValue()), startTime, defaultIfNull);
    }

    /**
     * The start date matters because months and years vary in length: Duration.getTimeInMillis
     * adds the duration to that date and returns the difference. So "P1M" from January 1 is 31
     * days (2678400000 ms), while from February 1 of a non-leap year it is 28 days.
     */
    public static long durationToTime(Duration dur, Instant startTime) {
        return dur.getTimeInMillis(Date.from(startTime));
    }

    /**
     * Month and year components are measured from the epoch.
     */
    public static long durationToTime(Duration dur) {
        return durationToTime(dur, Instant.EPOCH);
    }

    public static XMLGregorianCalendar toGregorianCalendar(Instant instant) {
        return toGregorianCalendar(instant, true);
    }

    public static XMLGregorianCalendar toGregorianCalendar(Instant instant, boolean includeMillis) {
        return toGregorianCalendar(instant.toEpochMilli(), includeMillis);
    }

    /**
     * A new GregorianCalendar uses the JVM default time zone, so the XML value carries that zone's
     * offset.
     */
    public static XMLGregorianCalendar toGregorianCalendar(long time, boolean includeMillis) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(time);

        XMLGregorianCalendar xcal;
        synchronized (datatypeFactory) {
            xcal = datatypeFactory.newXMLGregorianCalendar(cal);
            if (!includeMillis) {
                // Marking the millisecond field undefined drops fractional seconds from the
                // output, so 12:00:05.250 is written as 12:00:05.
                xcal.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
            }
        }
        return xcal;

    }

    public static ItemList makeItemList(String name, Object value) {
        ItemList iList = new ItemList();
        addSimpleItem(iList, name, value);
        return iList;
    }

    public static ItemList.SimpleItem addSimpleItem(ItemList itemList, String name, Object value) {
        ItemList.SimpleItem si = new ItemList.SimpleItem();
        si.setName(name);
        // The value is converted by string concatenation, so null becomes "null" and a Boolean
        // becomes "true" or "false".
        si.setValue("" + value);

        // With a null list the item is built and returned without being stored anywhere.
        if (itemList != null) {
            itemList.getSimpleItem().add(si);
        }

        return si;
    }

    /**
     * No check is made that min is not greater than max.
     */
    public static IntRange intRange(int min, int max) {
        IntRange ir = new IntRange();
        ir.setMin(min);
        ir.setMax(max);
        return ir;
    }

    public static SoapFault onvifFaultConfigModifyInvalidArg() {
        return onvifFaultInvalidArg("ConfigModify");
    }

    public static SoapFault onvifFaultInvalidArg(String subError) {
        return onvifFault("InvalidArgVal", subError, true);
    }

    public static SoapFault onvifFaultNotSupported(String subError) {
        return onvifFault("ActionNotSupported", subError, false);
    }

    public static SoapFault onvifFaultUnauthorized() {
        return onvifFault("Unauthorized", "401", false);
    }

    /**
     * Client errors get "Sender" and the SOAP client fault code, and all others get "Receiver" and
     * the server code. For example, onvifFaultUnauthorized produces the message
     * "Receiver/Unauthorized/401". Subcodes in the ONVIF error namespace are added in order: err
     * first, then subError.
     */
    public static SoapFault onvifFault(String err, String subError, boolean isClientError) {
        String target = isClientError ? "Sender" : "Receiver";

        QName faultCode = isClientError ? SoapFault.FAULT_CODE_CLIENT : SoapFault.FAULT_CODE_SERVER;

        SoapFault fault = new SoapFault(target + "/" + err + "/" + subError, faultCode);

        fault.addSubCode(new QName(NS_ONVIF_ERROR, err));
        fault.addSubCode(new QName(NS_ONVIF_ERROR, subError));

        return fault;
    }

    /**
     * Reflection handles are looked up from the class of the first matching element and reused on
     * every later call.
     */
    private static Method elementNSImplGetLocalName;
    private static Method elementNSImplGetFirstChild;

    /**
     * Returns the typed timeout when it was bound. Otherwise it scans the any-content for a DOM
     * element whose local name is Timeout and parses the text of that element's first child. Null
     * parameters, or no matching element, return null.
     */
    public static Duration durationFromPullMessages(PullMessages parameters) {
        Duration tmpTimeout = (parameters != null ? parameters.getTimeout() : null);
        if (tmpTimeout == null && parameters != null) {
            for (Object elementObj : parameters.getAny()) {
                // a Timeout left as a raw DOM element is read via reflection
                if (elementObj.getClass().getName().endsWith("ElementNSImpl")) {
                    // Any exception from reflection or parsing is swallowed, and the loop goes on
                    // to the next element.
                    try {
                        if (elementNSImplGetLocalName == null) {
                            elementNSImplGetLocalName = elementObj.getClass().getMethod("getLocalName");
                        }
                        if ("Timeout".equals(elementNSImplGetLocalName.invoke(elementObj))) {
                            if (elementNSImplGetFirstChild == null) {
                                elementNSImplGetFirstChild = elementObj.getClass().getMethod("getFirstChild");
                            }

                            Node node = (Node) elementNSImplGetFirstChild.invoke(elementObj);
                            String text = node.getTextContent();
                            // The scan stops at the first Timeout element whose child has text,
                            // even if that text parses to null.
                            if (text != null) {
                                tmpTimeout = Onvif.parseDuration(text);
                                break;
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        }

        return tmpTimeout;
    }
}
