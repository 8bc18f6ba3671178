package ru.garvetor.mysender;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.garvetor.mysender.enums.LeftMenuItem;
import ru.garvetor.mysender.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Balance, payment methods, store purchase and statistics from the drawer's balance section. */
public class BalanceTest extends AppTestBase {

    /**
     * Controllers are put at the front, so closeScreens destroys the last opened screen first,
     * e.g. PayListActivity before MainActivity.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private String phone;

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Walks each activity down through the rest of its lifecycle, so no screen outlives
            // its test.
            controller.pause().stop().destroy();
        }
    }

    /** A signed-in user of the replacement. */
    private void signInNewUser() throws Exception {
        phone = newPhoneNumber();
        signIn(phone);
    }

    /** MainActivity with the drawer's balance/statistics section chosen. */
    private MainActivity openBalance() throws Exception {
        // Granted before MainActivity is built, so its setup already runs with every one of these
        // permissions held.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The drawer row is picked by the enum's ordinal, so this relies on the drawer rows
        // keeping the order of LeftMenuItem.
        shadowOf(drawer).performItemClick(LeftMenuItem.balance_statictic.ordinal());
        // Runs the work the click posted to the main looper before the activity is handed back.
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    /** The product tiles, tapped as the user does, open PayListActivity for that product; its pay types loaded. */
    private PayListActivity openPayList(final MainActivity main, String productTitle) throws Exception {
        // The tiles appear later than setup, so the grid is polled until it has children.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup grid = (ViewGroup) main.findViewById(R.id.grid);
                return grid != null && grid.getChildCount() > 0;
            }
        });
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.grid);
        List<String> tiles = new ArrayList<String>();
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.title1);
            if (title != null) {
                tiles.add(title.getText().toString());
                if (title.getText().toString().equals(productTitle)) {
                    tile = grid.getChildAt(i);
                }
            }
        }
        // The full tile list and its order are checked first; a productTitle outside these four
        // leaves tile null and fails on the click.
        assertEquals("[7 дней, 30 дней, 50 SMS, 200 SMS]", tiles.toString());
        tile.performClick();
        // Robolectric only records the started activity, so the test builds PayListActivity itself
        // from that intent, extras included.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PayListActivity.class.getName(), intent.getComponent().getClassName());
        final PayListActivity payList = open(Robolectric.buildActivity(PayListActivity.class, intent));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) payList.findViewById(android.R.id.list);
                // The pay types count as loaded once the list has an adapter and is shown.
                return list.getAdapter() != null && list.getVisibility() == View.VISIBLE;
            }
        });
        return payList;
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(0, controller);
        // setup() takes the activity through create, start and resume to a visible window.
        return controller.setup().get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Each row is built fresh with getView(i, null, list), so rows that were never laid out
        // are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** The store's billing service stand-in, bound where IabHelper looks for it. */
    private static BillingStandIn bindStore() {
        BillingStandIn store = new BillingStandIn(app());
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    @Test
    public void productsAndPayTypesWithoutStoreOpenSmsAppAndPaymentPage() throws Exception {
        signInNewUser();
        MainActivity main = openBalance();
        // The "30 дней" product maps to the SMS body "MS unlim30" and the card page's
        // product=unlim30.
        PayListActivity payList = openPayList(main, "30 дней");
        ListView list = (ListView) payList.findViewById(android.R.id.list);
        // no store service on this device: the google method is not offered
        assertEquals("[Оплата по SMS, Банковская карта]", titles(list).toString());

        shadowOf(list).performItemClick(0);
        Intent sms = shadowOf(payList).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:7132", sms.getDataString());
        assertEquals("MS unlim30", sms.getStringExtra("sms_body"));

        shadowOf(list).performItemClick(1);
        Intent page = shadowOf(payList).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://payment.example/card?phonenumber=" + phone + "&product=unlim30", page.getDataString());
    }

    @Test
    public void refusedOrCancelledStorePurchaseShowsErrorSendsNothingAndListsTheMethodsAgain() throws Exception {
        // Bound before the screens open, so the pay list finds the store and offers Google Play
        // first.
        BillingStandIn store = bindStore();
        signInNewUser();
        MainActivity main = openBalance();
        PayListActivity payList = openPayList(main, "7 дней");
        ListView list = (ListView) payList.findViewById(android.R.id.list);
        assertEquals("[Google Play, Оплата по SMS, Банковская карта]", titles(list).toString());

        shadowOf(list).performItemClick(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Ошибка".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(payList).getLastIntentSenderRequest());
        assertEquals(View.VISIBLE, list.getVisibility());

        // the store's purchase screen left without paying
        store.setPaid(true);
        // Cleared so the toast checked below can only come from the cancelled purchase.
        ShadowToast.reset();
        shadowOf(list).performItemClick(0);
        assertNotNull(shadowOf(payList).getLastIntentSenderRequest());
        // The store's answer is delivered by hand with the request code PayListActivity checks; a
        // cancel carries no data.
        payList.onActivityResult(PayListActivity.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getVisibility());
        // A refused or cancelled purchase credits no days and leaves the server's history empty.
        assertEquals(0, prefs().getDayUnlimCount());
        assertEquals(0, history().getJSONArray("history").length());
    }

    @Test
    public void paidStorePurchaseIsVerifiedAddsDaysAndIsConsumed() throws Exception {
        BillingStandIn store = bindStore();
        store.setPaid(true);
        signInNewUser();
        MainActivity main = openBalance();
        final PayListActivity payList = openPayList(main, "30 дней");
        ListView list = (ListView) payList.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);

        // the store's purchase screen answers with the purchase it made
        shadowOf(payList).getLastIntentSenderRequest().send();
        Intent answer = shadowOf(app()).getNextStartedActivity();
        payList.onActivityResult(PayListActivity.REQUEST_CODE, Activity.RESULT_OK, answer);

        // The progress view is hidden once verification with the server has finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return payList.findViewById(R.id.progressContainer).getVisibility() == View.GONE;
            }
        });
        assertEquals("Оплата прошла успешно\nБезлимит продлён на дней: 30", ShadowToast.getTextOfLatestToast());
        assertEquals(30, prefs().getDayUnlimCount());
        assertEquals("Безлимит ещё на 30 дней", ((TextView) main.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        JSONObject history = history();
        assertEquals(30, history.getInt("info-dayunlimcount"));
        assertEquals(30, history.getJSONArray("history").getJSONObject(0).getInt("value_days"));
        // consumed: the store holds nothing more to validate
        assertTrue(store.getPurchases(3, app().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void statisticsOfTwoPeriods() throws Exception {
        signInNewUser();
        // a purchase and a sent SMS today, on the replacement
        post(new JSONObject().put("action", "androidpurchase").put("phonenumber", phone).put("auth", prefs().getAuth())
                .put("inapp_signed_data", new JSONObject().put("productId", "unlim_7_days").put("purchaseState", 0)
                        .put("purchaseToken", "t" + phone).toString()).put("inapp_signature", ""));
        post(new JSONObject().put("action", "sms").put("phonenumber", phone).put("auth", prefs().getAuth())
                .put("to", new JSONArray().put(newPhoneNumber())).put("message", "привет"));
        // registered two days ago as far as this device knows: today and yesterday are offered
        prefs().setRegistrationDate(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        final MainActivity main = openBalance();
        // The TabLayout's first child is its tab strip; child 1 is the second tab.
        ViewGroup strip = (ViewGroup) ((TabLayout) main.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(1).performClick();

        // the longest period offered is loaded first: yesterday, with nothing in it
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // An empty count means the statistics have not arrived yet.
                return ((TextView) main.findViewById(R.id.count_messages)).getText().length() > 0;
            }
        });
        Spinner spinner = (Spinner) main.findViewById(R.id.period);
        assertEquals("[За сегодня, За вчера]", items(spinner));
        // Position 1 is "За вчера", the longer of the two periods.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("0", ((TextView) main.findViewById(R.id.count_messages)).getText().toString());
        ListView list = (ListView) main.findViewById(R.id.list);
        // Only header rows, so the period holds no payments.
        assertEquals(list.getHeaderViewsCount(), list.getAdapter().getCount());
        TextView paymentsTitle = (TextView) main.findViewById(R.id.left_sms);
        // With no payments listed, the payments title is drawn in the theme's divider colour.
        assertEquals(main.getResources().getColor(Utils.getThemeResourse(main, R.attr.divider_color)),
                paymentsTitle.getCurrentTextColor());

        spinner.setSelection(0);
        // The update button reloads the statistics for the period now selected.
        main.findViewById(R.id.update).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(((TextView) main.findViewById(R.id.count_messages)).getText().toString());
            }
        });
        assertEquals(list.getHeaderViewsCount() + 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("7 дней", ((TextView) row.findViewById(R.id.purchase_list_row_value)).getText().toString());
        // the counters and the registration date now come from the server
        assertEquals(7, prefs().getDayUnlimCount());
        assertEquals(10, prefs().getSMSCOUNT());
        // The registration date set two days back is replaced by the server's date of today.
        assertTrue(System.currentTimeMillis() - prefs().getRegistrationDate() < 24 * 3600 * 1000L);
        TextView expires = (TextView) shadowOf(list).getHeaderViews().get(0).findViewById(R.id.title);
        assertEquals("Безлимит ещё на 7 дней", expires.getText().toString());

        // back to yesterday: today's payment is no longer listed
        spinner.setSelection(1);
        main.findViewById(R.id.update).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(((TextView) main.findViewById(R.id.count_messages)).getText().toString());
            }
        });
        assertEquals(list.getHeaderViewsCount(), list.getAdapter().getCount());
    }

    private static String items(Spinner spinner) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items.toString();
    }

    private JSONObject history() throws Exception {
        // A range from 2000 to 2100 takes in every history entry.
        return post(new JSONObject().put("action", "gethistory").put("phonenumber", phone).put("auth", prefs().getAuth())
                .put("start", "2000-01-01").put("end", "2100-01-01"));
    }
}
