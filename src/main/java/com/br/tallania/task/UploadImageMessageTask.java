/*
 * Uploads an image message on a background thread and passes it to the message controller for
 * sending. If no message is given, doInBackground first creates one, stores it locally and uses
 * the returned id as both its id and its device id. It registers in the static uploads map and
 * resizes the picture unless the path already lies in the app's pictures directory. It then
 * uploads the image and a thumbnail to cloud storage and sends a separate message carrying the
 * cloud URLs, while the local message keeps the local path. stopUpload cancels through the map;
 * any exception marks the message failed and deletes what was uploaded.
 */
package com.br.tallania.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.MessageController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.events.MessageUpdatedEvent;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.StorageUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;

import org.greenrobot.eventbus.EventBus;

public class UploadImageMessageTask extends AsyncTask<Void, Integer, String> {
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    MessageController msgController = MessageController.getInstance();
    String path;
    Uri file;
    MessageTypeImage msg;
    TalkChat talk;

    /**
     * Running uploads by message id. It is public and static, so any caller can reach it.
     */
    public static ConcurrentHashMap<Long,UploadImageMessageTask> uploads = new ConcurrentHashMap<>();
    /**
     * The lock keeps the get and remove sequence from interleaving with other stopUpload calls.
     * The puts in doInBackground do not take this lock. onCancelled here only logs; the task
     * checks isCancelled before uploading and before sending.
     */
    public static void stopUpload(Long id){
        Log.i("UploadImages","stopUpload");
        synchronized (uploads) {
            UploadImageMessageTask task = uploads.get(id);
            if (task != null) {

                task.cancel(true);
                task.onCancelled();

                uploads.remove(id);
            }
        }
    }
    /**
     * msg may be null, in which case doInBackground builds it from talk and path. A non-null msg
     * must already carry an id and a URL, both read below.
     */
    public UploadImageMessageTask(TalkChat talk, String path, MessageTypeImage msg){

        this.path = path;
        this.msg = msg;
        this.talk = talk;
    }
    @Override
    protected String doInBackground(Void... params) {


        String imageOnCloudTmp = null;
        String imageOnCloudThumbTmp = null;
        File fileThumb = null;
        try {
            // The new message is inserted with status SEND, and the raw path serves as both URL
            // and thumbnail URL before anything is uploaded. The value the insert returns becomes
            // its id.
            if(msg == null) {
                msg = new MessageTypeImage("",true);
                msg.setType(MessageType.IMAGE);
                msg.setStatus(StatusType.SEND);
                msg.setIdProfile(talk.getIdProfile());
                msg.setIdProfileFrom(UserController.getInstance().getUser().id);
                msg.setDateSent(new Date());

                msg.setStarted(true);
                msg.setFinished(false);
                msg.setFailed(false);
                msg.setUrl(path);
                msg.setUrlThumb(path);
                long id = msgController.insert(msg,talk);
                msg.setIdDeviceFrom(id);
                msg.setId(id);
            }
            uploads.put(msg.getId(),this);
            msg.setStarted(true);
            msg.setFinished(false);
            msg.setFailed(false);
            file = Uri.parse(msg.getUrl());
            File copy;
            // The test is a substring match on the path. Pictures outside the app's pictures
            // directory get a resized copy, and paths inside it are used as they are.
            if(!file.getPath().contains(StorageUtils.getAvailablePicturesStorageDir(MyApplication.getAppContext().getResources().getString(R.string.app_name)).getPath())) {
                copy = AppUtils.resizeImg(file,640, 90, 90, true);
            } else {
                copy = new File(msg.getUrl());
            }

            // Both URLs now name the file to be uploaded. The stored message and listeners are
            // updated before any network work starts.
            msg.setUrl(copy.getPath());
            msg.setUrlThumb(copy.getPath());
            MessageController.getInstance().updateImageDetails(msg);

            EventBus.getDefault().post(new MessageUpdatedEvent(msg));

            //Process the image to upload
            if (isCancelled()) throw new CancellationException();
            // Full image first, then a thumbnail made from the copy. Each cloud location stays
            // null until its upload returns, and the catch blocks pass these values on for
            // deletion.
            imageOnCloudTmp = CloudStorageController.getInstance().upload(copy, "image");
            fileThumb = AppUtils.resizeImg(Uri.fromFile(copy),24,70,70,false);
            imageOnCloudThumbTmp = CloudStorageController.getInstance().upload(fileThumb, "image");


            // The sent message is a new object that shares the local id; it carries the cloud
            // URLs, while msg keeps the local file path.
            MessageTypeImage sentMsg = new MessageTypeImage("",true);
            sentMsg.setType(MessageType.IMAGE);
            sentMsg.setStatus(StatusType.SENT);
            sentMsg.setIdProfile(talk.getIdProfile());
            sentMsg.setIdDeviceFrom(msg.getId());
            sentMsg.setIdProfileFrom(UserController.getInstance().getUser().id);
            sentMsg.setDateSent(new Date());
            sentMsg.setId(msg.getId());
            sentMsg.setStarted(false);
            sentMsg.setFinished(true);
            sentMsg.setFailed(false);
            sentMsg.setProgress(100);
            sentMsg.setSize(copy.length());
            sentMsg.setUrl(imageOnCloudTmp);
            sentMsg.setUrlThumb(imageOnCloudThumbTmp);

            // A stop during the uploads sends nothing; the catch removes what was uploaded.
            if (isCancelled()) throw new CancellationException();
            MessageController.getInstance().send(sentMsg, talk);
            // Only after send returns is the entry removed and the local message marked SENT with
            // the local file's size and path.
            uploads.remove(msg.getId());
            msg.setFinished(true);
            msg.setStarted(false);
            msg.setFailed(false);
            msg.setStatus(StatusType.SENT);
            msg.setSize(copy.length());
            msg.setUrl(copy.getPath());
            MessageController.getInstance().updateImageDetails(msg);
            MessageController.getInstance().updateDelivery(msg);

        }catch (ConnectException e) {
            errorSend(e);
            CloudStorageController.getInstance().deleteImage(imageOnCloudTmp);
            CloudStorageController.getInstance().deleteImage(imageOnCloudThumbTmp);
        } catch (SocketTimeoutException e) {
            errorSend(e);
            CloudStorageController.getInstance().deleteImage(imageOnCloudTmp);
            CloudStorageController.getInstance().deleteImage(imageOnCloudThumbTmp);
        } catch (FileNotFoundException e){
            errorSend(e);
            CloudStorageController.getInstance().deleteImage(imageOnCloudTmp);
            CloudStorageController.getInstance().deleteImage(imageOnCloudThumbTmp);
        } catch (Exception e) {
            FirebaseCrash.log("Falha ao enviar image");
            FirebaseCrash.report(e);
            errorSend(e);
            CloudStorageController.getInstance().deleteImage(imageOnCloudTmp);
            CloudStorageController.getInstance().deleteImage(imageOnCloudThumbTmp);
        } finally {
            if(fileThumb !=null && fileThumb.exists()){
                fileThumb.delete();
            }
        }
        // The same result comes back on success and on failure; the message flags and events carry
        // the outcome.
        return "{}";


    }
    /**
     * Resets progress to 0 and posts the failed state to listeners.
     */
    private void errorSend(Exception e){
        msg.setFinished(false);
        msg.setStarted(false);
        msg.setFailed(true);

        msg.setProgress(0);
        EventBus.getDefault().post(new MessageUpdatedEvent(msg));
    }
    @Override
    protected void onCancelled() {
        Log.i("UploadImages","onCancelled");
        super.onCancelled();
    }
}
