/*
 * Describes messenger accounts and stores them in the "IMs" table through the shared
 * DataBaseHandler database, with rows keyed by the Type enum's name. The Type enum gives each
 * messenger its icons, its title and an optional character that stands in for "@" in stored
 * identifiers. Instances hold one account's login, password, type and registration flag, and are
 * read from cursors over that table. The static methods query or change rows by type. insert first
 * checks for an existing row of the same type and, if there is one, hands off to update, so rows
 * added through insert stay one per type.
 */
package ru.garvetor.mysender.beans;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.garvetor.mysender.DataManagement.DataBaseHandler;
import ru.garvetor.mysender.R;
import ru.garvetor.mysender.utils.ConstsManager;

public class IMBean
{
    private static final String DEBUG = IMBean.class.getSimpleName();
    
    /**
     * Resource ids are stored as plain ints, and the Context overloads resolve them to drawables
     * and strings.
     */
    public enum Type
    {
        icq(R.drawable.ic_icq_48dp, R.string.icq, R.attr.tab_icon_icq, R.drawable.ic_icq_48dp, R.drawable.ic_icq_grey_48dp, R.drawable.ic_icq_48dp, R.drawable.ic_icq_grey_48dp),
        mrim(R.drawable.ic_mail_agent_48dp, R.string.mrim, R.attr.tab_icon_mrim, R.drawable.ic_mail_agent_48dp, R.drawable.ic_mail_agent_grey_48dp, R.drawable.ic_mail_agent_48dp, R.drawable.ic_mail_agent_grey_48dp, "%"),
        vk(R.drawable.ic_vk_48dp, R.string.vk, R.attr.tab_icon_vk, R.drawable.ic_vk_48dp, R.drawable.ic_vk_grey_48dp, R.drawable.ic_vk_48dp, R.drawable.ic_vk_grey_48dp),
        telegram(R.drawable.ic_telegram_48dp, R.string.telegram, R.attr.tab_icon_telegram, R.drawable.ic_telegram_48dp, R.drawable.ic_telegram_grey_48dp, R.drawable.ic_telegram_48dp, R.drawable.ic_telegram_grey_48dp),
        skype(R.drawable.ic_skype_48dp, R.string.skype, R.attr.tab_icon_skype, R.drawable.ic_skype_48dp, R.drawable.ic_skype_grey_48dp, R.drawable.ic_skype_48dp, R.drawable.ic_skype_grey_48dp),
        fb(R.drawable.ic_facebook_48dp, R.string.fb, R.attr.tab_icon_fb, R.drawable.ic_facebook_48dp, R.drawable.ic_facebook_grey_48dp, R.drawable.ic_facebook_48dp, R.drawable.ic_facebook_grey_48dp),
        twitter(R.drawable.ic_twitter_48dp, R.string.twitter, R.attr.tab_icon_twitter, R.drawable.ic_twitter_48dp, R.drawable.ic_twitter_grey_48dp, R.drawable.ic_twitter_48dp, R.drawable.ic_twitter_grey_48dp);

        private int logo;
        private int title;
        private int tabLogo;
        private int onlineIcon;
        private int offlineIcon;
        private int onlineIconBig;
        private int offlineIconBig;
        /**
         * Null for every constant except mrim, whose "%" stands in for "@" in stored identifiers.
         */
        private String at;
        
        private void init(int logo, int title, int tablogo, int onlineIcon, int offlineIcon, int onlineIconBig, int offlineIconBig)
        {
            this.logo = logo;
            this.title = title;
            this.tabLogo = tablogo;
            this.onlineIcon = onlineIcon;
            this.offlineIcon = offlineIcon;
            this.onlineIconBig = onlineIconBig;
            this.offlineIconBig = offlineIconBig;
        }
        
        /**
         * Reuses the small online and offline icons as the big ones.
         */
        Type(int logo, int title, int tablogo, int onlineIcon, int offlineIcon)
        {
            init(logo, title, tablogo, onlineIcon, offlineIcon, onlineIcon, offlineIcon);
        }
        Type(int logo, int title, int tablogo, int onlineIcon, int offlineIcon, int onlineIconBig, int offlineIconBig)
        {
            init(logo, title, tablogo, onlineIcon, offlineIcon, onlineIconBig, offlineIconBig);
        }
        Type(int logo, int title, int tablogo, int onlineIcon, int offlineIcon, int onlineIconBig, int offlineIconBig, String at)
        {
            init(logo, title, tablogo, onlineIcon, offlineIcon, onlineIconBig, offlineIconBig);
            this.at = at;
        }
        public int getLogo()
        {
            return logo;
        }
        
