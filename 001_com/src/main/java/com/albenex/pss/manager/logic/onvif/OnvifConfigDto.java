/*
 * Carries ONVIF service settings: listen and public host, port, SSL flags, one codec entry per
 * stream and the encoder's RTSP output layout. The boxed and null-initialised fields can be left
 * unset. Each stream derives its audio parameters from its audio codec alone.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.RtspOutputIp;

import java.util.ArrayList;
import java.util.List;

public class OnvifConfigDto {
    public String listenHost = null;
    public int port;
    public Boolean listenSsl = null;
    public String publicHost = null;
    public Boolean publicSsl = null;
    public List<OnvifStreamConfigDto> devices = new ArrayList<>();
    public OnvifEncoderConfigDto encoder = null;

    public enum OnvifDeviceVideoCodec {
        MPEG4, H264
    }

    public enum OnvifDeviceAudioCodec {
        G711_ULAW, AAC
    }

    public static class OnvifEncoderConfigDto {
        public String identifier;
        public String displayName;
        public int outputsPerIp;
        public int[] rtspOutputs;
        public List<RtspOutputIp> rtspOutputIps;
    }

    public static class OnvifStreamConfigDto {
        public String identifier;
        public OnvifDeviceVideoCodec videoCodec = OnvifDeviceVideoCodec.H264;
        public OnvifDeviceAudioCodec audioCodec = OnvifDeviceAudioCodec.AAC;
        // derived internally:
        public transient String displayName;

        public OnvifStreamConfigDto(String identifier, OnvifDeviceVideoCodec vCodec, OnvifDeviceAudioCodec aCodec) {
            this.identifier = identifier;
            this.videoCodec = vCodec;
            this.audioCodec = aCodec;
        }

        /**
         * Audio is always reported as mono.
         */
        public int getAudioChannels() {
            return 1;
        }

        public int getAudioSampleRate() {
            // G711 µ-law gives 8000 Hz; every other codec gives 44100 Hz.
            switch (audioCodec) {
                case G711_ULAW:
                    return 8000;
            }
            return 44100;
        }

        public int getAudioBitRate() {
            // Both branches give 64000, so the bit rate is the same for every codec.
            switch (audioCodec) {
                case G711_ULAW:
                    return 64000;
            }
            return 64000;
        }
    }
}
