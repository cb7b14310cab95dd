package com.albenex.pss.manager.logic.timezone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto.Entry;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The zones that the time zone settings list, and the table of a zone that a device is given.
 */
class TimeZoneLogicTest {

    @AfterEach
    void realClock() {
        DateUtil.FAKE_TIME_MS = 0;
    }

    @Test
    void theListedZonesAreInNameOrderAndOnlyTheyAreValid() {
        List<String> zones = List.of(TimeZoneLogic.timeZones);
        assertTrue(zones.contains("Europe/London") && zones.contains("UTC"));
        assertEquals(zones.stream().sorted().toList(), zones);
        assertTrue(TimeZoneLogic.isValidTimeZone("Australia/Sydney"));
        assertFalse(TimeZoneLogic.isValidTimeZone("Mars/Olympus") || TimeZoneLogic.isValidTimeZone(null));
    }

    @Test
    void aZoneResolvesToItsOffsetNowAndItsComingChanges() {
        DateUtil.FAKE_TIME_MS = Instant.parse("2024-01-15T12:00:00Z").toEpochMilli();
        TimeZoneLogic timeZones = new TimeZoneLogic(mock(Logic.class), null);
        List<Entry> london = timeZones.getTimeZoneDatabase("Europe/London").entries;
        assertEquals(0, london.get(0).offset);
        assertEquals("GMT", london.get(0).name);
        assertNull(london.get(0).start);
        Entry summer = london.get(2);
        assertEquals(3600, summer.offset);
        assertEquals("BST", summer.name);
        assertEquals(Instant.parse("2024-03-31T01:00:00Z").toEpochMilli(), summer.start);
        assertEquals(Instant.parse("2024-10-27T01:00:00Z").toEpochMilli(), summer.end);

        // A zone that can't be resolved gives the system time zone's table
        SimpleTimeZoneDatabaseAdto system = timeZones.getTimeZoneDatabase(null);
        assertSame(system, timeZones.getTimeZoneDatabase("Mars/Olympus"));
    }
}
