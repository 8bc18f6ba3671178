/*
 * Shows and edits either the user's own IM accounts or, when a "contact_id" argument is given, one
 * contact's IM numbers (UINs), in one multi-choice list. getIMList builds the rows: added entries
 * first, then one entry for each type not yet added. ListIMAdaper sorts these rows by type, draws
 * them and handles removal from its action mode. In the user's mode, removal goes through
 * ConnectionService and the list is rebuilt when its broadcast arrives. In contact mode, the
 * contact bean is updated at once and RemoveUINs rewrites the stored conversations in the
 * background. Adding goes through IMHelper dialogs, whose onFinish callback reloads the rows.
 */
package ru.garvetor.mysender;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import ru.garvetor.mysender.DataManagement.ContentDataProvider;
import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.DataManagement.LocalContactManager;
import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ConversationBean;
import ru.garvetor.mysender.beans.IMBean;
import ru.garvetor.mysender.beans.MessageBean;
import ru.garvetor.mysender.services.ConnectionService;
import ru.garvetor.mysender.ui.CrossfadeFragment;
import ru.garvetor.mysender.utils.IMHelper;

public class IMSettingFragment extends CrossfadeFragment implements IMHelper.OnIMOperationListener {

	/*
	 * true when the user's own IMs are shown, false when a contact's UINs are shown
	 */
	private boolean isMe = true;

	/**
	 * Built in onActivityCreated from the saved state, so checked rows survive recreation.
	 */
	private ListIMAdaper mAdaper;

	private ListView mListView;

	/**
	 * Set only in contact mode, from the "contact_id" argument; every contact-mode path reads its
	 * chat beans.
	 */
	private ContactBean mContactBean;

	private TextView header;

	private RegisteredReceiver mRegisteredReceiver; // Receiver for IM authorization errors
	private UnRegisteredIMReceiver mUnRegisteredIMReceiver; // Receiver for the end of IM unregistration
	/**
	 * Built with the contact id in contact mode and without it otherwise; it owns the add, re-auth
	 * and error dialogs and is released in onDestroy.
	 */
	private IMHelper mHelper;

	/**
	 * Kept so that a click in the chooser can dismiss the dialog before the next dialog opens.
	 */
	private IMsListDialogFragment mDialogFragment;

	/**
	 * Picker of IM types. Its entries and click listener come only through the constructors that
	 * take arguments.
	 */
	@SuppressLint("ValidFragment")
	public static class IMsListDialogFragment extends DialogFragment {

		private AdapterView.OnItemClickListener mItemClickListener;
		private ListEntry[] mEntries;

		/**
		 * Used when the system restores the dialog, e.g. after a rotation; the entries and the
		 * listener are not saved, so the restored dialog lists nothing.
		 */
		public IMsListDialogFragment() {
		}

		/**
		 * Lists only the given entries; showChooseDialog passes the types the user has not added.
		 */
		public IMsListDialogFragment(AdapterView.OnItemClickListener itemClickListener, ListEntry[] entries) {
			mItemClickListener = itemClickListener;
			mEntries = entries;
		}

		/**
		 * Lists one unadded entry for each IM type in enum order, used in contact mode, where a
		 * contact may get another UIN of any type.
		 */
		public IMsListDialogFragment(AdapterView.OnItemClickListener itemClickListener) {
			mItemClickListener = itemClickListener;
			IMBean.Type[] types = IMBean.Type.values();
			mEntries = new ListEntry[types.length];
			for (int i = 0; i < types.length; i++) {
				mEntries[i] = new ListEntry(types[i]);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			getDialog().setTitle(R.string.choose_im);

			ListView limitFrame = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.balance_listview_frame, null);
			// The adapter gets the entries without a copy, and a restored dialog passes null here.
			limitFrame.setAdapter(new IMsListAdapter(mEntries));
			// Clicks go to the fragment's shared listener, which reads the ListEntry from the
			// adapter at the clicked position.
			limitFrame.setOnItemClickListener(mItemClickListener);

			return limitFrame;
		}

	}

	/**
	 * Shared by the chooser dialog and the main list, so one handler decides between the add,
	 * re-auth and error dialogs.
	 */
	private AdapterView.OnItemClickListener addNewIMOrUINItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// A click from the main list leaves an earlier chooser in place unless it is still
			// showing, so visibility is checked first.
			if (mDialogFragment != null) {
				if (mDialogFragment.isVisible())
					mDialogFragment.dismiss();
			}

