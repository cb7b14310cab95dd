/*
 * Turns comma-separated rule strings from the init settings into an ordered list of rules, then
 * finds the first rule whose pattern matches a GPIO name. configure drops all current rules and
 * resets the status order counter. It then splits each string, pads it to ten fields and parses
 * the pattern, severities and alert level before createRule fills in the status and event details
 * with defaults. A malformed string is logged and skipped, so the remaining strings still load.
 * Rules are searched in configuration order, so when two patterns both match a name, the earlier
 * one wins.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceAlertLevel;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DeviceGpioInterpretationRules
{
    private static final Log LOG = Log.makeLog();

    public static final String RECORDING = "recording";

    /**
     * Order number for the next rule that defines a status. Only rules with a status name use it,
     * so specs A (status), B (none) and C (status) get orders 1 and 2.
     */
    private int nextOrder = 1;
    /**
     * Kept in configuration order, which is the order getRule tries them.
     */
    private ArrayList<DeviceGpioInterpretationRule> rules = new ArrayList<>();

    public static class DeviceGpioEventDetails
    {
        public TvmEventSeverity severity;
        public String text;
    }

    public static class DeviceStatusDetails
    {
        public int order;
        public String name;
        public String highState;
        public TvmEventSeverity highSeverity;
        public String lowState;
        public TvmEventSeverity lowSeverity;
    }

    /**
     * Any part whose field was blank in the spec stays null.
     */
    public static class DeviceGpioInterpretationRule
    {
        public Pattern gpioPattern;
        public DeviceStatusDetails statusDetails;
        public DeviceGpioEventDetails risingEvent;
        public DeviceGpioEventDetails fallingEvent;
        public DeviceGpioEventDetails disconnectedFallingEvent;

        public DeviceAlertLevel highAlertLevel;
    }


    public DeviceGpioInterpretationRules(InitSettings initSettings)
    {
        configure(initSettings.getTvmAlertConfig());
    }

    /**
     * matches() needs the whole name to fit the pattern, ignoring case. The pattern "in.*" matches
     * "Input1" but not "GPIO_in1". Returns null when no rule matches.
     */
    public DeviceGpioInterpretationRule getRule(String gpioName)
    {
        for(DeviceGpioInterpretationRule rule : rules)
        {
            if(rule.gpioPattern.matcher(gpioName).matches())
            {
                return rule;
            }
        }

        return null;
    }

    /**
     * Replaces the whole rule set. Invalid entries are dropped without stopping the rest.
     */
    public void configure(List<String> config)
    {
        rules.clear();
        nextOrder = 1;

        for(String ic : config)
        {
            processRuleString(ic);
        }
    }

    private void processRuleString(String ic)
    {
        // split drops trailing empty fields, so "door,Door" yields two elements and the other
        // eight stay null after the copy. A field can never contain a comma.
        String[] bitSplit = ic.split(",");

        try
        {
            // pad the result into 10 elements to avoid null checks
            String[] bits = new String[10];
            // Fields after the tenth are ignored.
            System.arraycopy(bitSplit, 0, bits, 0, Math.min(bitSplit.length, bits.length));

            // The pattern is the only required field. Without it the entry goes to the catch below
            // and is skipped.
            if(StringUtil.isEmpty(bits[0]))
            {
                throw new IOException("Invalid 'pattern'");
            }

            // The pattern field is not trimmed, so its spaces are part of the regex. The status
            // name and the rising, falling and disconnected texts are trimmed to null, so blank
            // means absent, while the high and low state texts are passed as given. A bad severity
            // or alert name throws here and abandons the whole entry.
            createRule(Pattern.compile(bits[0], Pattern.CASE_INSENSITIVE),
                StringUtil.trimToNull(bits[1]), bits[2], severityOf(bits[3]), bits[4],
                StringUtil.trimToNull(bits[5]), severityOf(bits[6]),
                StringUtil.trimToNull(bits[7]), StringUtil.trimToNull(bits[8]),
                alertLevelOf(bits[9]));
        }
        catch(IOException | PatternSyntaxException e)
        {
            // Logs the rejected string and carries on. Nothing is rethrown to configure.
            LOG.error(e, "Ignoring invalid tvm alert specification '%s'; expected "
                + "expected 'pattern,statusname,statushigh,statusseverity,statuslow,risingevent,eventseverity,"
                + "fallingevent,disconnectedevent,alert'", ic);
        }
    }

    /**
     * An empty field gives null, which createRule later turns into INFO. Other text is upper-cased
     * and looked up by name, so "alert" gives ALERT. The text is not trimmed, so " alert" fails,
     * and an unknown name becomes an IOException listing the valid values.
     */
    private TvmEventSeverity severityOf(String s) throws IOException
    {
        try
        {
            return StringUtil.isEmpty(s) ? null : TvmEventSeverity.valueOf(s.toUpperCase());
        }
        catch(IllegalArgumentException e)
        {
            throw new IOException("Invalid severity expected one of  " + StringUtil.cList(TvmEventSeverity.values()));
        }
    }

    /**
     * Same parsing as severityOf, but against DeviceAlertLevel. A blank field leaves the rule
     * without an alert level.
     */
    private DeviceAlertLevel alertLevelOf(String s) throws IOException
    {
        try
        {
            return StringUtil.isEmpty(s) ? null : DeviceAlertLevel.valueOf(s.toUpperCase());
        }
        catch(IllegalArgumentException e)
        {
            throw new IOException("Invalid severity expected one of  " + StringUtil.cList(DeviceAlertLevel.values()));
        }
    }

    private void createRule(Pattern pattern,
        String statusName, String statusHigh, TvmEventSeverity statusHighSeverity, String statusLow,
        String risingEvent,
        TvmEventSeverity risingSeverity,
         String fallingEvent, String disconnectedEvent,
        DeviceAlertLevel alertLevel)
    {
        DeviceGpioInterpretationRule r = new DeviceGpioInterpretationRule();
        r.gpioPattern = pattern;

        // A status exists only when a name is given. A missing high state defaults to "active", a
        // missing low state to "inactive" and a missing high severity to INFO. Low severity is
        // always INFO.
        if(statusName != null)
        {
            DeviceStatusDetails s = new DeviceStatusDetails();
            // The counter advances only for rules that have a status.
            s.order = nextOrder++;
            s.name = statusName;
            s.highState = StringUtil.defaultIfEmpty(statusHigh, "active");
            s.highSeverity = statusHighSeverity == null ? TvmEventSeverity.INFO : statusHighSeverity;
            s.lowState = StringUtil.defaultIfEmpty(statusLow, "inactive");
            s.lowSeverity = TvmEventSeverity.INFO;
            r.statusDetails = s;
        }

        // The rising event takes the severity from the spec, or INFO when it is blank.
        if(risingEvent != null)
        {
            DeviceGpioEventDetails e = new DeviceGpioEventDetails();
            e.severity = risingSeverity == null ? TvmEventSeverity.INFO : risingSeverity;
            e.text = risingEvent;
            r.risingEvent = e;
        }

        // The spec has no severity field for the falling and disconnected events, so both are
        // always INFO.
        if(fallingEvent != null)
        {
            DeviceGpioEventDetails e = new DeviceGpioEventDetails();
            e.severity = TvmEventSeverity.INFO;
            e.text = fallingEvent;
            r.fallingEvent = e;
        }

        if(disconnectedEvent != null)
        {
            DeviceGpioEventDetails e = new DeviceGpioEventDetails();
            e.severity = TvmEventSeverity.INFO;
            e.text = disconnectedEvent;
            r.disconnectedFallingEvent = e;
        }

        // Null when the alert field was blank.
        r.highAlertLevel = alertLevel;

        // Appending keeps first-match lookup in configuration order.
        rules.add(r);
    }

}
