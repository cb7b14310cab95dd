/*
 * Describes a playable sequence of tone steps, each with a frequency, a duration in ms and an
 * amplitude, plus a name, a type and a repeat count. Both non-copy constructors set type to
 * "FREQUENCY". The copy constructor copies each Tone, so its list can be edited without touching
 * the source.
 */
package com.albenex.pss.uifsm;

import java.util.ArrayList;
import java.util.List;

public class ToneSequence {
  public static class Tone {
    public int freq;
    public int ms;
    public int amplitude;

    public Tone() {
    }

    public Tone(int freq, int ms, int amplitude) {
      this.freq = freq;
      this.ms = ms;
      this.amplitude = amplitude;
    }

    public Tone(Tone tone) {
      freq = tone.freq;
      ms = tone.ms;
      amplitude = tone.amplitude;
    }
  }

  public String name;
  public String type;
  public int repeats;
  /**
   * Package-private, unlike the other fields, and null after the no-argument constructor.
   */
  List<Tone> sequence;

  public ToneSequence() {
    type = "FREQUENCY";
    repeats = 1;
  }

  public ToneSequence(Enum<?> name, List<Tone> sequence, Integer repeats) {
    // Uses name(), so an overridden toString on the enum has no effect on the stored name.
    this(name.name(), sequence, repeats);
  }

  public ToneSequence(String name, List<Tone> sequence, Integer repeats) {
    this.name = name;
    this.type = "FREQUENCY";
    this.sequence = sequence;
    // A null repeats falls back to 1; passing 3 stores 3.
    this.repeats = repeats != null ? repeats : 1;
  }

  public ToneSequence(ToneSequence toneSequence) {
    this.name = toneSequence.name;
    this.type = toneSequence.type;
    this.repeats = toneSequence.repeats;
    if (toneSequence.sequence != null) {
      this.sequence = new ArrayList<>();
      for (Tone tone : toneSequence.sequence) {
        this.sequence.add(new Tone(tone));
      }
    }
  }
}
