// Stand-in for the SiliCompressor library. Images are really compressed with the platform's
// BitmapFactory and Bitmap: scaled so the long side is at most 1280 px, written as JPEG at
// quality 80. Video transcoding can't be had here, so compressVideo is a plain stand-in that copies
// the file unchanged.
package com.iceteck.silicompressorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;

/**
 * Compresses images with the platform's bitmap calls and keeps no state between calls;
 * compressVideo never re-encodes, whereas the real library transcodes the video to a smaller file.
 */
public class SiliCompressor {
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    private SiliCompressor() {
    }

    /**
     * Ignores the context and returns a new instance on each call, whereas the real with() builds
     * one shared instance from the context.
     */
    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    public String compress(String imagePath, File destDir) throws IOException {
        return compress(imagePath, destDir, false);
    }

    public String compress(String imagePath, File destDir, boolean deleteSource) throws IOException {
        File source = new File(imagePath);
        if (!source.isFile() || !source.canRead()) {
            throw new IOException("Cannot read image: " + imagePath);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longSide / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + imagePath);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) MAX_SIDE / Math.max(width, height);
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        if (!destDir.isDirectory() && !destDir.mkdirs()) {
            throw new IOException("Cannot create directory: " + destDir);
        }
        File out = new File(destDir, baseName(source.getName())
                + "_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)) {
                throw new IOException("Cannot write JPEG: " + out);
            }
        } finally {
            bitmap.recycle();
        }
        if (deleteSource) {
            source.delete();
        }
        return out.getAbsolutePath();
    }

    /**
     * Plain stand-in: copies the video unchanged into destDir as VIDEO_<timestamp>.mp4. A "file:"
     * URI is accepted too; a malformed one throws URISyntaxException. A failed copy throws
     * UncheckedIOException.
     */
    public String compressVideo(String videoPath, String destDir) throws URISyntaxException {
        File source = videoPath.startsWith("file:") ? new File(new URI(videoPath).getPath()) : new File(videoPath);
        File dir = new File(destDir);
        File out = new File(dir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(source.toPath(), out.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.getAbsolutePath();
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
