/*
 * Decodes a media file's audio with an external ffmpeg process and judges whether the sound is of
 * usable loudness. ffmpeg writes signed 16-bit little-endian PCM at 32000 Hz to a loopback TCP
 * socket. A consumer thread accepts that connection, cuts the stream into windows of 3200 samples
 * and sorts each window by its RMS level into silent, quiet, normal or loud counters. The calling
 * thread joins the consumer, stops ffmpeg and combines the counters with ffmpeg's exit code into a
 * Ternary, which getProblem explains in words.
 */
package com.albenex.pss.util.media;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Ternary;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Checks whether the audio is of "reasonable" quality
 *
 */
public class AudioQualityCheck {
    private static final Log LOG = Log.makeLog();
    private static final int FFMPEG_SOCKET_TIMEOUT = 20000;
    private static final int FFMPEG_TERMINATION_TIMEOUT = 60000;

    private static final int SAMPLES_PER_WINDOW = 3200;   // 100ms at 32000Hz
    private static final int MIN_WINDOWS_TO_ANALYZE = 600;   // At least 60 seconds

    private static final double FULL_SCALE_AMPLITUDE = 32768; // Absolute max for signed 16-bit
    /**
     * Each window's RMS is compared with these, e.g. silence below 163.84, quiet below 1638.4,
     * normal below 16384.
     */
    private static final double SILENCE_THRESHOLD = FULL_SCALE_AMPLITUDE / 200.0;    // -46.02 dB
    private static final double QUIET_THRESHOLD = FULL_SCALE_AMPLITUDE / 20.0;     // -26.02 dB
    private static final double NORMAL_THRESHOLD = FULL_SCALE_AMPLITUDE / 2.0;     // -6.02 dB
                                                               // LOUD: > -6.02 dB 

    private InitSettings initSettings;

    private File file;

    /**
     * One buffer reused for every window: parse fills it, processWindow reads it.
     */
    private final short[] window = new short[SAMPLES_PER_WINDOW]; // Decoded from little endian PCM

    /**
     * Counts only complete windows; a trailing partial window is never counted.
     */
    private int windows = 0;

    private int silent = 0;
    private int quiet = 0;
    private int normal = 0;
    private int loud = 0;
    /**
     * Stays -1 until ffmpeg's exit code is read, so an exception before that makes getProblem
     * report an ffmpeg failure.
     */
    private int ret = -1;

    private boolean goodSample = false; // Flag to prematurely stop processing sample (because it must be good)

    /**
     * RMS extremes over all windows, only printed by main; minacc stays Double.MAX_VALUE when no
     * window completed.
     */
    private double maxacc = 0.0;
    private double minacc = Double.MAX_VALUE;
    
    /**
     * Needs the media file path as args[0] and prints the window counts and RMS extremes.
     */
    public static final void main(String[] args) throws IOException {
        InitSettings initSettings = new InitSettings();
        AudioQualityCheck aqc = new AudioQualityCheck(initSettings, new File(args[0]));
        Ternary result = aqc.checkAudio();
        System.out.println("s: " + aqc.silent + " q: " + aqc.quiet + " n: " + aqc.normal + " l: " + aqc.loud);
        System.out.format("max acc: %s, min acc: %s\n", aqc.maxacc, aqc.minacc);
        if (result.isFalse()) {
            System.out.println("AUDIO FAIL: " + aqc.getProblem());
        }
    }
    
    public AudioQualityCheck(InitSettings initSettings, File file) throws IOException {
        this.initSettings = initSettings;
        this.file = file;
    }

