package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.HmacUtil;
import com.albenex.pss.util.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Helpers for Calipsa error bodies and for signing and checking time-limited video URLs.
 */
public class CalipsaUtil {
    /**
     * Second precision in UTC; signer and validator must format times with this same pattern or
     * signatures will not match.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    public static CalipsaExceptionDto exceptionDtoFromJson(String json) {
        try {
            return MetadataGsonBuilder.createSimpleGson().fromJson(json, CalipsaExceptionDto.class);
        } catch (Throwable e) {
            // A body that is not valid JSON is kept whole as the message, so the error is never
            // lost.
            return new CalipsaExceptionDto("n/a", json, "n/a");
        }
    }

    // build a URL with query string representing the parameters
    // Format:
    // {host}/rmedia/{video_uri}?st={start_time}&et={expiry_time}&sig={signature}

    /**
     * Create signed URL for video access
     *
     * @param baseUrl     base URL of the video host
     * @param videoId     ex: <api_key>@<cluster_name>/<uuid>
     * @param videoApiKey api key
     * @param startTime   e.g when the video starts (time range) in UTC
     * @param expiryTime  e.g at what time should this url expire (time range) in UTC
     * @return url which when requested will stream video
     */
    public static String createSignedUrl(String baseUrl, String videoId, String videoApiKey, Instant startTime, Instant expiryTime) {
        String st = formatter.format(startTime);
        String et = formatter.format(expiryTime);
        String signature = buildSignature(videoId, videoApiKey, st, et);
        return String.format("%s/rmedia/%s?st=%s&et=%s&sig=%s",
            baseUrl,
            URLEncoder.encode(videoId, StandardCharsets.UTF_8),
            URLEncoder.encode(st, StandardCharsets.UTF_8),
            URLEncoder.encode(et, StandardCharsets.UTF_8),
            URLEncoder.encode(signature, StandardCharsets.UTF_8));
    }

    public record ValidationResult(boolean valid, String reason) {
    }

    /**
     * Validates a signed URL for video access
     *
     * @param videoId     ex: <api_key>@<cluster_name>/<uuid>
     * @param videoApiKey api key
     * @param startTime   range start time in UTC
     * @param expiryTime  range end time in UTC
     * @param signature   the signature to compare against
     * @return the validation result, valid if the time range is current and the signature matches
     */
    public static ValidationResult validateSignedUrl(String videoId, String videoApiKey, Instant startTime, Instant expiryTime, String signature) {
        try {
            Instant currentTime = DateUtil.getInstant();
            // The range is inclusive at both ends: access exactly at start or expiry time is
            // allowed.
            if (currentTime.isBefore(startTime)) {
                return new ValidationResult(false, "out of range");
            }

            if (currentTime.isAfter(expiryTime)) {
                return new ValidationResult(false, "expired");
            }

            String st = formatter.format(startTime);
            String et = formatter.format(expiryTime);
            String expectedSignature = buildSignature(videoId, videoApiKey, st, et);
            // The reason text is filled in even on success, so callers should look at valid first.
            return new ValidationResult(expectedSignature.equals(signature), String.format("invalid signature: expected '%s' - actual '%s'", expectedSignature, signature));
        } catch (Throwable e) {
            // Any failure, e.g. a null time or key, yields an invalid result instead of an
            // exception.
            return new ValidationResult(false, e.getMessage());
        }
    }


    /*
      build the signature
      Signature: HMAC(HMAC(HMAC(api_key, {video_uri}), {start_time}), {expiry_time})
     */
    static String buildSignature(String videoId, String videoApiKey, String startTime, String expiryTime) {
        // videoApiKey and videoId use the platform default charset while the times use UTF-8; the
        // two sides must agree for non-ASCII ids or keys.
        byte[] signatureBytes = HmacUtil.hmac(
            HmacUtil.hmac(
                HmacUtil.hmac(videoApiKey.getBytes(), videoId.getBytes()), startTime.getBytes(StandardCharsets.UTF_8))
            , expiryTime.getBytes(StandardCharsets.UTF_8));
        // The hex form is what goes into the sig query parameter and what validation compares
        // against.
        return StringUtil.toHex(signatureBytes);
    }

}
