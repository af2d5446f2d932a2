package com.br.tallania.controller;

import android.os.Looper;
import android.util.Log;

import com.br.tallania.util.AppConstants;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Files on the storage server (AppConstants.URL_STORAGE, an HTTP server taking PUT and DELETE):
 * a file is stored by a PUT to URL_STORAGE + folder + "/" + a unique name, and that URL is where
 * it is read (GET) and removed (DELETE).
 */
public class CloudStorageController {

    private static final String TAG = "CloudStorageController";

    private static CloudStorageController instance;

    private final OkHttpClient client;

    private CloudStorageController() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized CloudStorageController getInstance() {
        if (instance == null) {
            instance = new CloudStorageController();
        }
        return instance;
    }

    /**
     * Stores the file in folder under a new name (a UUID with the file's extension, ".jpg" when it
     * has none) and returns its URL. Blocking: call it off the main thread. A reply other than
     * 2xx throws IOException. When the server answers 409 (the folder does not exist yet), the
     * folder is made (MKCOL) and the PUT is tried once more.
     */
    public String upload(File file, String folder) throws IOException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(file != null ? file.getPath() : "null");
        }

        String extension = getExtension(file.getName());
        String folderUrl = baseUrl() + (folder == null || folder.isEmpty() ? "" : trimSlashes(folder) + "/");
        String url = folderUrl + UUID.randomUUID().toString() + extension;

        MediaType type = MediaType.parse(contentType(extension));

        Response response = client.newCall(new Request.Builder().url(url)
                .put(RequestBody.create(type, file)).build()).execute();
        try {
            if (response.code() == 409 && !folderUrl.equals(baseUrl())) {
                response.close();
                makeFolder(folderUrl);
                response = client.newCall(new Request.Builder().url(url)
                        .put(RequestBody.create(type, file)).build()).execute();
            }
            if (!response.isSuccessful()) {
                throw new IOException("Upload failed: HTTP " + response.code() + " for " + url);
            }
        } finally {
            response.close();
        }

        return url;
    }

    /**
     * Removes the file at url from the storage server. Null, empty and non-HTTP values (a local
     * path) are ignored. Never throws: a failure is logged and reported. Called on the main thread
     * the request runs in the background; otherwise it runs before this returns.
     */
    public void deleteImage(String url) {
        try {
            if (url == null || url.trim().isEmpty()) {
                return;
            }
            String lower = url.trim().toLowerCase(Locale.US);
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                Log.d(TAG, "deleteImage: not a server url, ignored: " + url);
                return;
            }

            Request request = new Request.Builder().url(url.trim()).delete().build();

            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "deleteImage", e);
                        FirebaseCrash.report(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            logDeleteResponse(call.request().url().toString(), response);
                        } finally {
                            response.close();
                        }
                    }
                });
            } else {
                Response response = client.newCall(request).execute();
                try {
                    logDeleteResponse(url, response);
                } finally {
                    response.close();
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "deleteImage", e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * The last path segment of url (its file name), without query or fragment; "" for null.
     */
    public String getNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private void logDeleteResponse(String url, Response response) {
        // 404: already gone, which is what was wanted.
        if (!response.isSuccessful() && response.code() != 404) {
            IOException e = new IOException("Delete failed: HTTP " + response.code() + " for " + url);
            Log.e(TAG, e.getMessage());
            FirebaseCrash.report(e);
        }
    }

    private void makeFolder(String folderUrl) throws IOException {
        Response response = client.newCall(new Request.Builder().url(folderUrl)
                .method("MKCOL", null).build()).execute();
        response.close();
    }

    private static String baseUrl() {
        String base = AppConstants.URL_STORAGE;
        if (base == null) {
            base = "";
        }
        return base.endsWith("/") ? base : base + "/";
    }

    private static String trimSlashes(String value) {
        String v = value;
        while (v.startsWith("/")) {
            v = v.substring(1);
        }
        while (v.endsWith("/")) {
            v = v.substring(0, v.length() - 1);
        }
        return v;
    }

    /**
     * The file's extension with its dot, in lower case, or ".jpg" when it has none.
     */
    private static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && dot < name.length() - 1) {
            String ext = name.substring(dot).toLowerCase(Locale.US);
            if (ext.matches("\\.[a-z0-9]{1,5}")) {
                return ext;
            }
        }
        return ".jpg";
    }

    private static String contentType(String extension) {
        if (".png".equals(extension)) {
            return "image/png";
        } else if (".jpg".equals(extension) || ".jpeg".equals(extension)) {
            return "image/jpeg";
        } else if (".gif".equals(extension)) {
            return "image/gif";
        } else if (".webp".equals(extension)) {
            return "image/webp";
        }
        return "application/octet-stream";
    }
}