    /**
     * Returns TRUE as soon as a good stretch is found; otherwise, after a clean ffmpeg exit, isOk
     * over the whole stream; otherwise OTHER.
     */
    public Ternary checkAudio() {
        ProcessCommand pc = ProcessCommand.withArgs(initSettings.getFfmpegTool(), "-y", "-v", "0", "-i", file.getPath(),
                "-vn", "-ar", "32000", "-acodec", "pcm_s16le", "-f", "s16le");

        InetAddress loopback = Hostname.getLoopbackAddress(false);
        ServerSocket serverSocket = null;
        try {
            // Port 0 lets the system pick a free port; the backlog of 1 suits the single
            // connection ffmpeg makes.
            serverSocket = new ServerSocket(0, 1, loopback);
            final ServerSocket server = serverSocket;
            Thread consumer = new Thread() {
                @Override
                public void run() {
                    Socket s = null;
                    InputStream is = null;
                    try {
                        // If ffmpeg never connects within 20 seconds the thread logs the timeout
                        // and ends with goodSample still false.
                        server.setSoTimeout(FFMPEG_SOCKET_TIMEOUT);
                        s = server.accept();
                        is = s.getInputStream();

                        parse(is);
                    } catch (SocketTimeoutException e) {
                        LOG.error(e, "Timed out waiting for ffmpeg");
                    } catch (IOException e) {
                        LOG.error(e, "Error communicating with ffmpeg");
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            LOG.error(e, "Could not close ffmpeg output");
                        }
                        try {
                            if (s != null) {
                                s.close();
                            }
                        } catch (IOException e) {
                            LOG.error(e, "Could not close ffmpeg socket");
                        }
                        try {
                            server.close();
                        } catch (IOException e) {
                            LOG.error(e, "Could not close ffmpeg server socket");
                        }
                    }
                }
            };

            String threadName = Thread.currentThread().getName();
            consumer.setName(threadName + "-audio-quality-analyse");
            // The server socket is already listening, so ffmpeg's connection is queued even before
            // accept is reached.
            consumer.start();

            pc.add("tcp://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort());
            pc.setEnv("PSS_CREDENTIALS", "os_user:" + System.getProperty("user.name"));
            pc.setDescription(threadName + "-audio-quality-ffmpeg");
            pc.setJoinTimeout(FFMPEG_TERMINATION_TIMEOUT, true);
            
            LOG.info("Analysing audio with command: %s", pc);
            Process ffmpeg = ProcessUtils.execBackground(pc, null, null);

            // Counters are read only after this join, which also makes the consumer's writes
            // visible to this thread.
            consumer.join();

            LOG.info("Analysis complete: goodSample=%s, windows=%s, quiet=%s, normal=%s, loud=%s", goodSample, windows, quiet, normal, loud);
            
            // Kill off ffmpeg by sending the 'q' command to it
            try (OutputStream ffStdin = ffmpeg.getOutputStream()) {
                // Needed when parse stopped early and ffmpeg is still sending; if ffmpeg has
                // already exited, a failed write is only logged.
                ffStdin.write('q');
            } catch (IOException e) {
                LOG.error(e, "Error writing 'q' to ffmpeg");
            }
            
            ret = ffmpeg.waitFor();
        } catch (Exception ex) {
            // Also catches InterruptedException from join or waitFor; ret then stays -1.
            LOG.error(ex, "Failed to analyse audio", ex);
        } finally {
            try {
                if (serverSocket != null) {
                    // Also covers the case where the consumer thread never started; closing an
                    // already closed ServerSocket has no effect.
                    serverSocket.close();
                }
            } catch (IOException e) {
                LOG.error(e, "Could not close ffmpeg server socket");
            }
        }
        return goodSample ? Ternary.TRUE : ret == 0 ? isOk() : Ternary.OTHER;
    }

    /** Parse the raw PCM stream sent by ffmpeg */
    private void parse(InputStream is) throws IOException {
        byte[] buff = new byte[4096];
        int read;
        int pending = 0; // Odd byte carried over from the previous read
        int samples = 0;
        // Reads after the carried byte so a sample split across two reads is rebuilt.
        while ((read = is.read(buff, pending, buff.length - pending)) != -1) {
            int available = pending + read;
            int i = 0;
            for (; i + 1 < available; i += 2) {
                // Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660; bytes 0x00, 0x80 give
                // -32768.
                short sample = (short)(((int)(buff[i + 1]) & 0xff) << 8 | (int)(buff[i]) & 0xff);
                window[samples++] = sample;
                if (samples == window.length) {
                    if (processWindow().isTrue()) {
                        goodSample = true;
                        // Leaves the rest of the stream unread; ffmpeg is told to quit afterwards.
                        return;
                    }
                    samples = 0;
                }
            }
            // Always 0 or 1, since the loop consumes bytes in pairs.
            pending = available - i;
            if (pending > 0) {
                buff[0] = buff[i];
            }
        }
    }

    /** Process an analysis window in memory */
    private Ternary processWindow() {
        // s * s is at most 32768² = 2^30, which still fits in an int.
        double acc = 0.0;
        for (int s : window) {
            acc += s * s;
        }
        // Normalise
        acc /= window.length;
        
        // Get RMS
        acc = Math.sqrt(acc);
        
        if (acc > maxacc)
            maxacc = acc;
        if (acc < minacc)
            minacc = acc;
        
        // A value equal to a threshold falls into the next louder class; e.g. a constant 1000
        // window is quiet.
        if (acc < SILENCE_THRESHOLD) {
            silent++;
        } else if (acc < QUIET_THRESHOLD) {
            quiet++;
        } else if (acc < NORMAL_THRESHOLD) {
            normal++;
        } else {
            loud++;
        }

        windows++;
        // Checked after every window so parse can stop early, but only a TRUE result stops it.
        return isOk();
    }

    /**
     * OTHER below 600 windows, then TRUE if any window was not silent, so the earliest early stop
     * is the 600th window; 600 silent windows give FALSE and reading continues.
     */
    private Ternary isOk() {
        if (windows < MIN_WINDOWS_TO_ANALYZE) {
            return Ternary.OTHER;
        }
        return Ternary.valueOf(quiet > 0 || normal > 0 || loud > 0);
    }

    /**
     * The first matching case wins, so zero windows or fewer than 600 all-silent windows report
     * "Permanently silent", not "Sample size too small".
     */
    public String getProblem() {
        if (ret != 0) {
            return "ffmpeg failed";
        } else if ((quiet + normal + loud) == 0) {
            return "Permanently silent";
        } else if ((silent + quiet) == 0) {
            return "Permanently loud";
        } else if ((normal + loud) == 0) {
            return "Permanently quiet";
        } else if (windows < MIN_WINDOWS_TO_ANALYZE) {
            return "Sample size too small";
        }
        return "No problems";
    }
}
