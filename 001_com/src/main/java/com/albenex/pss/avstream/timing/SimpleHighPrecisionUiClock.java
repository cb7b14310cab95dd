/*
 * A standalone desktop program that shows the local date and time to the millisecond in a large
 * label. It sounds a short click each time the shown second changes. A scheduled task fires every
 * 10 ms and hands the label update and the click check to the Swing event thread.
 */
package com.albenex.pss.avstream.timing;

import com.albenex.pss.util.ThreadUtil;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class SimpleHighPrecisionUiClock {

    public static void main(String[] args) {
        var frame = new JFrame();
        frame.setTitle("TIME!");
        frame.setSize(1700, 200);
        frame.setLocationRelativeTo(null);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        var timeLabel = new JLabel();
        timeLabel.setDoubleBuffered(true);
        timeLabel.setFont(new Font("Serif", Font.PLAIN, 160));
        frame.setLayout(new BorderLayout());
        frame.add(timeLabel, BorderLayout.CENTER);
        var format = DateTimeFormatter.ofPattern("yyyy/MM/dd  HH:mm:ss.SSS");

        SourceDataLine clickLine = null;
        try {
            // 44.1 kHz, 8-bit, mono, signed, little-endian PCM, matching the signed byte samples
            // written below.
            AudioFormat audioFormat = new AudioFormat(44100, 8, 1, true, false);
            clickLine = AudioSystem.getSourceDataLine(audioFormat);
            clickLine.open();
            clickLine.start();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        final var clickLine2 = clickLine;
        var click = new byte[] { 127, 127, 127, 127, 127, 127, -127, -127, -127, -127, -127, -127, 127, 127, 127, 127,
                127, 127, -127, -127, -127, -127, -127, -127, 0, };
        // This starts at 0, so if the program starts during second 0, the first click waits for
        // the next change of second.
        var secs = new AtomicInteger(0);
        ThreadUtil
                .newSingleThreadScheduledExecutor("x", 0, false, false).scheduleWithFixedDelay(() -> EventQueue
                        .invokeLater(() -> {
                            var now = LocalDateTime.now();
                            timeLabel.setText(format.format(now));
                            if (now.getSecond() != secs.get() && clickLine2 != null) {
                                clickLine2.write(click, 0, click.length);
                                secs.set(now.getSecond());
                            }
                        }), 1, 10, TimeUnit.MILLISECONDS);
        EventQueue.invokeLater(() -> frame.setVisible(true));
    }
}
