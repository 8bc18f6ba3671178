/*
 * Side menu entries, each pairing a title string resource with a theme attribute for its icon, so
 * the icon comes from whichever theme is active.
 */
package ru.garvetor.mysender.enums;

import android.content.Context;
import android.content.res.TypedArray;

import ru.garvetor.mysender.R;

/**
 * Пункты бокового меню
 */
public enum LeftMenuItem {
    conversations(R.string.conversation, R.attr.ic_left_menu_conversation),
    my_photos(R.string.my_photos, R.attr.ic_left_menu_photos),
    address_book(R.string.contacts, R.attr.ic_left_menu_contacts),
    balance_statictic(R.string.balance_statistic, R.attr.ic_left_menu_balance),
    settings(R.string.settings, R.attr.ic_left_menu_setting),
    like_me(R.string.like_it, R.attr.ic_left_menu_like),
    invite_friends(R.string.invite_friend, R.attr.ic_left_menu_invite_person);

    private int title;
    private int icon;

    LeftMenuItem(int title, int icon)
    {
        this.title = title;
        this.icon = icon;
    }

    public int getTitle()
    {
        return title;
    }

    /**
     * Resolves the icon attribute through the current theme into a drawable id. If the theme does
     * not define it, the conversation icon id is returned. recycle runs in finally after the value
     * is read, releasing the TypedArray on every path.
     */
    public int getIcon(Context context)
    {
        int [] attrs = {icon};
        final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs);
        try {
            return styledAttributes.getResourceId(0, R.drawable.ic_left_menu_conversation);
        } finally {
            styledAttributes.recycle();
        }
    }

    public String getTitle(Context context)
    {
        return context.getResources().getString(title);
    }
}
