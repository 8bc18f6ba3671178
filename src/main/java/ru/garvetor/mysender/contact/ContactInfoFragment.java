package ru.garvetor.mysender.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.loaders.ContactInfoLoader;

/**
 * First page of the contact pager: the big avatar and the contact's phones, e-mails and addresses.
 * The "contact_id" argument names the contact.
 */
public class ContactInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<ContactBean> {
    private ImageView mAvatar;
    private LinearLayout mDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_info_fragment, container, false);
        mAvatar = (ImageView) rootView.findViewById(R.id.avatar);
        mDetails = (LinearLayout) rootView.findViewById(R.id.details);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader keeps an existing loader and its result, so a recreated view gets the last
        // contact without reading it again.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Reads the contact again, e.g. after it was changed in the system editor.
     */
    public void refresh() {
        // restartLoader drops the old loader and its result, unlike initLoader.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<ContactBean> onCreateLoader(int id, Bundle args) {
        // The fragment must be given arguments; getLong yields 0 when "contact_id" is absent.
        return new ContactInfoLoader(getActivity(), getArguments().getLong("contact_id"));
    }

    @Override
    public void onLoadFinished(Loader<ContactBean> loader, ContactBean contactBean) {
        // The placeholder picture is the fallback for a contact without an avatar.
        mAvatar.setImageDrawable(contactBean.getAvatar(getActivity(),
                getResources().getDrawable(R.drawable.ic_contact_picture)));
        // The rows are added, not replaced, so the old ones go first.
        mDetails.removeAllViews();
        contactBean.addContactView(getActivity(), mDetails);
    }

    @Override
    public void onLoaderReset(Loader<ContactBean> loader) {
    }
}
