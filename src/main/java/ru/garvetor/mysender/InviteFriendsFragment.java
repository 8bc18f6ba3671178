/*
 * Sends an invitation to one phone number. The number is typed into an autocomplete field fed by
 * InputRecipientAdapter, or picked in ContactListChooseActivity and copied back into the field
 * through onActivityResult. invite validates and formats it and builds a JSON request. That
 * request goes to a RequestThread together with this fragment's handler and an InvateInit, which
 * handles the response. The field is disabled while a request is pending and InvateInit enables it
 * again, while the button caption switches to "invite more" after a success.
 */
package ru.garvetor.mysender;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.i18n.phonenumbers.NumberParseException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.adapter.InputRecipientAdapter;
import ru.garvetor.mysender.contact.ContactListChooseActivity;
import ru.garvetor.mysender.threads.AbsInitRunnable;
import ru.garvetor.mysender.threads.RequestThread;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PhoneValidator;
import ru.garvetor.mysender.utils.PreferencesStorage;
import ru.garvetor.mysender.utils.Utils;

public class InviteFriendsFragment extends Fragment implements View.OnClickListener {

    /**
     * Matches the contact chooser's result in onActivityResult; results with other codes are
     * ignored.
     */
    private static final int REQUEST_CODE = 311;

    /**
     * Bound to the looper of the thread that creates the fragment, and handed to each
     * RequestThread.
     */
    private Handler handler = new Handler();

    private AutoCompleteTextView mCompleteTextView;
    private Button mInviteButton;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.invite_friends, container, false);
        mRootView.findViewById(R.id.add).setOnClickListener(this);

        mInviteButton = (Button) mRootView.findViewById(R.id.invite);
        mInviteButton.setOnClickListener(this);

        mCompleteTextView = (AutoCompleteTextView) mRootView.findViewById(R.id.add_number);
        Drawable background = mCompleteTextView.getBackground();
        // SRC_ATOP tints the field's background drawable with the current theme colour.
        background.setColorFilter(getResources().getColor(Utils.getThemeResourse(getActivity(), R.attr.theme_color)), PorterDuff.Mode.SRC_ATOP);

        // Suggestions start appearing after the first typed character.
        mCompleteTextView.setThreshold(1);
        mCompleteTextView.setAdapter(new InputRecipientAdapter(getActivity()));
        mCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // hides the soft keyboard on any editor action
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCompleteTextView.getWindowToken(), 0);
                // Returning false lets the default handling of the editor action continue after
                // the keyboard is hidden.
                return false;
            }
        });
        return mRootView;
    }

    /**
     * Builds the request from the stored phone number and auth token plus the invited number,
     * validated for the SNG region and then formatted. A number that fails parsing shows a toast
     * and sends nothing, and the field stays enabled.
     */
    private void invite(String number) {
        JSONObject json = new JSONObject();
        PreferencesStorage ps = PreferencesStorage.getInstance(getActivity());
        try {
            json.put("action", "invite");
            json.put("phonenumber", ps.getPhoneNumber());
            json.put("auth", ps.getAuth());
            json.put("invitephonenumber", PhoneValidator.formatPhoneNumber(PhoneValidator.validate(number, PhoneValidator.SNG)));

            RequestThread load = new RequestThread(json.toString(), handler, getActivity(), new InvateInit());
            load.setName("Invite");
            load.start();

            // Blocks edits until InvateInit runs; on either exception this line is skipped.
            mCompleteTextView.setEnabled(false);
        } catch (JSONException e) {
            ConstsManager.debug("MessageSender", "Invite: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.create_request_error, Toast.LENGTH_SHORT).show();
        } catch (NumberParseException e) {
            ConstsManager.debug("MessageSender", "send: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.phonenumber_is_incorrect_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
                easyTracker.send(MapBuilder.createEvent("ui_action", "click", "invite_add_contact", null).build());
                v.requestFocus();
                final Intent intentInvite = new Intent().setClass(getActivity(), ContactListChooseActivity.class);
                intentInvite.setAction("action_choose_contact");
                startActivityForResult(intentInvite, REQUEST_CODE);
                break;

            case R.id.invite:
                String number = mCompleteTextView.getEditableText().toString();
                // Whitespace-only input counts as empty, but the untrimmed text is what invite
                // receives.
                if (number.trim().length() > 0) {
                    easyTracker = EasyTracker.getInstance(getActivity());
                    easyTracker.send(MapBuilder.createEvent("Actions", "Invite sent", "1", null).build());
                    invite(number);
                } else {
                    mCompleteTextView.requestFocus();
                    Toast.makeText(getActivity(), R.string.field_required, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().getSimpleName(), "onActivityResult| resultCode = " + resultCode + "| requestCode = " + requestCode + "| data = " + data);
        if (requestCode == REQUEST_CODE && resultCode == FragmentActivity.RESULT_OK) {
            Bundle extras = data.getExtras();
            String number = extras.getString("address");
            // Clearing first makes the picked address replace whatever was typed instead of being
            // added to it.
            mCompleteTextView.setText("");
            mCompleteTextView.append(number);
        }
    }

    /**
     * Handles the invite response through mResponseBean: a null error list means success;
     * otherwise the errors are shown.
     */
    private class InvateInit extends AbsInitRunnable {

        @Override
        public void run() {
            if (mResponseBean.getErrors() == null) {
                // getActivity is null when the fragment was detached before the response arrived;
                // then no toast or view change happens, but the Flurry event is still logged.
                if(getActivity()!=null) {
                    Toast.makeText(getActivity(), R.string.invite_successful_sent, Toast.LENGTH_SHORT).show();
                    mCompleteTextView.setText("");
                    mInviteButton.setText(R.string.invite_more);
                }
                FlurryAgent.logEvent("invited");
            } else {
                mResponseBean.printError(getActivity());
            }
            // Runs for success and error alike, so the field becomes editable again in both cases.
            mCompleteTextView.setEnabled(true);
        }
    }
}
