/*
 * Main screen shown after sign-in. When the stored auth value is empty it hands off to
 * registration; otherwise it builds a layout with a left drawer, asks for any missing runtime
 * permissions, and then authenticates and shows the chosen section. Taps in the drawer list reach
 * showMenuItem(LeftMenuItem), which puts the section's fragment into the content frame, sets the
 * action bar title, logs visit events and records the section in the static lastLeftMenuItem. The
 * back, menu-key, home-button and drawer handlers all read that field to decide what to do or
 * which event to send. The options menu is kept once created so the settings pager listener can
 * show or hide action items.
 */
package ru.garvetor.mysender;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import ru.garvetor.mysender.DataManagement.HelperFactory;
import ru.garvetor.mysender.adapter.LeftMenuAdapter;
import ru.garvetor.mysender.contact.ContactListTabFragment;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.settings.SettingGeneralFragment;
import ru.garvetor.mysender.settings.SettingPrivateFragment;
import ru.garvetor.mysender.ui.TabHostFragment;
import ru.garvetor.mysender.utils.AuthHelper;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class MainActivity extends StatisticActivity implements AdapterView.OnItemClickListener {
    /**
     * Bundle key under which the current section's enum name is saved and later read back with
     * LeftMenuItem.valueOf.
     */
    private static final String LAST_LEFT_MENU_ITEM = "LAST_LEFT_MENU_ITEM";
    /**
     * Intent extra key whose value, when present and non-null, must be a LeftMenuItem constant
     * name; it selects the section to open.
     */
    public static final String DATA = "data";
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mLeftNavigationMenu;
    /**
     * Static, so it outlives a single activity instance within the process: a new instance with no
     * saved state and no extra starts on the previously shown section rather than the default.
     */
    private static LeftMenuItem lastLeftMenuItem;
    /**
     * Filled only when the settings section is shown; index 1 holds the IMSettingFragment that the
     * add_im action item calls into.
     */
    private Fragment[] settingTabFragments;
    private Fragment[] balanceTabFragments;
    /**
     * Null until onCreateOptionsMenu runs; while null, showMenuItem(int, boolean) does nothing.
     */
    private Menu mMenu;
    private final int permissionsRequestCode = 1;
    /**
     * Each permission here is checked in onCreate, and only the ones not yet granted are
     * requested, all in one request under permissionsRequestCode.
     */
    private final String[] permissionsList = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
    /**
     * Settings pager listener: page 0 shows the night theme item and page 1 shows add_im. For
     * example, selecting page 2 hides both, and selecting page 0 shows night_theme_item and hides
     * add_im.
     */
    private ViewPager.OnPageChangeListener mSettingListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                showMenuItem(R.id.night_theme_item, true);
            } else {
                showMenuItem(R.id.night_theme_item, false);
            }
            // the IM page offers adding an IM from the action bar
            showMenuItem(R.id.add_im, position == 1);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    private DrawerLayout mDrawerLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferencesStorage preferencesStorage = PreferencesStorage.getInstance(this);
        String auth = preferencesStorage.getAuth();
        // If the stored auth value equals the empty string, the activity opens
        // RegistrationActivity and finishes without calling init, so none of the views or the
        // drawer toggle are set up.
        if (auth.equals("")) {
            Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
            startActivity(intent);
            finish();
        } else {
            // init runs before the permission request so that the layout and lastLeftMenuItem
            // already exist when onRequestPermissionsResult later shows the section.
            init(savedInstanceState);

            // Collects only the permissions still missing. For example, if everything but CAMERA
            // is granted, the request array holds CAMERA alone.
            List<String> neededPermissionsList = new ArrayList<>();
            for (String permission : permissionsList) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED)
                        {
                    neededPermissionsList.add(permission);
                }
            }
            // If anything is missing, auth and showing the section wait for
            // onRequestPermissionsResult; otherwise both run right away.
            if (neededPermissionsList.size() > 0) {
                String[] permissions = new String[neededPermissionsList.size()];
                for (int i = 0; i < permissions.length; i++) {
                    permissions[i] = neededPermissionsList.get(i);
                }
                ActivityCompat.requestPermissions(MainActivity.this, permissions, permissionsRequestCode);
            } else {
                auth();
                showMenuItem(lastLeftMenuItem);
            }
        }
    }

    /**
     * Time of the last recorded back press on the conversations section, in milliseconds since the
     * epoch; it starts at 0.
     */
    long lastPress;

    @Override
    public void onBackPressed() {
        // On conversations, back only leaves when pressed again within 5000 ms of the recorded
        // press; a press outside that window just records its time. For example, presses at 10000
        // and 13000 leave, while presses at 10000 and 16000 do not, and the second one restarts
        // the window. On any other section, back returns to conversations.
        if (lastLeftMenuItem.equals(LeftMenuItem.conversations)) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastPress > 5000) {
                lastPress = currentTime;
            } else {
                super.onBackPressed();
            }
        } else {
            showMenuItem(LeftMenuItem.conversations);
        }
    }

    /**
     * Visibility and enabled state both follow the flag, so a hidden item cannot fire. A missing
     * menu or an unknown item id is ignored.
     */
    private void showMenuItem(int id, boolean visible) {
        if (mMenu != null) {
            MenuItem menuItem = mMenu.findItem(id);
            if (menuItem != null) {
                menuItem.setVisible(visible);
                menuItem.setEnabled(visible);
            }
        }
    }

    /**
     * Sets the layout, wires the drawer list and drawer toggle, and settles lastLeftMenuItem. The
     * intent extra takes priority over saved state, saved state over the static value left by an
     * earlier instance, and conversations is the fallback.
     */
    private void init(Bundle savedInstanceState) {
        setContentView(R.layout.main_frame);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftNavigationMenu = (ListView) findViewById(R.id.left_drawer);
        HelperFactory.setHelper(this);
        mLeftNavigationMenu.setAdapter(new LeftMenuAdapter(this));
        mLeftNavigationMenu.setOnItemClickListener(this);

        // Saved state is read first, so a "data" extra on the intent read just after it overrides
        // the restored section.
        if (savedInstanceState != null) {
            lastLeftMenuItem = LeftMenuItem.valueOf(savedInstanceState.getString(LAST_LEFT_MENU_ITEM));
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(DATA)) {
            String data = bundle.getString(DATA);
            if (data != null) {
                lastLeftMenuItem = LeftMenuItem.valueOf(data);
            }
        }
        if (lastLeftMenuItem == null) {
            lastLeftMenuItem = LeftMenuItem.conversations;
        }

        // The two string resources are passed as the toggle's open and close content descriptions.
        // The toggle also sends a swipe event on each drawer opening, labelled by the current
        // section; sections not listed in the switch send nothing.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.ok, R.string.cancel) {
            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
                switch (lastLeftMenuItem) {
                    case conversations:
                        EasyTracker.getInstance(getBaseContext()).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "swipe",  // Event action
                                        "conversation_left_menu",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case address_book:
                        EasyTracker.getInstance(getBaseContext()).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "swipe",  // Event action
                                        "contacts_left_menu",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case settings:
                        EasyTracker.getInstance(getBaseContext()).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "swipe",  // Event action
                                        "setting_left_menu",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case balance_statictic:
                        EasyTracker.getInstance(getBaseContext()).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "swipe",  // Event action
                                        "balance_statictic_left_menu",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                }
            }
        };
        // Registering the toggle as the drawer listener keeps its indicator in step with the
        // drawer's slide and open state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        //Включаем на ActionBar кнопку возврата
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);

        // Flurry location reporting is turned off before any events are logged from showMenuItem.
        FlurryAgent.setReportLocation(false);
        AppsFlyerLib.sendTracking(getApplicationContext());
    }

    /**
     * Builds the fragment for the chosen section, logs a visit event to both trackers, then
     * replaces whatever is in content_frame, tagging the fragment with the enum name. add_im is
     * hidden first because only the settings pager listener turns it back on.
     */
    private void showMenuItem(LeftMenuItem leftMenuItem) {
        showMenuItem(R.id.add_im, false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment mFrag = null;
        switch (leftMenuItem) {
            case conversations:
                mFrag = new ConversationsTabsFragment();
                FlurryAgent.logEvent("visit_chats");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("ui_action",     // Event category
                                "visit",  // Event action
                                "chats",   // Event label
                                null)            // Event value
                        .build());
                break;
            case address_book:
                mFrag = new ContactListTabFragment();
                FlurryAgent.logEvent("visit_contacts");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("ui_action",     // Event category
                                "visit",  // Event action
                                "contacts",   // Event label
                                null)            // Event value
                        .build());
                break;
            case balance_statictic:
                // The tab fragments are created fresh on each visit, so the field always refers to
                // the tabs inside the current host.
                balanceTabFragments = new Fragment[]{new BalanceFragment(), new StaticticFragment()};
                mFrag = new TabHostFragment(balanceTabFragments, getResources().getStringArray(R.array.balance_statictic_tabs_name), true);
                FlurryAgent.logEvent("visit_balance");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("ui_action",     // Event category
                                "visit",  // Event action
                                "balance",   // Event label
                                null)            // Event value
                        .build());
                break;
            case settings:
                // The index order must match the setting_tabs_name array and the positions checked
                // by mSettingListener: 0 general, 1 IM, 2 private. onOptionsItemSelected also
                // reads index 1 directly.
                settingTabFragments = new Fragment[3];
                settingTabFragments[0] = new SettingGeneralFragment();
                settingTabFragments[1] = new IMSettingFragment();
                settingTabFragments[2] = new SettingPrivateFragment();
                // Passing mSettingListener lets page changes in this host decide which action
                // items appear.
                mFrag = new TabHostFragment(settingTabFragments, getResources().getStringArray(R.array.setting_tabs_name), true, mSettingListener);
                FlurryAgent.logEvent("visit_settings");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("ui_action",     // Event category
                                "visit",  // Event action
                                "settings",   // Event label
                                null)
                        .build());
                break;
            case my_photos:
                mFrag = new ImageAlbumGalleryFragment();
                Bundle data = new Bundle();
                // The LAUNCH_FROM argument tells the gallery fragment it was opened from this
                // screen.
                data.putString("LAUNCH_FROM", "FROM_MAIN");
                mFrag.setArguments(data);
                FlurryAgent.logEvent("visit_photos");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("ui_action",     // Event category
                                "visit",  // Event action
                                "photos",   // Event label
                                null)
                        .build());

                break;
            // like_me opens the app's Play Store page and returns early. No fragment is committed,
            // the title is unchanged, and lastLeftMenuItem keeps the previous section.
            case like_me:
                FlurryAgent.logEvent("visit_like");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("Actions",     // Event category
                                "User liked app",  // Event action
                                "liked",   // Event label
                                null)            // Event value
                        .build());
                final String appPackageName = "ru.garvetor.mysender";
                String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return;
            case invite_friends:
                mFrag = new InviteFriendsFragment();
                FlurryAgent.logEvent("visit_invite");
                EasyTracker.getInstance(this).send(MapBuilder
                        .createEvent("ui_action",     // Event category
                                "visit",  // Event action
                                "invite",   // Event label
                                null)            // Event value
                        .build());
                break;
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // установим текст заголовка ActionBar
        Spannable text = new SpannableString(leftMenuItem.getTitle(this));
        getSupportActionBar().setTitle(text);

        // replace removes the previous section's fragment; the tag is the enum name, e.g.
        // "settings".
        transaction.replace(R.id.content_frame, mFrag,
                leftMenuItem.name());

        transaction.commit();

        // Updated last, so during this method the field still names the section being left.
        lastLeftMenuItem = leftMenuItem;
    }


    /**
     * The hardware menu key toggles the drawer and is always consumed. Other keys go to the
     * superclass. Click events are sent only for the conversations and contacts sections.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
                res = true;
                switch (lastLeftMenuItem) {
                    case conversations:
                        EasyTracker.getInstance(this).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "click",  // Event action
                                        "conversation_menu",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case address_book:
                        EasyTracker.getInstance(this).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "click",  // Event action
                                        "contacts_menu",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                }
                break;
        }
        return res ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * Only the enum name is stored; init turns it back into a constant with LeftMenuItem.valueOf.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lastLeftMenuItem != null) {
            outState.putString(LAST_LEFT_MENU_ITEM, lastLeftMenuItem.name());
        }
    }


    /**
     * Re-selecting the section already shown does not rebuild its fragment. Either way, the drawer
     * is closed 50 ms later through a handler on the main thread.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LeftMenuAdapter adapter = (LeftMenuAdapter) parent.getAdapter();
        LeftMenuItem leftMenuItem = adapter.getItem(position);
        if (!lastLeftMenuItem.equals(leftMenuItem)) {
            showMenuItem(leftMenuItem);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDrawerLayout.closeDrawers();
            }
        }, 50);
    }

    /**
     * Keeping the Menu lets showMenuItem(int, boolean) change items later; calls made before this
     * runs have no effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Инфлейтим меню
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        this.mMenu = menu;
        return true;
    }


    /**
     * Home toggles the drawer and sends a click event for the current section. add_im opens the IM
     * choose dialog of the settings tab at index 1. night_theme_item opens the theme dialog with
     * the night theme. It returns true for home and add_im, and false for the night theme item and
     * any other id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                boolean open = mDrawerLayout.isDrawerOpen(mLeftNavigationMenu);
                if (open) {
                    mDrawerLayout.closeDrawer(mLeftNavigationMenu);
                } else {
                    mDrawerLayout.openDrawer(mLeftNavigationMenu);
                }
                res = true;
                switch (lastLeftMenuItem) {
                    case conversations:
                        EasyTracker.getInstance(this).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "click",  // Event action
                                        "conversation_home_button",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case address_book:
                        EasyTracker.getInstance(this).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "click",  // Event action
                                        "contacts_home_button",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case balance_statictic:
                        EasyTracker.getInstance(this).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "click",  // Event action
                                        "balance_statistic_home_button",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                    case settings:
                        EasyTracker.getInstance(this).send(MapBuilder
                                .createEvent("ui_action",     // Event category
                                        "click",  // Event action
                                        "setting_home_button",   // Event label
                                        null)            // Event value
                                .build());
                        break;
                }
                break;
            case R.id.add_im:
                res = true;
                IMSettingFragment imSettingFragment = (IMSettingFragment) settingTabFragments[1];
                imSettingFragment.showChooseDialog();
                break;
            case R.id.night_theme_item:
                SettingGeneralFragment.showChooseThemeDialog(this, PreferencesStorage.Theme.night);
                break;
        }
        return res;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // With more than one permission, a single denied result leaves allGranted false; an
            // empty result (an interrupted request) counts as not granted.
            case permissionsRequestCode:
                boolean allGranted = grantResults.length > 0;
                Log.d("count result", "" + grantResults.length);
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }
                // With every permission granted, auth runs at once. Showing the section is posted
                // to the main thread's queue, so it runs after this callback returns rather than
                // inside it.
                if (allGranted) {
                    auth();
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMenuItem(lastLeftMenuItem);
                        }
                    });

                } else {
                    // Otherwise a non-cancelable dialog is shown. Its only button opens this app's
                    // system details page and then ends the process with System.exit(0), so the
                    // activity is never shown without the permissions.
                    AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .create();
                    alertDialog.setTitle("=(");
                    alertDialog.setMessage(getString(R.string.please_enable_permissions));
                    alertDialog.setCancelable(false);

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + MainActivity.this.getPackageName()));
                                    MainActivity.this.startActivity(intent);
                                    System.exit(0);
                                }
                            });

                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Starts an AuthHelper check with a listener and, without waiting for its result, starts
     * ConnectionService with the command "get_contacts".
     */
    private void auth() {
        AuthHelper.auth(getBaseContext(), new AuthHelper.OnAuthListener() {
            @Override
            public void onAuthSuccessfully(boolean isSuccess, final ArrayList<Errors> errorsArrayList) {
                // On failure, an auth_notexist or phonenumber_notregistred error opens
                // registration and finishes the activity. Each error's title is still shown in one
                // long toast, one per line; two errors A and B give "A\nB\n".
                if (!isSuccess) {
                    for (Errors error : errorsArrayList) {
                        switch (error) {
                            case auth_notexist:
                            case phonenumber_notregistred:
                                Intent intent = new Intent(MainActivity.this.getApplicationContext(), RegistrationActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                        }

                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Errors error : errorsArrayList) {
                        stringBuilder.append(error.getTitle(MainActivity.this.getApplicationContext()));
                        stringBuilder.append("\n");

                    }
                    Toast.makeText(MainActivity.this.getApplicationContext(), stringBuilder.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The service command is passed as the "command_name" extra of the intent.
        Intent intent = new Intent(getBaseContext(), ConnectionService.class);
        intent.putExtra("command_name", "get_contacts");
        startService(intent);
    }
}
