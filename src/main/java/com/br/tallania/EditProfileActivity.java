/*
 * Lets the user edit their profile: nick, age, gender, sought gender, sought age range and profile
 * picture. onCreate takes the local user through SerialUtils.cloneObject and copies the editable
 * values into fields. The dialog callbacks change only those fields and their views. saveChanges
 * writes the fields into a clone on a background thread, hands it to UserController.update and may
 * then start UploadImageProfileTask. The picture choice moves through the "image_temp" config
 * entry and croppedUri: the picker result (request 300) goes to beginCrop, then Crop, then
 * handleCrop, while CLEAN marks a requested removal. onBackPressed compares this state with the
 * copy taken on open before letting the user leave.
 */
package com.br.tallania;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.CloudStorageController;
import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dialog.BaseDialog;
import com.br.tallania.dialog.CallbackDialog;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.dialog.ChangeMyAgeDialog;
import com.br.tallania.dialog.ChangeNameDialog;
import com.br.tallania.dialog.TermsImageDialog;
import com.br.tallania.entity.User;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.task.UploadImageProfileTask;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.SerialUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EditProfileActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Marker stored under "image_temp" and in imgShow to mean the user asked to remove the
     * picture. saveChanges, onBackPressed, confirmContinueSave, loadImageProfile and
     * permChangeImageProfile all compare against it with equals.
     */
    private static final String CLEAN = "clean";
    private static final int RC_STORAGE_PERMS_UPLOAD = 101;

    private ImageView imageProfile;
    private TextView txtNick;
    private TextView txtAge;
    private TextView txtAgeRange;
    private ImageView imageGender;
    private ImageView imageSearchMale;
    private ImageView imageSearchFemale;
    private ProgressBar progressUploadImageProfile;
    private View layoutLoadingUpload;
    private FloatingActionButton fab;
    private TextView txtBlocked;
    private View blockEditLayout;
    private ProgressBar progressBar;

    /**
     * Set by handleCrop and cleared on a crop error. Non-null means a new cropped picture is
     * waiting to be saved and uploaded. It is read by both the background save and its
     * onPostExecute.
     */
    private Uri croppedUri = null;

    /**
     * The user as it was when the screen opened. onBackPressed compares the edited fields against
     * it, and saveChanges is given a further clone of it.
     */
    private User user = null;

    /**
     * Working values changed only by the dialog callbacks below. saveChanges copies them into the
     * user it receives.
     */
    private int myAge;
    private int ageFrom;
    private int ageTo;
    private String nome;
    private String gender;
    private String genderSearch;

    /**
     * The URL or URI currently displayed. Empty or CLEAN means no picture, which makes
     * permChangeImageProfile skip the popup and open the picker directly.
     */
    private String imgShow;
    /**
     * True between onResume and onPause. It is public static so other code can check whether this
     * screen is in front.
     */
    public static boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        blockEditLayout = findViewById(R.id.blockedLayout);
        layoutLoadingUpload = findViewById(R.id.layoutLoadingUpload);
        progressUploadImageProfile = (ProgressBar) findViewById(R.id.loading);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        txtBlocked = (TextView) findViewById(R.id.textViewBlocked);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtNick = (TextView) findViewById(R.id.textViewApelido);
        txtAge = (TextView) findViewById(R.id.textViewAge);
        txtAgeRange = (TextView) findViewById(R.id.textViewAgeRange);
        imageGender = (ImageView) findViewById(R.id.imageSexo);
        imageSearchMale = (ImageView) findViewById(R.id.imageSearchMale);
        imageSearchFemale = (ImageView) findViewById(R.id.imageSearchFemale);
        imageProfile = (ImageView) findViewById(R.id.imageProfile);

        // Edits are made on this returned object and on the fields, not on the instance
        // UserController hands out, until saveChanges calls update.
        user = SerialUtils.cloneObject(UserController.getInstance().getLocalUser());

        myAge = user.userDetail.age;
        ageFrom = user.userConfig.ageFrom;
        ageTo = user.userConfig.ageTo;
        nome = user.userDetail.nick;
        gender = user.userDetail.gender;
        genderSearch = user.userConfig.genderSearch;

        txtNick.setText(nome);
        txtAge.setText(String.valueOf(myAge));
        String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);
        txtAgeRange.setText(ageRange);

        // A gender of "H", in any case, shows the male drawable. Every other value shows the
        // female one. gender must be non-null here.
        if (gender.equalsIgnoreCase("H")) {
            imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.male));
        } else {
            imageGender.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.female));
        }

        // "H" shows only the male icon and "M" only the female one. Any other value shows both.
        // The same block is repeated in the openDialogGenderSearch callback, so the two must be
        // changed together.
        if (genderSearch.equalsIgnoreCase("H")) {
            imageSearchMale.setVisibility(View.VISIBLE);
            imageSearchFemale.setVisibility(View.GONE);
        } else if (genderSearch.equalsIgnoreCase("M")) {
            imageSearchMale.setVisibility(View.GONE);
            imageSearchFemale.setVisibility(View.VISIBLE);
        } else {
            imageSearchMale.setVisibility(View.VISIBLE);
            imageSearchFemale.setVisibility(View.VISIBLE);
        }

        // Every branch of loadImageProfile eventually hides progressBar.
        loadImageProfile();

        // Any exception from the block check is only logged, so the screen still opens with
        // editing enabled.
        try{

            if (UserController.getInstance().verifyEditImageBlocked()) {

                // editImageBlockedTime is handed to the Date constructor, so it is read as
                // milliseconds since the epoch.
                Date hora = new Date(user.userConfig.editImageBlockedTime);

                txtBlocked.setText(getResources().getString(R.string.blocked_until, DateFormat.getDateTimeInstance().format(hora)));

                // Shows the blocked banner and disables the fab for the rest of this screen's
                // life.
                blockEditLayout.setVisibility(View.VISIBLE);
                fab.setEnabled(false);
            }

        }catch(Exception e){
            Log.e("EdirProfile", e.getMessage(), e);
        }

        // Paired with unregister in onDestroy. Handlers marked ThreadMode.MAIN then receive events
        // on the UI thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Opens AppBannedActivity and finishes this screen, so editing cannot continue after a ban
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {

        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);
        startActivity(banned);
        finish();
    }

    /**
     * Shows the thumbnail first, then the full picture. If the thumbnail URL is empty, it falls
     * back to the "image_temp" entry, such as a cropped URI kept while an upload is pending. If
     * the result is empty or CLEAN, the default avatar is shown instead. Otherwise imgShow is
     * loaded, and only on success is the full image loaded over it.
     */
    private void loadImageProfile() {

        imgShow = user.userDetail.imgProfileThumb;

        if(AppUtils.isEmpty(imgShow)){
            imgShow = ConfigController.getInstance().getConfig("image_temp");
        }

        if (!AppUtils.isEmpty(imgShow) && !imgShow.equals(CLEAN)) {
            PicassoBigCache.getInstance().getPicassoBigCache().load(imgShow).fit().
                    placeholder(R.drawable.default_avatar).
                    error(R.drawable.default_avatar).
                    into(imageProfile, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {

                            // The full image is loaded only when imgShow is still the thumbnail.
                            // This is false when imgShow came from "image_temp", which has no
                            // full-size counterpart, or when handleCrop replaced imgShow before
                            // this callback fired. That keeps a new crop from being overwritten.
                            if(imgShow.equals(user.userDetail.imgProfileThumb)) {

                                // Uses the thumbnail already on screen as the placeholder, so the
                                // view does not flash back to the avatar while the large image
                                // loads.
                                PicassoBigCache.getInstance().getPicassoBigCache().load(user.userDetail.imgProfile).fit().
                                        placeholder(imageProfile.getDrawable()).
                                        into(imageProfile, new com.squareup.picasso.Callback() {

                                            @Override
                                            public void onSuccess() {
                                                progressBar.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                                progressBar.setVisibility(View.GONE);
                                                // Drops the failed URL from Picasso's memory cache
                                                // so the next attempt fetches it again.
                                                PicassoBigCache.getInstance().getPicassoBigCache().invalidate(user.userDetail.imgProfile);
                                            }

                                        });
                            }else{
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                            // Same as the inner error path, but for whichever URL imgShow held.
                            PicassoBigCache.getInstance().getPicassoBigCache().invalidate(imgShow);
                        }

                    });
        }else{

            progressBar.setVisibility(View.GONE);

            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar).fit().into(imageProfile);
        }
    }

    /**
     * Builds the popup anchored to the fab with two actions. Clean only marks "image_temp" as
     * CLEAN and shows the avatar; the stored files are deleted later, in saveChanges. Change opens
     * the picker with request 300, handled in onActivityResult.
     */
    private void createPopupMenu() {

        PopupMenu popup = new PopupMenu(EditProfileActivity.this, fab);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.edit_image_profile, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_clean) {

                    ConfigController.getInstance().insert("image_temp", CLEAN);
                    progressBar.setVisibility(View.GONE);
                    PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar).fit().into(imageProfile);
                    // Emptying imgShow makes the next permChangeImageProfile call open the picker
                    // directly instead of this popup.
                    imgShow = "";

                } else if (item.getItemId() == R.id.action_change){

                    // openImageUploadIntent may return null, in which case the tap does nothing.
                    Intent external = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.image_profile));

                    if(external != null) {
                        startActivityForResult(external, 300);
                    }
                }

                return true;
            }
        });

        popup.show();
    }

    /**
     * Saves at once unless NEED_WAIT_EVAL_PROFILE is set and a new crop is pending ("image_temp"
     * non-empty, not CLEAN, and croppedUri set). In that case the user must first accept the
     * evaluation message, and "no" leaves the screen open and unchanged. Example: only the nick
     * was changed, so croppedUri is null and the save and finish happen immediately.
     */
    public void confirmContinueSave(){

        if(!AppConstants.NEED_WAIT_EVAL_PROFILE ||
                AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp")) ||
                ConfigController.getInstance().getConfig("image_temp").equals(CLEAN) ||
                croppedUri == null ) {

            // A fresh clone is handed to the task, which overwrites its fields, so user keeps the
            // values from when the screen opened. The activity finishes while the task is still
            // running on the thread pool.
            saveChanges(SerialUtils.cloneObject(user));
            finish();

        } else {

            AlertDialog.Builder dialog = new AlertDialog.Builder(EditProfileActivity.this)
                    .setCancelable(true)
                    .setTitle(getResources().getText(R.string.image_profile))
                    .setMessage(getResources().getText(R.string.msg_eval_image))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            saveChanges(SerialUtils.cloneObject(user));
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null);
            dialog.show();
        }
    }

    /**
     * Runs on the thread pool. It copies the edited fields into the given user, handles a pending
     * removal, records a pending crop, calls update, posts UpdateMeEvent and logs an analytics
     * event. A result of true allows the upload in onPostExecute. The result is false after a
     * removal or an exception.
     */
    private void saveChanges(User user) {

        // A null argument makes UserController synchronize or create the profile; the method does
        // not return early.
        if(user == null){
            UserController.getInstance().synchronizeOrCreateProfile();
        }

        Log.d("Edit Profile", "saveChanges");

        new AsyncTask<User, Void, Boolean>(){

            // Both a removal and an exception return false, so this flag tells them apart.
            // onPostExecute picks the toast from it. Example: the picture was removed, giving ret
            // false and failed false, so the user sees "changes saved" and no upload starts.
            boolean failed = false;

            @Override
            protected Boolean doInBackground(User... params) {

                boolean ret = true;

                try {

                    User user = params[0];

                    user.userDetail.nick = nome;
                    user.userDetail.age = myAge;
                    user.userDetail.gender = gender;
                    user.userConfig.genderSearch = genderSearch;
                    user.userConfig.ageFrom = ageFrom;
                    user.userConfig.ageTo = ageTo;

                    // Removal path: deletes each stored image URL that is set from cloud storage,
                    // resets "image_temp" to empty and clears both URL fields before update, so
                    // the saved profile has no picture.
                    if(!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp")) &&
                            ConfigController.getInstance().getConfig("image_temp").equals(CLEAN)){

                        // Setting ret to false blocks the crop bookkeeping below and the upload in
                        // onPostExecute, even if a crop was made earlier in the same session.
                        ret = false;

                        if(!AppUtils.isEmpty(user.userDetail.imgProfile)){
                            CloudStorageController.getInstance().deleteImage(user.userDetail.imgProfile);
                        }

                        if(!AppUtils.isEmpty(user.userDetail.imgProfileThumb)){
                            CloudStorageController.getInstance().deleteImage(user.userDetail.imgProfileThumb);
                        }

                        ConfigController.getInstance().insert("image_temp", "");
                        user.userDetail.imgProfile = "";
                        user.userDetail.imgProfileThumb = "";
                    }

                    // Stores the cropped file's URI under "image_temp" again before update, but
                    // only when a crop is pending and no removal happened.
                    if(croppedUri != null && ret){
                        ConfigController.getInstance().insert("image_temp", croppedUri.toString());
                    }

                    UserController.getInstance().update(user);

                    // Posted after update has returned, from this background thread.
                    EventBus.getDefault().post(new UpdateMeEvent());

                    Bundle bundle = new Bundle();

                    bundle.putString("id", "action_edit_profile");

                    FirebaseAnalytics.getInstance(MyApplication.getAppContext()).logEvent("edit_profile", bundle);


                } catch (Exception e) {

                    // Any failure makes the task return false with failed set, so no upload
                    // starts. The exception is reported to FirebaseCrash.
                    ret = false;
                    failed = true;

                    FirebaseCrash.log("Error update user");
                    FirebaseCrash.report(e);
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean change) {

                // Uses the application context because the activity has usually finished by the
                // time this runs.
                Toast.makeText(MyApplication.getAppContext(), failed ? R.string.changes_not_saved : R.string.changes_saved, Toast.LENGTH_SHORT).show();

                // The upload starts only when a crop is pending and doInBackground returned true.
                // The task is started without arguments.
                if(croppedUri != null && change){
                    new UploadImageProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
    }

    /**
     * "Yes" resets "image_temp" to the stored full-image URL, dropping a pending crop or CLEAN
     * marker, then leaves through forceBackPressed. "No" just closes the dialog.
     */
    private void confirmDialog(){

        AlertDialog.Builder dialog = new AlertDialog.Builder(EditProfileActivity.this)
                .setCancelable(true)
                .setTitle(getResources().getText(R.string.discard_changes_dialog_title))
                .setMessage(getResources().getText(R.string.discard_changes_dialog_content))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ConfigController.getInstance().insert("image_temp", user.userDetail.imgProfile);

                        forceBackPressed();
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        dialog.show();

    }

    /**
     * Calls the framework's back handling directly, skipping the checks in this class's
     * onBackPressed. Calling onBackPressed from confirmDialog would show the dialog again.
     */
    public void forceBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks before leaving when a crop is pending, when a removal is pending, or when any edited
     * field differs from user. Example: age was changed from 25 to 26, so user.userDetail.age (25)
     * != myAge (26) and the dialog is shown. A null nick, gender or genderSearch on user is never
     * counted as a change.
     */
    @Override
    public void onBackPressed() {

        if(!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp")) &&
                !ConfigController.getInstance().getConfig("image_temp").equals(CLEAN) &&
                croppedUri != null) {

            confirmDialog();

        } else if(!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp")) &&
                ConfigController.getInstance().getConfig("image_temp").equals(CLEAN)) {

            confirmDialog();

        } else if(user != null && user.userDetail != null && user.userConfig != null &&
                (
                    ((user.userDetail.nick != null && !user.userDetail.nick.equals(nome)) ||
                    user.userDetail.age != myAge ||
                    (user.userDetail.gender != null && !user.userDetail.gender.equals(gender)) ||
                    (user.userConfig.genderSearch != null && !user.userConfig.genderSearch.equals(genderSearch)) ||
                    user.userConfig.ageFrom != ageFrom  ||
                    user.userConfig.ageTo != ageTo)
                )
                ){

                confirmDialog();

        } else {

            super.onBackPressed();
        }
    }


    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            if (requestCode == 300) {

                if(data != null && data.getData() != null){
                    beginCrop(data.getData());
                }else{
                    beginCrop(AppUtils.getCaptureImageOutputUri());
                }

            } else if (requestCode == Crop.REQUEST_CROP) {

                handleCrop(data);
            }
        } else if (resultCode == Crop.RESULT_ERROR) {

            croppedUri = null;

            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every crop writes to the same "cropped_profile" file in the app's files directory, so only
     * one pending crop exists at a time. The old file is deleted first. The square crop's result
     * comes back to onActivityResult as Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {

        File file = new File(getFilesDir(), "cropped_profile");

        if(file.exists()){
            file.delete();
        }

        Uri destination = Uri.fromFile(new File(getFilesDir(), "cropped_profile"));

        Crop.of(source, destination).asSquare().start(this);
    }

    private void handleCrop(Intent result) {

        // The result is saved before anything else, because the picture reaches saveChanges and
        // the upload only through croppedUri.
        croppedUri = Crop.getOutput(result);

        // The cache entry is invalidated because the file path is the same for every crop. Without
        // this, Picasso could show an earlier crop from memory.
        PicassoBigCache.getInstance().getPicassoBigCache().invalidate(croppedUri);
        PicassoBigCache.getInstance().getPicassoBigCache().load(croppedUri).fit().into(imageProfile);

        // Recording the URI in "image_temp" and imgShow makes onBackPressed ask before discarding,
        // and makes the next image tap offer the clean/change popup.
        ConfigController.getInstance().insert("image_temp", croppedUri.toString());

        imgShow = croppedUri.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;

        int id = item.getItemId();

        // Done goes through confirmContinueSave, which may finish the screen. Home goes through
        // onBackPressed so that unsaved-change check still applies. Info only shows
        // TermsImageDialog.
        if (id == R.id.action_done) {

            confirmContinueSave();
            ret = super.onOptionsItemSelected(item);

        } else if (android.R.id.home == id) {

            onBackPressed();

        } else if (id == R.id.action_info) {
            BaseDialog info = new TermsImageDialog(this);
            info.onCreateDialog();

        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Needs all three permissions. If any is missing it requests them, and EasyPermissions calls
     * this method again once they are granted. With a picture shown it offers the popup; otherwise
     * it opens the picker directly.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS_UPLOAD)
    private void permChangeImageProfile() {

    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_read_write_storage), RC_STORAGE_PERMS_UPLOAD, perms);
        } else {

            if (!AppUtils.isEmpty(imgShow) && !CLEAN.equals(imgShow)){

                createPopupMenu();

            }else{

                Intent external = AppUtils.openImageUploadIntent(MyApplication.getAppContext().getResources().getString(R.string.image_profile));

                if (external != null) {
                    startActivityForResult(external, 300);
                }
            }
        }
    }

    /**
     * The View argument is not used. The permission check and the choice between popup and picker
     * happen in permChangeImageProfile.
     */
    public void openChangeImageProfile(View view) {

        permChangeImageProfile();
    }

    /**
     * Opens only when nome is non-null. The callback changes just the field and its view; nothing
     * is stored until saveChanges.
     */
    public void openDialogNick(View view) {

        if (nome != null) {

            new ChangeNameDialog(this, new Object[]{nome},
                    new CallbackDialog(){

                        @Override
                        public void done(Object[] params) {
                            nome = (String) params[0];
                            txtNick.setText(nome);
                        }
                    }
            ).onCreateDialog();

        }

    }

    public void openDialogMyAge(View view) {

        // The callback casts params[0] to int, so the dialog must return an Integer there.
        new ChangeMyAgeDialog(this, new Object[]{myAge},
                new CallbackDialog(){

                    @Override
                    public void done(Object[] params) {
                        myAge = (int) params[0];
                        txtAge.setText(String.valueOf(myAge));

                    }
                }
        ).onCreateDialog();



    }

    public void openDialogGender(View view) {

        if (gender != null) {

            new ChangeGenderDialog(this, new Object[]{gender},
                    new CallbackDialog(){

                        @Override
                        public void done(Object[] params) {

                            gender = (String) params[0];

                            if (gender.equalsIgnoreCase("H")) {
                                imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.male));
                            } else {
                                imageGender.setImageDrawable(ContextCompat.getDrawable(EditProfileActivity.this, R.drawable.female));
                            }
                        }
                    }
            ).onCreateDialog();

        }

    }

    public void openDialogAgeSearch(View view) {

        // The callback orders the two returned values so that ageFrom is never greater than ageTo.
        // Example: the dialog returns 40 and 25, so ageFrom becomes 25, ageTo becomes 40 and the
        // view shows "25 - 40".
        new ChangeAgeSearchDialog(this, new Object[]{ageFrom,ageTo},
                new CallbackDialog(){

                    @Override
                    public void done(Object[] params) {

                        ageFrom = (int) params[0];
                        ageTo = (int) params[1];

                        if((int) params[0] <= (int) params[1]){
                            ageFrom = (int) params[0];
                            ageTo = (int) params[1];
                        }else{
                            ageFrom = (int) params[1];
                            ageTo = (int) params[0];
                        }

                        String ageRange = String.valueOf(ageFrom) + " - " + String.valueOf(ageTo);
                        txtAgeRange.setText(ageRange);

                    }
                }
        ).onCreateDialog();

    }

    public void openDialogGenderSearch(View view) {

        if (genderSearch != null) {

            // The callback reads params[0] and params[1] as booleans. The first true gives "H",
            // otherwise the second gives "M", and neither gives "O". If both are true the result
            // is "H", because the first is checked first.
            new ChangeGenderSearchDialog(this, new Object[]{genderSearch},
                    new CallbackDialog(){

                        @Override
                        public void done(Object[] params) {

                            if ((boolean) params[0])
                                genderSearch = "H";
                            else if ((boolean) params[1])
                                genderSearch = "M";
                            else
                                genderSearch = "O";

                            if (genderSearch.equalsIgnoreCase("H")) {
                                imageSearchMale.setVisibility(View.VISIBLE);
                                imageSearchFemale.setVisibility(View.GONE);
                            } else if (genderSearch.equalsIgnoreCase("M")) {
                                imageSearchMale.setVisibility(View.GONE);
                                imageSearchFemale.setVisibility(View.VISIBLE);
                            } else {
                                imageSearchMale.setVisibility(View.VISIBLE);
                                imageSearchFemale.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            ).onCreateDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate, so no event reaches this instance after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clears running and marks the user offline whenever the screen leaves the foreground.
        running = false;
        PresenceController.getInstance().changeOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {

        running = true;

        // When an upload started from an earlier save is still running, shows the "image_temp"
        // picture, the loading overlay and the task's last reported progress. The view changes are
        // posted to each view's message queue.
        if(UploadImageProfileTask.running){

            if(!AppUtils.isEmpty(ConfigController.getInstance().getConfig("image_temp"))) {

                PicassoBigCache.getInstance().getPicassoBigCache().load(ConfigController.getInstance().getConfig("image_temp")).fit().
                        placeholder(R.drawable.default_avatar).
                        error(R.drawable.default_avatar).
                        into(imageProfile, new com.squareup.picasso.Callback() {

                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }

                        });
            }

            layoutLoadingUpload.post(new Runnable() {
                public void run() {
                    layoutLoadingUpload.setVisibility(View.VISIBLE);
                }
            });

            progressUploadImageProfile.post(new Runnable() {
                public void run() {
                    progressUploadImageProfile.setProgress(UploadImageProfileTask.lastProgress);
                }
            });

        }

        // The ban/block check runs on every resume, and the user is then marked online.
        UserController.getInstance().verifyAppBannedOrBloqued();
        PresenceController.getInstance().changeOnline(true);
        super.onResume();
    }

    public void onPermissionsGranted(int requestCode, List<String> perms) {}

    public void onPermissionsDenied(int requestCode, List<String> perms) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can invoke the callbacks and the annotated
        // method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }



}
