package com.br.tallania.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.br.tallania.BlockedListActivity;
import com.br.tallania.ChatActivity;
import com.br.tallania.EditProfileActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.ResultSearchActivity;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.UserSettingActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class AppUtils {

    private static final Gson GSON = new Gson();

    public static Gson gson() {
        return GSON;
    }

    /**
     * An id made once for this install and kept in the app's preferences.
     */
    public static synchronized String getDeviceId() {
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True while one of the app's screens is in front.
     */
    public static boolean userOnline() {
        return MainActivity.running || ChatActivity.running || EditProfileActivity.running
                || ResultSearchActivity.running || UserSettingActivity.running || BlockedListActivity.running
                || SingleTouchImageViewActivity.running;
    }

    public static AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * A chooser between the gallery and the camera; the camera writes to getCaptureImageOutputUri().
     */
    public static Intent openImageUploadIntent(String title) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri());

        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        return chooser;
    }

    public static Uri getCaptureImageOutputUri() {
        Context context = MyApplication.getAppContext();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        // A content URI of the app's own FileProvider: a file URI in the camera intent is turned
        // into a media store entry by the framework (or refused from API 24 on).
        return FileProvider.getUriForFile(context, context.getPackageName() + ".capture", new File(dir, "capture_image.jpg"));
    }

    /**
     * Scales the picture so that its longer side is at most maxSide and writes it as JPEG at
     * quality, stepping down towards minQuality while the file is over maxSide KB. keep puts the
     * file in the app's pictures folder, where it stays; otherwise it is a temporary file.
     */
    public static File resizeImg(Uri uri, int maxSide, int quality, int minQuality, boolean keep) throws IOException {
        Context context = MyApplication.getAppContext();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, bounds);
        in.close();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }

        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSide) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / longer,
                    bitmap.getHeight() * maxSide / longer, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int q = quality;
        bitmap.compress(Bitmap.CompressFormat.JPEG, q, bytes);
        while (bytes.size() > maxSide * 1024 && q - 10 >= minQuality) {
            q -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, bytes);
        }
        bitmap.recycle();

        File file;
        if (keep) {
            File dir = StorageUtils.getAvailablePicturesStorageDir(context.getResources().getString(R.string.app_name));
            file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        } else {
            file = File.createTempFile("img", ".jpg", context.getCacheDir());
        }
        FileOutputStream out = new FileOutputStream(file);
        bytes.writeTo(out);
        out.close();
        return file;
    }
}
