/*
 * Stores contacts and their phones, emails, addresses and uins in two ORMLite tables, reached
 * through one lazily created instance. Each contact is one row in the contact table. Each
 * accessory is one row in the accessory table, pointing back through contactBean_id and tagged
 * with the enum name in fieldType. Read methods rebuild a contact by querying its accessory rows
 * once per type. An in-memory copy of all contacts, with phone numbers cut to their last ten
 * digits, serves getContactByPhone and is rebuilt by refreshCache. Most methods catch SQL and
 * null-pointer errors and return null, zero or an empty list.
 */
package ru.garvetor.mysender.DataManagement;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.garvetor.mysender.beans.ContactAccessoriesBean;
import ru.garvetor.mysender.beans.ContactBean;
import ru.garvetor.mysender.beans.ContactResultBean;
import ru.garvetor.mysender.enums.ContactDataTypes;
import ru.garvetor.mysender.parsers.ContactManager;
import ru.garvetor.mysender.utils.PreferencesStorage;

public class OrmDB {
	private static OrmDB mInstance;
	private static OrmDBHelper mHelper;
	/**
	 * Every contact with its four accessory lists loaded and its phone numbers normalized;
	 * replaced as a whole by refreshCache and not null once the constructor has run.
	 */
	private ArrayList<ContactBean> contactBeans;
	
	
	/**
	 * Builds the cache at once, so the first getInstance call already reads the whole database.
	 */
	private OrmDB(){
		mHelper = HelperFactory.getHelper();	
		refreshCache();
	}
	
	/**
	 * Reloads all contacts with their accessories, then rewrites each phone in memory only (the
	 * database keeps the original text). Each number is reduced to its digits and, if longer than
	 * ten, to its last ten: "+7 (912) 345-67-89" gives "79123456789", then "9123456789".
	 */
	public void refreshCache(){
		contactBeans = getContactList(true);
		// getContactList returns null on a database error, leaving the cache empty until the next
		// successful refresh.
		if (contactBeans==null)	{
			contactBeans = new ArrayList<>();
			return;
		}
		for (ContactBean cb:contactBeans){
			for (ContactAccessoriesBean phone:cb.getPhones()){
				String newPhone = PhoneNumberUtil.normalizeDigitsOnly(phone.getNum());
				// Dropping the leading digits lets numbers written with and without a country
				// prefix compare equal in getContactByPhone.
				if (newPhone.length()>10){
					newPhone = newPhone.substring(newPhone.length()-10, newPhone.length());
				}
				phone.setNum(newPhone);
			}
		}
	}
	
	/**
	 * The first call creates the instance under a class lock, checking again inside the lock so
	 * two racing threads build it once; later calls return it without locking.
	 */
	static public OrmDB getInstance(){
		if (mInstance==null){
			synchronized (OrmDB.class){
				if (mInstance==null)
					mInstance = new OrmDB();
			}
		}	
		return mInstance;
	}
	
