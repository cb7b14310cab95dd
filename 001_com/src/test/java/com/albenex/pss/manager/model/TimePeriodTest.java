package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.manager.model.TimePeriod.Period;
import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class TimePeriodTest {

    @Test
    void periodsKeepTheOrdinalsStoredInScheduledReport() {
        // frequency_period and report_period_period hold the ordinal (smallint)
        Period[] expected = { Period.MINUTE, Period.HOUR, Period.DAY, Period.WEEK, Period.MONTH, Period.CUSTOM_SCHEDULE };
        assertEquals(expected.length, Period.values().length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(i, expected[i].ordinal());
        }
    }

    @Test
    void theWebClientsJsonReadsIntoAnEqualPeriod() {
        TimePeriod fromJson = new Gson().fromJson("{\"period\":\"WEEK\",\"quantity\":2}", TimePeriod.class);
        assertEquals(new TimePeriod(Period.WEEK, 2), fromJson);
        assertEquals("{\"period\":\"WEEK\",\"quantity\":2}", new Gson().toJson(new TimePeriod(Period.WEEK, 2)));
    }
}
