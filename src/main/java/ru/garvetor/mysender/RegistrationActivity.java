/*
 * Handles phone-number registration and login against a server, and then opens the main screen. On
 * start the code picks one path: reinitialise local data, re-authenticate with the stored token,
 * restore credentials from an existing system account, or show a two-step screen where the user
 * enters a phone number and then an SMS code. Requests are sent as JSON through RequestThread, and
 * the answers come back on handler, whose status moves the flow on: sendpin opens step two, ack
 * stores the PIN and sends clearpin, cleared calls auth(), and ok creates the system account and
 * starts InitialSync. InitialSync's onFinish and onCancel callbacks finish the flow.
 * PreferencesStorage holds the shared state (phone number, auth token, registration-start flag),
 * and the fields mPhoneNumber and mPin carry values from a request to its answer. When the account
 * framework launches the activity, finish reports the bundle set by onTokenReceived, or a
 * cancellation.
 */
package ru.garvetor.mysender;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.DataManagement.OrmDB;
import ru.garvetor.mysender.account.MySenderAccount;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.services.InitialSync;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.NetworkManager;
import ru.garvetor.mysender.utils.PhoneValidator;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

/**
 * Активити регистрации для пользователя.
 */
public class RegistrationActivity extends StatisticActivity implements View.OnClickListener, InitialSync.OnSyncListener {

