/*
 * Base list adapter that keeps contacts sorted by sort name and groups them by the uppercased
 * first letter, and both fast-scroll sections and sticky headers come from that grouping.
 * setContactBeans sorts the list and then derives sectionIndices, the start row of each letter
 * group, and from those the sectionsLetters. The section lookups and getHeaderId all read this
 * shared state, and subclasses supply getView. An empty sort name falls into a ' ' group.
 */
package ru.garvetor.mysender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ContactBean;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class AbsContactListAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
    /**
     * The comparison ignores case so that 'anna' and 'Alex' sort together, matching the uppercase
     * letter grouping below.
     */
    protected static Comparator<ContactBean> sortNameComparator = new Comparator<ContactBean>() {
        @Override
        public int compare(ContactBean lhs, ContactBean rhs) {
            return lhs.getSortName().compareToIgnoreCase(rhs.getSortName());
        }
    };
    protected LayoutInflater mInflater;
    protected AQuery mAQuery;
    protected Context mContext;
    protected ArrayList<ContactBean> contactBeans;
    protected int[] sectionIndices;
    protected Character[] sectionsLetters;

    public AbsContactListAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mAQuery = new AQuery(mContext);
    }

    public ArrayList<ContactBean> getContactBeans() {
        return contactBeans;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too. Section indices must
     * be rebuilt before the letters, because getStartingLetters reads sectionIndices.
     */
    public void setContactBeans(ArrayList<ContactBean> contactBeans) {
        this.contactBeans = contactBeans;
        if (contactBeans != null) {
            Collections.sort(contactBeans, sortNameComparator);
        }
        sectionIndices = getSectionIndices();
        sectionsLetters = getStartingLetters();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contactBeans == null ? 0 : contactBeans.size();
    }

    @Override
    public ContactBean getItem(int position) {
        return contactBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(R.layout.list_separator, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.title);
        String txt = " ";
        try {
            // Takes the uppercased first character of the sort name. An empty name or an
            // out-of-range index leaves the header blank.
            txt = "" + contactBeans.get(i).getSortName().toUpperCase().subSequence(0, 1).charAt(0);
        } catch (Exception e) {
        }
        textView.setText(txt);
        return view;
    }

    @Override
    public long getHeaderId(int i) {
        // The header id is the character code of the uppercased first letter, so every row
        // starting with 'a' or 'A' shares id 65 and one header. Any failure gives 32, the space.
        long id = ' ';
        try {
            id = contactBeans.get(i).getSortName().toUpperCase().subSequence(0, 1).charAt(0);
        } catch (Exception e) {
        }
        return id;
    }

    public void clear() {
        contactBeans = new ArrayList<ContactBean>();
        sectionIndices = new int[0];
        sectionsLetters = new Character[0];
        notifyDataSetChanged();
    }

    /**
     * Rebuilds sections from the current list without sorting it, so entries added through
     * getContactBeans must already be in sort-name order.
     */
    public void restore() {
        sectionIndices = getSectionIndices();
        sectionsLetters = getStartingLetters();
        notifyDataSetChanged();
    }

    /**
     * Maps a row to the first row of its letter group. With sectionIndices {0, 3, 7}, position 5
     * is in section 1, which starts at 3.
     */
    public int getSectionStart(int itemPosition) {
        return getPositionForSection(getSectionForPosition(itemPosition));
    }

    @Override
    public int getPositionForSection(int i) {
        // Out-of-range section numbers are clamped to the first or last section. An empty array
        // makes the read at index -1 throw.
        if (i >= sectionIndices.length) {
            i = sectionIndices.length - 1;
        } else if (i < 0) {
            i = 0;
        }
        return sectionIndices[i];
    }

    @Override
    public int getSectionForPosition(int i) {
        // Returns the section just before the first start that exceeds the position. With {0, 3,
        // 7}, position 5 stops at 7 and gives 1, while position 9 passes every start and gives 2.
        for (int j = 0; j < sectionIndices.length; j++) {
            if (i < sectionIndices[j]) {
                return j - 1;
            }
        }
        return sectionIndices.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionsLetters;
    }

    private Character[] getStartingLetters() {
        Character[] letters = new Character[sectionIndices.length];
        int i = 0;
        while (i < sectionIndices.length) {
            try {
                letters[i] = contactBeans.get(sectionIndices[i]).getSortName().toUpperCase().charAt(0);
            } catch (Exception e) {
                letters[i] = ' ';
            }
            i++;
        }
        return letters;
    }

    /**
     * Walks the sorted list and opens a new section wherever the uppercased first letter changes;
     * row 0 always opens section 0. For Alex, anna, boris this yields {0, 2}.
     */
    private int[] getSectionIndices() {
        int[] sections;
        if (contactBeans == null || contactBeans.size() == 0) {
            sections = new int[0];
        } else {
            ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
            char lastFirstChar = ' ';
            try {
                lastFirstChar = contactBeans.get(0).getSortName().toUpperCase().charAt(0);
            } catch (Exception e) {
            }
            sectionIndices.add(0);
            for (int i = 1; i < contactBeans.size(); i++) {
                char newChar = ' ';
                try {
                    newChar = contactBeans.get(i).getSortName().toUpperCase().charAt(0);
                } catch (Exception e) {
                }
                if (newChar != lastFirstChar) {
                    lastFirstChar = newChar;
                    sectionIndices.add(i);
                }
            }
            sections = new int[sectionIndices.size()];
            for (int i = 0; i < sectionIndices.size(); i++) {
                sections[i] = sectionIndices.get(i);
            }
        }
        return sections;
    }
}
