/*
 * Load-test runner that loops forever, simulating a user who plays recorded videos and manages
 * incidents through the server API. Each round plays a random number of videos, streaming each one
 * in chunks against a simulated playback clock, and after a video ends it may attach that video to
 * an existing or new incident. The round then edits or deletes a random number of incidents,
 * always fewer than the number of videos played. Failures inside the add, edit, delete and lookup
 * helpers are printed and skipped; other failures, including video requests and createIncident
 * called directly from run, propagate out of run.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentDeleteAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.VariantAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileAdto;

import jakarta.ws.rs.core.GenericType;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class IncidentRunner extends WebTestRunner {

    private String server;
    private Random rand = new Random();

    public IncidentRunner(String server) {
        this.server = server;
    }

    @Override protected void run() throws Throwable {
        while (true) {

            // Between 0 and 29 plays per round; zero also forces zero incident actions below.
            int videoPlays = rand.nextInt(30);
            LOG.info("Playing %d videos", videoPlays);
            for (int j = 0; j < videoPlays; j++) {

                // The full list is fetched only to estimate how many pages of 50 there are.
                List<VideoFileAdto> videoFiles = apiGet("/api/videos", "limit=99999999", new GenericType<List<VideoFileAdto>>() {
                });
                int pages = (int) Math.ceil(videoFiles.size() / 50);


                // Pages are walked by id: each request continues from the id of the last video on
                // the previous page, and the walk stops early on an empty page, so videoFiles
                // holds the last non-empty page fetched, or the full list if none was.
                String continueFromId = "";
                for (int i=0; i<=rand.nextInt(pages+1); i++) {
                    List<VideoFileAdto> page = apiGet("/api/videos", "limit=50" + continueFromId, new GenericType<List<VideoFileAdto>>() {
                    });
                    if (page.isEmpty()) {
                        break;
                    }
                    videoFiles = page;
                    continueFromId = "&continueFrom=" + String.valueOf(videoFiles.get(videoFiles.size()-1).id);
                }
                // An empty list here throws, because nextInt rejects zero.
                long videoId = videoFiles.get(rand.nextInt(videoFiles.size())).id;
                PlayRecordingAdto recordingAdto = apiPost("/api/videos/" + videoId + "/play", null, PlayRecordingAdto.class);
                assert recordingAdto != null;
                // The returned mediaUri is a path, so it is made absolute against the server and
                // pointed at its video resource.
                recordingAdto.mediaUri = "http://" + server + recordingAdto.mediaUri + "/video";
                // The read-ahead target equals the recording duration, so the first request asks
                // for the whole recording from the initial offset.
                double targetReadAhead = recordingAdto.duration;
                long lastTime = System.currentTimeMillis();
                double fetchedTo = recordingAdto.initialOffset;
                double amountBuffered = 0;
                while (true) {
                    long now = System.currentTimeMillis();
                    // Wall time since the last pass is consumed from the buffer as if it had been
                    // played; dropping below zero is logged as a stall and clamped to zero.
                    double timePassed = (now - lastTime) / 1000.0;
                    lastTime = now;

                    amountBuffered -= timePassed;
                    if (amountBuffered < 0) {
                        LOG.info("BUFFERING %ss", -amountBuffered);
                        amountBuffered = 0;
                    }

                    // Only the missing part of the read-ahead is requested; e.g. a 120 s target
                    // with 119.5 s buffered gives 0.5 s, which is not over 1, so the loop sleeps a
                    // second instead.
                    double duration = targetReadAhead - amountBuffered;
                    if (duration > 1) {
                        long data = mediaGet(recordingAdto.mediaUri, null, "start=" + fetchedTo + "&duration=" + duration + "&quality=1&exactSeek=true&maxWidth=623");
                        fetchedTo += duration;
                        amountBuffered += duration;
                        // A response under 2000 bytes is taken as the end of the recording and
                        // ends this play.
                        if (data < 2000) {
                            LOG.info("RX %s bytes - EOF", data);

                            // Chance to trigger an incident based on this video
                            int action = rand.nextInt(100);
                            if (action >= 40) {
                                if (action >= 40 && action < 90) {
                                    addVideoToIncident(getRandomIncident(), videoId);
                                } else {
                                    addVideoToIncident(createIncident(), videoId);
                                }
                            }
                            break;
                        }
                    } else {
                        Thread.sleep(1000);
                    }
                }
            }

            // nextInt(videoPlays) gives zero to videoPlays minus one; the guard avoids nextInt(0),
            // which would throw.
            int incidentActions = videoPlays > 0 ? rand.nextInt(videoPlays) : 0;
            LOG.info("Checking %d incidents", incidentActions);
            for (int j = 0; j < incidentActions; j++) {
                // 0 to 39 does nothing, 40 to 90 edits (51 percent), and 91 to 99 deletes (9
                // percent).
                int action = rand.nextInt(100);
                if (action >= 40) {
                    if (action >= 40 && action <= 90) {
                        editIncident(getRandomIncident());
                    } else {
                        deleteIncident(getRandomIncident());
                    }
                }
            }
        }
    }

    public void addVideoToIncident(IncidentAdto incident, Long videoId) {
        if (incident == null) {
            return;
        }

        LOG.info("Adding video %d to incident %d", videoId, incident.id);
        try {
            // The GET with addVideoId returns the incident with the video added, and the PUT then
            // saves it.
            IncidentAdto editedIncident = apiGet("/api/incidents/" + incident.id, "addVideoId=" + videoId, IncidentAdto.class);
            apiPut("/api/incidents/" + incident.id, editedIncident);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    public void editIncident(IncidentAdto incident) {
        if (incident == null) {
            return;
        }

        LOG.info("Editing incident %d", incident.id);
        // A change is written only when the sixth custom field is named notes, setting it to a
        // random 32-letter string; otherwise the incident is saved unchanged.
        if (incident.customFields.size() > 5 && incident.customFields.get(5).name.equals("notes")) {
            incident.customFields.get(5).value = new VariantAdto(new Variant(getRandomString(32), LocalDate.now(), new Date(), true));
        }
        try {
            apiPut("/api/incidents/" + incident.id, incident);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void deleteIncident(IncidentAdto incident) {
        if (incident == null) {
            return;
        }

        LOG.info("Deleting incident %d", incident.id);
        try {
            // The delete fields fetched from the server are sent back unchanged as
            // deleteFieldValues.
            List<CustomFieldAdto> customFields = apiGet("/api/incidents/customFields/deleteFields", new GenericType<List<CustomFieldAdto>>() {
            });
            IncidentDeleteAdto deleteAdto = new IncidentDeleteAdto();
            deleteAdto.deleteFieldValues = customFields;
            apiPost("/api/incidents/" + incident.id + "/delete", deleteAdto);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Creates an incident when none exist, and returns null on any failure, which every caller
     * treats as nothing to do.
     */
    public IncidentAdto getRandomIncident() {

        try {
            List<IncidentAdto> incidents = apiGet("/api/incidents", new GenericType<List<IncidentAdto>>() {
            });
            if (incidents.isEmpty()) {
                return createIncident();
            }
            IncidentAdto incident = incidents.get(Math.toIntExact(rand.nextInt(incidents.size())));
            // The chosen incident is fetched again by id before it is returned.
            incident = apiGet("/api/incidents/" + incident.id, IncidentAdto.class);
            return incident;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public IncidentAdto createIncident() throws Throwable {
        // The incident is created from the server's template unchanged; exceptions propagate to
        // the caller.
        IncidentAdto template = apiGet("/api/incidents/template", IncidentAdto.class);
        return apiPost("/api/incidents/", template, IncidentAdto.class);
    }

    public String getRandomString(Integer numberChars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numberChars; i++) {
            // Produces only the uppercase letters A to Z.
            sb.append((char) (rand.nextInt(26) + 'A'));
        }
        return sb.toString();
    }

    /**
     * Returns a fresh runner for the same server, with its own Random.
     */
    @Override public WebTestRunner makeClone() {
        return new IncidentRunner(server);
    }
}
