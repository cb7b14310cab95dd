/*
 * Builds a fixed list of named tone sequences, one for each ToneName constant, and then lets a
 * profile replace any of them by name. The private constructor takes the built-in list and
 * overwrites each entry whose name matches an external sequence, so list order and size never
 * change. Lookups scan the list by name and return the first match or null. Names come from
 * ToneName.name(), so external sequences must use those exact constant names to take effect.
 */
package com.albenex.pss.uifsm;

import java.util.ArrayList;
import java.util.List;

public class ToneSequenceLibrary {
  public enum ToneName {
    SILENCE,
    PEEP,
    PARP,
    CONNECTED,
    DISCONNECTED,
    UNSUPPORTED_USB_PERIPHERAL,
    AT_BASE_ALARM,
    TOUCH_ASSIGN,
    START_PRERECORDING,
    STOP_PRERECORDING,
    START_INCIDENT_RECORDING,
    STOP_INCIDENT_RECORDING,
    BOOKMARK,
    ALARM,
    WIRELESS_DEVICES_CONNECTING,
    WIRELESS_DEVICE_CONNECTED,
    WIRELESS_DEVICES_PAIRING,
  }

  /**
   * Same length and order as built by constructToneSequences; only elements are swapped.
   */
  private final List<ToneSequence> toneSequences;

  public ToneSequenceLibrary(Profile profile) {
    this(profile, constructToneSequences(profile));
  }

  private ToneSequenceLibrary(Profile profile, List<ToneSequence> toneSequences) {
    this.toneSequences = toneSequences;
    // profile.externalToneSequences must be non-null, since iterating null throws
    // NullPointerException.
    for (ToneSequence ets : profile.externalToneSequences) {
      for (int i = 0; i < this.toneSequences.size(); i++) {
        ToneSequence its = this.toneSequences.get(i);
        // An external sequence whose name matches no built-in entry is silently ignored, not
        // appended. If two external sequences share a name, the later one wins because it
        // overwrites the same slot.
        if (ets.name.equals(its.name)) {
          // The profile's own object is stored, not a copy, so later changes to it show through.
          this.toneSequences.set(i, ets);
        }
      }
    }
  }

  /**
   * Linear scan; a null or unknown name returns null.
   */
  ToneSequence getToneSequence(String name) {
    for (ToneSequence ts : toneSequences) {
      if (ts.name.equals(name)) {
        return ts;
      }
    }
    return null;
  }

