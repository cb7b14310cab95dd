package com.albenex.pss.manager.webserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.albenex.pss.manager.hibernate.HibernateEntityBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The paged list behind a video feed, on rows that carry only an id and a version.
 */
class VideoFileSubscriptionTest {

    static class Row extends HibernateEntityBase {
        Row(long id, long version) {
            this.id = id;
            this.version = version;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getVersion() {
            return version;
        }
    }

    @Test
    void aRowUpdatedDuringTheFirstReadOfAnInexactFilterIsListed() {
        VideoFileSubscription.BatchedList<Row> list = new VideoFileSubscription.BatchedList<>(10, row -> true, false, Comparator.comparing(Row::getId));
        assertEquals(10, list.beginDbRead());
        assertNull(list.getQueryStartEntry());
        // the row changes while the query runs, which returns its older version
        list.updateItem(new Row(1, 2));
        list.completeDbRead(List.of(new Row(1, 1)));

        List<Row> items = new ArrayList<>();
        list.generateEvent(items, new ArrayList<>());
        assertEquals(List.of(2L), items.stream().map(Row::getVersion).toList());
    }
}
