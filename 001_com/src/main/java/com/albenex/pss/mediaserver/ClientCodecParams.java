/*
 * Immutable set of codec options for a playback client, assembled through a fluent Builder. Each
 * build call copies the builder's current values into a new record, so later setter calls leave
 * records already built unchanged, though referenced objects such as the bitrate options are
 * shared.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.codec.PlaybackSourceBitrateOptions;

/**
 * maxGain, sampleRate and audioChannels are boxed and stay null unless set. The primitive
 * components default to 0 or false in the Builder.
 */
public record ClientCodecParams(PlayQuality quality,
                                int maxDimension,
                                boolean forceSquarePixels,
                                String agentString,
                                FramePackingMode framePacking,
                                boolean shortGop,
                                Double maxGain,
                                Integer sampleRate,
                                int qdiv,
                                Integer audioChannels,
                                PlaybackSourceBitrateOptions sourceBitrateOptions) {
    public static class Builder {
        private PlayQuality quality;
        /**
         * qdiv starts at 1, not 0, when setQdiv is never called.
         */
        private int qdiv = 1;
        private int maxDimension;
        private String agentString;
        private boolean forceSquarePixels;
        private Integer audioChannels;
        private FramePackingMode framePacking;
        private boolean shortGop;
        private Double maxGain;
        private Integer sampleRate;
        /**
         * These bitrate options (false, 13,000,000) apply unless replaced; setting null stores
         * null in the record.
         */
        private PlaybackSourceBitrateOptions sourceBitrateOptions = new PlaybackSourceBitrateOptions(false, 13_000_000);

        public Builder setQuality(PlayQuality quality) {
            this.quality = quality;
            return this;
        }

        /**
         * Components are passed in declaration order; the Builder's fields are declared in a
         * different order, so a new component must be placed by position here.
         */
        public ClientCodecParams build() {
            return new ClientCodecParams(
                    quality,
                    maxDimension,
                    forceSquarePixels,
                    agentString,
                    framePacking,
                    shortGop,
                    maxGain,
                    sampleRate,
                    qdiv,
                    audioChannels,
                    sourceBitrateOptions
            );
        }

        /**
         * Every setter returns the same Builder so calls can be chained before build.
         */
        public Builder setQdiv(int qdiv) {
            this.qdiv = qdiv;
            return this;
        }

        public Builder setMaxDimension(int maxDimension) {
            this.maxDimension = maxDimension;
            return this;
        }

        public Builder setAgentString(String agentString) {
            this.agentString = agentString;
            return this;
        }

        public Builder setForceSquarePixels(boolean forceSquarePixels) {
            this.forceSquarePixels = forceSquarePixels;
            return this;
        }

        public Builder setAudioChannels(Integer audioChannels) {
            this.audioChannels = audioChannels;
            return this;
        }

        public Builder setFramePacking(FramePackingMode framePacking) {
            this.framePacking = framePacking;
            return this;
        }

        public Builder setShortGop(boolean shortGop) {
            this.shortGop = shortGop;
            return this;
        }

        public Builder setMaxGain(Double maxGain) {
            this.maxGain = maxGain;
            return this;
        }

        public Builder setSampleRate(Integer sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setSourceBitrateOptions(PlaybackSourceBitrateOptions sourceBitrateOptions) {
            this.sourceBitrateOptions = sourceBitrateOptions;
            return this;
        }
    }
}
