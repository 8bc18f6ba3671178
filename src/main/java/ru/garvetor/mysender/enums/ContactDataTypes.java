/*
 * Contact field kinds, each with a title string resource and a position from 1 to 4. Because pos
 * is set explicitly, it differs from ordinal(), which runs 0 to 3.
 */
package ru.garvetor.mysender.enums;

import android.content.Context;

import ru.garvetor.mysender.R;

public enum ContactDataTypes {
    phone(R.string.telephone, 1),
    email(R.string.e_mail	,2),
    adress(R.string.adress,3),
    uin(R.string.uin, 4);

    private int title;
    private int pos;

    ContactDataTypes(int title, int pos) {
        this.title = title;
        this.pos = pos;
    }

    public int getTitle()
    {
        return title;
    }

    public int getPos()
    {
        return pos;
    }

    public String getTitle(Context context)
    {
        return context.getResources().getString(title);
    }

}
