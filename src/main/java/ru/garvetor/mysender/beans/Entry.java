/*
 * Turns a list of contacts into flat rows, one row per phone number. Each row carries a display
 * name, an address, a type code and a checked flag. getEntries is the only builder: it sorts the
 * contacts and then walks each contact's phones in order, so a contact's rows stay next to each
 * other.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;

public class Entry
{
    private String displayName;
    private int type;
    /**
     * Starts false on every new Entry and changes only through setChecked.
     */
    private boolean isChecked;
    private ContactAccessoriesBean address;
    /**
     * Only set on type 0 rows; type 1 rows leave it null.
     */
    private Uri photo;

    public Entry(int type)
    {
        super();
        setType(type);
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public boolean isChecked()
    {
        return isChecked;
    }

    public void setChecked(boolean isChecked)
    {
        this.isChecked = isChecked;
    }

    public ContactAccessoriesBean getAddress()
    {
        return address;
    }

    public void setAddress(ContactAccessoriesBean address)
    {
        this.address = address;
    }

    // The first phone of a contact becomes a type 0 entry with a photo, the other phones type 1 entries
    public static ArrayList<Entry> getEntries(Context appCtx, ArrayList<ContactBean> source)
    {
        // A null source yields an empty list rather than null.
        ArrayList<Entry> result = new ArrayList<>();
        if (source != null)
        {
            // Sorts the caller's list in place, so the caller sees its order changed after this
            // call.
            Collections.sort(source, ContactBean.comparatorBySortName);
            for (ContactBean current : source)
            {
                ArrayList<ContactAccessoriesBean> phones = current.getPhones();
                // Contacts with a null or empty phone list produce no rows at all.
                if (phones != null && phones.size() > 0)
                {
                    Entry contact = new Entry(0);
                    contact.setAddress(phones.get(0));
                    contact.setDisplayName(current.getSortName());
                    // The photo is the contact's content URI built from its id, for example id 42
                    // appended to Contacts.CONTENT_URI.
                    contact.setPhoto(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, current.getId()));
                    result.add(contact);
                    if (phones.size() > 1)
                    {
                        // For a contact with three phones, k runs 1 and 2, giving one type 0 row
                        // plus two type 1 rows, all with the same sort name.
                        for (int k = 1; k < phones.size(); k++)
                        {
                            Entry phone = new Entry(1);
                            phone.setDisplayName(current.getSortName());
                            phone.setAddress(phones.get(k));
                            result.add(phone);
                        }
                    }
                }
            }
        }
        return result;
    }

    public Uri getPhoto()
    {
        return photo;
    }

    public void setPhoto(Uri photo)
    {
        this.photo = photo;
    }
}