    public final static String PARAM_AUTHTOKEN_TYPE = "PARAM_AUTHTOKEN_TYPE";
    public final static String EXTRA_TOKEN_TYPE = "EXTRA_TOKEN_TYPE";
    /**
     * Компонент для ввода номера телефона.
     */
    private EditText mInputNumberEditText;
    /**
     * Компонент для ввода проверочного кода.
     */
    private EditText mInputRegCodeEditText;
    /**
     * Кнопка регистрация.
     */
    private Button mRegButton;
    /**
     * Флажок отображающий согласие с условиями лицензионного соглашения использования программы.
     */
    private CheckBox mCheckBox;
    /**
     * Прогресс бар.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Приемник входящих смс с проверочным кодом.
     */
    private MessageReceiver mMessageReceiver;
    /**
     * Non-null only when the launching intent carries the account framework's response extra;
     * finish answers it and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Bundle that finish passes to mAccountAuthenticatorResponse; if it stays null because
     * onTokenReceived never ran, finish reports ERROR_CODE_CANCELED instead.
     */
    private Bundle mResultBundle = null;
    /**
     * Обработчик сообщений для обработки ответа от сервера.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what == 1 are handled, and their obj is cast to ResponseBean;
            // other codes are ignored.
            switch (msg.what) {
                case 1: {
                    ResponseBean bean = (ResponseBean) msg.obj;
                    // When the answer carries an error list, handling ends here: the dialog is
                    // closed, each listed error may trigger its own reaction, the errors are
                    // printed, and the status is never read.
                    if (bean.getErrors() != null) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        for (Errors error : bean.getErrors()) {
                            switch (error) {
                                case auth_notexist:
                                    // An unknown auth token or an unregistered number rebuilds the
                                    // registration screen with initRegScreen, which also
                                    // re-registers the SMS receiver.
                                    initRegScreen();
                                    break;
                                case phonenumber_notregistred:
                                    initRegScreen();
                                    break;
                                case error_send_pin:

                                    // After a failed PIN send, the register button stays disabled
                                    // for 1000 * 10 = 10000 ms, so the number cannot be resent
                                    // during that time.
                                    mRegButton.setEnabled(false);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRegButton.setEnabled(true);
                                        }
                                    }, 1000 * 10);
                                    break;
                            }
                        }
                        bean.printError(getBaseContext());
                        return;
                    }

                    PreferencesStorage storage = PreferencesStorage.getInstance(getBaseContext());
                    // Status drives the next step: sendpin opens step two, ack sends clearpin,
                    // cleared sends auth, and ok creates the account and starts the sync.
                    switch (bean.getStatus()) {
                        case sendpin:
                            // The register request in onClick does not show the progress dialog,
                            // so mProgressDialog may still be null on this path; the try absorbs
                            // that.
                            try {
                                mProgressDialog.dismiss();
                            } catch (Exception e) {
                            }
                            mInputRegCodeEditText.setText("");
                            // Saving the number and setting the registration-start flag lets the
                            // delayed check in initRegScreen reopen step two after the activity is
                            // recreated.
                            storage.setPhoneNumber(mPhoneNumber);
                            storage.setRegistrationStart(true);
                            setTitle(R.string.registration_step2);
                            Toast.makeText(getApplicationContext(), R.string.expect_activation_code, Toast.LENGTH_SHORT).show();
                            frame1.setVisibility(View.GONE);
                            frame2.setVisibility(View.VISIBLE);
                            TextView phoneNumber = (TextView) findViewById(R.id.phonenumberTV);
                            String phonenumber = PreferencesStorage.getInstance(getBaseContext()).getPhoneNumber();
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            try {
                                // Parsed with "RU" as the default region, so a number without an
                                // international prefix is read as a Russian one; if parsing fails,
                                // the raw stored string is shown.
                                PhoneNumber number = phoneUtil.parse(phonenumber, "RU");
                                phoneNumber.setText(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            } catch (NumberParseException e) {
                                phoneNumber.setText(phonenumber);
                            }
                            mInputRegCodeEditText.requestFocus();
                            FlurryAgent.logEvent("visit_sms_code_screen");
                            break;
                        // ack follows a successful link request: the PIN is stored and a clearpin
                        // request is sent. Inside handleMessage, this is the Handler, so that
                        // answer returns to this same method.
                        case ack:
                            storage.setPin(mPin);
                            JSONObject json = new JSONObject();
                            try {
                                json.put("action", "clearpin");
                                json.put("phonenumber", mPhoneNumber);
                                json.put("auth", storage.getAuth());
                                RequestThread requestThread = new RequestThread(json.toString(), this, getBaseContext());
                                requestThread.start();
                            } catch (Exception e) {
                            }
                            break;
                        // On a successful auth, the stored number and auth token become the name
                        // and password of a system account, the registration flag is cleared, and
                        // InitialSync runs; its onFinish or onCancel callback continues the flow.
                        case ok:
                            mPhoneNumber = PreferencesStorage.getInstance(getBaseContext()).getPhoneNumber();
                            String auth = PreferencesStorage.getInstance(getApplicationContext()).getAuth();

                            final String name = mPhoneNumber;
                            final String password = auth;
                            // The account type string matches the type queried in onCreate, so a
                            // later launch without a stored token can recover these credentials.
                            final Account account = new MySenderAccount(name, "ru.garvetor.mysender");
                            onTokenReceived(account, password, auth);
                            storage.setRegistrationStart(false);
                            new InitialSync(RegistrationActivity.this, RegistrationActivity.this).sync();
                            break;
                        case cleared:
                            EasyTracker.getInstance(RegistrationActivity.this).send(MapBuilder.createEvent("Registration", // category
                                    "Registered", // action
                                    "successful", // label
                                    null).build());
                            AppsFlyerLib.sendTrackingWithEvent(getBaseContext(), "confirm_number", "");
                            Toast.makeText(getApplicationContext(), R.string.regisration_was_successful, Toast.LENGTH_SHORT).show();
                            // Sends an auth request with the stored number and token; that answer
                            // returns to the ok case or to the error branch.
                            auth();
                            break;
                    }
                }
                break;
            }
        }
    };

    /**
     * Нажатые кнопки для выхода на два раза.
     */
    long lastPress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Utils.getThemeResourse(getApplicationContext(), R.attr.theme_color))));

        // Present only when the account framework starts this activity; onRequestContinued tells
        // the caller that the request is still being handled here.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        PreferencesStorage storage = PreferencesStorage.getInstance(this);

        // A non-empty stored auth token means the user has registered before; an empty one leads
        // to the system-account lookup below.
        if (!storage.getAuth().equals("")) {
            if (!storage.isReinitalisation()) {
                // When isReinitalisation() returns false, local data is remapped first;
                // onPostExecute of Reinitialisation then calls startNextActivity.
                new Reinitialisation().execute();
            } else {
                // Offline, the stored credentials are used without a server check, and the main
                // screen (or the password dialog) opens directly.
                if (NetworkManager.isConnected(this))
                    auth();
                else
                    startNextActivity();
            }
        } else {
            AccountManager accountManager = AccountManager.get(getApplicationContext());
            Account[] accounts = accountManager.getAccountsByType("ru.garvetor.mysender");
            // Если аккаунт ни разу не создавался из текущего приложения
            if (accounts.length == 0) {
                storage.isReinitalisation();
                initRegScreen();
            } else {
                // Only the first account of this type is used; onTokenReceived stored the auth
                // token as its password and the phone number as its name.
                Account account = accounts[0];
                storage.setAuth(accountManager.getPassword(account));
                storage.setPhoneNumber(account.name);
                mPhoneNumber = account.name;
                auth();
            }
        }
    }

    /**
     * Called by onTokenReceived; finish delivers the stored bundle to the authenticator response.
     */
    final public void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Nulling the response ensures the caller is answered at most once, even if finish
            // runs again.
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    /**
     * Попытка авторизации.
     */
    private void auth() {
        // Builds the auth request from the stored number and token plus OS, client version, device
        // and language fields; the answer arrives in handler.
        PreferencesStorage storage = PreferencesStorage.getInstance(this);
        JSONObject json = new JSONObject();
        try {
            json.put("action", "auth");
            json.put("phonenumber", storage.getPhoneNumber());
            json.put("auth", storage.getAuth());
            json.put("is_supportxmppdelivery", 1);

            String android_version = "Android " + Build.VERSION.RELEASE;
            json.put("os_version", android_version);
            String client_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            json.put("client_version", client_version);
            json.put("api_version", "2.0.7");
            json.put("useragent", Build.MODEL + " " + Build.BRAND + " " + Build.MANUFACTURER);
            Locale current = getResources().getConfiguration().locale;
            String language = current.getLanguage();
            // Language mapping: "uk" becomes "ru", and anything other than "ru" or "en" becomes
            // "en"; for example, "de" is sent as "en" and "uk" as "ru".
            if (language.equals("uk")) {
                language = "ru";
            }
            if (!(language.equals("ru") || language.equals("en"))) {
                language = "en";
            }
            json.put("lang", language);

            RequestThread load = new RequestThread(json.toString(), handler, this);
            load.start();
            // The dialog is dismissed by the handler's error branch or by onFinish after the sync.
            showProgressDialog();
        } catch (Exception e) {
            // Covers failures while building the request, such as getPackageInfo not finding the
            // package; the user is then sent to the registration screen.
            Toast.makeText(this, R.string.create_request_error, Toast.LENGTH_SHORT).show();
            initRegScreen();
        }
    }

    /**
     * Переход к основному экрану, при необходимости с запросом пароля.
     */
    private void startNextActivity() {
        PreferencesStorage ps = PreferencesStorage.getInstance(this);
        // When the stored preference asks for it, the user must pass the password dialog before
        // the main screen opens.
        if (ps.isRequestForInput()) {
            showPasswDialog();
        } else {
            startActivity();
        }
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // Back exits only on a second press within 5000 ms: presses at 0 ms and 3000 ms finish the
        // activity, while a press 6000 ms after the last one only records the new time.
        if (currentTime - lastPress > 5000) {
            lastPress = currentTime;
        } else {
            finish();
        }
    }

    private void startActivity() {
        // Starts ConnectionService, opens MainActivity, and finishes this activity; finish also
        // answers any pending authenticator response.
        Intent service = new Intent(RegistrationActivity.this, ConnectionService.class);
        startService(service);
        Intent intentAuth = new Intent().setClass(RegistrationActivity.this, MainActivity.class);
        this.startActivity(intentAuth);
        finish();
    }

    /**
     * Диалоговое окно для ввода пароля.
     */
    private void showPasswDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(R.string.setting_activity_pasw_hint1);
        alert.setView(textEntryView);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText passwEditText = (EditText) textEntryView.findViewById(R.id.password_edit);
                String passw = passwEditText.getEditableText().toString();
                PreferencesStorage ps = PreferencesStorage.getInstance(getBaseContext());
                String passwFromStorage = ps.getPassw();
                // Text entered in the dialog is compared with ps.getPassw(); a mismatch shows a
                // toast and opens a fresh dialog, so the loop ends only on a match or on Cancel,
                // which finishes the activity.
                if (passw.equals(passwFromStorage)) {
                    dialog.dismiss();
                    startActivity();
                } else {
                    Toast.makeText(getBaseContext(), R.string.wrong_password, Toast.LENGTH_SHORT).show();
                    showPasswDialog();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Контейнер для каждого из двух окон.
     */
    private View frame1, frame2;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // On step two, Back returns to step one and consumes the key by returning true without
        // calling super; on any other screen, the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && frame2 != null && frame2.getVisibility() == View.VISIBLE) {
            frame1.setVisibility(View.VISIBLE);
            frame2.setVisibility(View.GONE);
            setTitle(R.string.registration_step1);
            // Clearing the flag stops the delayed check in initRegScreen from reopening step two.
            PreferencesStorage.getInstance(getBaseContext()).setRegistrationStart(false);
            EasyTracker.getInstance(this).send(MapBuilder.createEvent("ui_action", // category
                    "click", // action
                    "back_to_input_number", // label
                    null).build());
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void initRegScreen() {
        // This can run more than once, for example after an auth error. Each call sets the layout
        // again and registers the SMS receiver anew, unregistering the one before.
        setContentView(R.layout.registration);
        FlurryAgent.logEvent("visit_start_screen");
        PreferencesStorage ps = PreferencesStorage.getInstance(getBaseContext());
        // The presentation fragment is added over the layout only when the stored preference asks
        // for it.
        if(ps.isShowPresentation())
            showPresentation();
        frame1 = findViewById(R.id.frame1);
        frame2 = findViewById(R.id.frame2);
        // Both frames stay hidden until the delayed check at the end of this method shows one of
        // them.
        frame1.setVisibility(View.GONE);
        frame2.setVisibility(View.GONE);
        mRegButton = (Button) findViewById(R.id.registration);
        mRegButton.setOnClickListener(this);
        Button sendCodeButton = (Button) findViewById(R.id.confirm);
        sendCodeButton.setOnClickListener(this);
        // Confirm stays disabled until the code field becomes non-empty, which the watcher below
        // tracks on each text change.
        sendCodeButton.setEnabled(false);
        mCheckBox = (CheckBox) findViewById(R.id.agree_user_agreement);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    InputMethodManager imm = (InputMethodManager) RegistrationActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputNumberEditText.getWindowToken(), 0);
                }
                // The register button follows the agreement checkbox; checking the box also hides
                // the keyboard.
                mRegButton.setEnabled(isChecked);
            }
        });
        TextView title = (TextView) findViewById(R.id.licence_text_aggrement);
        title.setMovementMethod(LinkMovementMethod.getInstance());

        mInputNumberEditText = (EditText) findViewById(R.id.phonenumber);
        mInputRegCodeEditText = (EditText) findViewById(R.id.registration_code);
        mInputRegCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mInputRegCodeEditText.getEditableText().toString().length() > 0)
                    findViewById(R.id.confirm).setEnabled(true);
                else
                    findViewById(R.id.confirm).setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mInputNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        PreferencesStorage storage = PreferencesStorage.getInstance(this);
        String phoneNumber = storage.getPhoneNumber();

        // A saved number pre-fills the number field and the step-two label, so a user returning to
        // step two sees which number the code was sent to.
        if (!TextUtils.isEmpty(phoneNumber)) {
            TextView phoneNumberTextView = (TextView) findViewById(R.id.phonenumberTV);
            try {
                PhoneNumber number = PhoneNumberUtil.getInstance().parse(phoneNumber, "RU");
                phoneNumberTextView.setText(PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            } catch (NumberParseException e) {
                phoneNumberTextView.setText(phoneNumber);
            }
            mInputNumberEditText.setText(phoneNumber);
        }

        // Register stays disabled even with a pre-filled number until the checkbox listener
        // enables it.
        mRegButton.setEnabled(false);

        // подписываемся на входящие смс, чтобы подставить проверочный код
        IntentFilter filter = new IntentFilter(MessageReceiver.ACTION);
        // Priority 100 places this receiver ahead of lower-priority receivers of the ordered SMS
        // broadcast; the abortBroadcast call in MessageReceiver acts on that broadcast.
        filter.setPriority(100);
        // Because initRegScreen can run several times, the previous receiver is unregistered first
        // so that only one stays registered.
        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
        }
        mMessageReceiver = new MessageReceiver();
        // Requiring BROADCAST_SMS means only senders holding that permission can deliver to this
        // receiver.
        registerReceiver(mMessageReceiver, filter, android.Manifest.permission.BROADCAST_SMS, null);

        Button presentation = (Button) findViewById(R.id.presentation);
        SpannableString content = new SpannableString(getString(R.string.presentation));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        presentation.setText(content);
        presentation.setOnClickListener(this);
        // After 500 ms, the stored isRegistrationStart flag selects step one or step two and sets
        // the matching title.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (PreferencesStorage.getInstance(getBaseContext()).isRegistrationStart()) {
                    setTitle(R.string.registration_step2);
                    frame1.setVisibility(View.GONE);
                    frame2.setVisibility(View.VISIBLE);
                } else {
                    setTitle(R.string.registration_step1);
                    frame1.setVisibility(View.VISIBLE);
                    frame2.setVisibility(View.GONE);
                }

            }
        }, 500);
    }

    private void showPresentation() {
        FlurryAgent.logEvent("visit_presentation");
        EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
        easyTracker.send(MapBuilder.createEvent("ui_action", // category
                "visit", // action
                "presentation", // label
                null).build());
        AppsFlyerLib.sendTrackingWithEvent(getBaseContext(), "visit_presentation", "");
        // Hides the action bar and adds PresentationFragment into R.id.frame with a fade
        // animation, recording the transaction on the back stack.
        getSupportActionBar().hide();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        Fragment presentation = new PresentationFragment();
        transaction.add(R.id.frame, presentation, "presentation");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    
    /**
     * mPhoneNumber holds the number normalized by PhoneValidator or read from storage; mPin holds
     * the last code sent, which the ack case stores.
     */
    private String mPhoneNumber, mPin;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMessageReceiver != null) {
            // Unregisters the receiver that the latest initRegScreen call registered; this happens
            // only if that method ran.
            this.unregisterReceiver(mMessageReceiver);
        }
    }

    private void showProgressDialog() {
        // Created once and then reused; it cannot be cancelled, and its key listener consumes
        // every key, so Back cannot close it while a request runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(RegistrationActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        }
        mProgressDialog.show();
    }

    /**
     * Реакция на клики.
     */
    @Override
    public void onClick(View v) {
        // скрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields exist only after initRegScreen; clicks come from buttons that the same
        // method wires, so the fields are set by then.
        imm.hideSoftInputFromWindow(mInputNumberEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mInputRegCodeEditText.getWindowToken(), 0);
        switch (v.getId()) {
            case R.id.registration:
                // With the agreement box unchecked, a register click does nothing.
                if (mCheckBox.isChecked()) {
                    String phoneNumber = mInputNumberEditText.getEditableText().toString().trim();
                    if (phoneNumber.length() > 0) {
                        try {
                            // PhoneValidator normalizes the typed number and throws
                            // NumberParseException for input it cannot parse; that case shows the
                            // invalid-number toast.
                            mPhoneNumber = PhoneValidator.getValidatePhonenumber(phoneNumber);
                            JSONObject json = new JSONObject();
                            json.put("action", "register");
                            json.put("phonenumber", mPhoneNumber);
                            // No progress dialog is shown for this request; the answer goes to
                            // handler, where sendpin opens step two.
                            RequestThread load = new RequestThread(json.toString(), handler, this);
                            load.start();
                            EasyTracker easyTracker = EasyTracker.getInstance(this);
                            easyTracker.send(MapBuilder.createEvent("Registration", // category
                                    "Pin requested", // action
                                    "successful", // label
                                    null).build());
                        } catch (NumberParseException e) {
                            Toast.makeText(this, R.string.invalid_phonenumber, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(this, R.string.create_request_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.input_phonenumber, Toast.LENGTH_SHORT).show();
                        mInputNumberEditText.requestFocus();
                    }
                }
                break;
            case R.id.presentation:
                EasyTracker easyTracker = EasyTracker.getInstance(this);
                easyTracker.send(MapBuilder.createEvent("ui_action", // category
                        "click", // action
                        "show_presentation", // label
                        null).build());
                showPresentation();
                break;
            case R.id.confirm:
                String pin = mInputRegCodeEditText.getEditableText().toString();
                // A code made only of whitespace counts as empty, but the untrimmed text is what
                // gets sent as the pin.
                if (!pin.trim().equals("")) {
                    mPin = pin;
                    JSONObject json = new JSONObject();
                    try {
                        // After recreation, mPhoneNumber can be null or empty, so the number saved
                        // when sendpin arrived is used instead.
                        if (mPhoneNumber == null) {
                            mPhoneNumber = PreferencesStorage.getInstance(getBaseContext()).getPhoneNumber();
                        }
                        if (mPhoneNumber.equals("")) {
                            mPhoneNumber = PreferencesStorage.getInstance(getBaseContext()).getPhoneNumber();
                        }
                        json.put("action", "link");
                        json.put("phonenumber", mPhoneNumber);
                        json.put("pin", pin);
                        RequestThread load = new RequestThread(json.toString(), handler, this);
                        load.start();
                        showProgressDialog();
                        FlurryAgent.logEvent("confirm_number");
                        easyTracker = EasyTracker.getInstance(this);
                        easyTracker.send(MapBuilder.createEvent("ui_action", // category
                                "click", // action
                                "confirm_number", // label
                                null).build());
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.create_request_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.input_pincode, Toast.LENGTH_SHORT).show();
                    mInputRegCodeEditText.requestFocus();
                }
                break;
        }
    }

    /**
     * Приемник получения смс.
     */
    public class MessageReceiver extends BroadcastReceiver {
        private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED"; //$NON-NLS-1$

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each PDU becomes an SmsMessage; a message is used only when its sender equals
            // "MySender", step two is visible and the code field exists, and then its whole body
            // is placed in the code field.
            if (intent.getAction().equals(ACTION)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdus.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String phoneNumber = msgs[i].getOriginatingAddress();
                        String body = msgs[i].getMessageBody().toString();
                        if (phoneNumber.equals("MySender") && frame2 != null && frame2.getVisibility() == View.VISIBLE && mInputRegCodeEditText != null) {
                            mInputRegCodeEditText.setText(body);
                            // проигрываем мелодию
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(context, notification);
                            if (r != null) {
                                r.play();
                            }

                            // даем вибрацию
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);

                            // отменяем уведомление
                            abortBroadcast();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onFinish(boolean isComplite) {
        // Stores the inverse of completion: an incomplete sync sets the init-conversation-list
        // flag to true, and a complete one sets it to false.
        PreferencesStorage.getInstance(getBaseContext()).setInitConvList(!isComplite);
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        startNextActivity();
    }

    /**
     * Когда получен токен после регистрации.
     */
    public void onTokenReceived(Account account, String password, String authToken) {
        // addAccountExplicitly returns false when the account cannot be added, for example when it
        // already exists; the result then holds only an error message, and finish still delivers
        // it through onResult.
        final AccountManager am = AccountManager.get(this);
        Bundle result = new Bundle();
        if (am.addAccountExplicitly(account, password, new Bundle())) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            am.setAuthToken(account, account.type, authToken);
        } else {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));
        }

        setAccountAuthenticatorResult(result);
    }

    /**
     * In the background, with the progress dialog shown, remaps stored conversations and contacts
     * to local address-book ids, then continues with startNextActivity.
     */
    private class Reinitialisation extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            DataBaseHandler baseHandler = DataBaseHandler.getInstance(getBaseContext());

            ArrayList<ConversationBean> conversationBeans = baseHandler.getConversations();

            // All remapping and the contact deletion run only when getConversations returns a
            // non-null list.
            if (conversationBeans != null) {
                for (ConversationBean conversationBean : conversationBeans) {
                    // For a conversation with a non-zero contact id, the first stored phone that
                    // matches a local address-book contact replaces the id with that contact's id;
                    // the conversation is saved even when no phone matched.
                    if (conversationBean.getContactID() != 0) {
                        ContactBean contactBean = OrmDB.getInstance().getContactById(conversationBean.getContactID());
                        if (contactBean != null) {
                            for (ContactAccessoriesBean phone : contactBean.getPhones()) {
                                ContactBean bean = LocalContactManager.getContactByPhonenumber(getBaseContext(), phone.getNum());
                                if (bean != null) {
                                    long addressbook = bean.getId();
                                    conversationBean.setContactID(addressbook);
                                    break;
                                }
                            }
                            ConversationBean.update(conversationBean, getBaseContext());
                        }
                    }
                }
                // Each stored contact with a user phone number found in the address book is saved
                // as a UserBean linked to that local id; after that, all stored contacts are
                // deleted.
                ArrayList<ContactBean> contactBeans = OrmDB.getInstance().getContactList(false);
                for (ContactBean contactBean : contactBeans) {
                    if (contactBean.getUserphonenumber() != null && !TextUtils.isEmpty(contactBean.getUserphonenumber())) {
                        ContactBean bean = LocalContactManager.getContactByPhonenumber(getBaseContext(), contactBean.getUserphonenumber());
                        if (bean != null) {
                            long addressbook = bean.getId();
                            UserBean.insert(getBaseContext(), new UserBean(contactBean, addressbook));
                        }
                    }
                }
                // Удаляем старые конактные данные
                OrmDB.getInstance().deleteContacts();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed only if onPreExecute created it.
            if (mProgressDialog != null)
                mProgressDialog.dismiss();
            startNextActivity();
        }
    }
}
