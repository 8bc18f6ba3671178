// Stand-in for MultiChoiceAdapter's com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter,
// stock action bar flavour (android.view.ActionMode), which Maven Central does not serve.
// Only the members the app's adapters use. The checked set holds adapter positions: a long-press
// on a checkable row checks it and starts the action mode, clicks then toggle rows, and the mode
// ends when nothing is left checked.
package com.manuelpeinado.multichoiceadapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Set;
import java.util.TreeSet;

public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements ActionMode.Callback {

    private static final String KEY_CHECKED = "multichoiceadapter_checked";

    private final Set<Long> mChecked = new TreeSet<Long>();
    private AdapterView<? super BaseAdapter> mAdapterView;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private ActionMode mActionMode;

    public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            long[] checked = savedInstanceState.getLongArray(KEY_CHECKED);
            if (checked != null) {
                for (long position : checked) {
                    mChecked.add(position);
                }
            }
        }
    }

    public void save(Bundle outState) {
        long[] checked = new long[mChecked.size()];
        int i = 0;
        for (Long position : mChecked) {
            checked[i++] = position;
        }
        outState.putLongArray(KEY_CHECKED, checked);
    }

    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {
        mAdapterView = adapterView;
        adapterView.setAdapter(this);
        adapterView.setOnItemClickListener(mClickListener);
        adapterView.setOnItemLongClickListener(mLongClickListener);
        if (!mChecked.isEmpty()) {
            // a restored selection gets its action mode back once the view is attached
            adapterView.post(new Runnable() {
                @Override
                public void run() {
                    if (mActionMode == null && !mChecked.isEmpty()) {
                        startActionMode();
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public Set<Long> getCheckedItems() {
        return new TreeSet<Long>(mChecked);
    }

    public int getCheckedItemCount() {
        return mChecked.size();
    }

    /**
     * Called with the position of the AdapterView (header views included).
     */
    public boolean isItemCheckable(int position) {
        return true;
    }

    protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewImpl(position, convertView, parent);
        view.setActivated(mChecked.contains(Long.valueOf(position)));
        return view;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mChecked.clear();
        notifyDataSetChanged();
    }

    private void toggle(AdapterView<?> parent, int position) {
        if (parent instanceof ListView) {
            position -= ((ListView) parent).getHeaderViewsCount();
        }
        Long key = Long.valueOf(position);
        if (!mChecked.remove(key)) {
            mChecked.add(key);
        }
        if (mChecked.isEmpty()) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else if (mActionMode == null) {
            startActionMode();
        } else {
            updateActionMode();
        }
        notifyDataSetChanged();
    }

    private void startActionMode() {
        mActionMode = ((Activity) mAdapterView.getContext()).startActionMode(this);
        if (mActionMode == null) {
            // onCreateActionMode refused the mode, so nothing stays checked
            mChecked.clear();
        } else {
            updateActionMode();
        }
    }

    private void updateActionMode() {
        mActionMode.setTitle(String.valueOf(mChecked.size()));
        mActionMode.invalidate();
    }

    private final AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                if (isItemCheckable(position)) {
                    toggle(parent, position);
                }
            } else if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, view, position, id);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isItemCheckable(position)) {
                return false;
            }
            toggle(parent, position);
            return true;
        }
    };
}
