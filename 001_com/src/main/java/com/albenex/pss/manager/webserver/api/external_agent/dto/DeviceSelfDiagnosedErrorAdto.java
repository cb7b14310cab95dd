/*
 * Describes an error a device diagnosed in itself as a code, a key and a list of text arguments.
 * The factory methods fix the code to BAD_BATTERY_CODE or SELF_TEST_FAIL and take the key either
 * as text or as the name of a BadBatteryId constant. Equality, hashing and toString all read the
 * arguments through getErrorArgs, so a missing list counts the same as an empty one.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.BatteryStatusEvent;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class DeviceSelfDiagnosedErrorAdto implements Serializable
{
	public static final String BAD_BATTERY_CODE = "BadBattery";
	public static final String SELF_TEST_FAIL = "SELF_TEST_FAIL";
	private String errorCode;
	private String errorKey;
	private List<String> errorArgs;

	/**
	 * Leaves every field null, so getErrorArgs has to cope with a null list.
	 */
	protected DeviceSelfDiagnosedErrorAdto()
	{
	}

	public DeviceSelfDiagnosedErrorAdto(final String errorCode, final String errorKey, final String... errorArgs)
	{
		this.errorCode = errorCode;
		this.errorKey = errorKey;
		// List.of copies the varargs into an unmodifiable list and throws NullPointerException if
		// the array or any argument is null.
		this.errorArgs = List.of(errorArgs);
	}

	public static final DeviceSelfDiagnosedErrorAdto badBattery(final BatteryStatusEvent.BadBatteryId batteryErrorCode, final String... args)
	{
		return new DeviceSelfDiagnosedErrorAdto(BAD_BATTERY_CODE, batteryErrorCode.name(), args);
	}

	public static final DeviceSelfDiagnosedErrorAdto badBattery(final String batteryErrorCode, final String... args)
	{
		return new DeviceSelfDiagnosedErrorAdto(BAD_BATTERY_CODE, batteryErrorCode, args);
	}

	public static final DeviceSelfDiagnosedErrorAdto selfTestFail(final String errorKey, final String... args)
	{
		return new DeviceSelfDiagnosedErrorAdto(SELF_TEST_FAIL, errorKey, args);
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorKey()
	{
		return errorKey;
	}

	public List<String> getErrorArgs()
	{
		return Optional.ofNullable(errorArgs).orElse(Collections.emptyList());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		DeviceSelfDiagnosedErrorAdto that = (DeviceSelfDiagnosedErrorAdto) o;
		return Objects.equals(getErrorCode(), that.getErrorCode())
			   && Objects.equals(getErrorKey(), that.getErrorKey())
			   && Objects.equals(getErrorArgs(), that.getErrorArgs());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getErrorCode(), getErrorKey(), getErrorArgs());
	}

	@Override
	public String toString()
	{
		return String.format("Self Test Diagnosed Error:\n\tCode: %s\n\tKey: %s\n\tArgs: {%s}", errorCode,
							 errorKey, String.join(",", getErrorArgs()));
	}

	/**
	 * Joins code and key with a colon, e.g. badBattery("Low") gives "BadBattery:Low"; the
	 * arguments are left out.
	 */
	public String asCodeKey()
	{
		return errorCode + ":" + errorKey;
	}
}
