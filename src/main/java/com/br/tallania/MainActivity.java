/*
 * Runs the app's main screen. Its drawer edits search filters, its two tabs show talks and
 * favorites, a search box suggests stored talks and a button starts a new search. onCreate builds
 * the views and registers with EventBus, then load() asks UserController to initialise the user.
 * When that finishes, initComponents shows the button, builds the pager and reveals the tabs.
 * EventBus events start a profile-sync progress dialog, refresh the screen once the user is
 * updated, prompt for an app update, or leave for the banned screen. Static flags share
 * foreground, action-mode and location state with other code, and the lifecycle methods save and
 * restore the selected tab and switch online presence on and off.
 */
package com.br.tallania;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.br.tallania.controller.ConfigController;
import com.br.tallania.controller.PresenceController;
import com.br.tallania.controller.UserController;
import com.br.tallania.dao.ConfigDao;
import com.br.tallania.dao.TalkDao;
import com.br.tallania.dialog.BaseDialog;
import com.br.tallania.dialog.CallbackDialog;
import com.br.tallania.dialog.ChangeAgeSearchDialog;
import com.br.tallania.dialog.ChangeGenderSearchDialog;
import com.br.tallania.dialog.SearchDialog;
import com.br.tallania.entity.SearchType;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.User;
import com.br.tallania.entity.UserConfig;
import com.br.tallania.entity.UserDetail;
import com.br.tallania.entity.WaitAsynEvent;
import com.br.tallania.events.BannedEvent;
import com.br.tallania.events.UpdateAppEvent;
import com.br.tallania.events.UpdateMeEvent;
import com.br.tallania.service.MQConnectionService;
import com.br.tallania.util.AppConstants;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.NotificationChat;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.br.tallania.util.SerialUtils;
import com.br.tallania.widget.adapter.ViewPagerAdapter;
import com.google.android.gms.ads.AdView;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Callback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag for the errors in the search adapter and the location listener's status messages.
     */
    private static final String TAG = "MainActivity";

    private static final int RC_PERMS_GPS = 100;

    /**
     * Set true in onCreate and onResume and false in onPause. It is public static, so code outside
     * the activity can check it without an instance.
     */
    public static boolean running;
    /**
     * This class only reads this flag, when a tab loses selection, to decide whether to close
     * action mode in both tab fragments.
     */
    public static boolean ON_ACTION_MODE = false;

    /**
     * Once true, the location listener ignores later fixes. Being static, it keeps its value
     * across activity instances in the same process, and nothing here resets it.
     */
    public static boolean LOCATION_CHANGED = false;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private FloatingActionButton fab;


    /**
     * Built by createSearchAdapter during onCreate and attached to the SearchView in
     * onCreateOptionsMenu.
     */
    ResourceCursorAdapter searchAdapter;
    NavigationView navigationView;
    /**
     * The last drawer dialog (gender or age) opened from onNavigationItemSelected.
     */
    BaseDialog alert;

    private SearchView searchView;
    private MenuItem searchMenuItem;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Index of the selected tab. onStop saves it, onResume restores it, and hiding the tabs resets
     * it to 0.
     */
    private int currentTab = 0;

    /**
     * Created on first use by waitSync and reused by later events. onUpdateMeEvent hides it and
     * onDestroy dismisses it.
     */
    private ProgressDialog progress;

    /**
     * Created at most once in setupViewPager and then reused, so repeated setup keeps the same
     * fragment instances.
     */
    private TalksFragment tabFavorites;
    private TalksFragment tabTalks;

    /**
     * Guard checked by load() before it starts user initialisation.
     */
    private boolean loading = false;


    private AdView mAdView;

    private Toolbar toolbar;

    /**
     * Setup order matters: the FAB and the tabs start hidden, the search adapter exists before the
     * options menu asks for it, and EventBus registration comes before load(). That way the
     * subscriber methods are in place when user initialisation starts and may post events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MainActivity.running = true;

        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.loadAd(AppUtils.getAdRequest());

        // Cleans the TalkDao singleton before any tab or search query reads from it.
        TalkDao.getInstance().clean();


        viewPager = (ViewPager) findViewById(R.id.viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Links the tabs to the pager. The tabs get their entries only when setupViewPager later
        // gives the pager an adapter.
        tabLayout.setupWithViewPager(viewPager);


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Either fragment may own the open action mode, so both are told to close it when
                // the user leaves a tab.
                if (MainActivity.ON_ACTION_MODE) {
                    tabFavorites.closeActionMode();
                    tabTalks.closeActionMode();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        this.fab = (FloatingActionButton) findViewById(R.id.fab);
        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no user id yet, a tap syncs or creates the profile instead of opening the
                // search dialog.
                if (AppUtils.isEmpty(UserController.getInstance().getUser().id)) {
                    UserController.getInstance().synchronizeOrCreateProfile();
                } else {
                    // Location is needed only for searches not made by language, so a fresh fix is
                    // requested before the dialog opens.
                    if (!AppConstants.SEARCH_TYPE.equals(SearchType.BY_LANGUAGE))
                        requestLocation();

                    SearchDialog alert = new SearchDialog(MainActivity.this, new CallbackDialog() {
                        @Override
                        public void done(Object[] result) {
                            // result[0] holds the number of results. It goes to
                            // ResultSearchActivity as the long extra "total_buscas" together with
                            // "nova" set to true. When SHOW_RESULT_IN_LIST is false, the callback
                            // does nothing here.
                            if (AppConstants.SHOW_RESULT_IN_LIST) {
                                int quantity = (int) result[0];

                                Intent chat = new Intent(MainActivity.this, ResultSearchActivity.class);
                                Bundle extras = new Bundle();
                                extras.putBoolean("nova", true);
                                extras.putLong("total_buscas", quantity);
                                chat.putExtras(extras);
                                startActivity(chat);
                            }
                        }
                    });

                    alert.onCreateDialog();
                }
            }
        });

        // defining icon for FAB
        Bitmap icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), AppConstants.SEARCH_ICON);
        fab.setImageBitmap(icon);

        // Kept hidden until initComponents shows it after user initialisation, so no search can
        // start before a user is loaded.
        fab.setVisibility(FloatingActionButton.GONE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);


        // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
        // again and toggles the settings item.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        createSearchAdapter();

        // The tabs stay hidden until initComponents has built the pager.
        showHideTabs(false);

        EventBus.getDefault().register(this);

        if (progress != null && progress.isShowing())
            progress.dismiss();

        load();

    }

    /**
     * Shows the tabs when status is true. Otherwise, if they are not already gone, it hides them
     * and moves the pager to page 0. When a later tab was selected (for example currentTab 1), it
     * posts a Runnable that selects tab 0 after layout and only then sets currentTab to 0.
     */
    public void showHideTabs(boolean status) {
        if (status) {
            if (tabLayout.getVisibility() != RelativeLayout.VISIBLE)
                tabLayout.setVisibility(RelativeLayout.VISIBLE);
        } else {
            if (tabLayout.getVisibility() != RelativeLayout.GONE) {
                if (currentTab > 0) {
                    tabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            tabLayout.getTabAt(0).select();
                            currentTab = 0;
                        }
                    });
                }

                tabLayout.setVisibility(RelativeLayout.GONE);
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Fragments are created once with a "type" argument of "talks" or "favorites". A new adapter
     * is built on every call, with talks at position 0 and favorites at position 1, so tab index 0
     * always means talks. initComponents can call this more than once, for example after
     * onUpdateMeEvent.
     */
    private void setupViewPager(ViewPager viewPager) {
        if (this.tabFavorites == null) {
            this.tabFavorites = new TalksFragment();

            Bundle bundle = new Bundle();
            bundle.putString("type", "favorites");

            this.tabFavorites.setArguments(bundle);

        }

        if (this.tabTalks == null) {
            this.tabTalks = new TalksFragment();

            Bundle bundle = new Bundle();
            bundle.putString("type", "talks");

            this.tabTalks.setArguments(bundle);
        }

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(tabTalks, getResources().getString(R.string.tab_talks));
        adapter.addFrag(tabFavorites, getResources().getString(R.string.tab_favorites));


        viewPager.setAdapter(adapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Closes any open context menu when the selected tab changes.
                closeContextMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * initComponents runs from UserController's completion callback, which may arrive off the main
     * thread. For that reason initComponents does its view work inside runOnUiThread.
     */
    private void load() {
        if (!this.loading) {

            this.loading = false;

            UserController.getInstance().init(new UserController.CreateUserListener() {
                @Override
                public void onComplete() {
                    initComponents();
                }
            });
        }
    }

    /**
     * The location request runs on the calling thread and the view work on the UI thread. Menus
     * and stats are refreshed before the FAB, pager and tabs appear. The "firstRun" config key
     * works as a one-time marker: while it is absent the drawer opens and the key is written, so
     * later launches skip this step.
     */
    private void initComponents() {
        if (!AppConstants.SEARCH_TYPE.equals(SearchType.BY_LANGUAGE))
            requestLocation();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMenus();
                verifyStats();

                if (!ConfigDao.getInstance().exist("firstRun")) {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                    ConfigDao.getInstance().insert("firstRun", "false");
                }

                fab.setVisibility(FloatingActionButton.VISIBLE);
                setupViewPager(viewPager);
                showHideTabs(true);
            }
        });
    }

    /**
     * Without both location permissions it asks for them and returns. After a grant, the
     * annotation calls this method again. With permission it asks for one fix: from GPS if
     * getAllProviders lists GPS, otherwise from the network provider. The null looper means
     * callbacks arrive on the calling thread's looper.
     */
    @AfterPermissionGranted(RC_PERMS_GPS)
    private void requestLocation() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_access_gps), RC_PERMS_GPS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
            else
                mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener, null);
        }
    }


    private AlertDialog updateDialog;

    /**
     * Called from onResume and on UpdateAppEvent. It compares the "app_version" config value with
     * AppConstants.VERSION. For example, with VERSION 12, "13" shows the non-cancelable update
     * dialog, "12" does nothing and an empty value is skipped. A non-numeric value throws
     * NumberFormatException, which is reported to FirebaseCrash.
     */
    private void verifyAppVersion() {
        try {
            String version = ConfigController.getInstance().getConfig("app_version");
            if (!version.isEmpty()) {
                // A dialog still showing from an earlier resume is kept, not stacked.
                if ((AppConstants.VERSION < Integer.parseInt(version)) && (updateDialog == null || !updateDialog.isShowing())) {
                    ////Show Update Dialog
                    updateDialog = new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getResources().getText(R.string.please_update))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Opens the store link. If no activity can handle it, a
                                        // toast is shown instead of crashing.
                                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.APP_PLAYSTORE));
                                        startActivity(viewIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Starts the message-queue connection with connect(false) and shows a non-cancelable
     * indeterminate progress dialog. The isShowing check stops repeated events from re-showing a
     * dialog that is already open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void waitSync(WaitAsynEvent event) {
        MQConnectionService.getInstance().connect(false);

        if (this.progress == null)
            this.progress = new ProgressDialog(MainActivity.this);

        if (!this.progress.isShowing()) {
            this.progress.setMessage(getResources().getString(R.string.creating_profile));
            this.progress.setIndeterminate(true);
            this.progress.setCancelable(false);
            this.progress.show();
        }
    }

    /**
     * Rechecks the version whenever an update event arrives, not just on resume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAppEvent(UpdateAppEvent event) {
        verifyAppVersion();
    }

    /**
     * A showing progress dialog means waitSync was waiting for the profile, so the screen is built
     * now and the dialog is hidden, not dismissed, so waitSync can reuse it. Menus are refreshed
     * in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMeEvent(UpdateMeEvent event) {
        if (this.progress != null && this.progress.isShowing()) {
            initComponents();
            this.progress.hide();
        }

        updateMenus();
    }


    /**
     * Finishing after starting the banned screen removes this activity from the back stack, so
     * Back cannot return to it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannedEvent(BannedEvent event) {
        Intent banned = new Intent(getApplicationContext(), AppBannedActivity.class);

        startActivity(banned);
        finish();
    }

    /**
     * Runs after the drawer toggle invalidates the menu, and hides the settings action while the
     * drawer is open.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        //  check if the drawer is opened or not
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

        // hide settings, when the drawer opened
        menu.findItem(R.id.action_settings).setVisible(!drawerOpen);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing until the user has both config and detail. It fills the drawer's age range,
     * gender icons and checkbox states, then the header's nick, gender and age, and finally the
     * profile image.
     */
    public void updateMenus() {

        Menu menu = navigationView.getMenu();
        User user = UserController.getInstance().getUser();
        UserConfig userConfig = user.userConfig;
        UserDetail userDetail = user.userDetail;

        if (userConfig != null && userDetail != null) {

            // age
            String ageRange = userConfig.ageFrom + " - " + userConfig.ageTo;
            MenuItem menuAge = menu.findItem(R.id.nav_age);
            TextView txtAge = (TextView) menuAge.getActionView().findViewById(R.id.txt_age);
            txtAge.setText(ageRange);

            // gender
            MenuItem menuGender = menu.findItem(R.id.nav_gender);
            ImageView valueGenderSearch1 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch1);
            ImageView valueGenderSearch2 = (ImageView) menuGender.getActionView().findViewById(R.id.valueGenderSearch2);

            // Gender filter "H" shows only the male icon and "M" only the female icon. Any other
            // value, such as "O", shows both.
            if (userConfig.genderSearch.equalsIgnoreCase("H")) {
                valueGenderSearch1.setVisibility(RelativeLayout.GONE);
                valueGenderSearch2.setVisibility(RelativeLayout.VISIBLE);
                valueGenderSearch2.setImageResource(R.drawable.male);
            } else if (userConfig.genderSearch.equalsIgnoreCase("M")) {
                valueGenderSearch1.setVisibility(RelativeLayout.GONE);
                valueGenderSearch2.setVisibility(RelativeLayout.VISIBLE);
                valueGenderSearch2.setImageResource(R.drawable.female);
            } else {
                valueGenderSearch1.setVisibility(RelativeLayout.VISIBLE);
                valueGenderSearch2.setVisibility(RelativeLayout.VISIBLE);
                valueGenderSearch1.setImageResource(R.drawable.female);
                valueGenderSearch2.setImageResource(R.drawable.male);
            }

            //Search Online
            MenuItem menuOnline = menu.findItem(R.id.nav_online);
            ImageView valueOnline = (ImageView) menuOnline.getActionView().findViewById(R.id.valueCheck);
            // Config flags are stored as strings and count as on only when they equal "true",
            // ignoring case. onNavigationItemSelected flips them.
            if (ConfigController.getInstance().getConfig("search_online").equalsIgnoreCase("true"))
                valueOnline.setImageResource(R.drawable.ic_check_box_white_24dp);
            else
                valueOnline.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);

            // The checkbox state is still set, but the whole item is hidden when
            // SHOW_MENU_SEARCH_ONLINE is false.
            if (!AppConstants.SHOW_MENU_SEARCH_ONLINE)
                menuOnline.setVisible(false);

            //Search img
            MenuItem menuWithImage = menu.findItem(R.id.nav_with_img);
            ImageView valueWithImage = (ImageView) menuWithImage.getActionView().findViewById(R.id.valueCheck);
            if (ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true"))
                valueWithImage.setImageResource(R.drawable.ic_check_box_white_24dp);
            else
                valueWithImage.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);

            // Header
            View header = navigationView.getHeaderView(0);

            TextView valueNick = (TextView) header.findViewById(R.id.textNick);
            valueNick.setText(userDetail.nick);

            TextView valueAgeSex = (TextView) header.findViewById(R.id.textAgeSex);
            // Gender "H" uses the man string and any other value uses the woman string.
            if (userDetail.gender.equalsIgnoreCase("H"))
                valueAgeSex.setText(getResources().getText(R.string.man));
            else
                valueAgeSex.setText(getResources().getText(R.string.woman));

            // Reads back the label just set and appends the age. For example, age 25 gives the man
            // or woman text followed by " - 25".
            String age = valueAgeSex.getText() + " - " + userDetail.age;
            valueAgeSex.setText(age);

            loadImageProfile();

        }
    }

    /**
     * Uses the user's image URL, or the "image_temp" config value when that URL is empty. If both
     * are empty, it loads the default avatar directly. Remote images are fitted, rounded, and
     * shown with the default avatar as placeholder and on error.
     */
    private void loadImageProfile() {
        View header = navigationView.getHeaderView(0);

        UserDetail userDetail = UserController.getInstance().getUser().userDetail;

        ImageView valueImg = (ImageView) header.findViewById(R.id.imageProfile);


        String imageUrl = userDetail.imgProfile;
        if ("".equals(imageUrl)) {
            imageUrl = ConfigController.getInstance().getConfig("image_temp");
        }

        if (!"".equals(imageUrl)) {
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(imageUrl)
                    .fit()
                    .placeholder(R.drawable.default_avatar_round)
                    .error(R.drawable.default_avatar_round)
                    .transform(RoundImageTransformation.getInstance())
                    .into(valueImg, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
        } else {
            PicassoBigCache.getInstance().getPicassoBigCache()
                    .load(R.drawable.default_avatar_round)
                    .into(valueImg);
        }

    }

    /**
     * Without a user id, every item only triggers profile sync. Otherwise each item either opens a
     * dialog, starts a screen or flips a config flag. Returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (AppUtils.isEmpty(UserController.getInstance().getUser().id)) {
            UserController.getInstance().synchronizeOrCreateProfile();
        } else {
            UserConfig userConfig = UserController.getInstance().getUser().userConfig;

            if (item.getItemId() == R.id.nav_gender) {
                this.alert = new ChangeGenderSearchDialog(this, new Object[]{userConfig.genderSearch}, new CallbackDialog() {
                    @Override
                    public void done(Object[] result) {

                        User user = UserController.getInstance().getUser();
                        // result[0] true means men ("H") and result[1] true means women ("M").
                        // Anything else stores "O". The menu is redrawn before the user is saved.
                        if ((boolean) result[0]) {
                            user.userConfig.genderSearch = "H";
                        } else if ((boolean) result[1]) {
                            user.userConfig.genderSearch = "M";
                        } else {
                            user.userConfig.genderSearch = "O";
                        }

                        updateMenus();
                        UserController.getInstance().update(user);
                    }
                });

                this.alert.onCreateDialog();
            } else if (item.getItemId() == R.id.nav_age) {
                this.alert = new ChangeAgeSearchDialog(this, new Object[]{userConfig.ageFrom, userConfig.ageTo}, new CallbackDialog() {
                    @Override
                    public void done(Object[] result) {
                        int ageFrom = (int) result[0];
                        int ageTo = (int) result[1];

                        User user = UserController.getInstance().getUser();
                        // The bounds are swapped if needed, so ageFrom is never above ageTo. For
                        // example, picking 40 and 25 stores 25 to 40.
                        if (ageFrom <= ageTo) {
                            user.userConfig.ageFrom = ageFrom;
                            user.userConfig.ageTo = ageTo;
                        } else {
                            user.userConfig.ageFrom = ageTo;
                            user.userConfig.ageTo = ageFrom;
                        }

                        updateMenus();
                        UserController.getInstance().update(user);
                    }
                });

                this.alert.onCreateDialog();
            } else if (item.getItemId() == R.id.nav_settings) {
                mDrawerLayout.closeDrawers();

                Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
                startActivity(intent);
            } else if (item.getItemId() == R.id.nav_blocked_list) {
                mDrawerLayout.closeDrawers();

                Intent blocked = new Intent(getApplicationContext(), BlockedListActivity.class);
                startActivity(blocked);
            } else if (item.getItemId() == R.id.nav_online) {

                // Any stored value other than "true" (ignoring case), including an empty one,
                // becomes "true".
                if (ConfigController.getInstance().getConfig("search_online").equalsIgnoreCase("true"))
                    ConfigController.getInstance().insert("search_online", "false");
                else
                    ConfigController.getInstance().insert("search_online", "true");

                updateMenus();
            } else if (item.getItemId() == R.id.nav_with_img) {

                if (ConfigController.getInstance().getConfig("search_with_image").equalsIgnoreCase("true"))
                    ConfigController.getInstance().insert("search_with_image", "false");
                else
                    ConfigController.getInstance().insert("search_with_image", "true");

                updateMenus();
            }


        }

        return true;
    }


    /**
     * Takes a View so it matches the signature Android needs for an android:onClick handler
     * declared in a layout.
     */
    public void editProfile(View v) {
        mDrawerLayout.closeDrawers();
        openEditProfile();
    }

    /**
     * The drawer toggle handles the home button first. After the settings or profile actions run,
     * the method still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // toggle nav drawer on selecting action bar app icon/title
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action bar actions click
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(getApplicationContext(), UserSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.action_profile:
                openEditProfile();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the edit screen only after UserController.init reports completion, so a user is
     * available when it starts.
     */
    public void openEditProfile() {
        UserController.getInstance().init(new UserController.CreateUserListener() {
            @Override
            public void onComplete() {
                Intent profile = new Intent(getApplicationContext(), EditProfileActivity.class);
                startActivity(profile);
            }
        });
    }

    /**
     * Searchable info comes from this activity's component. Suggestions use the adapter built in
     * onCreate, and the submit button is off, so picking a suggestion is the way to act.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();


        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setSubmitButtonEnabled(false);
        searchView.setSuggestionsAdapter(searchAdapter);

        return true;
    }

    /**
     * Each suggestion row is turned into a TalkChat by TalkDao.populateFromCursor and shows its
     * nick, a favorite marker and a round thumbnail. Tapping a row opens ChatActivity. The filter
     * provider supplies a new cursor from TalkDao.search for each typed query.
     */
    private void createSearchAdapter() {
        // No cursor is given at first; the filter supplies one per query.
        searchAdapter = new ResourceCursorAdapter(this, R.layout.activity_main_search_item, null, ResourceCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                try {
                    // Any error while binding a row is logged and reported instead of being thrown
                    // out of the adapter.
                    final TalkChat talkChat = TalkDao.getInstance().populateFromCursor(cursor);

                    TextView name = (TextView) view.findViewById(R.id.search_item_name);
                    LinearLayout talkFavorite = (LinearLayout) view.findViewById(R.id.talkFavorite);
                    ImageView roundedImageView = (ImageView) view.findViewById(R.id.roundedImageView);

                    name.setText(talkChat.getNick());

                    if (talkChat.isFavorite())
                        talkFavorite.setVisibility(LinearLayout.VISIBLE);
                    else
                        talkFavorite.setVisibility(LinearLayout.GONE);

                    if (!AppUtils.isEmpty(talkChat.getImageProfileThumb())) {
                        PicassoBigCache.getInstance().getPicassoBigCache()
                                .load(talkChat.getImageProfileThumb())
                                .fit()
                                .transform(RoundImageTransformation.getInstance())
                                .placeholder(R.drawable.default_avatar_round)
                                .error(R.drawable.default_avatar_round)
                                .into(roundedImageView, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    } else {
                        PicassoBigCache.getInstance().getPicassoBigCache()
                                .load(R.drawable.default_avatar_round)
                                .fit()
                                .into(roundedImageView);
                    }

                    // Views are recycled, so the listener is set again on every bind and captures
                    // this row's talkChat.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The search view is collapsed only if it is expanded, so the main
                            // screen is not left in search mode when the user returns from the
                            // chat.
                            if (!searchView.isIconified()) {
                                searchView.onActionViewCollapsed();

                                toolbar.collapseActionView();
                            }

                            // Start chat activity
                            Intent chat = new Intent(getApplicationContext(), ChatActivity.class);
                            Bundle extras = new Bundle();
                            // The talk is passed under the key "conversa" after going through
                            // SerialUtils.cloneObject.
                            extras.putSerializable("conversa", SerialUtils.cloneObject(talkChat));
                            chat.putExtras(extras);
                            startActivity(chat);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    FirebaseCrash.report(e);
                }
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // If inflation fails, the error is logged and reported and null is returned.
                View view = null;
                try {
                    view = LayoutInflater.from(context).inflate(R.layout.activity_main_search_item, parent, false);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    FirebaseCrash.report(e);
                }
                return view;
            }
        };

        FilterQueryProvider filter = new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                // A null query is passed on to search as null, not converted to a string.
                return charSequence != null ? TalkDao.getInstance().search(charSequence.toString())
                        : TalkDao.getInstance().search(null);
            }
        };

        searchAdapter.setFilterQueryProvider(filter);
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is shut.
     */
    @Override
    public void onBackPressed() {

        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    /**
     * Syncs the toggle after state restore so the drawer icon matches whether the drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    /**
     * Forwards the new configuration to the drawer toggle.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Clears ChatActivity.CHAT_OPENED_ID and marks the screen as running. The tab saved in onStop
     * is selected again in a posted Runnable, so this happens after the tab layout is ready. It
     * then rechecks the app version and the user's stats.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ChatActivity.CHAT_OPENED_ID = "";

        MainActivity.running = true;

        if (currentTab > 0) {
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    tabLayout.getTabAt(currentTab).select();
                }
            });
        }

        this.verifyAppVersion();
        this.verifyStats();
    }

    ////////// GPS /////////////////////////////////////////////////////////////////

    private LocationManager mLocationManager = null;
    /**
     * Only the first non-null fix is used: its coordinates are written to the user's config, saved
     * through UserController, and LOCATION_CHANGED is set so later fixes are ignored. The other
     * callbacks only log.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null && !LOCATION_CHANGED) {
                User user = UserController.getInstance().getUser();
                user.userConfig.latitude = location.getLatitude();
                user.userConfig.longitude = location.getLongitude();
                UserController.getInstance().update(user);
                MainActivity.LOCATION_CHANGED = true;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onStatusChanged");
        }
    };

    /**
     * Works only when a user with an id exists. It checks the ban and block state, removes message
     * notifications and sets presence online, the counterpart of onPause setting it offline.
     */
    private void verifyStats() {
        User user = UserController.getInstance().getUser();
        if (user != null && !AppUtils.isEmpty(user.id)) {
            UserController.getInstance().verifyAppBannedOrBloqued();
            UserController.getInstance().verifyAppBanned(true);

            NotificationChat.removeMessageNotification();
            PresenceController.getInstance().changeOnline(true);
        }
    }

    /**
     * Marks the screen as not running and sets presence offline before the superclass pause.
     */
    @Override
    protected void onPause() {
        MainActivity.running = false;

        PresenceController.getInstance().changeOnline(false);

        super.onPause();
    }

    /**
     * Saves the selected tab so onResume can select it again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        currentTab = tabLayout.getSelectedTabPosition();
    }

    /**
     * Unregisters from EventBus, dismisses the progress dialog and removes location updates, so no
     * callback reaches this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        EventBus.getDefault().unregister(this);
        if (progress != null) progress.dismiss();
        if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);

        super.onDestroy();
    }
}