        /**
         * Resolves through Resources.getDrawable on each call; the result is not cached.
         */
        public Drawable getLogo(Context ctx)
        {
            return ctx.getResources().getDrawable(logo);
        }
        
        public String getTitle(Context context)
        {
            return context.getResources().getString(title);
        }
        
        public int getTitle()
        {
            return title;
        }
        
        /**
         * tabLogo is a theme attribute rather than a drawable id, so it is resolved against the
         * current theme. It returns 0 if the theme does not define it. The TypedArray is recycled
         * in finally, even when the lookup throws.
         */
        public int getTabLogo(Context context)
        {
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{tabLogo});
            try
            {
                return ta.getResourceId(0,0);
            }finally
            {
                ta.recycle();
            }
        }
        
        public int getStatusIcon(boolean onLine)
        {
            return onLine ? onlineIcon : offlineIcon;
        }
        
        public int getStatusIconBig(boolean onLine)
        {
            return onLine ? onlineIconBig : offlineIconBig;
        }
        
        public String getAt()
        {
            return at;
        }
        
        /**
         * For mrim, "user%host" becomes "user@host". Types with no at value return the input
         * unchanged.
         */
        public String getDisplayUIN(String uin)
        {
            return at != null ? uin.replace(at, "@") : uin;
        }
        
        /**
         * This is the reverse of getDisplayUIN: for mrim, "user@host" becomes "user%host".
         */
        public String getUIN(String login)
        {
            return at != null ? login.replace("@", at) : login;
        }
        
