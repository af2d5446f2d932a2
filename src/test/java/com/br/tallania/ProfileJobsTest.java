/*
 * Drives the profile edit screen through Robolectric against a live MQTT broker and server. Each
 * test starts MainActivity, waits for the local profile, opens EditProfileActivity from the drawer
 * header, and works its rows, dialogs and menu items. What reached the server is read from MQTT
 * watchers, which keep the payloads of a topic in arrival order; uploaded pictures are checked by
 * the HTTP status of their URLs. Every watcher goes into one shared list and is forcibly
 * disconnected after each test. Order of helper calls matters: a row click must come before
 * dialog(), ok() or choose().
 */
package com.br.tallania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.br.tallania.controller.UserController;
import com.br.tallania.entity.User;
import com.br.tallania.util.AppUtils;

import java.io.*;
import java.net.*;
import java.text.DateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.*;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics lets the app decode and scale the JPEG files these tests write, instead of
 * getting shadow bitmaps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void editProfileSavesToServerAndDrawer() throws Exception {
        MainActivity main = startMain();
        // The watcher is subscribed before any edit, so the detail published after Done is
        // recorded.
        List<String> details = watch("profile/detail/" + me().id);
        EditProfileActivity edit = edit(main);
        assertEquals(me().userDetail.nick, text(edit, R.id.textViewApelido));

        // Clicking the nick row opens the nick dialog, which the next line fills through dialog().
        row(edit, R.id.textViewApelido);
        ((EditText) dialog().findViewById(R.id.editNick)).setText("Nick67");
        ok();
        row(edit, R.id.textViewAge);
        ((NumberPicker) dialog().findViewById(R.id.numberPickerAge)).setValue(30);
        ok();
        row(edit, R.id.imageSexo);
        choose(1); // women
        row(edit, R.id.imageSearchMale);
        choose(0); // men
        assertEquals("Nick67", text(edit, R.id.textViewApelido));
        assertEquals("30", text(edit, R.id.textViewAge));
        // With men as the only search target, the female search icon is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.imageSearchFemale).getVisibility());

        shadowOf(edit).clickMenuItem(R.id.action_done);
        // last() gives the newest payload, so this waits until the most recent detail carries the
        // new nick.
        idleUntil("new nick on the server", 15000, () -> last(details).contains("\"Nick67\""));
        assertTrue(edit.isFinishing());
        idleUntil("drawer header", 5000, () -> "Nick67".equals(text(header(main), R.id.textNick)));
        // The header joins the woman string with " - 30", the gender and age set above.
        assertEquals(main.getString(R.string.woman) + " - 30", text(header(main), R.id.textAgeSex));

        // the toolbar action opens the stored profile; info dialog; back with a change asks first
        shadowOf(main).clickMenuItem(R.id.action_profile);
        // The toolbar action starts the edit screen from main itself, so openEdit reads main's
        // next started activity.
        edit = openEdit(main);
        assertEquals("Nick67", text(edit, R.id.textViewApelido));
        shadowOf(edit).clickMenuItem(R.id.action_info);
        assertEquals(main.getString(R.string.action_info), text(dialog().getWindow().getDecorView(), R.id.alertTitle));
        dialog().dismiss();
        row(edit, R.id.textViewAge);
        ((NumberPicker) dialog().findViewById(R.id.numberPickerAge)).setValue(31);
        ok();
        edit.onBackPressed();
        // The negative button of the discard prompt keeps the screen open.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        // Confirming the prompt leaves without saving, so the stored age stays 30, not the 31
        // picked after it.
        ok();
        assertTrue(edit.isFinishing());
        assertEquals(30, UserController.getInstance().getLocalUser().userDetail.age);
    }

    @Test
    public void profilePictureUploadReplaceRemoveAndBlock() throws Exception {
        MainActivity main = startMain();
        List<String> details = watch("profile/detail/" + me().id);
        // Camera and storage permissions are granted before the picker is reached, for both the
        // gallery and the camera paths.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        changePicture(main, false);
        String img1 = me().userDetail.imgProfile, thumb1 = me().userDetail.imgProfileThumb;
        assertEquals(200, get(img1));
        assertEquals(200, get(thumb1));
        idleUntil("server has the URLs", 10000, () -> last(details).contains(thumb1));

        changePicture(main, true);
        assertEquals(200, get(me().userDetail.imgProfile));
        assertEquals(200, get(me().userDetail.imgProfileThumb));
        // Replacing the picture makes the first picture and thumbnail URLs answer 404.
        assertEquals(404, get(img1));
        assertEquals(404, get(thumb1));

        String img2 = me().userDetail.imgProfile, thumb2 = me().userDetail.imgProfileThumb;
        EditProfileActivity edit = edit(main);
        // With a picture set, the button opens a popup menu whose clean item clears the picture.
        edit.findViewById(R.id.fab).performClick();
        popupItem(R.id.action_clean);
        shadowOf(edit).clickMenuItem(R.id.action_done);
        idleUntil("picture removed", 15000, () -> AppUtils.isEmpty(me().userDetail.imgProfile));
        // A removed picture reaches the server as an empty imgProfile string.
        idleUntil("server has no picture", 10000, () -> last(details).contains("\"imgProfile\":\"\""));
        assertEquals(404, get(img2));
        assertEquals(404, get(thumb2));

        serverCommand("review " + me().id + " 10");
        // The review command ends with the user's config flagged editImageBlocked once it reaches
        // the app.
        idleUntil("review reached the app", 10000, () -> me().userConfig.editImageBlocked);
        edit = edit(main);
        // The expected text formats the block end time with the default date-time format, as the
        // screen shows it.
        String until = DateFormat.getDateTimeInstance().format(new Date(me().userConfig.editImageBlockedTime));
        assertEquals(main.getString(R.string.blocked_until, until), text(edit, R.id.textViewBlocked));
        assertTrue(edit.findViewById(R.id.textViewBlocked).isShown());
        // While blocked, the picture button is disabled.
        assertFalse(edit.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void verifyEditImageBlockedClearsOnlyAPassedBlock() throws Exception {
        startMain();
        // Recorded from the start so the update published when the block clears is captured.
        List<String> updates = watch("profile/update");
        UserController users = UserController.getInstance();
        me().userConfig.editImageBlocked = true;
        me().userConfig.editImageBlockedTime = System.currentTimeMillis() + 60000;
        // A block ending a minute ahead is still active: the call returns true and keeps the flag.
        assertTrue(users.verifyEditImageBlocked());
        assertTrue(me().userConfig.editImageBlocked);

        long passed = System.currentTimeMillis() - 1000;
        me().userConfig.editImageBlockedTime = passed;
        // A block that ended a second ago is cleared: false is returned and the flag reset.
        assertFalse(users.verifyEditImageBlocked());
        assertFalse(users.getLocalUser().userConfig.editImageBlocked);
        // The update must carry the cleared flag followed by the same passed time, in that field
        // order.
        idleUntil("update sent", 10000, () -> updates.stream().anyMatch(u -> u.contains(me().id)
                && u.contains("\"editImageBlocked\":false,\"editImageBlockedTime\":" + passed)));
    }

    @Test
    public void backAndAgeRangeRules() throws Exception {
        MainActivity main = startMain();
        // the stored range picked reversed is ordered back: no change, back leaves at once
        EditProfileActivity edit = pickRange(main, 45, 18);
        assertEquals("18 - 45", text(edit, R.id.textViewAgeRange));
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        // a changed range is ordered and saved in order
        edit = pickRange(main, 40, 25);
        assertEquals("25 - 40", text(edit, R.id.textViewAgeRange));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        idleUntil("range saved", 10000, () -> UserController.getInstance().getLocalUser().userConfig.ageFrom == 25);
        assertEquals(40, UserController.getInstance().getLocalUser().userConfig.ageTo);
    }

    /**
     * Leaves the edit screen open after the range dialog is confirmed, so the caller can check it
     * or save it.
     */
    private EditProfileActivity pickRange(MainActivity main, int from, int to) {
        EditProfileActivity edit = edit(main);
        row(edit, R.id.textViewAgeRange);
        ((NumberPicker) dialog().findViewById(R.id.numberPickerFrom)).setValue(from);
        ((NumberPicker) dialog().findViewById(R.id.numberPickerTo)).setValue(to);
        ok();
        return edit;
    }

    /** Picks (or, having one, shoots) a picture, crops, saves and waits for the upload. */
    private void changePicture(MainActivity main, boolean hasPicture) throws Exception {
        // The old URL is kept so the wait below needs a new URL, not just any http one.
        String old = me().userDetail.imgProfile;
        EditProfileActivity edit = edit(main);
        edit.findViewById(R.id.fab).performClick();
        // Without a picture the button goes straight to the picker; with one it first shows the
        // popup.
        if (hasPicture) popupItem(R.id.action_change);
        // the device's part: the gallery gives a file, the camera writes to its output uri
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        Intent picked = null;
        if (hasPicture) {
            // The camera intent is the first initial intent of the chooser; a red JPEG is written
            // to its output uri, standing in for the shot.
            Intent camera = (Intent) picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            jpeg(app.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.RED);
        } else {
            // Gallery path: a green JPEG in the cache dir is returned as the picked data uri.
            File source = new File(app.getCacheDir(), "picked.jpg");
            jpeg(new FileOutputStream(source), Color.GREEN);
            picked = new Intent().setData(Uri.fromFile(source));
        }
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, picked);
        // After the pick the app starts a crop with a file output uri; the blue JPEG written to
        // that path is the crop result.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new FileOutputStream(out.getPath()), Color.BLUE);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        shadowOf(edit).clickMenuItem(R.id.action_done);
        idleUntil("picture uploaded", 30000, () -> me().userDetail.imgProfile.startsWith("http")
                && !me().userDetail.imgProfile.equals(old));
        assertTrue(me().userDetail.imgProfileThumb.startsWith("http"));
    }

    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs the activity up to resumed; the profile then needs up to 20 s to exist
        // locally with its detail.
        idleUntil("profile created", 20000, () -> me() != null && UserController.getInstance().haveLocalDetail());
        return main;
    }

    private static User me() {
        return UserController.getInstance().getUser();
    }

    /** Opens the edit screen from the drawer header (its onClick is MainActivity.editProfile). */
    private static EditProfileActivity edit(MainActivity main) {
        header(main).performClick();
        return openEdit(main);
    }

    private static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static EditProfileActivity openEdit(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        // Built from the started intent, so the edit screen gets the extras its starter put in.
        return Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
    }

    private static AlertDialog dialog() {
        // Only the newest dialog is reachable; a cast error follows if it is not a support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the button's handler run before the test checks the screen.
        idle();
    }

    private static void choose(int position) {
        // The list item is clicked with no view, its position also used as its id, then confirmed.
        dialog().getListView().performItemClick(null, position, position);
        ok();
    }

    /** The view's row: its parent has the onClick. */
    private static void row(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
    }

    private static String text(Object root, int id) {
        // The root is either a view, such as the drawer header, or an activity, searched through
        // its decor view.
        View v = root instanceof View ? (View) root : ((Activity) root).getWindow().getDecorView();
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Clicks an item of the shown support PopupMenu: its list is the latest popup window's content. */
    private void popupItem(int itemId) {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Every item with the matching id is clicked, then the looper idled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) list.performItemClick(null, i, i);
        }
        idle();
    }

    private static void jpeg(OutputStream out, int color) throws Exception {
        // Writes a 900 by 900 image in the given color and closes the stream.
        out.write(jpeg(900, 900, color));
        out.close();
    }

    private static int get(String url) throws Exception {
        return http(url, "GET", null);
    }

    /** A plain MQTT client watching a topic; the payloads it gets, in order. */
    private List<String> watch(String topic) throws Exception {
        // Copy-on-write because the MQTT callback thread appends while the test thread reads.
        List<String> got = new CopyOnWriteArrayList<>();
        watchers.add(mqtt(got, topic));
        return got;
    }

    private final List<MqttClient> watchers = new CopyOnWriteArrayList<>();

    @After
    public void closeWatchers() throws Exception {
        // Forced disconnect with a one-second wait, so a hung client cannot stall teardown.
        for (MqttClient c : watchers) c.disconnectForcibly(1000);
    }

    private static String last(List<String> got) {
        // An empty string before any payload, so contains() checks return false instead of
        // throwing.
        return got.isEmpty() ? "" : got.get(got.size() - 1);
    }
}
