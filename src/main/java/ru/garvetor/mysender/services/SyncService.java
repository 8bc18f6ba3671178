/*
 * Keeps contacts on the device in step with their server copies, driven by intents. onStartCommand
 * maps each action to a task on a single-thread executor. AddOrSetContact gathers a complete local
 * contact and adds or modifies it on the server; DeleteContact removes the server copy; Sync
 * compares local contact versions with stored bindings and schedules those tasks itself.
 * BindingContactBean links a local contact id to its server id and the version last sent. Tasks
 * started by Sync get startId 0 and leave stopping the service to Sync.
 */
package ru.garvetor.mysender.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.BindingContactBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ContactResultBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.UserBean;
import ru.garvetor.mysender.parsers.ContactManager;
import ru.garvetor.mysender.utils.ConstsManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class SyncService extends Service {
	
	private static final String DEBUG = SyncService.class.getSimpleName();
	
	private ExecutorService mExecutor;

	@Override
	public void onCreate() {
		super.onCreate();
		mExecutor = Executors.newFixedThreadPool(1);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		// Defaults to 0; the sync action does not use it.
		long contactID = intent.getLongExtra("contact_id", 0);
		String action = intent.getAction();
		
		// Actions not listed here queue no task.
		switch (action) {
		case "action_add_contact":
			mExecutor.execute(new AddOrSetContact(contactID, true, startId));
			break;
		case "action_edit_contact":
			mExecutor.execute(new AddOrSetContact(contactID, false, startId));
			break;
		case "action_delete_contact":
			mExecutor.execute(new DeleteContact(contactID, startId));
			break;
		case "action_sync_contact":
			mExecutor.execute(new Sync(startId));
			break;
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A binding lookup result of 0 means the contact was never bound, so nothing is sent to the
	 * server. The binding and conversation rows are removed only after the server reports success,
	 * so after a failure the binding stays and the next Sync puts the contact in its trash list
	 * again.
	 */
	private class DeleteContact implements Runnable {

		private long contactId;
		private int startId;
		
		public DeleteContact(long contactId, int startId) {
			this.contactId = contactId;
			this.startId = startId;
		}
		
		@Override
		public void run() {
			long internalId = BindingContactBean.getInternalId(getBaseContext(), contactId);
			if (internalId != 0) {
				ContactResultBean contactResultBean = ContactManager.getInstance(getBaseContext()).deleteContacts(new long[]{internalId});
				if (contactResultBean.isSuccess()) {
					BindingContactBean.delete(getBaseContext(), contactId);
					ConversationBean.delete(getBaseContext(), contactId);
				}
			}
			// startId 0 marks a task submitted by Sync, which calls stopSelf itself once all its
			// tasks finish.
			if (startId != 0) {
				stopSelf(startId);
			}
		}
	}
	
	/**
	 * Builds the full local contact and sends it as an add, or as a modify under its bound server
	 * id. On success, it stores the server's contact version in preferences and records the local
	 * version in the binding.
	 */
	private class AddOrSetContact implements Runnable {

		private long contactId;
		private boolean isAdd;
		private int startId;

		public AddOrSetContact(long contactId, boolean isAdd, int startId) {
			this.contactId = contactId;
			this.isAdd = isAdd;
			this.startId = startId;
		}
		
		@Override
		public void run() {
			ConstsManager.debug(DEBUG, "AddOrSetContact start " + hashCode());
			
			// The contact is read as it is now, not as cached before its edit, and its bean leaves
			// the cache, as setId below gives it the server's id.
			LocalContactManager.removeFromCache(contactId);
			ContactBean localContact = LocalContactManager.getContactByID(getBaseContext(), contactId);
			LocalContactManager.removeFromCache(contactId);
			// A contact deleted before this task ran has nothing to send.
			if (localContact == null) {
				if (startId != 0) {
					stopSelf(startId);
				}
				return;
			}
			// These calls fill localContact in place.
			LocalContactManager.getAddresses(getBaseContext(), localContact, null);
			LocalContactManager.getAvatar(getBaseContext(), localContact, contactId, null);
			LocalContactManager.setIM(getBaseContext(), localContact);
			LocalContactManager.getPhones(getBaseContext(), localContact);
			LocalContactManager.getEmails(getBaseContext(), localContact, null);
			LocalContactManager.getVersion(getBaseContext(), localContact, null);
			LocalContactManager.setFullName(getBaseContext(), localContact);
			
			// The local version is captured before setId replaces the local id with the server id.
			// Storing this value in the binding makes the next Sync find equal versions and skip
			// the contact.
			long contactVersion = localContact.getVer();
			if (!isAdd) {
				long internalId = BindingContactBean.getInternalId(getBaseContext(), contactId);
				localContact.setId(internalId);
			}
			
			ContactResultBean serverContactResult;
			if (isAdd) {
				serverContactResult = ContactManager.getInstance(getBaseContext()).addContacts(localContact);
			} else {
				serverContactResult = ContactManager.getInstance(getBaseContext()).modifyContact(localContact);
			}
			
			// A failure or an empty result leaves the binding untouched. For an add, no binding is
			// created, so the next Sync finds the contact in toAdd again.
			if (serverContactResult.isSuccess()) {
				if (!serverContactResult.getContacts().isEmpty()) {
					ContactBean serverContact = serverContactResult.getContacts().get(0);
					
					PreferencesStorage.getInstance(getBaseContext()).setContactVersion(serverContact.getVer());
					
					// A UserBean row is written only when the user allows backup and the server
					// contact has a non-empty user phone number.
					if (PreferencesStorage.getInstance(getBaseContext()).isUserAllowsBackup() && serverContact.getUserphonenumber() != null && !TextUtils.isEmpty(serverContact.getUserphonenumber())) {
						UserBean.insert(getBaseContext(), new UserBean(serverContact, contactId));
					}
	
					if (isAdd) {
						long serverContactID = serverContact.getId();
						BindingContactBean.insert(getBaseContext(), contactId, serverContactID, contactVersion);
					} else {
						BindingContactBean.setVersion(getBaseContext(), contactId, contactVersion);
					}
				}
			}
			if (startId != 0) {
				stopSelf(startId);
			}
			ConstsManager.debug(DEBUG, "AddOrSetContact finish " + hashCode());
		}		
	}
	
	/**
	 * Has its own single-thread pool because Sync itself runs on the single thread of mExecutor
	 * and blocks on its futures. Tasks submitted to mExecutor would queue behind Sync and never
	 * run.
	 */
	private class Sync implements Runnable {

		private int startId;
		private ExecutorService mSyncExecutor;

		public Sync(int startId) {
			this.startId = startId;
			mSyncExecutor = Executors.newFixedThreadPool(1);
		}
		
		@Override
		public void run() {
			ConstsManager.debug(DEBUG, "Sync start " + hashCode());
			ArrayList<Future<?>> futures = new ArrayList<>();
			
			ArrayList<BindingContactBean.Empty> bindedContactUIDs = BindingContactBean.getVersionsData(getBaseContext());
			ArrayList<BindingContactBean.Empty> localContactUIDs = LocalContactManager.getVersions(getBaseContext());

			// A null local list leaves every later step undone.
			if (localContactUIDs == null) {
				// Returns without stopSelf, so the service stays started if the local list cannot
				// be read, or is empty.
				return;
			}

			// retainAll and removeAll rely on Empty's equals. For example, with bound entries A,
			// B, C and local entries B, C, D, intersection is B, C, trash is A and toAdd is D. The
			// size argument is only an initial capacity.
			ArrayList<BindingContactBean.Empty> intersection = new ArrayList<>(bindedContactUIDs.size() > localContactUIDs.size() ? bindedContactUIDs.size() : localContactUIDs.size());
			intersection.addAll(bindedContactUIDs);
			intersection.retainAll(localContactUIDs);
			
			// Contacts known on both sides: update those whose versions differ
			if (!intersection.isEmpty()) {
				for (BindingContactBean.Empty empty : intersection) {
					// Collections.binarySearch needs both lists sorted in the order Empty's
					// compareTo defines; a negative position means the entry was not found.
					int position1 = Collections.binarySearch(bindedContactUIDs, empty);
					int position2 = Collections.binarySearch(localContactUIDs, empty);
					if (position1 >= 0 && position2 >= 0) {
						if (bindedContactUIDs.get(position1).version != localContactUIDs.get(position2).version) {	
							ConstsManager.debug(DEBUG, "id " + empty.id + " binding version " + bindedContactUIDs.get(position1).version + " empties version " + localContactUIDs.get(position2).version);
							Future<?> future = mSyncExecutor.submit(new AddOrSetContact(empty.id, false, 0));
							futures.add(future);
						}
					} else {
						// This branch only logs and schedules no task.
						ConstsManager.debug("Sync", "element would be inserted");
					}
				}
			}
			
			// Bound contacts no longer present locally get deleted
			ArrayList<BindingContactBean.Empty> trash = new ArrayList<>(bindedContactUIDs.size());
			trash.addAll(bindedContactUIDs);
			trash.removeAll(intersection);
			
			if (!trash.isEmpty()) {
				for (BindingContactBean.Empty data : trash) {
					Future<?> future = mSyncExecutor.submit(new DeleteContact(data.id, 0));
					futures.add(future);
				}
			}
			
			// Local contacts not bound yet get added
			ArrayList<BindingContactBean.Empty> toAdd = new ArrayList<>(localContactUIDs.size());
			toAdd.addAll(localContactUIDs);
			toAdd.removeAll(intersection);
			if (!toAdd.isEmpty()) {
				for (BindingContactBean.Empty id : toAdd) {
					Future<?> future = mSyncExecutor.submit(new AddOrSetContact(id.id, true, 0));
					futures.add(future);
				}
			}
		
			// Waits for every task. A failed or interrupted wait is logged and the loop moves on,
			// so stopSelf still runs.
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (InterruptedException | ExecutionException e) {
					ConstsManager.debug(DEBUG, "sync " + e.getLocalizedMessage());					
				}
			}
			
			stopSelf(startId);
			ConstsManager.debug(DEBUG, "Sync finish " + hashCode());
		}
	}
}
