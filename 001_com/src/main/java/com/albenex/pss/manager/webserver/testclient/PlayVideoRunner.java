/*
 * Load-test runner that starts playback of a recording over and over and fetches its media in
 * chunks, behaving like a player with a read-ahead buffer. Each pass posts a play request and then
 * loops. The buffer drains by elapsed wall time and is refilled with GET requests covering the gap
 * up to the full recording duration. A reply under 2000 bytes ends the pass, and a new play
 * request follows.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;

class PlayVideoRunner extends WebTestRunner {

    long videoId;
    String server;

    PlayVideoRunner(long videoId, String server) {
        this.videoId = videoId;
        this.server = server;
    }

    @Override
    protected void run() throws Throwable {

        for (;;) {
    
            PlayRecordingAdto adto = apiPost("/api/videos/" + videoId + "/play", null, PlayRecordingAdto.class);
            assert adto != null;
    
            adto.mediaUri = "http://" + server + adto.mediaUri + "/video";
            // The read-ahead target is the whole duration, so the first fetch asks for everything
            // from initialOffset onward.
            double targetReadAhead = adto.duration;
    
            long lastTime = System.currentTimeMillis();
            double fetchedTo = adto.initialOffset;
            double amountBuffered = 0;
            for (;;) {
                long now = System.currentTimeMillis();
                double timePassed = (now - lastTime) / 1000.0;
                lastTime = now;

                // For example, 10 s buffered minus 3 s elapsed leaves 7 s. A negative value is
                // logged as a buffering stall and reset to 0.
                amountBuffered -= timePassed;
                if (amountBuffered < 0) {
                    LOG.info("BUFFERING %ss", -amountBuffered);
                    amountBuffered = 0;
                }

                double duration = targetReadAhead - amountBuffered;
                // Fetches only when more than 1 s is missing; otherwise it sleeps for 1 s.
                if (duration > 1) {

                    long data = mediaGet(adto.mediaUri, null,
                        "start=" + fetchedTo + "&duration=" + duration + "&quality=1&exactSeek=true&maxWidth=623");
                    // The request range is assumed to be fully delivered, whatever size came back.
                    fetchedTo += duration;
                    amountBuffered += duration;

                    if (data < 2000) {
                        // a short response is taken as end of file
                        LOG.info("RX %s bytes - EOF", data);
                        Thread.sleep(1 * 1000);
                        break;
                    }
                } else {
                    Thread.sleep(1 * 1000);
                }
            }
        }
    }

    @Override
    public WebTestRunner makeClone() {
        // The clone starts fresh with the same recording and server.
        return new PlayVideoRunner(videoId, server);
    }
}
