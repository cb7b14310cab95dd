package com.albenex.pss.mediaserver;

/**
 * A rule:
 * 
 * <condition> => <values>
 * 
 * Where
 * 1) condition is a list of (setting,value) pairs
 * 2) values is a set of additional settings that will be applied for a matching condition
 * 
 * The concept here is to have a list of default rules that produce desired settings for a range
 * of conditions (e.g. lowest quality, low quality ... highest quality), but we also want to be
 * able to override these on demand. To do this we simply use the rules as defaults, and apply overrides
 * in the priority order given.
 */
public record PlayQualityRule(
		PlayQualityCondition condition,
		PlayQualityCodecValues codecValues) {}
