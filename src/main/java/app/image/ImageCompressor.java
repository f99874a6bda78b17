/*
 * Turns image files and JPEG byte arrays into upright bitmaps and writes bitmaps back to disk.
 * compressImage decodes a file and scales it through ImageLoader with a bound of 800. It then
 * applies the matrix from getExifMatrix for the file's Exif orientation tag and saves the result
 * with saveBitmap into a fresh temp file from PhotoPicker.instance, which also becomes that
 * picker's tempFile. decodeWithOrientation instead finds the orientation tag itself by walking the
 * JPEG segment markers and the TIFF entry list in the raw bytes, then hands the summed angle to
 * rotateBitmap.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.webkit.MimeTypeMap;

import app.api.mapper.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {

    /**
     * Shared instance used by callers; the class keeps no fields, so any instance behaves the
     * same.
     */
    public static ImageCompressor instance = new ImageCompressor();

    /**
     * The output format comes from the source's file extension. MimeTypeMap maps "x.png" to
     * "image/png", which contains "png" and selects PNG; a missing or non-matching type such as
     * "image/gif" falls to JPEG. Quality is always 100. A null image returns before any file is
     * opened or created.
     */
    public void saveBitmap(Bitmap image, String sourceUrl, String destPath) throws IOException {
        String mimeType = null;
        FileOutputStream fOutputStream  = null;
        try {
            if (image==null) return;
            String extension = null;
            if (sourceUrl!=null) {
                extension = MimeTypeMap.getFileExtensionFromUrl(sourceUrl);
                if (extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }
            }
            if (mimeType == null) {
                mimeType = "jpeg";
            }

            // Opening the stream creates or truncates destPath; the finally block closes it even
            // when compress throws.
            fOutputStream  = new FileOutputStream(destPath);
            image.compress(mimeType.contains("png") ? Bitmap.CompressFormat.PNG: mimeType.contains("jpeg")?Bitmap.CompressFormat.JPEG : mimeType.contains("webp")? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG , 100, fOutputStream);
        } finally {
            if (fOutputStream != null) {
                fOutputStream.close();
            }
        }
    }

    public File compressImage(File imgFile) throws IOException {
        String file = imgFile.getAbsolutePath();
        Bitmap decodeFile = BitmapFactory.decodeFile(file);
        Bitmap orientedBitmap = ImageLoader.instance.scaleBitmap(decodeFile, 800, false, false);

        // A failed Exif read is swallowed and leaves orientation 0, so the scaled bitmap is saved
        // without any transform.
        ExifInterface intf = null;
        try {
            intf = new ExifInterface(file);
        } catch (IOException e) { }
        int orientation = intf==null?0:intf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        // ORIENTATION_UNDEFINED is 0, so only a tag of 1 or more builds a matrix; the new bitmap
        // is filtered because rotations and mirrors resample pixels.
        if (orientation > 0) {
            Matrix matrix = getExifMatrix(orientation);
            orientedBitmap = Bitmap.createBitmap(orientedBitmap, 0, 0, orientedBitmap.getWidth(), orientedBitmap.getHeight(), matrix, true);
        }
        // Each call creates a new temp file and replaces PhotoPicker.instance.tempFile, which
        // resolveResultPaths later reads.
        File destination = PhotoPicker.instance.getTempImageFile();
        // The original path, not the temp name, is passed as the source so its extension decides
        // PNG, JPEG or WEBP.
        saveBitmap(orientedBitmap, imgFile.getAbsolutePath(), destination.getAbsolutePath());
        return destination;
    }

    /**
     * A given orientation is used as the angle directly and the bitmap is always redrawn, even for
     * 0. With null, the angle comes from the Exif tag in imageData, and a missing tag, a tag of 1
     * or a malformed header returns the decoded bitmap untouched. flipVertical only matters when a
     * rotation is applied.
     */
    public Bitmap decodeWithOrientation(byte[] imageData, Integer orientation, boolean flipVertical) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        float angle = 0;
        if (orientation==null) {
            int offset = 0;
            int exifDataLength = 0;
            // Each pass must find a 0xFF prefix, consumed by offset++, so offset then points at
            // the marker byte; the offset + 3 bound keeps the marker and two length bytes inside
            // the array.
            while (offset + 3 < imageData.length && ((imageData[offset++] & 0xFF) == 0xFF)) {
                int marker = imageData[offset] & 0xFF;
                // Check if the marker is a padding.
                if (marker == 0xFF) {
                    // offset is not advanced, so this 0xFF is read as the next prefix.
                    continue;
                }
                offset++;
                // Check if the marker is SOI or TEM.
                if (marker == 0xD8 || marker == 0x01) {
                    continue;
                }
                // Check if the marker is EOI or SOS.
                if (marker == 0xD9 || marker == 0xDA) {
                    break;
                }
                // Get the length and check if it is reasonable.
                int length = AppUtils.bytesToInt(imageData, offset, 2, false);
                // The segment length counts its own two bytes, so a value below 2, or one running
                // past the array, ends the scan with the plain bitmap.
                if (length < 2 || offset+length>imageData.length) {
                    return bitmap;
                }
                // Stop at the Exif APP1 segment.
                if (marker==0xE1 && length>=8 && AppUtils.bytesToInt(imageData, offset+2, 4, false) == 0x45786966 && AppUtils.bytesToInt(imageData, offset+6, 2, false) == 0) {
                    // Skipping the 2 length bytes, "Exif" and two zero bytes (8 in all) leaves
                    // offset on the TIFF header, and exifDataLength covers the rest of the
                    // segment.
                    offset += 8;
                    exifDataLength = length - 8;
                    break;
                }
                // Skip other markers.
                offset += length;
            }
            // An 8-byte TIFF header must fit before entries can be read; with no Exif segment
            // exifDataLength stays 0 and so does angle.
            if (exifDataLength > 8) {
                int exifDataStart = offset;
                int byteOrder = AppUtils.bytesToInt(imageData, exifDataStart, 4, false);
                // Only the two TIFF byte-order headers are accepted; the flag chosen from them is
                // passed as the byte-order argument to every later multi-byte read.
                if (byteOrder == 0x49492A00 || byteOrder == 0x4D4D002A) {
                    boolean decodingStyle = byteOrder == 0x49492A00;
                    // The first IFD offset is relative to the TIFF header, and adding 2 steps over
                    // its entry-count field. Example: an IFD offset of 8 gives startOffset 10, so
                    // entries start at exifDataStart + 10 and the count is read at exifDataStart +
                    // 8.
                    int startOffset = AppUtils.bytesToInt(imageData, exifDataStart + 4, 4, decodingStyle) + 2;
                    if (startOffset >= 10 && startOffset <= exifDataLength) {
                        offset = exifDataStart + startOffset;
                        int length = exifDataLength - startOffset;
                        // Each item consists of id (1 short), format (1 short), number of components (1 int), and data (4 bytes)
                        int tagsPerUnit = AppUtils.bytesToInt(imageData, offset - 2, 2, decodingStyle);
                        // Each entry is 12 bytes; the loop stops after the declared count or when
                        // fewer than 12 bytes of segment remain.
                        while (tagsPerUnit-- > 0 && length >= 12) {
                            // Check if the tag is Orientation.
                            if (AppUtils.bytesToInt(imageData, offset, 2, decodingStyle) == 0x0112) {
                                // The data field starts 8 bytes into the entry, after id, format
                                // and component count. Values 3, 6 and 8 add 180, 90 and 270
                                // degrees; any other value leaves angle 0.
                                int tag = AppUtils.bytesToInt(imageData, offset + 8, 2, decodingStyle);
                                switch (tag) {
                                    case 3: angle += 180; break;
                                    case 6: angle += 90; break;
                                    case 8: angle += 270; break;
                                }
                                // The first Orientation entry ends the search whatever its value.
                                break;
                            }
                            offset += 12;
                            length -= 12;
                        }
                    }
                }
            }
            // Without a rotation the bitmap is returned as decoded.
            if (angle == 0) {
                return bitmap;
            }
        } else {
            angle += orientation;
        }
        bitmap = rotateBitmap(bitmap, angle, flipVertical);
        return bitmap;
    }

    /**
     * Flipped variants rotate first, then postScale(-1, 1) negates x of the rotated result. A
     * value matching no case returns the identity matrix.
     */
    public static Matrix getExifMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(+180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE: //"Transpose"
                matrix.setRotate(+90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: //"Transverse"
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
        }
        return matrix;
    }

    /**
     * Bitmap.createBitmap sizes the output to the transformed bounds, so turning a 400x300 bitmap
     * by 90 degrees yields 300x400; the mirror, when asked, follows the rotation.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree, boolean flipVertical) {
        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        if (flipVertical) {
            mtx.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
    }
}
