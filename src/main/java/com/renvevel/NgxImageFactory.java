/*
 * Converts text and image files to the printer's monochrome raster in three steps. First a Bitmap
 * is produced, either laid-out text or a decoded file. BinarizeImage then turns it into one byte
 * per dot on a 384-dot grid, and reorderData packs eight dots into each byte, so each row becomes
 * 48 bytes. bitmapToBytes chains the last two with fixed settings, and getImageBytes adds loading
 * from a path, returning an empty raster for an unreadable file.
 */
package com.renvevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.Arrays;

/**
 * Turns text and images into the printer's raster: 384 dots a line, 8 dots a byte, the leftmost
 * dot in the highest bit, 1 for black.
 */
final class NgxImageFactory {
    /**
     * Dots in a printed line.
     */
    private static final int LINE_DOTS = 384;

    private NgxImageFactory() {
    }

    /**
     * Lays the text out 384 dots wide and draws it black on white.
     */
    static Bitmap textToBitmap(String text, Layout.Alignment align, TextPaint textPaint) {
        // Text wraps at 384 px, so the width matches a printer line and the height grows with the
        // number of wrapped lines.
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), textPaint, LINE_DOTS)
                .setAlignment(align)
                .build();
        // A new bitmap is transparent, and a transparent pixel's colour channels are 0, so it
        // would binarize as black; the white fill prevents that.
        Bitmap bitmap = Bitmap.createBitmap(LINE_DOTS, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * @return the decoded image file, or null when it can't be read.
     */
    static Bitmap LoadLogo(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * One byte a dot, 1 for black, in rows of 384 dots: a narrower image is padded with white on
     * the right, a wider one scaled down to 384 dots.
     */
    static byte[] BinarizeImage(Bitmap bitmap, boolean invertColors, boolean isFloydSteinburg,
                                int threshold) {
        // Only wider images are scaled, with the height scaled by the same ratio and kept at least
        // 1. For example, 768×16 becomes 384×8, and 2000×3 gives 3*384/2000 = 0, raised to 1.
        if (bitmap.getWidth() > LINE_DOTS) {
            bitmap = Bitmap.createScaledBitmap(bitmap, LINE_DOTS,
                    Math.max(1, bitmap.getHeight() * LINE_DOTS / bitmap.getWidth()), true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Pixels are read row by row at the image's own width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The grey grid is always 384 wide and starts all white (255), so the columns right of a
        // narrower image are white padding.
        int[] grey = new int[LINE_DOTS * height];
        Arrays.fill(grey, 255);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Index i at image width w maps to row i/w, column i%w of the 384-wide grid. Weights
            // of 299, 587 and 114 per thousand give the luma, e.g. pure red 255 gives 76245/1000 =
            // 76.
            grey[i / width * LINE_DOTS + i % width] =
                    (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
        }
        // One output byte per grid cell, 0 or 1. Inversion flips only cells inside the image
        // width, and the error diffusion below always uses the decision made before inversion.
        byte[] dots = new byte[grey.length];
        for (int i = 0; i < grey.length; i++) {
            int x = i % LINE_DOTS;
            // Only values strictly below the threshold are black: with 128, grey 128 stays white,
            // so a mid-grey image prints nothing without dithering.
            boolean black = grey[i] < threshold;
            if (isFloydSteinburg) {
                // Spread what this dot got wrong over the neighbours still to come.
                int error = grey[i] - (black ? 0 : 255);
                // These guards stop diffusion past the right edge and below the last row. Padding
                // columns still receive error, but they are forced white anyway.
                if (x + 1 < LINE_DOTS) {
                    grey[i + 1] += error * 7 / 16;
                }
                if (i + LINE_DOTS < grey.length) {
                    if (x > 0) {
                        grey[i + LINE_DOTS - 1] += error * 3 / 16;
                    }
                    grey[i + LINE_DOTS] += error * 5 / 16;
                    if (x + 1 < LINE_DOTS) {
                        grey[i + LINE_DOTS + 1] += error / 16;
                    }
                }
            }
            // The padding right of the image stays white.
            dots[i] = (byte) (x < width && black != invertColors ? 1 : 0);
        }
        return dots;
    }

    /**
     * Packs each 8 dots into one byte, the first dot in the highest bit.
     */
    static byte[] reorderData(byte[] data) {
        // Integer division: BinarizeImage output has 384 cells per row, so each row packs to
        // exactly 48 bytes.
        byte[] packed = new byte[data.length / 8];
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                // 0x80 >> (i % 8) puts the first dot of each group in bit 7, e.g. dots 4 to 7 set
                // give 0x0F.
                packed[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return packed;
    }

    static byte[] bitmapToBytes(Bitmap bitmap) {
        // Threshold 128, no inversion and no dithering.
        return reorderData(BinarizeImage(bitmap, false, false, 128));
    }

    /**
     * @return the image file's raster, or an empty array when the file can't be read.
     */
    static byte[] getImageBytes(String path) {
        Bitmap bitmap = LoadLogo(path);
        return bitmap == null ? new byte[0] : bitmapToBytes(bitmap);
    }
}
