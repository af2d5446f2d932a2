/*
 * Replaces the current user's profile picture with the image whose URI is stored under the config
 * key image_temp. doUpload resizes the image, uploads a full version and a thumbnail under
 * profile, deletes the previous cloud images, saves the new URLs through UserController and clears
 * the key. On failure, onError deletes the new uploads, blanks the local profile image fields,
 * clears the key and posts UpdateMeEvent. onPostExecute shows a toast whenever the result is
 * false.
 */
package com.br.tallania.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.UserController;
import com.br.tallania.entity.User;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.util.AppUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;

public class UploadImageProfileTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * Set at the start of doInBackground and cleared in doUpload and onError; it is static, so all
     * instances share it.
     */
    public  static boolean running = false;
    public static  int lastProgress = 0;



    /**
     * Returns true only when the whole sequence completes. A null user or an empty id skips
     * everything and returns false, which still shows the failure toast.
     */
    private boolean doUpload() throws InterruptedException {
        String imageOnCloudTmp = null;
        String imageOnCloudThumbTmp = null;
        File copy = null;
        File copyThumb = null;
        boolean finished = false;
        try {
            UserController.getInstance().init();
            User user = UserController.getInstance().getUser();
            if(user != null && !AppUtils.isEmpty(user.id)) {

                    String fileUpload = ConfigController.getInstance().getConfig("image_temp");
                    copy = AppUtils.resizeImg(Uri.parse(fileUpload),640,90,90,false);
                    imageOnCloudTmp = CloudStorageController.getInstance().upload(copy,"profile");
                    // The thumbnail is made from the resized copy, not from the original URI.
                    copyThumb = AppUtils.resizeImg(Uri.fromFile(copy),120,90,90,false);
                    imageOnCloudThumbTmp = CloudStorageController.getInstance().upload(copyThumb,"profile");
                    // Old images are deleted only after both new uploads succeed, so an upload
                    // error leaves them in cloud storage.
                    CloudStorageController.getInstance().deleteImage(user.userDetail.imgProfile);
                    CloudStorageController.getInstance().deleteImage(user.userDetail.imgProfileThumb);
                    user.userDetail.imgProfile = imageOnCloudTmp;
                    user.userDetail.imgProfileThumb = imageOnCloudThumbTmp;
                    // Cleared before the user update, and onError clears it too, so the pending
                    // image is dropped either way.
                    ConfigController.getInstance().insert("image_temp","");
                    UserController.getInstance().update(user);
                    EventBus.getDefault().post( new UpdateMeEvent());
                    copy.delete();
                    copyThumb.delete();
                    running = false;
                    finished = true;

            }
        } catch (ConnectException e) {
            onError(e,imageOnCloudTmp,imageOnCloudThumbTmp);
        } catch (SocketTimeoutException e) {
            onError(e,imageOnCloudTmp,imageOnCloudThumbTmp);

        } catch (FileNotFoundException e ){
            onError(e,imageOnCloudTmp,imageOnCloudThumbTmp);

        } catch (Throwable e) {
            FirebaseCrash.log("Falha ao enviar image perfil");
            FirebaseCrash.report(e);
            onError(e,imageOnCloudTmp,imageOnCloudThumbTmp);

        } finally {
            running = false;
            if(copy !=null && copy.exists()){
                copy.delete();
            }
            if(copyThumb !=null && copyThumb.exists()){
                copyThumb.delete();
            }
        }


        return finished;
    }
    /**
     * The user is saved with updateLocalUser here, not with update as on success.
     */
    private void onError(Throwable e, String imageOnCloudTmp, String imageOnCloudThumbTmp)
    {
        CloudStorageController.getInstance().deleteImage(imageOnCloudTmp);
        CloudStorageController.getInstance().deleteImage(imageOnCloudThumbTmp);
        User user = UserController.getInstance().getUser();
        if(user != null && user.userDetail != null) {
            user.userDetail.imgProfile = "";
            user.userDetail.imgProfileThumb = "";
            UserController.getInstance().updateLocalUser(user);
        }
        ConfigController.getInstance().insert("image_temp","");

        EventBus.getDefault().post(new UpdateMeEvent());
        Log.e("UploadImageProfile",e.getMessage(), e);
        running = false;
    }
    @Override
    protected Boolean doInBackground(String... params) {
        running = true;
        Boolean result;
        // Anything that escapes doUpload becomes false, so onPostExecute always gets a non-null
        // result.
        try {
            result = doUpload();
        } catch (Throwable e) {
            FirebaseCrash.log("Falha ao enviar image perfil");
            FirebaseCrash.report(e);
            Log.e("UploadImageProfile", e.getMessage(), e);
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // success is false both after errors and when no user with an id was found.
        if(!success){
            Toast.makeText(MyApplication.getAppContext(),
                    MyApplication.getAppContext().getText(R.string.image_profile_upload_fail),
                    Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(success);
    }
}