        /**
         * Applies every type's getDisplayUIN in turn. Only types with an at value change the
         * string, so the result is the uin with each "%" turned into "@".
         */
        public static String getLogin(String uin)
        {
            for (Type type : Type.values())
                uin = type.getDisplayUIN(uin);
            return uin;
        }
    }
    
    private String login;
    private String password;
    private Type type;
    /**
     * needReAuth is held only in memory here; the Cursor constructor does not read it.
     */
    private boolean isRegistered = false;
    private boolean needReAuth = false;
    public IMBean()
    {
        isRegistered = false;
    }
    
    /**
     * Reads the current row without moving the cursor, so the caller must position it first.
     */
    public IMBean(Cursor cursor)
    {
        setLogin(cursor.getString(cursor.getColumnIndex("login")));
        setPassword(cursor.getString(cursor.getColumnIndex("password")));
        // Type.valueOf throws IllegalArgumentException if the stored type text matches no enum
        // constant name exactly.
        setType(Type.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
        // The column is an integer flag; only the value 1 counts as registered.
        setRegistered(cursor.getInt(cursor.getColumnIndex("is_registered")) == 1);
    }
    
    public IMBean(String login, String password, Type type)
    {
        this.login = login;
        this.password = password;
        this.type = type;
    }

    public String getLogin()
    {
        return login;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Type getType()
    {
        return type;
    }

    public void setType(Type type)
    {
        this.type = type;
    }
    
    public boolean isRegistered()
    {
        return isRegistered;
    }
    
    public void setRegistered(boolean value)
    {
        isRegistered = value;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Type ");
        builder.append(type.name());
        builder.append(" Login ");
        builder.append(login);
        builder.append(" password ");
        builder.append(password);
        builder.append(" registration ");
        builder.append(isRegistered);
        return builder.toString();
    }
    
    public static void setNeenReAuth(Context context, Type type, boolean needReAuth)
    {
        // Updates the need_re_auth flag of every row with this type. If no row has the type,
        // nothing changes and no row is inserted.
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        ContentValues values = new ContentValues();
        values.put("need_re_auth", needReAuth ? 1 : 0);
        // The type name is quoted with sqlEscapeString because it is concatenated into the where
        // clause. The returned row count is only logged.
        int count = db.update("IMs", values, "type=" + DatabaseUtils.sqlEscapeString(type.name()), null);
        ConstsManager.debug(DEBUG, "setRegistration count= " + count);
    }
    
    /**
     * Returns every row regardless of registration. The list is empty, never null, when the table
     * has no rows.
     */
    public static ArrayList<IMBean> getIMsList(Context context)
    {
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        ArrayList<IMBean> result = new ArrayList<IMBean>();
        Cursor cursor = db.query("IMs", null, null, null, null, null, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                    result.add(new IMBean(cursor));
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Only rows with is_registered=1 are returned. Each path, including a null cursor or no match,
     * ends with a non-null list.
     */
    public static ArrayList<IMBean> getRegistrationIMsList(Context context)
    {
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        String selection = "is_registered=1";
        ArrayList<IMBean> result = null;
        Cursor cursor = db.query("IMs", null, selection, null, null, null, null);
        if (cursor != null)
        {
            try
            {
                // moveToFirst both tests for rows and positions the cursor, and the do-while then
                // reads the first row before advancing.
                if (cursor.moveToFirst())
                {
                    // Presized to the cursor count, since every matching row is added.
                    result = new ArrayList<IMBean>(cursor.getCount());
                    do
                    {
                        result.add(new IMBean(cursor));
                    }
                    while (cursor.moveToNext());
                }
                else
                    result = new ArrayList<IMBean>(0);
            }
            finally
            {
                cursor.close();
            }
        }
        else
            result = new ArrayList<IMBean>(0);
        return result;
    }
    
    /**
     * Loads all rows to look for a matching type. If one is found, the whole write goes through
     * update and no new row is added.
     */
    public static void insert(Context context, IMBean im)
    {
        ArrayList<IMBean> ims = getIMsList(context);
        for(IMBean bean : ims)
        {
            // Compares enum constants only; login and password play no part in the match.
            if (im.getType().equals(bean.getType()))
            {
                update(context, im);
                return;
            }
        }
        
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        // New rows get login, password, type name and is_registered as 1 or 0.
        ContentValues values = new ContentValues();
        values.put("login", im.getLogin());
        values.put("password", im.getPassword());
        values.put("type", im.getType().name());
        values.put("is_registered", im.isRegistered() ? 1 : 0);
        db.insert("IMs", null, values);
    }
    
    /**
     * Overwrites every row whose type matches, including the need_re_auth flag taken from the
     * in-memory bean. A type with no row is left unchanged.
     */
    public static void update(Context context, IMBean im)
    {
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        ContentValues values = new ContentValues();
        values.put("login", im.getLogin());
        values.put("password", im.getPassword());
        values.put("type", im.getType().name());
        values.put("is_registered", im.isRegistered() ? 1 : 0);
        values.put("need_re_auth", im.isNeedReAuth() ? 1 : 0);
        db.update("IMs", values, "type=?", new String[]{im.getType().name()});
    }

    public boolean isNeedReAuth()
    {
        return needReAuth;
    }

    public void setNeedReAuth(boolean needReAuth)
    {
        this.needReAuth = needReAuth;
    }
    
    /**
     * True when at least one row of this type has need_re_auth=1. This reads the database, not an
     * IMBean field.
     */
    public static boolean needReAuth(Context context, Type type)
    {
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        String selection = "need_re_auth=1 AND type=" + DatabaseUtils.sqlEscapeString(type.name());
        boolean result = false;
        Cursor cursor = db.query("IMs", null, selection, null, null, null, null);
        if (cursor != null)
        {
            try
            {
                // moveToFirst returns false for an empty result, so a missing row reads as false.
                result = cursor.moveToFirst();
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Same pattern as needReAuth, but tests is_registered for the given type.
     */
    public static boolean isRegistered(Context context, Type type)
    {
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        String selection = "is_registered=1 AND type=" + DatabaseUtils.sqlEscapeString(type.name());
        boolean result = false;
        Cursor cursor = db.query("IMs", null, selection, null, null, null, null);
        if (cursor != null)
        {
            try
            {
                result = cursor.moveToFirst();
                
            }
            finally
            {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Sets is_registered to 1 or 0 on every row of this type without touching the other columns.
     * It inserts nothing if no row exists.
     */
    public static void setRegistration(Context context, Type type, boolean value)
    {
        SQLiteDatabase db = DataBaseHandler.getInstance(context).getDatabase();
        ContentValues values = new ContentValues();
        values.put("is_registered", value ? 1 : 0);
        // Logs the type and the number of rows changed, which is 0 when the type has no row.
        int count = db.update("IMs", values, "type=" + DatabaseUtils.sqlEscapeString(type.name()), null);
        ConstsManager.debug(DEBUG, "setRegistration - type: " + type.name() + " count: " + count);
    }
}
