// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Pictures of the stand-in: uploaded ones come from Store.images by path; every other picture
 * path is answered with a small solid-colour PNG made here (colour from the picture id).
 */
public final class Images {

    public static final int SMALL_W = 120, SMALL_H = 90;
    public static final int MEDIUM_W = 240, MEDIUM_H = 180;
    public static final int BIG_W = 480, BIG_H = 360;
    public static final int GREY = 0xB0B0B0;

    private static final Pattern NAME = Pattern.compile("^/images/([A-Za-z_-]*?)(\\d*)([sb]?)\\.png$");

    private Images() {
    }

    /** Bytes for an image path such as /images/g5001s.png, or null when the path is no picture. */
    public static byte[] forPath(Store store, String path) {
        byte[] stored = store.images.get(path);
        if (stored != null) return stored;
        Matcher m = NAME.matcher(path);
        if (!m.matches()) return null;
        String prefix = m.group(1);
        String digits = m.group(2);
        String size = m.group(3);
        int colour = prefix.contains("noimage") || digits.isEmpty()
                ? GREY : colourFor(prefix.hashCode() * 31L + Long.parseLong(digits));
        if ("s".equals(size)) return png(SMALL_W, SMALL_H, colour);
        if ("b".equals(size)) return png(BIG_W, BIG_H, colour);
        return png(MEDIUM_W, MEDIUM_H, colour);
    }

    /** A solid colour, different for neighbouring ids. */
    public static int colourFor(long id) {
        float hue = ((id * 0x9E3779B97F4A7C15L) >>> 40) / (float) (1L << 24);
        return hsbToRgb(hue, 0.55f, 0.85f);
    }

    private static int hsbToRgb(float hue, float sat, float bri) {
        float h = (hue - (float) Math.floor(hue)) * 6.0f;
        float f = h - (float) Math.floor(h);
        float p = bri * (1.0f - sat);
        float q = bri * (1.0f - sat * f);
        float t = bri * (1.0f - sat * (1.0f - f));
        float r, g, b;
        switch ((int) h) {
            case 0: r = bri; g = t; b = p; break;
            case 1: r = q; g = bri; b = p; break;
            case 2: r = p; g = bri; b = t; break;
            case 3: r = p; g = q; b = bri; break;
            case 4: r = t; g = p; b = bri; break;
            default: r = bri; g = p; b = q; break;
        }
        return ((int) (r * 255 + 0.5f) << 16) | ((int) (g * 255 + 0.5f) << 8) | (int) (b * 255 + 0.5f);
    }

    /** An RGB PNG of one colour. */
    public static byte[] png(int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, rgb);
        return png(width, height, pixels);
    }

    /** An RGB PNG of the given pixels (row by row, 0xRRGGBB each). */
    public static byte[] png(int width, int height, int[] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    int rgb = pixels[y * width + x];
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8);
                    raw.write(rgb);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                z.write(buf, 0, n);
            }
            deflater.end();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
