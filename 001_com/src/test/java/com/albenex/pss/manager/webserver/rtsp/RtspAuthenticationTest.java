/*
 * Drives RtspDigestAuthHandler on a Netty EmbeddedChannel: a DESCRIBE goes out without
 * credentials, a 401 carrying a WWW-Authenticate header comes in, and the request the handler
 * sends again is read back. cameraAccepts recomputes the RFC 2617 digest with the camera's
 * password, with or without qop, and also compares the user name, realm, nonce and uri. Other
 * tests cover a later request with no challenge of its own, Basic credentials, and
 * RtspAuthentication returning null for challenges it does not answer.
 */
package com.albenex.pss.manager.webserver.rtsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.avstream.LocalVideoInputAuth;
import com.albenex.pss.manager.webserver.auth.PssApiKeyDigestAuthenticator;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * An RTSP client connection answers a camera's 401 challenge through RtspDigestAuthHandler; the
 * camera side here checks the answer as RFC 2617 says, with its own password.
 */
class RtspAuthenticationTest {

    /**
     * cameraAccepts compares the header's uri, realm and nonce with these fixed values.
     */
    private static final String URI = "rtsp://cam.local:554/stream1";
    private static final String REALM = "IP Camera";
    private static final String NONCE = "a1b2c3d4e5";

    /**
     * A bare 401 RTSP response with the given challenge as its only header.
     */
    private static FullHttpResponse challenge(String header) {
        FullHttpResponse r = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.UNAUTHORIZED);
        r.headers().add(RtspHeaderNames.WWW_AUTHENTICATE, header);
        return r;
    }

    /** Sends DESCRIBE, answers it with the challenge and returns the request the handler resends. */
    private static FullHttpRequest resentAfter(LocalVideoInputAuth auth, FullHttpResponse challenge) {
        EmbeddedChannel ch = new EmbeddedChannel(new RtspDigestAuthHandler(auth));
        ch.writeOutbound(new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE, URI));
        // The first DESCRIBE must leave with no Authorization header.
        FullHttpRequest first = ch.readOutbound();
        assertNull(first.headers().get(RtspHeaderNames.AUTHORIZATION));
        // Feeding the 401 in makes the handler write the request again, now with credentials, on
        // the outbound side.
        ch.writeInbound(challenge);
        return ch.readOutbound();
    }

    private static String md5(String s) throws Exception {
        // Lower-case hex of the MD5 of the ISO-8859-1 bytes, the form RFC 2617 compares digests
        // in.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** The camera's check of a Digest Authorization header against its stored password. */
    private static boolean cameraAccepts(FullHttpRequest request, String user, String password) throws Exception {
        String header = request.headers().get(RtspHeaderNames.AUTHORIZATION);
        assertTrue(header.startsWith("Digest "));
        // Drops the seven characters of "Digest " before parsing the name=value list.
        Map<String, String> p = PssApiKeyDigestAuthenticator.parseParams(header.substring(7));
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), using the uri the client wrote
        // in its header.
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(request.method().name() + ":" + p.get("uri"));
        // With qop the response is MD5(HA1:nonce:nc:cnonce:qop:HA2); without qop it is
        // MD5(HA1:nonce:HA2).
        String expected = p.containsKey("qop")
                ? md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + NONCE + ":" + ha2);
        return user.equals(p.get("username")) && REALM.equals(p.get("realm")) && NONCE.equals(p.get("nonce"))
                && URI.equals(p.get("uri")) && expected.equals(p.get("response"));
    }

    @Test
    void digestAnswerIsAcceptedOnlyForTheRightPassword() throws Exception {
        FullHttpRequest good = resentAfter(new LocalVideoInputAuth("admin", "s3cret"),
                challenge("Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\""));
        assertTrue(cameraAccepts(good, "admin", "s3cret"));

        // Same challenge, but the client holds the wrong password, so its response digest differs
        // from the one the camera computes.
        FullHttpRequest bad = resentAfter(new LocalVideoInputAuth("admin", "wrong"),
                challenge("Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\""));
        assertFalse(cameraAccepts(bad, "admin", "s3cret"));
    }

    @Test
    void digestWithoutQopAndLaterRequestsReuseTheAnswer() throws Exception {
        LocalVideoInputAuth auth = new LocalVideoInputAuth("admin", "s3cret");
        EmbeddedChannel ch = new EmbeddedChannel(new RtspDigestAuthHandler(auth));
        ch.writeOutbound(new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE, URI));
        // The unauthenticated DESCRIBE is read and discarded.
        ch.readOutbound();
        // This challenge has no qop, so the answer must use the short form.
        ch.writeInbound(challenge("Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\""));
        assertTrue(cameraAccepts(ch.readOutbound(), "admin", "s3cret"));

        // The next request on the stream carries an answer computed for its own method.
        ch.writeOutbound(new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SETUP, URI + "/track1"));
        FullHttpRequest setup = ch.readOutbound();
        Map<String, String> p = PssApiKeyDigestAuthenticator.parseParams(setup.headers().get(RtspHeaderNames.AUTHORIZATION).substring(7));
        String ha1 = md5("admin:" + REALM + ":s3cret");
        assertEquals(md5(ha1 + ":" + NONCE + ":" + md5("SETUP:" + URI + "/track1")), p.get("response"));
    }

    @Test
    void basicChallengeGetsBasicCredentials() {
        FullHttpRequest resent = resentAfter(new LocalVideoInputAuth("admin", "s3cret"), challenge("Basic realm=\"" + REALM + "\""));
        // Basic credentials are the Base64 of user:password.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:s3cret".getBytes(StandardCharsets.US_ASCII)),
                resent.headers().get(RtspHeaderNames.AUTHORIZATION));
    }

    @Test
    void unsupportedChallengeIsNotAnswered() {
        RtspAuthentication authentication = new RtspAuthentication(new LocalVideoInputAuth("admin", "s3cret"));
        FullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE, URI);
        // Both a Digest challenge with algorithm=SHA-256 and a Negotiate challenge give null, so
        // no request is resent.
        assertNull(authentication.authenticate(request, challenge("Digest realm=\"r\", nonce=\"n\", algorithm=SHA-256")));
        assertNull(authentication.authenticate(request, challenge("Negotiate")));
    }
}