	/**
	 * With the flag set, each contact's four accessory lists are filled by four more queries per
	 * contact. Returns null on an SQL or null-pointer error.
	 */
	public ArrayList<ContactBean> getContactList(boolean hasAdvancedContAccData){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			ArrayList<ContactBean> cList = (ArrayList<ContactBean>) dao_contact.queryForAll();
			if (hasAdvancedContAccData){
				for (ContactBean cb:cList){
					putContactAccessoriesBeansToContact(cb);
				}
			}
			return cList;
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			return null;
		}
		return null;
	}
	
	/**
	 * Only contacts whose userphonenumber column is not null; accessory lists are not loaded.
	 */
	public ArrayList<ContactBean> getContactsFromSender(){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			PreparedQuery<ContactBean> pq = dao_contact.queryBuilder().where().isNotNull("userphonenumber").prepare();
			return(ArrayList<ContactBean>) dao_contact.query(pq);
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			return null;
		}
		return null;
	}
	
	/**
	 * Returns the first row whose userphonenumber equals the argument, or null when none matches
	 * or on error.
	 */
	public ContactBean getContctByUserPhoneNumb(String userphonenumb){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			PreparedQuery<ContactBean> pq = dao_contact.queryBuilder().where().eq("userphonenumber",userphonenumb).prepare();
			ArrayList<ContactBean> cb = (ArrayList<ContactBean>) dao_contact.query(pq);
			if ((cb!=null) && (!cb.isEmpty())){
				return cb.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			return null;
		}
		return null;
	}
	
	/**
	 * Number of contact rows, or 0 on error.
	 */
	public long getContactListCount(){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			return dao_contact.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			return 0;
		}
		return 0;
	}
	
	/**
	 * Loads the row by id and fills its accessory lists; returns null if no row has that id.
	 */
	public ContactBean getContactById(long id){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			ContactBean contb = dao_contact.queryForId(id);
			if (contb!=null){
				putContactAccessoriesBeansToContact(contb);
			}
			return contb; 
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			return null;
		}
		return null;
	}
	
	/**
	 * The search name is built before saving so searchContactsByName can find the contact. The
	 * contact's old accessory rows are cleared first, so re-adding an existing contact replaces
	 * them.
	 */
	public void addContact(ContactBean bean){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			bean.createSearchName();
			// The accessory rows below are keyed by bean.getId(), so they are written only after
			// the contact row is stored.
			dao_contact.createOrUpdate(bean);
			deleteContactAccessoriesForBean(bean.getId());
			addContactAccessoriesData(bean);
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike addContact, the search name is not rebuilt here. The refresh re-reads the stored
	 * columns into the bean before its accessory rows are replaced.
	 */
	public void updateContact(ContactBean bean){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			dao_contact.createOrUpdate(bean);
			dao_contact.refresh(bean);
			updateContactAccessoriesBean(bean);
		} catch (SQLException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the contact row and then its accessory rows. Errors are dropped silently.
	 */
	public void deleteContact(long id){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			dao_contact.deleteById(id);
			deleteContactAccessoriesForBean((int)id);
		}catch (SQLException e){
		}catch (NullPointerException e){
		}
	}
	
	public void deleteContact(ContactBean cb){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			dao_contact.deleteById(cb.getId());
			deleteContactAccessoriesForBean(cb.getId());
		}catch (SQLException e){
		}catch (NullPointerException e){
		}
	}
	
	/**
	 * Empties both tables. The cache is left as it was, so getContactByPhone can still match the
	 * deleted contacts until refreshCache runs.
	 */
	public void deleteContacts(){
		try{
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			ArrayList<ContactBean> contacts = (ArrayList<ContactBean>) dao_contact.queryForAll();
			dao_contact.delete(contacts);
			
			Dao<ContactAccessoriesBean, Integer> contact_acc_dao = mHelper.getContactAccDao();
			ArrayList<ContactAccessoriesBean> contacts_acc = (ArrayList<ContactAccessoriesBean>) contact_acc_dao.queryForAll();
			contact_acc_dao.delete(contacts_acc);
			
			deleteAllContactAccessories();
			
		}catch (SQLException e){
			
		}catch (Exception e){
			
		}
	}
	
	/**
	 * Deletes one contact at a time. The first exception ends the loop, so later contacts in the
	 * list are kept.
	 */
	public void deleteContact(ArrayList<ContactBean> contacts){
		try{
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			for(ContactBean cb: contacts){
				dao_contact.deleteById(cb.getId());
				deleteContactAccessoriesForBean(cb.getId());
			}
		}catch (SQLException e){
		
		}catch (Exception e){
		
		}
	}
	
	/**
	 * Replaces the contact's uin list with newUins and sends the contact to the server on a new
	 * thread, returning before that call finishes. Only on a successful server reply are the
	 * accessory rows and the contact row rewritten. The highest ver among the returned contacts is
	 * then stored as the contact version; for example, vers 3, 7 and 5 store 7. An unknown id
	 * yields a null bean, and the null-pointer error this raises is caught, so nothing is sent.
	 */
	public void addUinsToContact(final Context context, long id, ArrayList<ContactAccessoriesBean> newUins){
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			final ContactBean bean = dao_contact.queryForId(id);
			getInstance().putContactAccessoriesBeansToContact(bean);
			bean.setChatBeans(newUins);
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					// Если удалось сохранить на сервере, то сохраняем в базе
					ContactResultBean result = ContactManager.getInstance(context).modifyContact(bean);
					try {
						if (result.isSuccess()) {
							// the accessory table takes the new uins only once the server has them
							updateContactAccessoriesBean(bean);
							dao_contact.update(bean);
							long max_ver = 0;
							ArrayList<ContactBean> newContacts = result.getContacts();
							for (ContactBean ncb : newContacts) {
								if (ncb.getVer() > max_ver)
									max_ver = ncb.getVer();
							}
							PreferencesStorage.getInstance(context).setContactVersion(max_ver);
						}
					} catch (SQLException e) {
					}
				}
				
			});
			t.start();
		} catch (SQLException e) {
		} catch (NullPointerException e) {
		}
	}
	
	/**
	 * Returns the highest ver in the list: vers 2, 9 and 4 give 9, and a null or empty list gives
	 * 0. Each contact is added separately, then the cache is rebuilt once.
	 */
	public long addContacts(ArrayList<ContactBean> contactlist){
		long ver = 0;
		if (contactlist == null)
			return ver;
		for(ContactBean c: contactlist){
			if (c.getVer()>ver)
				ver = c.getVer();
			addContact(c);
		}
		refreshCache();
		return ver;
	}
		
	//Get list of beans by type (phone, email, chat and so on)
	public ArrayList<ContactAccessoriesBean> getContactAccessoriesListByType(long id, ContactDataTypes type){
		// Stays null if the query fails, so callers such as putContactAccessoriesBeansToContact
		// may store a null list.
		ArrayList<ContactAccessoriesBean> cAccList = null;
		try {
			Dao<ContactAccessoriesBean, Integer> dao_acc = mHelper.getContactAccDao();
			PreparedQuery<ContactAccessoriesBean> pq = dao_acc.queryBuilder().where().eq("contactBean_id",id).and().eq("fieldType", type.name()).prepare();
			cAccList = (ArrayList<ContactAccessoriesBean>) dao_acc.query(pq);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return cAccList; 
	}
	
	/**
	 * Clears the contact's accessory rows and writes the four lists again from the bean, tagging
	 * each row with its type.
	 */
	private void updateContactAccessoriesBean(final ContactBean bean){
		//удаляем связанные с этим contact все данные из дополнительной таблицы
		deleteContactAccessoriesForBean(bean.getId());					
		//добавляем все поля (линки типов в отдельной таблице)
		addContactAccessoriesData(bean.getChatBeans(), bean.getId(), ContactDataTypes.uin); 
		addContactAccessoriesData(bean.getAddress(), bean.getId(), ContactDataTypes.adress); 
		addContactAccessoriesData(bean.getEmailBeans(), bean.getId(), ContactDataTypes.email); 
		addContactAccessoriesData(bean.getPhones(), bean.getId(), ContactDataTypes.phone); 

		
		
	}
	
	/**
	 * Deletes every accessory row for all contacts; errors are ignored.
	 */
	private void deleteAllContactAccessories(){
		try{
			Dao<ContactAccessoriesBean, Integer> contact_acc_dao = mHelper.getContactAccDao();
			ArrayList<ContactAccessoriesBean> contacts_acc = (ArrayList<ContactAccessoriesBean>) contact_acc_dao.queryForAll();
			contact_acc_dao.delete(contacts_acc);
		}catch (Exception e){
			
		}
	}
		
	//удаляем связанные с этим contact все данные из дополнительной таблицы
	private void deleteContactAccessoriesForBean(long id){
		try{
			Dao<ContactAccessoriesBean, Integer> contact_acc_dao = mHelper.getContactAccDao();
			PreparedQuery<ContactAccessoriesBean> pq = contact_acc_dao.queryBuilder().where().eq("contactBean_id",id).prepare();
			ArrayList<ContactAccessoriesBean> contacts_acc = (ArrayList<ContactAccessoriesBean>) contact_acc_dao.query(pq);
			contact_acc_dao.delete(contacts_acc);
		}catch (Exception e){
			
		}
	}
	
	
	//Put the "ContactAccessoriesBean" lists from the database into the ContactBean
	public void putContactAccessoriesBeansToContact(ContactBean bean){
		// Each setter receives null if its typed query failed.
		bean.setAdressBeans(getContactAccessoriesListByType(bean.getId(), ContactDataTypes.adress));
		bean.setEmailBeans(getContactAccessoriesListByType(bean.getId(), ContactDataTypes.email));
		bean.setPhones(getContactAccessoriesListByType(bean.getId(), ContactDataTypes.phone));
		bean.setChatBeans(getContactAccessoriesListByType(bean.getId(), ContactDataTypes.uin));
	}	
	
	private void addContactAccessoriesData(ContactBean contactBean){
		addContactAccessoriesData(contactBean.getPhones(), contactBean.getId(), ContactDataTypes.phone);
		addContactAccessoriesData(contactBean.getEmailBeans(), contactBean.getId(), ContactDataTypes.email);
		addContactAccessoriesData(contactBean.getAddress(), contactBean.getId(), ContactDataTypes.adress);
		addContactAccessoriesData(contactBean.getChatBeans(), contactBean.getId(), ContactDataTypes.uin);
	}
	
	
	/**
	 * Entries whose num is the empty string are skipped. Each kept entry is stamped with the
	 * contact id and type name, so the caller's beans are changed. A failed insert is printed and
	 * the loop goes on with the next entry.
	 */
	private void addContactAccessoriesData(ArrayList<ContactAccessoriesBean> bean_list, long contact_id, ContactDataTypes contactsType){
		if (bean_list!=null){
			for(ContactAccessoriesBean bean: bean_list){
				if (bean.getNum().equals("")){
					continue;
				}
				bean.setContactBean_id(contact_id);
				bean.setFieldType(contactsType.name());
				try {
					Dao<ContactAccessoriesBean, Integer> dao_acc = mHelper.getContactAccDao();
					dao_acc.create(bean);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	
	/**
	 * Looks for uin rows whose num equals the argument exactly. Only when exactly one row matches
	 * is its contact returned; no match or several matches give null.
	 */
	public ContactBean getContactByUIN(String UIN){
		ContactBean resultBean = null;
		try {
			Dao<ContactAccessoriesBean, Integer> dao_acc = mHelper.getContactAccDao();
			PreparedQuery<ContactAccessoriesBean> pq = dao_acc.queryBuilder().where().eq("fieldType",ContactDataTypes.uin.name()).and().eq("num", UIN).prepare();
			List<ContactAccessoriesBean> li=dao_acc.query(pq);
			if (li.size()==1){
				resultBean = getContactById(li.get(0).getContactBean_id());	
				if (resultBean!=null)
					putContactAccessoriesBeansToContact(resultBean);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return resultBean;
	}
	
	/**
	 * Matches phone rows whose only_phone_field contains the argument anywhere, so "345" finds
	 * "9123456789".
	 */
	public ArrayList<ContactBean> getContactsByPhone(String phone_number){
		ArrayList<ContactBean> result_beans = new ArrayList<>();
		try {
			Dao<ContactAccessoriesBean, Integer> dao_acc = mHelper.getContactAccDao();
			PreparedQuery<ContactAccessoriesBean> pq = dao_acc.queryBuilder().where().eq("fieldType", ContactDataTypes.phone.name()).and().like("only_phone_field", "%"+phone_number+"%").prepare();
			List<ContactAccessoriesBean> list_asseccories = dao_acc.query(pq);
			
			// A contact with several matching phones is loaded only once; ids keep the order in
			// which they were first found.
			List<Long> ids = new ArrayList<>();
			for (ContactAccessoriesBean asseccories : list_asseccories) {
				if (!ids.contains(asseccories.getContactBean_id())){
					ids.add(asseccories.getContactBean_id());
				}
			}
			
			for (Long i : ids) {
				ContactBean bean = getContactById(i);
				putContactAccessoriesBeansToContact(bean);
				result_beans.add(bean);
			}
						
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result_beans;
	}
	/**
	 * Normalizes the argument the same way refreshCache does and compares it for exact equality
	 * with the cached phones. "8 912 345-67-89" becomes "9123456789" and matches a contact stored
	 * as "+79123456789". An empty cache is reloaded first, so with no contacts every call queries
	 * the database. The match is returned as a fresh copy from getContactById rather than the
	 * cached bean.
	 */
	public ContactBean getContactByPhone(String phone_number_str)
	{		
		String phonenumber=PhoneNumberUtil.normalizeDigitsOnly(phone_number_str);
		if (phonenumber.length()>10)
			phonenumber = phonenumber.substring(phonenumber.length()-10, phonenumber.length());
		if (contactBeans.size()==0) {
			refreshCache();
		}
		ContactBean resultBean = null;
		for (ContactBean bean : contactBeans){
			ArrayList<ContactAccessoriesBean> phones = bean.getPhones();
			for (ContactAccessoriesBean phone : phones){				
				if (phonenumber.equals(phone.getNum())){
					resultBean = getContactById(bean.getId());
					return resultBean;
				}
			}
		}
		return resultBean;
	}
	
	public ArrayList<ContactBean> searchContactsByName(String name)
	{
		// The lower-cased text is matched as a substring of the search_name column that addContact
		// fills. An empty name gives "%%" and so matches every contact.
		name = name.toLowerCase();
		ArrayList<ContactBean> result_beans = new ArrayList<>();
		try {
			Dao<ContactBean, Long> dao_contact = mHelper.getContactDao();
			PreparedQuery<ContactBean> pq = dao_contact.queryBuilder().where().like("search_name", "%"+name+"%").prepare();
			result_beans = (ArrayList<ContactBean>) dao_contact.query(pq);
			for (ContactBean bean : result_beans){
				putContactAccessoriesBeansToContact(bean);	
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result_beans;
	}
	/**
	 * One UPDATE without a where clause sets isOnline to false on every contact row. The cache is
	 * not changed, and errors are ignored.
	 */
	public void updateStatusOffline()
	{
		try {
			UpdateBuilder<ContactBean, Long> builder = mHelper.getContactDao()
					.updateBuilder();
			builder.updateColumnValue("isOnline", false);			
			mHelper.getContactDao()
					.update(builder.prepare());
		} catch (SQLException e) {
		}
		
	}
}
