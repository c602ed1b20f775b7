package com.quanorex.Extensions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import com.quanorex.R;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo picking and capture, and the conversions a photo goes through: content uri to bitmap,
 * bitmap to a file for Picasso and to a Base64 string for the API.
 */
public class ImageHelper {
    /**
     * Request codes of the gallery and the camera. They must stay distinct from BaseActivity's
     * request codes and from LocationHelper.PERMISSION_LOCATION_REQUEST_CODE.
     */
    public static final int IMAGE_CODE = 5361;
    public static final int CAMERA_CODE = 5362;

    /**
     * Where the camera writes its picture: a FileProvider uri of a file in the cache.
     */
    public static Uri photoURI;

    /**
     * Offers the camera or the gallery. The result goes to the activity's onActivityResult.
     */
    public static void alertChoice(final Activity activity, String title, String message) {
        alertChoice(activity, null, title, message);
    }

    /**
     * Offers the camera or the gallery. The result goes to the fragment's own onActivityResult.
     */
    public static void alertChoice(final Fragment fragment, String title, String message) {
        alertChoice(fragment.getActivity(), fragment, title, message);
    }

    private static void alertChoice(final Activity activity, final Fragment fragment, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_camera, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(activity.getCacheDir(), "camera.jpg");
                        photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startForResult(activity, fragment, intent, CAMERA_CODE);
                    }
                })
                .setNegativeButton(R.string.button_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startForResult(activity, fragment, intent, IMAGE_CODE);
                    }
                })
                .setNeutralButton(R.string.alert_button_cancel, null)
                .show();
    }

    private static void startForResult(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Returns null when the uri cannot be read or holds no image.
     */
    public static Bitmap getBitmap(Context context, Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the bitmap to a new file in the cache, so that Picasso can load it.
     */
    public static File getImageFile(Context context, Bitmap bitmap) {
        try {
            File file = File.createTempFile("image", ".png", context.getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            return file;
        } catch (IOException e) {
            return new File(context.getCacheDir(), "missing.png");
        }
    }

    /**
     * The compressed image as Base64, the form the API takes a photo in.
     */
    public static String convertToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Crops the image to the largest circle it holds.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            if (square != source) {
                source.recycle();
            }

            Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            square.recycle();

            return circle;
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
