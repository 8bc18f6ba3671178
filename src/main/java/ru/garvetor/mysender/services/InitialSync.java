package ru.garvetor.mysender.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.EasyTracker;
import ru.garvetor.mysender.MapBuilder;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.BindingContactBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ContactResultBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.parsers.ContactManager;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

/**
 * Runs the first-start contact flow: fetch settings, ask the user, then upload or restore contacts
 * and build conversations, reporting through OnSyncListener.
 */
public class InitialSync implements PreferencesStorage.OnSettingsOperationComplete {
    private static final String DEBUG = InitialSync.class.getSimpleName();

    public interface OnSyncListener {
        void onFinish(boolean success);

        void onCancel();
    }

    private Context mContext;
    private OnSyncListener mSyncListener;

    public InitialSync(Context context, OnSyncListener syncListener) {
        mContext = context;
        mSyncListener = syncListener;
    }

    /**
     * On later starts this finishes immediately with success; only on first start does it wait for
     * settings, which continue in onComplete.
     */
    public void sync() {
        if (PreferencesStorage.getInstance(mContext).isFirstStart()) {
            PreferencesStorage.getInstance(mContext)
                    .getSettings(mContext, this);
        } else {
            if (mSyncListener != null) {
                mSyncListener.onFinish(true);
            }
        }
    }

    private static class DownloadContactList implements
            Callable<ArrayList<ContactBean>> {

        private Context mContext;

        public DownloadContactList(Context context) {
            mContext = context;
        }

        @Override
        public ArrayList<ContactBean> call() throws Exception {
            ContactResultBean resultBean = ContactManager.getInstance(mContext)
                    .getContactList(0);
            // A failed server call yields null rather than an empty list; RestoreContactList then
            // iterates that null inside insertFuture and the failure surfaces as an
            // ExecutionException.
            return resultBean.isSuccess() ? resultBean.getContacts() : null;
        }
    }

    private static class GetLocalContactList implements
            Callable<ArrayList<ContactBean>> {

        private Context mContext;

        public GetLocalContactList(Context context) {
            mContext = context;
        }

        @Override
        public ArrayList<ContactBean> call() throws Exception {
            return LocalContactManager
                    .getLocalContactList(mContext, true);
        }

    }


    /**
     * Sends local contacts, rereads the full server list to record the highest version, then
     * starts FullUploadContacts to pair server and local entries by position. Returns true only if
     * both server calls succeed. Example: versions 3, 9, 5 store 9.
     */
    private static boolean uploadContact(Context context, ArrayList<ContactBean> localContactBeans, boolean isAllows) {
        boolean pass = false;
        ContactResultBean addResultBean = ContactManager.getInstance(context)
                .sendContact(localContactBeans, true);
        if (addResultBean.isSuccess()) {
            ContactResultBean contactResultBean = ContactManager.getInstance(context).getContactList(0);
            if (contactResultBean.isSuccess()) {
                ArrayList<ContactBean> contactBeans = contactResultBean.getContacts();
                long maxVer = 0;
                for (ContactBean contactBean : contactBeans) {
                    maxVer = Math.max(maxVer, contactBean.getVer());
                }
                // Stored before the background pairing runs, so SyncContact later asks only for
                // changes above this version.
                PreferencesStorage.getInstance(context).setContactVersion(maxVer);
                // The uploaded contacts are the last ones of the server's list, after any it held
                // before.
                FullUploadContacts fullUploadContacts = new FullUploadContacts
                        (context, new ArrayList<>(contactBeans.subList(contactBeans.size() - localContactBeans.size(), contactBeans.size())), localContactBeans);
                fullUploadContacts.start();
                pass = true;
                // Friend matching runs only when the user agreed to the backup.
                if (isAllows) findFriends(context, contactBeans);
            }
        }
        return pass;
    }


    private class RestoreContactList extends AsyncTask<Void, Void, Void> {
        private final String DEBUG = RestoreContactList.class.getSimpleName();
        private Context mContext;

