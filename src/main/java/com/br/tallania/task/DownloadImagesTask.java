/*
 * Downloads the image of one image message into the app's pictures directory on a background
 * thread, then points the message at the local copy. doInBackground registers the task in a static
 * map keyed by message id and posts a MessageUpdatedEvent. It then streams the HTTP body to disk
 * in downloadFile and ends in done, or in failure on any exception. stopDownload finds the task in
 * that map and sets its volatile cancel flag through onCancelled, and downloadFile reads that flag
 * between chunks. Both done and failure remove the map entry and post the updated message.
 */
package com.br.tallania.task;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.util.StorageUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class DownloadImagesTask extends AsyncTask<MessageTypeImage, Integer, Void> {
    MessageTypeImage message = null;
    volatile boolean cancel = false;
    File image;
    /**
     * Running downloads by message id. Background threads write to it while stopDownload callers
     * read it, so it is a concurrent map; an unknown id makes stopDownload do nothing.
     */
    private static ConcurrentHashMap<Long,DownloadImagesTask> downloads = new ConcurrentHashMap<>();
    /**
     * Cancels the AsyncTask with interruption, sets its cancel flag by calling onCancelled
     * directly, and drops the map entry.
     */
    public static void stopDownload(Long id)
    {
        Log.i("DownloadImages","stopDownload");
        if(downloads.containsKey(id)) {

            DownloadImagesTask task = downloads.get(id);
            if(task != null) {
                task.cancel(true);
                task.onCancelled();
                downloads.remove(id);
            }
        }
    }

    @Override
    protected Void doInBackground(MessageTypeImage... msgs) {
        cancel = false;
        try {
            message = msgs[0];
            message.setStarted(true);
            message.setFinished(false);
            message.setFailed(false);

            // Registering before the first event lets stopDownload find this task as soon as
            // listeners see the message as started.
            downloads.put(message.getId(),this);
            EventBus.getDefault().post(new MessageUpdatedEvent(message));
            // The flag is checked here, before the transfer, and again in the copy loop.
            if (cancel) {
                failure(new CancellationException());
            } else {
                downloadFile(message.getUrl());
                done();
            }


        } catch (SocketTimeoutException e) {
            failure(e);
        } catch (InterruptedIOException e) {
            failure(e);
        }catch (Exception e) {
            FirebaseCrash.report(e);
            failure(e);
        }
        return null;
    }

    /**
     * Runs the OkHttp call on the calling thread and writes the body to a file named from the
     * message URL, so message must already be set. Each IOException is logged and rethrown so that
     * doInBackground sends it to failure.
     */
    public void downloadFile(String fileUrl) throws Exception {
        InputStream is = null;
        FileOutputStream out = null;
        try {
            Log.e("Download","start download "+Thread.currentThread().getName()+" time "+System.currentTimeMillis());
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(fileUrl).build();
            Response response = client.newCall(request).execute();
            // A non-2xx status closes the response and fails with its code; for example, a 404
            // gives "Download failed: HTTP 404".
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Download failed: HTTP " + response.code());
            }
            is = response.body().byteStream();

            File dir = StorageUtils.getAvailablePicturesStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name));
            File target = new File(dir,CloudStorageController.getInstance().getNameFromUrl(message.getUrl()));
            if (!isInsideDir(dir, target)) {
                throw new IOException("Invalid file name for download: " + target.getName());
            }
            // image is assigned only after the check, so the cleanup in failure can never
            // delete a file outside the directory.
            image = target;
            out = new FileOutputStream(image);
            // Copies at most 2048 bytes per read. A stop seen between chunks aborts with
            // InterruptedIOException and leaves a partial file for failure to delete.
            byte buf[] = new byte[2048];
            int len;
            while ((len = is.read(buf)) != -1) {
                if (cancel) throw new InterruptedIOException("Download stopped");
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e("Download", e.getMessage(), e);
            throw e;
        } finally {
            // Closes input before output; an error while closing is rethrown and replaces any
            // exception already in flight.
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("Download", e.getMessage(), e);
                throw e;
            }
        }
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. For example, dir /p/pics with the name ../x.jpg gives /p/x.jpg, which lacks the prefix
     * /p/pics/ and is rejected.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator keeps a sibling path such as /p/pics2/x.jpg from matching the
        // prefix /p/pics.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void done(){
        downloads.remove(message.getId());
        // The clone is taken while the message still holds its remote URL, before the local path
        // replaces it below.
        MessageTypeImage remoteCopy = SerialUtils.cloneObject(message);
        MessageController.getInstance().removeImageFromServer(remoteCopy);
        message.setStarted(false);
        message.setFinished(true);
        message.setFailed(false);
        message.setProgress(100);
        // From here the message points at the local file and its size is the file length; the
        // thumbnail URL is cleared.
        message.setUrl(image.getPath());
        message.setUrlThumb("");
        message.setSize(image.length());
        MessageController.getInstance().updateImageDetails(message);

        // Registers the new file with the Android media scanner as image/jpeg so that media
        // queries can find it.
        MediaScannerConnection.scanFile(MyApplication.getAppContext(),
                new String[] { image.getPath() },
                new String[] { "image/jpeg" }, null);

        EventBus.getDefault().post(new MessageUpdatedEvent(message));

    }
    /**
     * Marks the message failed with progress 0 and deletes the partly downloaded file.
     */
    private void failure(Exception e){
        // Removing the entry first means a later stopDownload for this id finds nothing.
        downloads.remove(message.getId());
        if (image != null && image.exists()) image.delete();
        Log.e("Download",e.getLocalizedMessage(), e);
        message.setStarted(false);
        message.setFinished(false);
        message.setFailed(true);
        message.setProgress(0);
        EventBus.getDefault().post(new MessageUpdatedEvent(message));
    }

    @Override
    protected void onCancelled() {
        Log.i("DownloadImages","onCancelled");
        // Only sets the flag; the checks in doInBackground and in the downloadFile loop act on it.
        cancel = true;
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        message.setProgress(values[0]);

    }
}
