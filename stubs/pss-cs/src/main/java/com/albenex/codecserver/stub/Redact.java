/*
 * Part of the pss-cs stand-in (see CodecServerStub): the product's own filters, which FFmpeg lacks,
 * carried out with standard filters. A frame's "redact" argument (written by util.redact's
 * RedactFilterFrameCommand: "count:subdivisions:inbetweening" then per shape ":shape:geometry:info",
 * coordinates in 1/10000 of the picture) becomes drawbox/crop/scale/overlay/drawtext filters over the
 * named regions; circles are masked with geq, polygons cover their bounding box, so a region is never
 * left unredacted. With in-betweening (RedactFilterInBetweeningCommand, for the ffmpeg stand-in) each
 * shape also has its start and end time in 1/90000 s and its geometry at both: the region then moves
 * between them (crop and overlay positions in t), at the larger of its two sizes. An argument that
 * can't be read fails the request. "aredact" ("x" mute, "b" beep, "0"/"1" one channel) becomes
 * volume/aeval/pan. The per-frame "crop=fr_eval=1" and "eq" take the frame's crop and eq arguments,
 * "pp" (gone from FFmpeg 8) becomes "deblock" and drawbox's "t=max" becomes "t=fill".
 */
package com.albenex.codecserver.stub;

import com.albenex.codecserver.stub.CodecServerStub.FrameInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.bytedeco.ffmpeg.global.avfilter.avfilter_get_by_name;

final class Redact {
    static final int CIRCLE = 0, POLY = 2, TEXT = 103;
    private static final int BLUR = 0, PIXELATE = 1, SOLID = 2;
    /** eq brightness for RedactFilterBrightness NOOP, V_DARK, DARK, NORMAL, BRIGHT, V_BRIGHT. */
    private static final double[] BRIGHTNESS = {0, -0.6, -0.3, 0, 0.3, 0.6};
    private static final int BK_DIM = 1, BK_BLACK = 2, FK_LIGHT = 4, FK_DIM = 8, PAD_A_BIT = 16, ALIGN_LEFT = 256,
        ALIGN_RIGHT = 512, ALIGN_TOP = 1024, ALIGN_BOTTOM = 2048;
    private static final Pattern SAFE_PATH = Pattern.compile("[\\w/.+-]+");
    private static final Map<String, Path> TEXT_FILES = new HashMap<>();

    private Redact() {
    }

    /** One shape of a redact argument. */
    static final class Shape {
        int shape;
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        String[] info;
        /** In-betweening: the shape at its end time, the start and end time (1/90000 s, -1: static). */
        Shape next;
        long from = -1, to = -1;
        /** Set by the ffmpeg stand-in: burn-in text given as it is, and the drawtext's instance name. */
        String text, name;

        void add(double x, double y) {
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
    }

    static List<Shape> parse(String command) {
        String[] t = command.split(":", -1);
        int count = Integer.parseInt(t[0]);
        boolean inbetweening = t[2].equals("1");
        int i = 3;
        List<Shape> shapes = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            Shape s = new Shape();
            if (inbetweening) {
                s.from = Long.parseLong(t[i++]);
                s.to = Long.parseLong(t[i++]);
                s.next = new Shape();
            }
            s.shape = Integer.parseInt(t[i++]);
            if (s.shape == POLY) {
                int points = Integer.parseInt(t[i++]);
                for (int p = 0; p < points; p++) {
                    for (Shape at = s; at != null; at = at == s ? s.next : null, i += 2) {
                        at.add(Integer.parseInt(t[i]), Integer.parseInt(t[i + 1]));
                    }
                }
            } else {
                for (Shape at = s; at != null; at = at == s ? s.next : null, i += 4) {
                    int l = Integer.parseInt(t[i]), tp = Integer.parseInt(t[i + 1]);
                    at.add(l, tp);
                    at.add(l + Integer.parseInt(t[i + 2]), tp + Integer.parseInt(t[i + 3]));
                }
            }
            int infoLength = s.shape == TEXT ? 8 : Integer.parseInt(t[i]) == SOLID ? 3 : 2;
            s.info = new String[infoLength];
            System.arraycopy(t, i, s.info, 0, infoLength);
            i += infoLength;
            shapes.add(s);
        }
        return shapes;
    }

