/*
 * Reads the battery audit settings: voltage thresholds, and durations converted from minutes to
 * seconds when the util is built. It also parses a temperature table from a comma-separated list
 * of temp=value pairs. temperatureChargeConsumptionCoefficient interpolates linearly within that
 * table and returns 0.0001 outside it or when no table exists. The two ratio methods cache a
 * result per device type on first use, while the per-type second getters read settings on every
 * call.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.SortedList;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BatteryAuditUtil {
    private final int minDischargeVoltage;
    private final int dischargeTimeSeconds;
    private final int minDroopVoltage;
    private final int droopTimeSeconds;
    private final int maxCapacityReportTimeSeconds;

    /**
     * Null when the setting has fewer than two comma-separated entries; otherwise a SortedList
     * ordered by temp, which the bracket search in temperatureChargeConsumptionCoefficient depends
     * on.
     */
    private List<Func> funcs;
    private double minFuncTemp;
    private double maxFuncTemp;

    private final Map<AuditDeviceType, Double> timeRatios = new EnumMap<>(AuditDeviceType.class);
    private final Map<AuditDeviceType, Double> shutdownRatios = new EnumMap<>(AuditDeviceType.class);

    private InitSettings settings;

    public BatteryAuditUtil(InitSettings settings) {
        this.settings = settings;
        minDischargeVoltage = settings.getChargeLogMinDischargeVoltage();
        dischargeTimeSeconds = settings.getChargeLogDischargeTime() * 60;
        minDroopVoltage = settings.getChargeLogMinDroopVoltage();
        droopTimeSeconds = settings.getChargeLogDroopTime() * 60;
        maxCapacityReportTimeSeconds = settings.getChargeLogMaxCapacityReportTime() * 60;

        initFunc(settings.getChargeLogTemperatureFunc());
    }

    private void initFunc(String chargeLogTemperatureFunc) {
        // Both start at the int extremes, so the first parsed point sets both; with no table they
        // stay inverted and every temperature counts as out of range.
        minFuncTemp = Integer.MAX_VALUE;
        maxFuncTemp = Integer.MIN_VALUE;

        String[] funcDefs = chargeLogTemperatureFunc.split(",");
        // A single entry such as "20=1.0" is ignored, leaving funcs null.
        if (funcDefs.length > 1) {
            funcs = new SortedList<>(Comparator.comparingDouble(o -> o.temp));
            for (String func : funcDefs) {
                String[] parts = func.split("=");

                // Each entry must split on "=" into exactly two parts; one malformed entry rejects
                // the whole setting, and a non-numeric part throws NumberFormatException from
                // parseDouble.
                if (parts.length != 2) {
                    throw new IllegalArgumentException("Invalid temperature function format : " + chargeLogTemperatureFunc);
                }

                Func f = new Func(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                if (f.temp < minFuncTemp) {
                    minFuncTemp = f.temp;
                }

                if (f.temp > maxFuncTemp) {
                    maxFuncTemp = f.temp;
                }

                funcs.add(f);
            }
        }
    }

    public class Func {
        public double temp;
        public double value;

        public Func(double temp, double value) {
            this.temp = temp;
            this.value = value;
        }
    }

    /**
     * Both times are multiplied by 60, which cancels out: record 60 and standby 240 give 0.25. The
     * division is done in double, so a standby time of 0 yields Infinity or NaN, not an exception.
     */
    public double timeRatio(AuditDeviceType deviceType) {
        // ratio = recordTime / standbyTime
        return timeRatios.computeIfAbsent(deviceType,
                (k) -> (double) (settings.getChargeLogRecordTime(deviceType) * 60)
                        / (settings.getChargeLogStandbyTime(deviceType) * 60)
        );
    }

    /**
     * Same caching and arithmetic as timeRatio, but divided by shutdown time.
     */
    public double shutdownRatio(AuditDeviceType deviceType) {
        // ratio = recordTime / shutdownTime
        return shutdownRatios.computeIfAbsent(deviceType,
                (k) -> (double) (settings.getChargeLogRecordTime(deviceType) * 60)
                        / (settings.getChargeLogShutdownTime(deviceType) * 60)
        );
    }

    public List<Func> funcs() {
        return funcs;
    }

    /**
     * With the table 0=1.0,20=2.0 and a temperature of 5: min is the last index whose temp is at
     * or below 5, which is 0; max is the first index whose temp is at or above 5, which is 1. That
     * gives mu 0.25 and the result 1.25. At exactly 20, min and max are both 1, so 2.0 is
     * returned.
     */
    public double temperatureChargeConsumptionCoefficient(double temperature) {
        if (temperature < minFuncTemp || temperature > maxFuncTemp || funcs == null) return 0.0001;
        int min = 0;
        int max = funcs.size() - 1;
        // find nearest 2 temps
        for (int i = 0; i < funcs.size(); i++) {
            if (temperature >= funcs.get(i).temp) {
                min = i;
            }
            if (max == funcs.size() - 1 && temperature <= funcs.get(i).temp) {
                max = i;
            }
        }
        if (min == max) {
            return funcs.get(min).value;
        }
        double minTemp = funcs.get(min).temp;
        double maxTemp = funcs.get(max).temp;
        // Duplicate temps in the table can bracket a value with two equal temps, and this guard
        // returns 0.0001 there instead of dividing by zero.
        if (minTemp == maxTemp) {
            return 0.0001;
        }
        double mu = (temperature - minTemp) / (maxTemp - minTemp);
        return funcs.get(min).value * (1 - mu) + funcs.get(max).value * mu;
    }

    /**
     * These getters, unlike the ratio methods, re-read settings on every call.
     */
    public int getStandbyTimeSeconds(AuditDeviceType deviceType) {
        return settings.getChargeLogStandbyTime(deviceType) * 60;
    }

    public int getRecordTimeSeconds(AuditDeviceType deviceType) {
        return settings.getChargeLogRecordTime(deviceType) * 60;
    }

    public int getShutdownTimeSeconds(AuditDeviceType deviceType) {
        return settings.getChargeLogShutdownTime(deviceType) * 60;
    }

    public int getMinDischargeVoltage() {
        return minDischargeVoltage;
    }

    public int getDischargeTimeSeconds() {
        return dischargeTimeSeconds;
    }

    public int getMinDroopVoltage() {
        return minDroopVoltage;
    }

    public int getDroopTimeSeconds() {
        return droopTimeSeconds;
    }

    public int getMaxCapacityReportTimeSeconds() {
        return maxCapacityReportTimeSeconds;
    }

}
