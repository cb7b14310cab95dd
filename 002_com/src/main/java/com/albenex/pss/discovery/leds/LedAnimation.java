package com.albenex.pss.discovery.leds;

import java.util.BitSet;

/**
 * Plays a bit pattern in a loop, one bit per call to next.
 */
public class LedAnimation {
	
	public enum LedPattern {
		on("1"),
		off("0"),
		fast_blink("10"),
		slow_blink("11111111111111110000000000000000"),
		off_blink_on("00000000000000000000000000000000000000001"),
		single_blink("111111111111111100001111111111111111"),
		double_blink("11111111111111110000111100001111111111111111"),
		triple_blink("1111111111111111000011110000111100001111111111111111"),
		quadruple_blink("111111111111111100001111000011110000111100001111111111111111");
		
		private String s;
		
		private LedPattern(String s) {
			//TODO: write test to avoid
			assert s.length() <= 64;
			this.s = s;
		}
	};
	
	private LedPattern pattern;
	private BitSet bits;
	private int current;
	private int limit;
	
	public LedAnimation(LedPattern pattern) {
		this.pattern = pattern;
		limit = pattern.s.length();
		//bit 0 of the BitSet is the rightmost character of the pattern
		//TODO: consider storing LSB left not right
		bits = BitSet.valueOf(new long[]{Long.parseLong(pattern.s, 2)});
	}
	
	public LedPattern getPattern() {
		return pattern;
	}
	
	public boolean next() {
		// Wraps after limit bits, so leading zeros in the pattern still take up their ticks.
		if(current == limit) {
			current = 0;
		}
		return bits.get(current++);
	}

}
