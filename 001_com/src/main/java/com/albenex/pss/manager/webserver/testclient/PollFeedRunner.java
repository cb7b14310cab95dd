/*
 * Test runner that creates a feed and subscribes it to owned video files, limited to 10, and to
 * device statuses for an operator filter. It then reads the feed's event sets forever and logs a
 * summary line for each entry. Each event set gives the id to request next, so events are read in
 * sequence starting from 1. The loop has no exit; run ends only when a call throws.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.webserver.api.DevicesResource;
import com.albenex.pss.manager.webserver.api.ExportsResource;
import com.albenex.pss.manager.webserver.api.VideoFilesResource;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteExportAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.core.GenericType;

import java.util.List;
import java.util.Map;

public class PollFeedRunner extends WebTestRunner {

    /**
     * Superset DTO for deserializing feed entries. Fields absent from an entry stay null and are
     * printed as "x".
     */
    public static class MyFeedEvent extends FeedEventAdto {
        public Integer readyExportCount;
        public List<VideoFileAdto> videoFiles;
        public Map<Long, VdsSiteExportAdto> siteFootageExports;
        public List<Long> deletedVideoFiles;
        public Boolean moreVideoFilesAvailable;
        public List<DeviceAdto> deviceStatuses;
        public List<String> deletedDeviceStatuses;
    }

    @Override
    protected void run() throws Throwable {

        // The feed is created by a POST with no body, and its id routes both subscriptions and the
        // event reads.
        String feedId = apiPost("/api/feeds", null, CreateFeedResponseAdto.class).feedId;
        ExportsResource.ExportSubscriptionAdto exportSubDto = new ExportsResource.ExportSubscriptionAdto();
        exportSubDto.feedId = feedId;

        VideoFilesResource.VideoFilesSubscriptionAdto videoSubDto = new VideoFilesResource.VideoFilesSubscriptionAdto();
        videoSubDto.feedId = feedId;
        videoSubDto.limit = 10;
        videoSubDto.owned = true;
        Integer videosSubId = apiPost("/api/videos/subscribe", videoSubDto, CreateSubscriptionResponseAdto.class).subscriptionId;

        DevicesResource.DevicesSubscriptionAdto deviceSubDto = new DevicesResource.DevicesSubscriptionAdto();
        deviceSubDto.feedId = feedId;
        // Filters device statuses by the single operator name "@@me@@".
        deviceSubDto.operatorNames = CollectionUtil.<String>list("@@me@@");
        Integer deviceSubId = apiPost("/api/devices/subscribe", deviceSubDto, CreateSubscriptionResponseAdto.class).subscriptionId;

        LOG.info("feedId: %s, vidsub: %s, devsub: %s", feedId, videosSubId, deviceSubId);

        // Reading starts at event id 1; after that, each response supplies the id to use next.
        int eventId = 1;
        for (;;) {

            // The anonymous GenericType subclass keeps the generic MyFeedEvent type, so each entry
            // is deserialized with its extra fields.
            FeedEventSetAdto<MyFeedEvent> dataSet = apiGet("/api-feeds/" + feedId + "/events/" + eventId, new GenericType<FeedEventSetAdto<MyFeedEvent>>() {});

            // Logs the event set's id together with the keys of all its entries.
            LOG.info("Got event %d [%s]:", dataSet.id, StringUtil.cList(dataSet.data.keySet()));
            for (Map.Entry<Integer, MyFeedEvent> entry : dataSet.data.entrySet()) {
                MyFeedEvent data = entry.getValue();
                // For example, an entry with two new videos and one deleted device status logs as
                // "3: vids 2-x, devs x-1, expc null".
                String report = StringUtil.f(
                    "%d: vids %s-%s, devs %s-%s, expc %s",
                    entry.getKey(),
                    data.videoFiles == null ? "x" : data.videoFiles.size(),
                    data.deletedVideoFiles == null ? "x" : data.deletedVideoFiles.size(),
                    data.deviceStatuses == null ? "x" : data.deviceStatuses.size(),
                    data.deletedDeviceStatuses == null ? "x" : data.deletedDeviceStatuses.size(),
                    data.readyExportCount
                );
                LOG.info("    " + report);
            }

            // Moves to the next id supplied by the server; if the server keeps returning the same
            // id, the same event set is fetched again.
            eventId = dataSet.nextId;
        }
    }

    @Override
    public WebTestRunner makeClone() {
        // Each clone creates its own feed and subscriptions when it runs.
        return new PollFeedRunner();
    }
}
