/*
 * Checks the path from text or an image file to printer bytes by parsing what the printer receives
 * back into 48-byte raster lines. Text must print as lines with and without ink. Image rasters are
 * compared dot for dot, including right padding and downscaling. setLogo from a file is checked
 * for threshold, inversion and dithering, and setLogo from raw data for its size checks and
 * header.
 */
package com.renvevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageTest extends PrinterTestBase {
    /**
     * Precedes each raster line that carries data, and is followed by 48 bytes.
     */
    static final byte[] DATA_HEADER = {0x1B, 0x31, 0x30, 0};
    /**
     * A blank line is sent as this 4-byte header alone, with no data.
     */
    static final byte[] BLANK_LINE = {0x1B, 0x31, 0, 0};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The 48-byte lines that reached the printer, a blank line as 48 zero bytes. */
    List<byte[]> sentLines() throws Exception {
        byte[] bytes = sentBytes();
        List<byte[]> lines = new ArrayList<>();
        // Walks the stream header by header: a blank header takes 4 bytes and a data header 4 plus
        // 48. Any other header fails the assertion, so stray bytes make the test fail.
        for (int i = 0; i < bytes.length; ) {
            byte[] header = Arrays.copyOfRange(bytes, i, i + 4);
            if (Arrays.equals(header, BLANK_LINE)) {
                lines.add(new byte[48]);
                i += 4;
            } else {
                assertArrayEquals(DATA_HEADER, header);
                lines.add(Arrays.copyOfRange(bytes, i + 4, i + 52));
                i += 52;
            }
        }
        return lines;
    }

    /** A PNG file of the given size, white with the given colour from (left, top) to (right, bottom). */
    String png(int width, int height, int color, int left, int top, int right, int bottom) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits drawColor to the rectangle, with right and bottom exclusive, so (4, 8,
        // 20, 24) covers columns 4 to 19 and rows 8 to 23.
        canvas.clipRect(left, top, right, bottom);
        canvas.drawColor(color);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colours read back unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A line of the test's square: dots 4 to 19 black, the leftmost dot in the highest bit. */
    static final byte[] SQUARE_LINE = Arrays.copyOf(new byte[]{0x0F, (byte) 0xFF, (byte) 0xF0}, 48);

    static int blackDots(byte[] line) {
        int dots = 0;
        for (byte b : line) {
            // One set bit per black dot across the line's 384 dots.
            dots += Integer.bitCount(b & 0xFF);
        }
        return dots;
    }

    @Test
    public void printUnicodeTextSendsTextLines() throws Exception {
        assertFalse(printer.printUnicodeText("Hello"));
        assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());
        connectPrinter();
        // Empty text is refused even while connected, with its own status text.
        assertFalse(printer.printUnicodeText(""));
        assertEquals("No text to print", printer.getPrinterStatusMessage());

        assertTrue(printer.printUnicodeText("Hello"));
        List<byte[]> lines = sentLines();
        // Only the presence of inked and blank lines is checked, not the glyph shapes.
        assertTrue(lines.stream().anyMatch(line -> blackDots(line) > 0));
        assertTrue(lines.stream().anyMatch(line -> blackDots(line) == 0));
    }

    @Test
    public void printImageSendsTheImageRasterAndNothingForAMissingFile() throws Exception {
        connectPrinter();
        // Dots 4 to 19 of rows 8 to 23 are black.
        assertTrue(printer.printImage(png(64, 32, Color.BLACK, 4, 8, 20, 24)));
        // The 64-dot-wide image is padded to 384 dots, so each of its 32 rows is sent as one line.
        List<byte[]> lines = sentLines();
        assertEquals(32, lines.size());
        for (int row = 0; row < 32; row++) {
            // Rows outside the square are blank lines, which sentLines expands to 48 zero bytes.
            assertArrayEquals(row >= 8 && row < 24 ? SQUARE_LINE : new byte[48], lines.get(row));
        }

        // A wider image is scaled down to 384 dots: its black left half becomes dots 0 to 191.
        printer.printImage(png(768, 16, Color.BLACK, 0, 0, 384, 16));
        lines = sentLines();
        assertEquals(8, lines.size());
        assertEquals(192, blackDots(lines.get(4)));
        assertEquals((byte) 0xFF, lines.get(4)[23]);

        // A missing file still returns true but sends nothing.
        assertTrue(printer.printImage(new File(folder.getRoot(), "missing.png").getPath()));
        assertEquals(0, sentBytes().length);
    }

    @Test
    public void setLogoFromFileBinarizesInvertsAndDithers() throws Exception {
        connectPrinter();
        String square = png(64, 32, Color.BLACK, 4, 8, 20, 24);
        printer.printImage(square);
        byte[] raster = sentBytes();
        // With threshold 128 and no options, setLogo has to send exactly the raster that
        // printImage sent.
        assertTrue(printer.setLogo(square, false, false, 128));
        assertArrayEquals(raster, sentBytes());

        assertTrue(printer.setLogo(square, true, false, 128));
        // The 64 dots of the image are inverted, the padding right of it stays white.
        byte[] invertedLine = new byte[48];
        // Only the first 8 bytes, the image's 64 dots, are flipped; bytes 8 to 47 stay 0.
        for (int i = 0; i < 8; i++) {
            invertedLine[i] = (byte) ~SQUARE_LINE[i];
        }
        // Row 10 lies inside the square.
        assertArrayEquals(invertedLine, sentLines().get(10));

        String grey = png(64, 16, Color.rgb(128, 128, 128), 0, 0, 64, 16);
        printer.setLogo(grey, false, false, 128);
        // The grey's luma is 128, which is not below 128, so plain thresholding gives no black
        // dots.
        assertEquals(0, sentLines().stream().mapToInt(ImageTest::blackDots).sum());
        printer.setLogo(grey, false, true, 128);
        int dithered = sentLines().stream().mapToInt(ImageTest::blackDots).sum();
        // Dithering mid grey should blacken about half of the 1024 dots; the test accepts more
        // than 409 and fewer than 614.
        assertTrue(dithered > 64 * 16 * 4 / 10 && dithered < 64 * 16 * 6 / 10);

        // Unlike printImage, setLogo returns false for an unreadable file.
        assertFalse(printer.setLogo(new File(folder.getRoot(), "missing.png").getPath(), false, false, 128));
    }

    @Test
    public void setLogoDataChecksItsSize() throws Exception {
        connectPrinter();
        byte[] data = new byte[32];
        Arrays.fill(data, (byte) 0x5A);
        // 16×16 dots at one bit each is 32 bytes; the header ends in 16 and 8, and the data
        // follows unchanged.
        assertTrue(printer.setLogo(16, 16, data));
        byte[] sent = sentBytes();
        assertArrayEquals(new byte[] {0x1B, 0x2A, 16, 8}, Arrays.copyOf(sent, 4));
        assertArrayEquals(data, Arrays.copyOfRange(sent, 4, sent.length));

        // A 12 or 0 in either dimension and 264 in either dimension are all refused, and nothing
        // is sent.
        int[][] badSizes = {{12, 16}, {16, 12}, {0, 16}, {16, 0}, {264, 16}, {16, 264}};
        for (int[] size : badSizes) {
            assertFalse(printer.setLogo(size[0], size[1], data));
        }
        assertEquals(0, sentBytes().length);
    }
}