			// parent's own adapter is used, so the same cast works for the dialog adapter and for
			// the main list.
			ListEntry entry = (ListEntry) parent.getAdapter().getItem(position);

			// Analytics are sent only for the user's own IMs.
			if (isMe) {

				EasyTracker tracker = EasyTracker.getInstance(getActivity());
				tracker.send(MapBuilder.createEvent("ui_action", "click", "social_network_" + entry.getType().name(), null) // Event value
						.build());

			}

			// Unadded rows open the add dialog. Added rows open the re-auth dialog first if
			// needed, then the error dialog if the IM is unregistered, and otherwise do nothing.
			if (!entry.isAdded()) {
				mHelper.showDialog(getFragmentManager(), entry.getType());
			} else {
				if (IMBean.needReAuth(getActivity(), entry.getType())) {
					mHelper.showReAuthDialog(getFragmentManager(), entry.getType());
				} else if (!IMBean.isRegistered(getActivity(), entry.getType()))
					mHelper.showErrorDialog(getFragmentManager(), entry.getType(), getString(R.string.im_auth_error));
			}

		}
	};

	/**
	 * Adapter of the chooser dialog. It makes a new row for each call and does not recycle views.
	 */
	private static class IMsListAdapter extends BaseAdapter {

		private ListEntry[] mEntries;

		public IMsListAdapter(ListEntry[] entries) {
			mEntries = entries;
		}

		@Override
		public int getCount() {
			// A null entry array, as in a restored dialog, throws here and leaves the count at 0,
			// so the dialog shows an empty list.
			int count = 0;
			try {
				count = mEntries.length;
			} catch (NullPointerException e) {

			}
			return count;
		}

		@Override
		public ListEntry getItem(int position) {
			return mEntries[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListEntry entry = getItem(position);
			TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			IMBean.Type type = entry.getType();
			textView.setText(type.getTitle());
			textView.setCompoundDrawablesWithIntrinsicBounds(type.getLogo(), 0, 0, 0);
			// 8dp gap between logo and title, in pixels for this screen. At density 2.0 this is
			// 16px.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parent.getResources().getDisplayMetrics());
			textView.setCompoundDrawablePadding((int) px);

			return textView;
		}

	}

	/**
	 * Returns, in enum order, the types with no matching IM (user mode) or no matching chat
	 * (contact mode). With types A, B, C and only B present, it returns [A, C]. A null or empty
	 * source returns all types.
	 */
	private ArrayList<IMBean.Type> getUnRegisteredIMTypeList() {
		boolean isHas;
		ArrayList<IMBean.Type> unreg = new ArrayList<IMBean.Type>();
		if (isMe) {
			ArrayList<IMBean> ims = IMBean.getIMsList(getActivity());
			if (ims != null && ims.size() > 0) {
				for (int i = 0; i < IMBean.Type.values().length; i++) {
					isHas = false;
					for (IMBean im : ims) {
						if (im.getType().equals(IMBean.Type.values()[i])) {
							isHas = true;
							break;
						}
					}
					if (!isHas) {
						unreg.add(IMBean.Type.values()[i]);
					}
				}
			} else {
				for (int i = 0; i < IMBean.Type.values().length; i++) {
					unreg.add(IMBean.Type.values()[i]);
				}
			}
		} else {
			// The contact's chat types are stored as enum names, so valueOf turns them back into
			// types. A name that is not a type throws.
			ArrayList<ContactAccessoriesBean> chats = mContactBean.getChatBeans();
			if (chats.size() > 0) {
				for (int i = 0; i < IMBean.Type.values().length; i++) {
					isHas = false;
					for (ContactAccessoriesBean chat : chats) {
						if (IMBean.Type.valueOf(chat.getType()).equals(IMBean.Type.values()[i])) {
							isHas = true;
							break;
						}
					}
					if (!isHas) {
						unreg.add(IMBean.Type.values()[i]);
					}
				}
			} else {
				for (int i = 0; i < IMBean.Type.values().length; i++) {
					unreg.add(IMBean.Type.values()[i]);
				}
			}
		}

		return unreg;
	}

	/**
	 * Opens the chooser of IM types to add. In the user's mode it offers only the missing types
	 * and shows a toast when none are left.
	 */
	public void showChooseDialog() {
		if (isMe) { // Showing adding dialog into profile Fragment
			ArrayList<IMBean.Type> unreg = getUnRegisteredIMTypeList();
			if (unreg.size() > 0) {
				ListEntry[] entries = new ListEntry[unreg.size()];
				for (int i = 0; i < unreg.size(); i++) {
					entries[i] = new ListEntry(unreg.get(i));
				}

				mDialogFragment = new IMsListDialogFragment(addNewIMOrUINItemClickListener, entries);
				mDialogFragment.show(getFragmentManager(), "chooseIM");
			} else {
				Toast.makeText(getActivity(), R.string.you_added_all_possible_im, Toast.LENGTH_LONG).show();
			}
		} else { // Showing adding dialog into contact Fragment
			// In contact mode every type is offered, even ones the contact already has.
			mDialogFragment = new IMsListDialogFragment(addNewIMOrUINItemClickListener);
			mDialogFragment.show(getFragmentManager(), "chooseIM");

		}

	}

	/**
	 * One list row. It is either an added IM/UIN with its number or a placeholder for a type that
	 * can still be added.
	 */
	private static class ListEntry {

		/**
		 * Contacts Data row id for a contact's UIN. It is 0 for the user's own IMs and for
		 * placeholders.
		 */
		private long id;
		private IMBean.Type type;
		private boolean isAdded = false;
		private String uin;
		/**
		 * Orders by enum ordinal, ascending. Ordinals 2 and 0 compare as 1, so the ordinal-0 entry
		 * comes first. Collections.sort is stable, so several UINs of one type keep their order.
		 */
		public static final Comparator<ListEntry> comparatorByType = new Comparator<ListEntry>() {
			public int compare(ListEntry entry1, ListEntry entry2) {
				return entry1.getType().ordinal() > entry2.getType().ordinal() ? 1 : entry1.getType().ordinal() < entry2.getType().ordinal() ? -1 : 0;
			}
		};

		public ListEntry(long id, String uin, boolean isAdded, IMBean.Type type) {
			this.id = id;
			this.uin = uin;
			this.isAdded = isAdded;
			this.type = type;
		}

		public ListEntry(IMBean.Type type) {
			this.isAdded = false;
			this.type = type;
		}

		public IMBean.Type getType() {
			return type;
		}

		public boolean isAdded() {
			return isAdded;
		}

		public String getUin() {
			return uin;
		}

		public long getId() {
			return id;
		}

	}

	/**
	 * Main list adapter. It adds multi-choice selection, where only added rows can be checked, and
	 * an action mode whose remove item deletes the checked rows.
	 */
	private class ListIMAdaper extends MultiChoiceBaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<ListEntry> mEntries;

		public ListIMAdaper(Bundle savedInstanceState, Context context) {
			super(savedInstanceState);
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Keeps the list it is given and sorts it in place by type; null empties the list.
		 */
		public void setEntries(ArrayList<ListEntry> entries) {
			mEntries = entries;
			if (mEntries != null) {
				Collections.sort(mEntries, ListEntry.comparatorByType);
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.cab_menu_imsetting_fragment, menu);
			return true;
		}

		/**
		 * false means the menu from onCreateActionMode is not changed.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			return false;
		}

		/**
		 * Sends the type names of the checked rows to ConnectionService for unregistration and
		 * shows the progress view. UnRegisteredIMReceiver hides it again when the service reports
		 * the end.
		 */
		private void removeIM() {
			Set<Long> positions = getCheckedItems();

			String[] types = new String[positions.size()];

			int i = 0;
			for (Long position : positions) {
				types[i] = getItem(position.intValue()).getType().name();
				i++;
			}

			// The service reads the "command_name" and "data" extras; the types go as a String
			// array of enum names.
			Intent runServiceItent = new Intent(getActivity(), ConnectionService.class);
			runServiceItent.putExtra("command_name", "command_unregistration_im");

			runServiceItent.putExtra("data", types);
			getActivity().startService(runServiceItent);
			crossfadeIn();
		}

		/**
		 * Splits the added rows into kept and checked ones. The contact bean keeps the first group
		 * at once, and the checked ones, with their Data row ids, go to RemoveUINs.
		 */
		private void removeUIN() {
			Set<Long> positions = getCheckedItems();
			ArrayList<ContactAccessoriesBean> accessoriesBeans = new ArrayList<ContactAccessoriesBean>();
			ArrayList<ContactAccessoriesBean> removedAccessoriesBeans = new ArrayList<ContactAccessoriesBean>();

			for (int i = 0; i < mEntries.size(); i++) {
				ListEntry item = mEntries.get(i);
				if (item.isAdded()) {
					// Checked positions are Longs, so the index is boxed to Long for contains to
					// match.
					if (!positions.contains(Long.valueOf(i))) {
						accessoriesBeans.add(new ContactAccessoriesBean(item.getUin(), item.getType().name()));
					} else {
						ContactAccessoriesBean bean = new ContactAccessoriesBean(item.getUin(), item.getType().name());
						bean.setId((int) item.getId());
						removedAccessoriesBeans.add(bean);
					}
				}
			}

			// Updated before RemoveUINs starts, so getIMList below already leaves out the removed
			// UINs.
			mContactBean.setChatBeans(accessoriesBeans);

			RemoveUINs removeUINs = new RemoveUINs(removedAccessoriesBeans, mContactBean.getId(), getActivity());
			removeUINs.execute();

			mEntries = getIMList();
			notifyDataSetChanged();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.remove:
				if (isMe) {
					removeIM();
				} else {
					removeUIN();
				}
				break;

			default:
				break;
			}
			// Ends the action mode after every item, which also clears the selection.
			mode.finish();
			return true;
		}

		/**
		 * In the user's mode, ListView position 0 is the header and cannot be checked, so later
		 * positions move down by one. Position 1 maps to entry 0. Otherwise a row can be checked
		 * only if it is added.
		 */
		@Override
		public boolean isItemCheckable(int position) {
			if (isMe)
				if (position == 0)
					return false;
				else
					position--;
			return getItem(position).isAdded();
		}

		@Override
		public int getCount() {
			return mEntries == null ? 0 : mEntries.size();
		}

		@Override
		public ListEntry getItem(int position) {
			return mEntries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		protected View getViewImpl(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so each branch below sets the visibility of every optional view
			// it touches.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ims_listview_item_for_me, parent, false);
			}

			TextView textView1 = (TextView) convertView.findViewById(android.R.id.text1);
			TextView textView2 = (TextView) convertView.findViewById(android.R.id.text2);
			ImageView icoView = (ImageView) convertView.findViewById(R.id.image);
			final ImageView imageButtonAddOrDeleteIM = (ImageView) convertView.findViewById(R.id.imageButtonAddOrDeleteIM);
			final ListEntry entry = getItem(position);
			final IMBean.Type imType = entry.getType();

			textView2.setVisibility(View.GONE);

			if (entry.isAdded()) {
				textView1.setText(imType.getDisplayUIN(entry.getUin()));
				textView2.setText(imType.getTitle());
				textView2.setVisibility(View.VISIBLE);
				imageButtonAddOrDeleteIM.setVisibility(View.GONE);
				TextView error_title = (TextView) convertView.findViewById(R.id.error_title);
				// The re-auth message comes first, as in the click handler. The registration error
				// applies only to the user's own IMs; contact UINs have no registration state.
				if (IMBean.needReAuth(getContext(), imType)) {
					error_title.setText(getString(R.string.im_auth_error_setting));
					error_title.setVisibility(View.VISIBLE);
				} else if (isMe && !IMBean.isRegistered(getContext(), imType)) {
					error_title.setText(getString(R.string.im_auth_error));
					error_title.setVisibility(View.VISIBLE);
				} else {
					error_title.setVisibility(View.GONE);
				}
			} else {

				imageButtonAddOrDeleteIM.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_add_white_24dp));
				imageButtonAddOrDeleteIM.setVisibility(View.VISIBLE);
				textView1.setText(imType.getTitle());
				// A recycled row of an added IM may still show its error line.
				convertView.findViewById(R.id.error_title).setVisibility(View.GONE);

			}

			// A fresh listener on each bind keeps it tied to this row's entry. It acts only for
			// unadded entries, whose add button is the one shown.
			imageButtonAddOrDeleteIM.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (!entry.isAdded()) {
						mHelper.showDialog(getFragmentManager(), entry.getType());
					}
				}
			});
			icoView.setImageResource(imType.getLogo());

			return convertView;
		}

	}

	/**
	 * Sends the visit event only in the user's mode. The header is inflated here but attached only
	 * in onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isMe) {
			EasyTracker tracker = EasyTracker.getInstance(getActivity());
			tracker.send(MapBuilder.createEvent("ui_action", "visit", "social_network_setting", null) // Event value
					.build());
		}
		header = (TextView) inflater.inflate(R.layout.im_header_title, null);

		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A "contact_id" argument switches to contact mode. An empty chat list is handed to
		// LocalContactManager.setIM before the rows are built.
		if (getArguments() != null) {
			long id = getArguments().getLong("contact_id");
			mContactBean = LocalContactManager.getContactByID(getActivity(), id);
			if (mContactBean.getChatBeans().isEmpty()) {
				LocalContactManager.setIM(getActivity(), mContactBean);
			}
			isMe = false;
		} else {
			isMe = true;
		}

		mLoadingView = getView().findViewById(R.id.progressContainer);
		mListView = (ListView) getView().findViewById(android.R.id.list);
		// mLoadingView must be set before any crossfade call uses it.
		mAdaper = new ListIMAdaper(savedInstanceState, getActivity());

		if (isMe) {
			header.setText(R.string.im_header_title);
			// The header is not selectable, so a tap on it reaches no item click.
			mListView.addHeaderView(header, null, false);

			// Both receivers are registered only in the user's mode, and onDestroy unregisters
			// them under the same check.
			IntentFilter unreg_intFilt = new IntentFilter("ACTION_UNREGITERED_IM_FINISHED");
			mUnRegisteredIMReceiver = new UnRegisteredIMReceiver();
			getActivity().registerReceiver(mUnRegisteredIMReceiver, unreg_intFilt);

			IntentFilter reg_intFilt = new IntentFilter("im_auth_error");
			mRegisteredReceiver = new RegisteredReceiver();
			getActivity().registerReceiver(mRegisteredReceiver, reg_intFilt);
			mHelper = new IMHelper(getActivity(), this);
		} else {
			mHelper = new IMHelper(getActivity(), mContactBean.getId(), this);
		}

		// Entries are set before the adapter is attached to the ListView.
		mAdaper.setEntries(getIMList());

		mAdaper.setAdapterView(mListView);

		mAdaper.setOnItemClickListener(addNewIMOrUINItemClickListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers exist only in the user's mode; mHelper exists in both modes and is released
		// either way.
		if (isMe) {
			if (mUnRegisteredIMReceiver != null)
				getActivity().unregisterReceiver(mUnRegisteredIMReceiver);
			if (mRegisteredReceiver != null)
				getActivity().unregisterReceiver(mRegisteredReceiver);
		}
		mHelper.onDestroy();
	}

	/**
	 * Builds the unsorted rows: added IMs or UINs first, then one placeholder for each missing
	 * type from getUnRegisteredIMTypeList.
	 */
	private ArrayList<ListEntry> getIMList() {
		ArrayList<ListEntry> entries = new ArrayList<ListEntry>();
		if (isMe) {
			ArrayList<IMBean> ims = IMBean.getIMsList(getActivity());
			if (ims != null) {
				for (IMBean im : ims) {
					// The user's own IMs have no Data row, so their id is 0.
					entries.add(new ListEntry(0L, im.getLogin(), true, im.getType()));
				}
			}
		} else {
			ArrayList<ContactAccessoriesBean> chats = mContactBean.getChatBeans();
			for (ContactAccessoriesBean chat : chats) {
				entries.add(new ListEntry(chat.getId(), chat.getNum(), true, IMBean.Type.valueOf(chat.getType())));
			}
		}

		ArrayList<IMBean.Type> unreg = getUnRegisteredIMTypeList();
		for (IMBean.Type type : unreg) {
			entries.add(new ListEntry(type));
		}

		return entries;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the checked rows, which the adapter constructor reads back from this Bundle.
		mAdaper.save(outState);
	}

	/**
	 * Shows the progress view and hides the list while the service unregisters IMs; crossfadeOut
	 * below does the reverse.
	 */
	@Override
	protected void crossfadeIn() {
		super.crossfadeIn();

		mListView.setVisibility(View.GONE);
	}

	@Override
	protected void crossfadeOut() {
		super.crossfadeOut();

		mListView.setVisibility(View.VISIBLE);
	}

	private class UnRegisteredIMReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The action is checked again because only this filter's action should rebuild the
			// list and hide the progress.
			if (intent.getAction().equals("ACTION_UNREGITERED_IM_FINISHED")) {

				// Set mEntries for adapter
				mAdaper.setEntries(getIMList());
				// Force the list to update after .setEntries
				mAdaper.notifyDataSetChanged();
				crossfadeOut();
			}
		}
	}

	/**
	 * IMHelper calls this after an add. In contact mode the chat beans are cleared and reloaded by
	 * LocalContactManager.setIM before the rows are rebuilt.
	 */
	@Override
	public void onFinish() {
		if (!isMe) {
			mContactBean.setChatBeans(null);
			LocalContactManager.setIM(getActivity(), mContactBean);
		}
		mAdaper.setEntries(getIMList());
		mAdaper.notifyDataSetChanged();
	}

	/**
	 * Reloads the contact's UINs from scratch. When mContactBean is null it needs the "contact_id"
	 * argument.
	 */
	public void refresh() {
		if (mContactBean == null) {
			long id = getArguments().getLong("contact_id");
			mContactBean = LocalContactManager.getContactByID(getActivity(), id);
		}
		mContactBean.getChatBeans().clear();
		LocalContactManager.setIM(getActivity(), mContactBean);
		mAdaper.setEntries(getIMList());
		mAdaper.notifyDataSetChanged();
	}

	private class RegisteredReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Acts only while the fragment is shown, so no dialog is opened from the background.
			if (intent.getAction().equals("im_auth_error") && isVisible()) {
				// IM_TYPE must hold an enum name, or valueOf throws. The list is rebuilt so that
				// the row shows its error line.
				IMBean.Type type = IMBean.Type.valueOf(intent.getExtras().getString("IM_TYPE"));
				String errorText = intent.getExtras().getString("error_text");
				mHelper.showErrorDialog(getFragmentManager(), type, errorText);
				// Set mEntries for adapter
				mAdaper.setEntries(getIMList());
				// Force the list to update after .setEntries
				mAdaper.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Background work for removed contact UINs: it gives their messages their own conversations,
	 * recounts the contact's conversation and then deletes the Data rows.
	 */
	private class RemoveUINs extends AsyncTask<Void, Void, Void> {
		private ArrayList<ContactAccessoriesBean> mBeans;
		private long mContactID;
		private Context mContext;

		public RemoveUINs(ArrayList<ContactAccessoriesBean> beans, long contactID, Context context) {
			mBeans = beans;
			mContactID = contactID;
			mContext = context;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// create separate conversations for the messages of the removed UINs
			for (ContactAccessoriesBean bean : mBeans) {
				// Messages are looked up by the UIN number. Only the last one seeds the new
				// conversation, with its date, body, address and the type's ordinal.
				ArrayList<MessageBean> messages = DataBaseHandler.getInstance(mContext).getMessages(bean.getNum());
				if (!(messages == null || messages.isEmpty())) {
					MessageBean msg = messages.get(messages.size() - 1);
					ConversationBean.newConversation(mContext, msg.getDate(), msg.getBody(), IMBean.Type.valueOf(bean.getType()).ordinal(), false, null, msg.getAddress());
				}

			}

			/*
			 * Update conversation
			 */
			ConversationBean convBean = ConversationBean.getConversationByContactID(mContext, mContactID);
			// The contact's conversation is rebuilt from the messages it still has. With 5
			// messages, 3 of them read, count becomes 5, read becomes 3, and snippet and date come
			// from the last one. With none left, it is deleted.
			if (convBean != null) {
				ArrayList<MessageBean> messages = ContentDataProvider.getInstance(mContext).getMessages(convBean);
				if (!(messages == null || messages.isEmpty())) {
					convBean.setCount(messages.size());
					convBean.setSnippet(messages.get(messages.size() - 1).getBody());
					convBean.setDate(messages.get(messages.size() - 1).getDate());

					int read = 0;
					for (MessageBean message : messages) {
						if (message.getRead() == 1)
							read++;
					}
					convBean.setRead(read);
					ConversationBean.update(convBean, mContext);
				} else {
					ConversationBean.deleteByID(mContext, convBean.getID());
				}

			}

			// delete from contacts database
			for (ContactAccessoriesBean bean : mBeans) {
				// Each removed UIN is deleted by its Data row _ID. Placeholders never get here,
				// since only added rows are collected.
				mContext.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data._ID + "=?", new String[] { String.valueOf(bean.getId()) });
			}
			return null;
		}
	}

}
