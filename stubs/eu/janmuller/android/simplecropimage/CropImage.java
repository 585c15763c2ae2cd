/*
 * Stand-in for eu.janmuller.android.simplecropimage.CropImage (an image cropping Activity),
 * written for this app from its caller SelectImageSourceActivity. No screen: onCreate reads the
 * image at IMAGE_PATH, turns it by "orientation_in_degrees" when given, cuts the largest centred
 * part of ASPECT_X:ASPECT_Y, scales it to OUTPUT_X by OUTPUT_Y (when SCALE is true, the default,
 * and both are given), and finishes with RESULT_OK:
 *  - "return-data" true: the bitmap as the "data" extra, and no IMAGE_PATH extra;
 *  - otherwise: the crop is written over the file at IMAGE_PATH (PNG for a .png path, else JPEG)
 *    and the answer carries IMAGE_PATH with that path.
 * A missing or unreadable image, or a failed write, finishes with RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";

    private static final String ORIENTATION_IN_DEGREES = "orientation_in_degrees";
    private static final String RETURN_DATA = "return-data";
    private static final String DATA = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        String path = request.getStringExtra(IMAGE_PATH);
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        Bitmap cropped = crop(source,
                request.getIntExtra(ORIENTATION_IN_DEGREES, 0),
                request.getIntExtra(ASPECT_X, 0), request.getIntExtra(ASPECT_Y, 0),
                request.getBooleanExtra(SCALE, true),
                request.getIntExtra(OUTPUT_X, 0), request.getIntExtra(OUTPUT_Y, 0));

        Intent answer = new Intent();
        if (request.getBooleanExtra(RETURN_DATA, false)) {
            answer.putExtra(DATA, cropped);
        } else {
            if (!write(cropped, path)) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            answer.putExtra(IMAGE_PATH, path);
        }
        setResult(RESULT_OK, answer);
        finish();
    }

    private static Bitmap crop(Bitmap source, int degrees, int aspectX, int aspectY,
                               boolean scale, int outputX, int outputY) {
        Bitmap image = source;
        if (degrees % 360 != 0) {
            Matrix rotation = new Matrix();
            rotation.postRotate(degrees);
            image = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            // Largest aspectX:aspectY rectangle that fits, centred.
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        // The crop rectangle is always the centred one; the library's CropImage shows the image
        // and lets the user move and resize the rectangle before saving.
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        Bitmap result = Bitmap.createBitmap(image, left, top, cropWidth, cropHeight);

        if (scale && outputX > 0 && outputY > 0
                && (result.getWidth() != outputX || result.getHeight() != outputY)) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }
        return result;
    }

    private static boolean write(Bitmap bitmap, String path) {
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