        public RestoreContactList(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Two threads: first the download and local read run in parallel, then the local
            // insert and the upload run in parallel.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            ArrayList<Future<ArrayList<ContactBean>>> futures = new ArrayList<Future<ArrayList<ContactBean>>>();
            futures.add(executor.submit(new DownloadContactList(mContext)));
            futures.add(executor.submit(new GetLocalContactList(mContext)));

            ArrayList<ContactBean> serverContactBeans, localContactBeans;
            try {
                // Both lists must be ready before the next stage; any failure here ends the task
                // without changing the first-start flag, and onPostExecute still starts
                // conversation setup.
                serverContactBeans = futures.get(0).get();
                localContactBeans = futures.get(1).get();
            } catch (InterruptedException | ExecutionException e) {
                ConstsManager.debug(DEBUG, "doInBackground " + e.getLocalizedMessage());
                return null;
            }

            Future<?> insertFuture = executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (ContactBean contactBean : serverContactBeans) {
                        contactBean.insertLocal(mContext);
                    }
                }
            });
            Future<Boolean> uploadFuture = executor.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return InitialSync.uploadContact(mContext, localContactBeans, true);
                }
            });
            try {
                insertFuture.get();
                Boolean uploadResult = uploadFuture.get();
                // First start is cleared only when the upload succeeded, so a failed restore is
                // retried on the next start.
                PreferencesStorage.getInstance(mContext).setFirstStart(!uploadResult);
            } catch (InterruptedException | ExecutionException e) {
                ConstsManager.debug(DEBUG, "doInBackground " + e.getLocalizedMessage());
            }

            return null;


        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            InitConversation initConversation = new InitConversation(mContext);
            initConversation.execute();
        }
    }


    public static class UploadLocalContacList extends
            AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private boolean isAllows;

        public UploadLocalContacList(Context context, boolean isAllows) {
            this.mContext = context;
            this.isAllows = isAllows;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean pass = false;
            ContactResultBean resultBean =
                    ContactManager.getInstance(mContext).getContactListWithFields(0, new String[]{"id"});
            if (resultBean.isSuccess()) {
                ArrayList<ContactBean> serverContactBeans = resultBean.getContacts();
                ArrayList<ContactBean> contactBeans = LocalContactManager
                        .getLocalContactList(mContext, true);
                // An empty server list is uploaded to directly; otherwise old server contacts are
                // deleted first, and a failed delete skips the upload and returns false.
                if (serverContactBeans.isEmpty()) {
                    pass = InitialSync.uploadContact(mContext, contactBeans, isAllows);
                    return pass;
                } else {
                    ContactResultBean deleteResultBean = ContactManager.getInstance(mContext).deleteContacts(serverContactBeans);
                    if (deleteResultBean.isSuccess()) {
                        pass = uploadContact(mContext, contactBeans, isAllows);
                        return pass;
                    }
                }
            }
            return pass;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A false result leaves first start set so the whole flow repeats next launch.
            PreferencesStorage.getInstance(mContext).setFirstStart(!result);
        }
    }

    public static class FullUploadContacts extends Thread {
        private ArrayList<ContactBean> serverContactBeans;
        private ArrayList<ContactBean> localContactBeans;
        private Context mContext;

        public FullUploadContacts(Context con, ArrayList<ContactBean> serverContacts, ArrayList<ContactBean> local) {
            this.serverContactBeans = serverContacts;
            this.localContactBeans = local;
            this.mContext = con;
        }

        @Override
        public void run() {
            // Pairs server and local contacts by index, assuming the server list keeps the upload
            // order; when the local list is shorter the extra server entries are skipped.
            for (int i = 0; i < serverContactBeans.size(); i++) {
                try {
                    long localbeanID = localContactBeans.get(i).getId();
                    ContactBean serverBean = serverContactBeans.get(i);
                    LocalContactManager.getAvatar(this.mContext, serverBean, localbeanID, null);
                    LocalContactManager.getAddresses(mContext, serverBean, String.valueOf(localbeanID));
                    LocalContactManager.getEmails(mContext, serverBean, String.valueOf(localbeanID));
                    LocalContactManager.getVersion(mContext, serverBean, String.valueOf(localbeanID));
                    BindingContactBean.insert(mContext, localbeanID, serverBean.getId(), serverBean.getVer());
                } catch (IndexOutOfBoundsException e) {
                }
            }
            // Sends the enriched server contacts again and stores the highest version returned by
            // that call.
            ContactResultBean addResultBean = ContactManager.getInstance(mContext)
                    .sendContact(serverContactBeans, false);
            if (addResultBean.isSuccess()) {
                ArrayList<ContactBean> addedContactBeans = addResultBean.getContacts();
                long maxVer = 0;
                for (int f = 0; f < addedContactBeans.size(); f++) {
                    ContactBean addedContactBean = addedContactBeans.get(f);
                    maxVer = Math.max(maxVer, addedContactBean.getVer());
                }
                PreferencesStorage.getInstance(mContext).setContactVersion(maxVer);
            }

        }
    }


    public static class SyncContact extends Thread {
        private Context mContext;
        private long version;

        public SyncContact(Context context, long version) {
            mContext = context;
            this.version = version;
            setName(SyncContact.class.getSimpleName());
        }

        @Override
        public void run() {
            // Incremental sync: asks only for contacts newer than the given version, and only when
            // the user allowed backup.
            try {
                if (PreferencesStorage.getInstance(mContext).isUserAllowsBackup()) {
                    ContactResultBean result = ContactManager.getInstance(mContext).getContactList(version);
                    if (result.isSuccess()) {
                        ArrayList<ContactBean> contactBeans = result.getContacts();
                        if (contactBeans.size() > 0) {
                            long maxVer = 0;
                            for (ContactBean contactBean : contactBeans) {
                                maxVer = Math.max(maxVer, contactBean.getVer());
                                if (contactBean.getUserphonenumber()!=null&&!TextUtils.isEmpty(contactBean.getUserphonenumber())) {
                                    ContactBean localContact = LocalContactManager.getContactByPhonenumber(mContext, contactBean.getUserphonenumber());
                                    if (localContact != null) {
                                        long contactId = localContact.getId();
                                        UserBean.insert(mContext, new UserBean(contactBean, contactId));
                                    }
                                }
                                // Saved inside the loop so the version so far is kept even if a
                                // later contact throws.
                                PreferencesStorage.getInstance(mContext).setContactVersion(maxVer);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class ContactsInitialLoader extends AsyncTask<Void, Void, Long> {

        private Context mContext;

        public ContactsInitialLoader(Context context) {
            mContext = context;
        }

        @Override
        protected Long doInBackground(Void... params) {
            // The size result is not used; once the call ends, initialisation always runs with
            // backup allowed.
            return ContactManager.getInstance(mContext).getContactListSize(0);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            initialisation(true);
        }

    }


    private class InitConversation extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        public InitConversation(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same flag is read here and in doInBackground, so the toast shows only when
            // conversation init actually runs.
            if (PreferencesStorage.getInstance(mContext).isInitConvList()) {
                Toast.makeText(mContext, "Инициализация бесед", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (PreferencesStorage.getInstance(mContext).isInitConvList()) {
                ContentDataProvider.getInstance(mContext).initConversation();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The listener gets success even when the upload or restore failed.
            if (mSyncListener != null) {
                mSyncListener.onFinish(true);
            }
        }
    }



    public static void findFriends(Context con, ArrayList<ContactBean> contactList) {
        if (contactList != null) {
            for (ContactBean bean : contactList) {
                // Only server contacts with a phone number that also exists in the local address
                // book become app users.
                if (bean.getUserphonenumber()!=null&&!TextUtils.isEmpty(bean.getUserphonenumber())) {
                    ContactBean contact = LocalContactManager.getContactByPhonenumber(con, bean.getUserphonenumber());
                    if (contact != null) {
                        long localContactID = contact.getId();
                        addUser(con, bean, localContactID);
                        UserBean.insert(con, new UserBean(bean, localContactID));
                    }
                }
            }
        }
    }


    private static void addUser(final Context con, ContactBean contact, long contactid) {
        //------------------------------------- Create user contact

        AccountManager accountManager = AccountManager.get(con);
        // Requires at least one account of this type; with none, accounts[0] throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        Account[] accounts = accountManager.getAccountsByType("ru.garvetor.mysender");
        Account account = accounts[0];
        ArrayList<ContentProviderOperation> operationList;
        operationList = new ArrayList<ContentProviderOperation>();
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "ru.garvetor.mysender")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .build());

        // Back reference 0 makes this data row point at the raw contact created by the first
        // operation in the same batch.
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Contacts.Entity.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getSortName())
                .build());

        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data
                .CONTENT_URI)
                .withValueBackReference(ContactsContract.Contacts.
                        Entity.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.mysender.profile")
                .withValue(ContactsContract.Data.DATA3, "+" + contact.getUserphonenumber())
                .withValue(ContactsContract.Data.DATA2, "+" + contact.getUserphonenumber())
                .withValue(ContactsContract.Data.DATA1, contactid).build());

        try {
            con.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
        } catch (Exception e) {
            ConstsManager.debug(DEBUG, "doInBackground: restore contact list" + e.getLocalizedMessage());
        }
    }


    private void initialisation(boolean isAllows) {
        PreferencesStorage.getInstance(mContext).setUserAllowsBackup(isAllows);
        UploadLocalContacList uploadLocalContacList = new UploadLocalContacList(mContext, isAllows);
        InitConversation initConversation = new InitConversation(mContext);
        // From Honeycomb on, AsyncTask.execute is serial, so the thread pool lets upload and
        // conversation init run in parallel; the else branch runs serially, putting upload first
        // only when backup is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uploadLocalContacList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            initConversation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (isAllows) {
                uploadLocalContacList.execute();
                initConversation.execute();
            } else {
                initConversation.execute();
                uploadLocalContacList.execute();
            }
        }
    }

    /**
     * Non-cancelable, so the user must choose import or later; either choice runs initialisation.
     */
    private void showWelcomeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.reg_import_contact_title1);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FlurryAgent.logEvent("contact_import");
                EasyTracker.getInstance(mContext).send(MapBuilder
                        .createEvent("ui_action",     // category
                                "click",  // action
                                "contact_import",   // label
                                null)            // value
                        .build());
               initialisation(true);

            }
        });
        builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                FlurryAgent.logEvent("skip_contact_import");
                EasyTracker.getInstance(mContext).send(MapBuilder
                        .createEvent("ui_action",     // category
                                "click",  // action
                                "skip_contact_import",   // label
                                null)            // value
                        .build());
                initialisation(false);
            }
        });
        builder.create().show();
        FlurryAgent.logEvent("visit_contact_import_dialog");
    }

    /**
     * Restore rebuilds local contacts from the server; skip uploads local contacts as a fresh
     * import.
     */
    private void showChooseDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
        ab.setCancelable(false);
        ab.setMessage(R.string.reg_import_contact_title2);
        ab.setPositiveButton(R.string.reestablish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RestoreContactList restoreContactList = new RestoreContactList(mContext);
                restoreContactList.execute();
            }
        });
        ab.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initialisation(true);
            }
        });
        ab.create().show();
    }

    /**
     * Called once settings load: if the user had allowed backup, the import goes ahead without
     * asking; otherwise the welcome dialog asks first.
     */
    @Override
    public void onComplete() {
        if (PreferencesStorage.getInstance(mContext).isUserAllowsBackup()) {
            ContactsInitialLoader initialLoader = new ContactsInitialLoader(mContext);
            initialLoader.execute();
        } else {
            showWelcomeDialog();
        }
    }
}
