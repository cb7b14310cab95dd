/*
 * Keeps a per-device table of named GPIO inputs. It turns each reported level into rising or
 * falling event-log entries and an alert level, then pushes a sorted status list and that alert
 * level to the DeviceController. gpiosUpdated resets the alert level and feeds every reported
 * input, plus a synthetic "recording" input, through GpioState.setGpio, which raises the shared
 * alertLevel to the highest level a high input's rule asks for. It then blanks and drops inputs
 * that were not reported, pushes statuses only if a visible status changed, and pushes the alert
 * level only if it differs from its value at the start. dispose fires disconnect events and clears
 * the device's statuses.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.tvm.DeviceGpioInterpretationRules;
import com.albenex.pss.manager.webserver.api.dto.DeviceGpioAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class DeviceGpioStateHandler {
  private DeviceGpioInterpretationRules rules;
  private DeviceController device;
  /**
   * Keyed by reported name. Entries are created lazily and their rule is looked up once, at
   * creation; entries whose rule is null stay in the map but ignore every update.
   */
  private HashMap<String, GpioState> gpiosByName = new HashMap<String, GpioState>();
  private DeviceAlertLevel alertLevel = DeviceAlertLevel.NONE;


  public DeviceGpioStateHandler(DeviceController device,
      DeviceGpioInterpretationRules rules) {
    this.device = device;
    this.rules = rules;
  }



  public void gpiosUpdated(boolean recording, List<ExternalAgentGpioStatus> reportedGpios)  {
    HashSet<GpioState> processed = new HashSet<>();
    DeviceAlertLevel oldAlertLevel = alertLevel;
    // Reset so the level is rebuilt from scratch on each update; an input that is no longer high
    // stops contributing.
    alertLevel = DeviceAlertLevel.NONE;

    boolean reportedStateChanged = false;

    if (reportedGpios != null) {
      for (ExternalAgentGpioStatus gs : reportedGpios) {
        GpioState state = gpiosByName.computeIfAbsent(gs.name, (n) -> new GpioState(n, rules.getRule(n)));
        reportedStateChanged |= state.setGpio(gs.level);
        processed.add(state);
      }
    }
    // The recording flag is handled as a boolean input so rules can attach events and statuses to
    // it.
    GpioState recordingState = gpiosByName.computeIfAbsent("recording", (n) -> new GpioState(n, rules.getRule(n)));
    reportedStateChanged |= recordingState.setGpio(recording);
    processed.add(recordingState);

    // See if any GPIOs existed previously that should now not exist - set them to "no value"
    if (processed.size() != gpiosByName.size()) {
      // The sizes differ only when an earlier entry was not reported this time. setNoValue may
      // fire a falling event before retainAll, acting through the values view, removes that entry
      // from the map.
      for (GpioState state : gpiosByName.values()) {
        if (!processed.contains(state)) {
          reportedStateChanged |= state.setNoValue();
        }
      }
      gpiosByName.values().retainAll(processed);
    }

    if (reportedStateChanged) {
      device.setGpioStates(buildGpioStates());
    }
    if (oldAlertLevel != alertLevel) {
      device.setAlertLevel(alertLevel);
    }
  }

  /**
   * Only inputs whose rule has status details are listed, ordered by the rule's order and then by
   * name; an empty list is returned as null.
   */
  private List<DeviceGpioAdto> buildGpioStates() {
    List<DeviceGpioAdto> result = gpiosByName.values().stream()
      .filter(v -> v.rule!=null && v.rule.statusDetails!=null)
      .sorted((r1,r2) -> {
        int c = Integer.compare(r1.rule.statusDetails.order, r2.rule.statusDetails.order);
        if (c==0) {
          c = r1.statusName.compareTo(r2.statusName);
        }
        return c;
      })
      .map(GpioState::buildStatusAdto)
      .collect(Collectors.toList());
    return result.isEmpty()? null : result;
  }



  /**
   * Fires disconnect events for inputs that were high, then clears the alert level and the status
   * list on the device.
   */
  public void dispose() {
    for (GpioState state : gpiosByName.values()) {
      state.deviceGone();
    }
    if (alertLevel != DeviceAlertLevel.NONE) {
      device.setAlertLevel(DeviceAlertLevel.NONE);
    }
    device.setGpioStates(null);
  }



  private class GpioState {
    DeviceGpioInterpretationRules.DeviceGpioInterpretationRule rule;
    String statusName;
    Object value;
    boolean isNew = true;

    public GpioState(String sensorName, DeviceGpioInterpretationRules.DeviceGpioInterpretationRule rule) {
      this.rule = rule;
      // The rule's status name is used unless it is missing or "$", which means the sensor's own
      // name.
      this.statusName = (rule==null || rule.statusDetails==null || "$".equals(rule.statusDetails.name)) ?
          sensorName : rule.statusDetails.name;
    }


    /**
     * Events fire only when the value changes. A truthy new value fires rising, even when it
     * replaces another truthy string, and truthy to falsy fires falling. Example: null to "ERR" is
     * rising, "ERR" to "E2" is rising again, and "E2" to "" is falling.
     */
    public boolean setGpio(Object newValue)  {
      if (rule==null) { return false; }
      boolean result = false;
      boolean valueChanged = !ObjectUtil.areEqual(value, newValue);
      boolean truthy = isTruthy(newValue);

      if (valueChanged) {
        boolean wasTruthy = isTruthy(value);
        // Stored before fireEvent so any "%s" in the event text shows the new value.
        value = newValue;
        if (truthy) {
          fireEvent(rule.risingEvent);
        } else if (wasTruthy) {
          fireEvent(rule.fallingEvent);
        }
      }
      if ((valueChanged || isNew) && rule.statusDetails != null) {
        result = true;
      }
      // Applied even when the value is unchanged, because gpiosUpdated resets alertLevel before
      // every pass.
      if (truthy && rule.highAlertLevel != null) {
        if (rule.highAlertLevel.ordinal() > alertLevel.ordinal()) {
          alertLevel = rule.highAlertLevel;
        }
      }
      return result;
    }

    /**
     * Returns true whenever the rule has status details, so a vanished input always triggers a
     * rebuild of the status list.
     */
    public boolean setNoValue() {
      if (rule==null) { return false; }
      setGpio((Boolean)false);
      return rule.statusDetails != null;
    }



    public void deviceGone() {
      if (rule==null) { return ; }
      if (isTruthy(value) && rule.disconnectedFallingEvent != null) {
        fireEvent(rule.disconnectedFallingEvent);
      }
    }


    private void fireEvent(DeviceGpioInterpretationRules.DeviceGpioEventDetails eventDetails) {
      if (eventDetails != null) {
        String str = eventDetails.text;
        if (str.indexOf("%s") != -1) {
          str = str.replace("%s", ""+value);
        }
        device.getLogic().tvmLogic().getEventLog().addEvent(device, eventDetails.severity, str);
      }
    }


    public DeviceGpioAdto buildStatusAdto() {
      DeviceGpioAdto adto = new DeviceGpioAdto();
      adto.description = statusName;
      // Booleans and falsy values map to the rule's high or low label, while a non-empty string is
      // shown as it is. Example: true gives highState, "" gives lowState, "ERR" gives "ERR".
      if (value instanceof Boolean || !isTruthy(value)) {
        adto.state = (value instanceof Boolean && ((Boolean)value)) ? rule.statusDetails.highState : rule.statusDetails.lowState;
      } else {
        adto.state = value.toString();
      }
      adto.severity = isTruthy(value) ? rule.statusDetails.highSeverity : rule.statusDetails.lowSeverity;
      return adto;
    }

    /**
     * Only Boolean true and strings that pass StringUtil.isNotEmpty count as high; every other
     * type counts as low.
     */
    private boolean isTruthy(Object val) {
      if (val==null) {
        return false;
      } else if (val instanceof Boolean) {
        return (Boolean)val;
      } else if (val instanceof String) {
        return StringUtil.isNotEmpty((String)val);
      }
      return false;
    }

  }

}
