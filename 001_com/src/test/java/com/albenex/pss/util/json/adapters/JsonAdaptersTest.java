package com.albenex.pss.util.json.adapters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.albenex.pss.manager.logic.download.WatchguardEventMetadata;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.IntPreservedObject;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.TypeAdapterUtil;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.util.json.JsonEnumUnrecognisedDefault;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The adapters as TypeAdapterUtil registers them for the server's JSON (and MetadataGsonBuilder
 * for its ISO variants).
 */
class JsonAdaptersTest {

    private final Gson gson = gson();

    private static Gson gson() {
        GsonBuilder gb = new GsonBuilder();
        TypeAdapterUtil.registerTypeAdapters(gb);
        return gb.create();
    }

    @JsonEnumUnrecognisedDefault("unrecognised")
    enum Capability {
        /**
         * SerializedName maps "fw-upgrade" in both directions.
         */
        unrecognised, upload, @SerializedName("fw-upgrade") firmwareUpgrade
    }

    enum Plain {
        A, B
    }

    static class Record {
        Date date;
        Timestamp timestamp;
        Instant instant;
        LocalDate day;
        LocalTime time;
        UUID id;
        Capability cap;
        Plain plain;
    }

    @Test
    void timesRoundTripAsMilliseconds() {
        Record r = new Record();
        r.date = new Date(1700000000123L);
        r.timestamp = new Timestamp(1700000000456L);
        r.instant = Instant.ofEpochMilli(1700000000789L);
        r.day = LocalDate.of(2024, 2, 29);
        r.time = LocalTime.of(6, 30);
        r.id = UUID.fromString("da887b85-6ca2-42aa-966a-716bcdfc0381");

        String json = gson.toJson(r);
        // Date, Timestamp and Instant are written as epoch milliseconds, and LocalDate as midnight
        // UTC of its day (19782 days × 86400000 = 1709164800000). LocalTime becomes "HH:mm" and
        // UUID its string; null fields are left out.
        assertEquals("{\"date\":1700000000123,\"timestamp\":1700000000456,\"instant\":1700000000789,"
                + "\"day\":1709164800000,\"time\":\"06:30\",\"id\":\"da887b85-6ca2-42aa-966a-716bcdfc0381\"}", json);

        Record back = gson.fromJson(json, Record.class);
        assertEquals(r.date, back.date);
        // A Timestamp field reads back as a Timestamp, not a plain Date.
        assertEquals(Timestamp.class, back.timestamp.getClass());
        assertEquals(r.timestamp, back.timestamp);
        assertEquals(r.instant, back.instant);
        assertEquals(r.day, back.day);
        assertEquals(r.time, back.time);
        assertEquals(r.id, back.id);
    }

    @Test
    void unrecognisedEnumValueReadsAsTheDefault() {
        assertEquals(Capability.unrecognised, gson.fromJson("{\"cap\":\"teleport\"}", Record.class).cap);
        assertEquals(Capability.firmwareUpgrade, gson.fromJson("{\"cap\":\"fw-upgrade\"}", Record.class).cap);
        assertEquals("{\"cap\":\"fw-upgrade\"}", gson.toJson(gson.fromJson("{\"cap\":\"fw-upgrade\"}", Record.class)));
        // An explicit null stays null and is not replaced by the default.
        assertNull(gson.fromJson("{\"cap\":null}", Record.class).cap);
        // without the annotation, Gson's own rule stays: an unknown name is null
        assertNull(gson.fromJson("{\"plain\":\"C\"}", Record.class).plain);
    }

    @Test
    void isoAdaptersRoundTripAndRefuseBadText() {
        Gson iso = new GsonBuilder().registerTypeAdapter(Date.class, new DateToIsoTimeTypeAdapter()).create();
        Gson secs = new GsonBuilder().registerTypeAdapter(Date.class, new DateToIsoTimeSecsTypeAdapter()).create();
        Date d = new Date(1700000000123L);
        // 1700000000123 ms is 22:13:20.123 UTC; the seconds variant writes the same instant
        // without milliseconds.
        assertEquals("\"2023-11-14T22:13:20.123Z\"", iso.toJson(d));
        assertEquals(d, iso.fromJson(iso.toJson(d), Date.class));
        assertEquals("\"2023-11-14T22:13:20Z\"", secs.toJson(d));
        // The offset is applied: 23:13:20+01:00 is 22:13:20Z, 1700000000000 ms.
        assertEquals(new Date(1700000000000L), secs.fromJson("\"2023-11-14T23:13:20+01:00\"", Date.class));
        assertThrows(JsonSyntaxException.class, () -> iso.fromJson("\"yesterday\"", Date.class));

        Gson localDate = new GsonBuilder().registerTypeAdapter(LocalDate.class, new DateToIsoLocalDateTypeAdapter()).create();
        assertEquals(LocalDate.of(2024, 3, 5), localDate.fromJson(localDate.toJson(LocalDate.of(2024, 3, 5)), LocalDate.class));
    }

    @Test
    void refMetadataWrittenAgainInANewSessionReadsBack() {
        AuditLocationMetadata location = new AuditLocationMetadata(null, AuditLocationType.Usb, "usb-1", "Front desk");
        // A first write with one Gson must not change what a second, fresh Gson writes; that
        // second output alone has to read back.
        MetadataGsonBuilder.createRefGson().toJson(location);
        String again = MetadataGsonBuilder.createRefGson().toJson(location);
        assertEquals("Front desk", MetadataGsonBuilder.createRefGson().fromJson(again, AuditLocationMetadata.class).getDisplayName());
    }

    static class Reading {
        Double value;
    }

    @Test
    void metadataReadersTakeNullsAndUnknownFields() {
        // A JSON null is accepted for the Double field.
        assertNull(MetadataGsonBuilder.getCCVaultGson().fromJson("{\"value\":null}", Reading.class).value);
        // Keys are capitalised in the JSON and lower case in the class.
        WatchguardEventMetadata.MetadataEventState state = MetadataGsonBuilder.getWgMetadataGson().fromJson(
                "{\"Details\":{\"Reason\":\"Evidence\",\"Note\":\"n\",\"Requester\":\"jo\"},\"Status\":\"OK\"}",
                WatchguardEventMetadata.MetadataEventState.class);
        assertEquals("jo", state.details.requester);
        assertEquals("OK", state.status);
    }

    @Test
    void intPreservedObjectKeepsIntegers() {
        String src = "{\"count\":5,\"ratio\":0.5,\"list\":[1,2],\"name\":\"x\"}";
        // Plain Gson reads numbers in an untyped object as Double, which would write 5 back as
        // 5.0; this type keeps 5 and [1,2] as integers while 0.5 stays a fraction.
        assertEquals(src, gson.toJson(gson.toJsonTree(gson.fromJson(src, IntPreservedObject.TYPE))));
    }
}