  /**
   * Zero-frequency steps sit between non-zero ones in several sequences below. The repeat count is
   * 1 unless a third argument is given.
   */
  private static List<ToneSequence> constructToneSequences(Profile profile) {
    List<ToneSequence> toneSequences = new ArrayList<>();

    List<ToneSequence.Tone> t1 = new ArrayList<>();
    // One step of frequency 0, 1 ms long, at amplitude 0.
    t1.add(new ToneSequence.Tone(0, 1, 0));
    toneSequences.add(new ToneSequence(ToneName.SILENCE, t1, null));

    List<ToneSequence.Tone> t2 = new ArrayList<>();
    t2.add(new ToneSequence.Tone(800, 128, 255));
    toneSequences.add(new ToneSequence(ToneName.PEEP, t2, null));

    List<ToneSequence.Tone> t3 = new ArrayList<>();
    t3.add(new ToneSequence.Tone(999, 500, 255));
    toneSequences.add(new ToneSequence(ToneName.PARP, t3, null));

    List<ToneSequence.Tone> t4 = new ArrayList<>();
    t4.add(new ToneSequence.Tone(666, 64, 255));
    t4.add(new ToneSequence.Tone(999, 64, 255));
    // DISCONNECTED below uses the same two steps in reverse order.
    toneSequences.add(new ToneSequence(ToneName.CONNECTED, t4, null));

    List<ToneSequence.Tone> t5 = new ArrayList<>();
    t5.add(new ToneSequence.Tone(999, 64, 255));
    t5.add(new ToneSequence.Tone(666, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.DISCONNECTED, t5, null));

    List<ToneSequence.Tone> t6 = new ArrayList<>();
    t6.add(new ToneSequence.Tone(666, 64, 255));
    t6.add(new ToneSequence.Tone(999, 64, 255));
    // Begins with the two CONNECTED steps, then a 128 ms zero-frequency step, then the same seven
    // steps as AT_BASE_ALARM. The total is 64+64+128+64+32+64+32+64+32+64 = 608 ms.
    t6.add(new ToneSequence.Tone(0, 128, 255));
    t6.add(new ToneSequence.Tone(666, 64, 255));
    t6.add(new ToneSequence.Tone(0, 32, 255));
    t6.add(new ToneSequence.Tone(666, 64, 255));
    t6.add(new ToneSequence.Tone(0, 32, 255));
    t6.add(new ToneSequence.Tone(666, 64, 255));
    t6.add(new ToneSequence.Tone(0, 32, 255));
    t6.add(new ToneSequence.Tone(666, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.UNSUPPORTED_USB_PERIPHERAL, t6, null));

    List<ToneSequence.Tone> t7 = new ArrayList<>();
    t7.add(new ToneSequence.Tone(666, 64, 255));
    t7.add(new ToneSequence.Tone(0, 32, 255));
    t7.add(new ToneSequence.Tone(666, 64, 255));
    t7.add(new ToneSequence.Tone(0, 32, 255));
    t7.add(new ToneSequence.Tone(666, 64, 255));
    t7.add(new ToneSequence.Tone(0, 32, 255));
    t7.add(new ToneSequence.Tone(666, 64, 255));
    // Four 64 ms steps at 666 and three 32 ms zero steps: 4×64 + 3×32 = 352 ms.
    toneSequences.add(new ToneSequence(ToneName.AT_BASE_ALARM, t7, null));

    List<ToneSequence.Tone> t8 = new ArrayList<>();
    t8.add(new ToneSequence.Tone(666, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.TOUCH_ASSIGN, t8, null));

    List<ToneSequence.Tone> t9 = new ArrayList<>();
    t9.add(new ToneSequence.Tone(800, 64, 255));
    t9.add(new ToneSequence.Tone(0, 32, 255));
    t9.add(new ToneSequence.Tone(800, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.START_PRERECORDING, t9, null));

    List<ToneSequence.Tone> t10 = new ArrayList<>();
    t10.add(new ToneSequence.Tone(999, 64, 255));
    t10.add(new ToneSequence.Tone(0, 32, 255));
    t10.add(new ToneSequence.Tone(999, 64, 255));
    // Same shape as START_PRERECORDING, with 999 in place of 800.
    toneSequences.add(new ToneSequence(ToneName.STOP_PRERECORDING, t10, null));

    List<ToneSequence.Tone> t11 = new ArrayList<>();
    t11.add(new ToneSequence.Tone(800, 64, 255));
    t11.add(new ToneSequence.Tone(0, 32, 255));
    // Repeats set to 3 on a 64+32 = 96 ms pair.
    toneSequences.add(new ToneSequence(ToneName.START_INCIDENT_RECORDING, t11, 3));

    List<ToneSequence.Tone> t12 = new ArrayList<>();
    t12.add(new ToneSequence.Tone(999, 64, 255));
    t12.add(new ToneSequence.Tone(0, 32, 255));
    toneSequences.add(new ToneSequence(ToneName.STOP_INCIDENT_RECORDING, t12, 3));

    List<ToneSequence.Tone> t13 = new ArrayList<>();
    t13.add(new ToneSequence.Tone(440, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.BOOKMARK, t13, null));

    List<ToneSequence.Tone> t14 = new ArrayList<>();
    t14.add(new ToneSequence.Tone(500, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.ALARM, t14, null));

    List<ToneSequence.Tone> t15 = new ArrayList<>();
    t15.add(new ToneSequence.Tone(666, 200, 255));
    t15.add(new ToneSequence.Tone(0, 40, 255));
    t15.add(new ToneSequence.Tone(666, 260, 255));
    toneSequences.add(new ToneSequence(ToneName.WIRELESS_DEVICES_CONNECTING, t15, null));

    List<ToneSequence.Tone> t16 = new ArrayList<>();
    t16.add(new ToneSequence.Tone(666, 64, 255));
    t16.add(new ToneSequence.Tone(999, 64, 255));
    // Rising steps of 666, 999 and 1332, which is twice 666, with repeats set to 2.
    t16.add(new ToneSequence.Tone(1332, 64, 255));
    toneSequences.add(new ToneSequence(ToneName.WIRELESS_DEVICE_CONNECTED, t16, 2));

    List<ToneSequence.Tone> t17 = new ArrayList<>();
    t17.add(new ToneSequence.Tone(666, 100, 255));
    toneSequences.add(new ToneSequence(ToneName.WIRELESS_DEVICES_PAIRING, t17, null));

    return toneSequences;
  }
}
