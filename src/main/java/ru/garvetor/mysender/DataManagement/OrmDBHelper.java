/*
 * Opens the SQLite file contacts.db through ORMLite, creates the contact and accessory tables on
 * first open, and hands out one reused DAO per table. A version change drops both tables and
 * recreates them empty, so all stored contacts are lost.
 */
package ru.garvetor.mysender.DataManagement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;

public class OrmDBHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "contacts.db";
	/**
	 * Raising this runs onUpgrade, which discards every row.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private Dao<ContactBean, Long> contactDao = null;
	private Dao<ContactAccessoriesBean, Integer> contactAccDao = null;
	

	public OrmDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase sqld, ConnectionSource connectionSoure) {
		
		// A failed create is ignored, leaving that table missing.
		try {
			TableUtils.createTable(connectionSoure, ContactBean.class);
			TableUtils.createTable(connectionSoure, ContactAccessoriesBean.class);
		} catch (SQLException e){}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqld, ConnectionSource connectionSource, int oldVer, int newVer) {

		try {
			TableUtils.dropTable(connectionSource, ContactBean.class, true);
			TableUtils.dropTable(connectionSource, ContactAccessoriesBean.class, true);
		} catch (SQLException e){}
		
		onCreate(sqld, connectionSource);

	}
	
	/**
	 * The DAO is made on the first call and the same one is returned after that.
	 */
	public Dao<ContactBean, Long> getContactDao() throws SQLException{
		if (contactDao==null){
			contactDao = getDao(ContactBean.class);
		}
		return contactDao;
	}
	
	public Dao<ContactAccessoriesBean, Integer> getContactAccDao() throws SQLException{
		if (contactAccDao==null){
			contactAccDao = getDao(ContactAccessoriesBean.class);
		}
		return contactAccDao;
	}
	

}