    /** The whole redaction graph: source, one segment per shape, the tail, the sink. */
    static String videoGraph(String srcArgs, String command, int width, int height, String fontDir, String tail) {
        StringBuilder g = new StringBuilder("buffer=").append(srcArgs).append("[v0]");
        int k = 0;
        if (command != null && !command.isEmpty()) {
            List<Shape> shapes = parse(command);
            int subdivisions = Math.max(1, Integer.parseInt(command.split(":", 3)[1]));
            for (Shape s : shapes) {
                String segment = segment(s, "v" + k, width, height, subdivisions, fontDir, null);
                if (segment != null) {
                    g.append(';').append(segment).append("[v").append(++k).append(']');
                }
            }
        }
        return g.append(";[v").append(k).append(']').append(tail).append(",buffersink").toString();
    }

    /** The region in pixels, widened to even edges so that chroma is covered too: x, y, width, height. */
    private static int[] pixels(Shape s, int width, int height) {
        int x0 = Math.max(0, (int) Math.floor(s.left * width / 10000) & ~1);
        int y0 = Math.max(0, (int) Math.floor(s.top * height / 10000) & ~1);
        int x1 = Math.min(width, ((int) Math.ceil(s.right * width / 10000) + 1) & ~1);
        int y1 = Math.min(height, ((int) Math.ceil(s.bottom * height / 10000) + 1) & ~1);
        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    /**
     * One shape's filters from the link named in, with their own links named after it. A moving shape
     * takes its position from t; enable, when given, limits the last filter to those times.
     */
    static String segment(Shape s, String id, int width, int height, int subdivisions, String fontDir, String enable) {
        int[] r = pixels(s, width, height);
        if (r[2] <= 0 || r[3] <= 0) {
            return null;
        }
        int x0 = r[0], y0 = r[1], w = r[2], h = r[3];
        String in = "[" + id + "]", x = "" + x0, y = "" + y0, gate = enable == null ? "" : ":enable='" + enable + "'";
        if (s.shape == TEXT) {
            String text = text(s, in, x0, y0, w, h, height, fontDir);
            return text == null ? null : text + gate;
        }
        if (s.next != null && s.from >= 0 && s.to > s.from) {
            int[] n = pixels(s.next, width, height);
            if (n[2] > 0 && n[3] > 0 && !Arrays.equals(r, n)) {
                // The centre moves from one region to the other over the shape's times.
                String f = String.format("clip((t-%s)/%s,0,1)", s.from / 90000.0, (s.to - s.from) / 90000.0);
                w = Math.max(w, n[2]);
                h = Math.max(h, n[3]);
                x = String.format("'2*floor((%s+%s*%s)/2)'", x0 + r[2] / 2.0 - w / 2.0, (n[0] + n[2] / 2.0) - (x0 + r[2] / 2.0), f);
                y = String.format("'2*floor((%s+%s*%s)/2)'", y0 + r[3] / 2.0 - h / 2.0, (n[1] + n[3] / 2.0) - (y0 + r[3] / 2.0), f);
                w = Math.min(w, width);
                h = Math.min(h, height);
            }
        }
        int effect = Integer.parseInt(s.info[0]);
        int brightness = Integer.parseInt(s.info[s.info.length - 1]);
        List<String> chain = new ArrayList<>();
        String colour = effect == SOLID ? String.format("0x%06X", Integer.parseInt(s.info[1]) & 0xffffff) : null;
        if (effect == SOLID && s.shape != CIRCLE && x.equals("" + x0) && y.equals("" + y0)) {
            return String.format("%sdrawbox=x=%d:y=%d:w=%d:h=%d:color=%s:t=fill%s", in, x0, y0, w, h, colour, gate);
        } else if (effect == SOLID) {
            chain.add("drawbox=x=0:y=0:w=iw:h=ih:color=" + colour + ":t=fill");
        } else if (effect == BLUR) {
            chain.add(String.format("scale=%d:%d:flags=area,scale=%d:%d:flags=bicubic", Math.max(1, w / 16),
                Math.max(1, h / 16), w, h));
        } else if (effect == PIXELATE) {
            int block = Math.max(2, width / subdivisions);
            chain.add(String.format("scale=%d:%d:flags=area,scale=%d:%d:flags=neighbor", Math.max(1, (w + block - 1) / block),
                Math.max(1, (h + block - 1) / block), w, h));
        }
        if (brightness > 0 && brightness < BRIGHTNESS.length && BRIGHTNESS[brightness] != 0) {
            chain.add("eq=brightness=" + BRIGHTNESS[brightness]);
        }
        if (chain.isEmpty()) {
            // CLEAR, METADATA, NOOP and the audio effects change no pixels.
            return null;
        }
        if (s.shape == CIRCLE) {
            chain.add("format=yuva420p,geq=lum='lum(X,Y)':cb='cb(X,Y)':cr='cr(X,Y)'"
                + ":a='if(lte(pow((X-W/2)/(W/2),2)+pow((Y-H/2)/(H/2),2),1),255,0)'");
        }
        // A moving region's overlay takes the place that crop keeps it to, inside the picture.
        String ox = x.equals("" + x0) ? x : "'max(0,min(" + x.replace("'", "") + ",W-w))'";
        String oy = y.equals("" + y0) ? y : "'max(0,min(" + y.replace("'", "") + ",H-h))'";
        return String.format("%ssplit[%sm][%ss];[%ss]crop=%d:%d:%s:%s,%s[%sr];[%sm][%sr]overlay=x=%s:y=%s%s", in, id, id, id,
            w, h, x, y, String.join(",", chain), id, id, id, ox, oy, gate);
    }

    /** A text shape (burn-in, watermark): hex text, size in 1/10000 of the height, colour, flags. */
    private static String text(Shape s, String in, int x, int y, int w, int h, int height, String fontDir) {
        String text = s.text != null ? s.text : new String(hex(s.info[1]), StandardCharsets.UTF_8);
        String font = font(fontDir, false);
        Path file = s.text != null ? null : textFile(text);
        if ((text.isEmpty() && s.text == null) || font == null || (file == null && s.text == null)) {
            return null;
        }
        // Burn-in text changes by drawtext's reinit, which can't take a text file beside a text.
        String source = s.text != null ? "text=" + escape(escape(text, ":"), "[],;") : "textfile=" + file;
        int size = Math.max(8, (int) Math.round(Integer.parseInt(s.info[2]) / 10000.0 * height));
        int colour = Integer.parseInt(s.info[5]) & 0xffffff;
        int flags = Integer.parseInt(s.info[7]);
        int pad = (flags & PAD_A_BIT) != 0 ? Math.max(2, size / 4) : 0;
        String tx = (flags & ALIGN_LEFT) != 0 ? (x + pad) + ""
            : (flags & ALIGN_RIGHT) != 0 ? (x + w - pad) + "-text_w" : "(" + (x + x + w) + "-text_w)/2";
        String ty = (flags & ALIGN_TOP) != 0 ? (y + pad) + ""
            : (flags & ALIGN_BOTTOM) != 0 ? (y + h - pad) + "-text_h" : "(" + (y + y + h) + "-text_h)/2";
        String alpha = (flags & FK_LIGHT) != 0 ? "@0.5" : (flags & FK_DIM) != 0 ? "@0.75" : "";
        String box = (flags & BK_BLACK) != 0 ? ":box=1:boxcolor=black:boxborderw=" + Math.max(1, pad)
            : (flags & BK_DIM) != 0 ? ":box=1:boxcolor=black@0.5:boxborderw=" + Math.max(1, pad) : "";
        return String.format("%sdrawtext%s=fontfile=%s:%s:expansion=none:fontsize=%d:fontcolor=0x%06X%s:x=%s:y=%s%s",
            in, s.name != null ? "@" + s.name : "", font, source, size, colour, alpha, tx, ty, box);
    }

    /** The text with a backslash before each backslash, quote and special character. */
    static String escape(String text, String specials) {
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '\'' || specials.indexOf(c) >= 0) {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static synchronized Path textFile(String text) {
        return TEXT_FILES.computeIfAbsent(text, t -> {
            try {
                Path p = Files.createTempFile("pss-cs-text", ".txt");
                p.toFile().deleteOnExit();
                Files.write(p, t.getBytes(StandardCharsets.UTF_8));
                return SAFE_PATH.matcher(p.toString()).matches() ? p : null;
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** A font from the redaction font folder, else one of the system's (DejaVu first). */
    static String font(String fontDir, boolean mono) {
        List<Path> roots = new ArrayList<>();
        if (fontDir != null) {
            roots.add(new File(fontDir).toPath());
        }
        roots.add(new File("/usr/share/fonts").toPath());
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(root)) {
                List<String> fonts = files.map(Path::toString).filter(p -> p.endsWith(".ttf") || p.endsWith(".otf"))
                    .filter(p -> SAFE_PATH.matcher(p).matches()).sorted().toList();
                String wanted = mono ? "DejaVuSansMono.ttf" : "DejaVuSans.ttf";
                for (String f : fonts) {
                    if (f.endsWith("/" + wanted)) {
                        return f;
                    }
                }
                if (!fonts.isEmpty()) {
                    return fonts.get(0);
                }
            } catch (IOException e) {
                // try the next folder
            }
        }
        return null;
    }

    /**
     * Filters that FFmpeg here lacks or can't load as written: pp, drawbox's thickness "max" (the
     * whole box: "fill"), and drawtext with a font that isn't there.
     */
    static void checkFilters(List<String> filters) {
        boolean hasPp = avfilter_get_by_name("pp") != null;
        for (int i = filters.size() - 1; i >= 0; i--) {
            String f = filters.get(i);
            String name = f.split("=", 2)[0];
            if (name.equals("pp") && !hasPp) {
                filters.set(i, "deblock");
            } else if (name.equals("drawbox")) {
                filters.set(i, f.replaceAll("(^|[:=])t=max(:|$)", "$1t=fill$2"));
            } else if (name.equals("drawtext")) {
                Matcher m = Pattern.compile("fontfile=([^:]*)").matcher(f);
                if (m.find() && !new File(m.group(1)).exists()) {
                    String font = font(null, m.group(1).contains("Mono"));
                    if (font == null) {
                        filters.remove(i);
                    } else {
                        filters.set(i, f.substring(0, m.start(1)) + font + f.substring(m.end(1)));
                    }
                }
            }
        }
    }

    /** The filters with this frame's crop and eq arguments put in ("null" when nothing is left). */
    static String preChain(List<String> filters, FrameInfo info) {
        List<String> out = new ArrayList<>();
        for (String f : filters) {
            String name = f.split("=", 2)[0];
            if (name.equals("crop") && f.contains("fr_eval")) {
                if (info.crop != null) {
                    String[] c = info.crop.split(":");
                    out.add(String.format("crop=x='%s':y='%s':w='%s':h='%s'", c[0], c[1], c[2], c[3]));
                }
            } else if (f.equals("eq")) {
                StringBuilder eq = new StringBuilder();
                if (info.eq != null) {
                    for (String[] kv : new String[][] {{"contrast", info.eq.contrast}, {"saturation", info.eq.saturation},
                        {"brightness", info.eq.brightness}, {"gamma", info.eq.gamma}}) {
                        if (kv[1] != null) {
                            eq.append(eq.length() == 0 ? "eq=" : ":").append(kv[0]).append('=').append(kv[1]);
                        }
                    }
                }
                if (eq.length() > 0) {
                    out.add(eq.toString());
                }
            } else {
                out.add(f);
            }
        }
        return out.isEmpty() ? "null" : String.join(",", out);
    }

    /**
     * The aredact argument as aeval's value of output channel ch at time t (the ffmpeg stand-in's
     * timed form of audioFilter), null for none ("c": the channels as they are).
     */
    static String audioExpression(String token) {
        switch (token) {
            case "c":
                return null;
            case "x":
                return "0";
            case "b":
                return "0.3*sin(2*PI*1000*t)";
            default:
                // "0" or "1": one channel on all, silence when there is no such channel
                return String.format("if(lt(%d,nb_in_channels),val(%<d),0)", Integer.parseInt(token));
        }
    }

    /** The aredact argument as a standard filter, null for none (no argument). */
    static String audioFilter(String token, int channels, String layout) {
        if (token == null) {
            return null;
        }
        switch (token) {
            case "x":
                return "volume=0";
            case "b":
                return "aeval=exprs='0.3*sin(2*PI*1000*n/s)':channel_layout=same";
            default: {
                // "0" or "1": one channel on all
                int source = Integer.parseInt(token);
                if (source >= channels) {
                    return "volume=0";
                }
                StringBuilder pan = new StringBuilder("pan=").append(layout);
                for (int c = 0; c < channels; c++) {
                    pan.append('|').append('c').append(c).append("=c").append(source);
                }
                return pan.toString();
            }
        }
    }
}
