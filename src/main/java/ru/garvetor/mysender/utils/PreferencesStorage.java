package ru.garvetor.mysender.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garvetor.mysender.R;
import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.observers.BalanceObserver;
import ru.garvetor.mysender.parsers.UserinfoGetParser;
import ru.garvetor.mysender.threads.RequestThread;

/**
 * Class responsible for keeping all user data
 */
public class PreferencesStorage {

    private static final String DAYUNLIMCOUNT = "info-dayunlimcount";

    /**
     * TAG для отладочного вывода
     */
    private static final String DEBUG = PreferencesStorage.class.getSimpleName();

    public static final String DELIVERED_NOTIFICATION = "delivered_notification";
    public static final String DELIVERED_NOTIFICATION_SOUND = "delivered_notification_sound";
    public static final String DELIVERED_NOTIFICATION_VIBRATION = "delivered_notification_vibration";

    /**
     * TAG первого запуска приложения
     */
    public static final String FIRST_START = "FIRST_START";
    /**
     * Ключ в предпочтениях определяющие вводит пользователь в данный момект номер телефона
     */
    public static final String IS_REQUEST_FOR_INPUT = "IS_REQUEST_FOR_INPUT";

    public static final String NOTIFICATION = "notification";
    public static final String SAVE_CONTACT_ON_SERVER = "save_contact_on_server";
    public static final String SOUND = "sound";
    public static final String VIBRATION = "vibration";
    /**
     * Название файла с настойками
     */
    private static final String SETTINGS = "SETTINGS";
    private final String CONTACT_VERSION = "contact_version";
    private static final String DEFAULT_THEME = "default_theme";
    private static final String LAST_USE_THEME = "last_use_theme";
    private static final String NOT_VERIFIED_SKU = "not_verified_sku";
    private static final String DRAFT_RECIPIENTS = "draft_recipients";
    private static final String DRAFT_MESSAGE = "draft_message";
    private static final String IS_REINITIALISATION = "is_reinitialisation";
    private static final String IS_USER_ALLOWS_BACKUP = "is_user_allows_backup";
    private static final String[] settingTags = {IS_USER_ALLOWS_BACKUP};
    /**
     * Ключи в предпочтениях для номера телефона, auth и сессии
     */
    private static final String SMS_STORAGE_PHONE_NUMBER = "sms_storage_phone_number";
    private static final String SMS_STORAGE_AUTH = "sms_storage_auth";
    private static final String SMS_STORAGE_SESSION = "sms_storage_session";
    /**
     * Ключ в предпочтениях для пина бесшовного входа
     */
    private static final String SMS_STORAGE_PIN = "sms_storage_pin";
    /**
     * ключ в предпочтении для храниения пароля для обычного входа
     */
    private static final String SMS_STORAGE_PASSW = "sms_storage_passw";
    /**
     *  Ключ в предпочтении для храниения true - пользователь вошел по паролю, false - вошел по пину
     */
    private static final String SMS_STORAGE_IS_PASSW = "sms_storage_is_pasw";
    /**
     *  ключ в котором хранится количество затраченных смс
     */
    private static final String SMS_STORAGE_INFO_SMSCOUNT = "sms_storage_info_smscount";
    /**
     * ключ в котором хранится количество зарезервированных смс
     */
    private static final String SMS_STORAGE_INFO_SMSRESERVED = "sms_storage_info-smsreserved";
    /**
     * прежнее значение о количестве зарезервированных смс
     */
    private static final String SMS_STORAGE_SMSRESERVED = "sms_storage_smsreserved";
    /**
     * ключ в котором хранится версия контактов в локальной базе
     */
    private final String SMS_STORAGE_LOCAL_CONTACT_VER = "SMS_STORAGE_LOCAL_CONTACT_VER";
	/**
	 * Хранит множество ID альбомов, которые уже известны пользователю
	 */
	private static final String OVERLOOKED_ALBUM_ID = "OVERLOOKED_ALBUM_ID";

    private Context mContext;
    /**
     * Инстанс класса PreferencesStorage
     */
    private static volatile PreferencesStorage mInstanse;
    /**
     * Экземпляр class'a SharedPreferences, предназначен для работы с настройками приложения
     */
    private SharedPreferences mPreferences;

	/**
	 * Ключ адреса для работы API
	 */
	private final String URL_API = "url-api";

    /**
     * Ключ адреса сервиса коротких ссылок
     */
    private final String URL_SHORTLINK = "url-shortlink";

	/**
	 * Ключ пути для закачки фото
	 */
	private final String URL_PHOTOUPLOAD = "url-photoupload";

	/**
	 * Ключ хоста для закачки фото
	 */
	private final String HOST_PHOTOUPLOAD = "host_photoupload";
    /**
     * Путь к XMPP серверу
     */
    private final String URL_XMPP = "url-xmpp";
    /**
     * Порт  XMPP серверу
     */
    private final String PORT_XMPP = "port_xmpp";

    /**
     * Нужно ли показывать презентацию
     */
    private final String IS_SHOW_PRESENTATION = "is_show_presentation";

    /**
     * Отметка инициализации списка диалогов
     */
    private final String IS_INIT_CONV_LIST = "is_init_conv_list";


    /**
     * Запрет на создание других экземпляров PreferencesStorage
     * @param context Context приложения
     */
    private PreferencesStorage(Context context){
        // The static getPreferences below opens the same file, so both see the same data.
        mPreferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * Метод для получения инстанса PreferenceStorage
     * @param context Context приложения
     * @return Инстанс PreferencesStorage
     */
    public static PreferencesStorage getInstance(Context context){
        // Double-checked creation on a volatile field. Only the first context passed is kept, and
        // later calls ignore their argument.
        if(mInstanse == null)
            synchronized (PreferencesStorage.class){
                if(mInstanse == null)
                    mInstanse = new PreferencesStorage(context);
            }

        return mInstanse;

    }


    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    private static final String IS_REGISTRATION_START = "IS_REGISTRATION_START";

    public void setRegistrationStart(boolean isStart) {
        mPreferences.edit().putBoolean(IS_REGISTRATION_START, isStart).apply();
    }

    public boolean isRegistrationStart() {
        return mPreferences.getBoolean(IS_REGISTRATION_START, false);
    }

    private static final String REGISTRATION_DATE = "registration_date";

    public void setRegistrationDate(long date) {
        mPreferences.edit().putLong(REGISTRATION_DATE, date).apply();
    }

    public long getRegistrationDate() {
        return mPreferences.getLong(REGISTRATION_DATE, 0);
    }

    public boolean isSoundEnabled() {
        return mPreferences.getBoolean(SOUND, true);
    }

    public boolean isVibrationEnabled() {
        return mPreferences.getBoolean(VIBRATION, true);
    }

    public boolean isNotificatonEnabled() {
        return mPreferences.getBoolean(NOTIFICATION, true);
    }

    public boolean isSaveContactEnabled() {
        return mPreferences.getBoolean(SAVE_CONTACT_ON_SERVER, true);
    }

    /**
     * Записывет пароль в файл с настройками
     * @param pasw Пароль
     */
    public void setPassw(String pasw){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SMS_STORAGE_PASSW, pasw);
        editor.commit();
    }
    /**
     * Получает пароль из файла с настройками
     * @return Пароль
     */
    public String getPassw(){
        return mPreferences.getString(SMS_STORAGE_PASSW, "");
    }

    /**
     * Записывет колличество бесплатных сообщений
     * @param count количество
     */
    public void setDayUnlimCount(int count){
        // The value is committed synchronously before observers are notified, so listeners read
        // the new count.
        mPreferences.edit().putInt(DAYUNLIMCOUNT, count).commit();
        // Balance observers are notified on every call, even when the stored count does not
        // change.
        BalanceObserver.getInstance().balanceUpdate();
    }

    /**
     * Получает колличество бесплатных сообщений
     * @return Количество бесплатных сообщений в день
     */
    public int getDayUnlimCount(){
        return mPreferences.getInt(DAYUNLIMCOUNT, 0);
    }

    /**
     * Проводилась ли инциализация списка диалогов
     * @return Проводилась или нет
     */
    public boolean isInitConvList() {
        // True while the conversation list is still to be initialised (the default), until
        // ContentDataProvider.initConversation stores false.
        return mPreferences.getBoolean(IS_INIT_CONV_LIST, true);
    }

    /**
     * Загрузка списка диалогов завершена
     * @param isInit Загружены ли первые диалогов
     */
    public void setInitConvList(boolean isInit) {
        mPreferences.edit().putBoolean(IS_INIT_CONV_LIST, isInit).commit();
    }

    /**
     * Записвает булевское значение по опеределению способа захода
     * @param state true - по паролю, false - по пину
     */
    public void setIsPassw(boolean state) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(SMS_STORAGE_IS_PASSW, state);
        editor.commit();
    }

    /**
     * Вводит ли пользователь номер телефона в данный момент или нет
     * @return Возвращает true - номер телефона вводит пользователь, false - ввод не осуществляется
     */

    public boolean isRequestForInput(){
        return mPreferences.getBoolean(IS_REQUEST_FOR_INPUT, false);
    }

    /**
     * Получает способ входа
     * @return true - по паролю, false - по пину
     */
    public boolean isPassw(){
        return mPreferences.getBoolean(SMS_STORAGE_IS_PASSW, false);
    }

    /**
     * Записывает Auth в файл с настройками
     * @param auth auth
     */
    public void setAuth(String auth){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SMS_STORAGE_AUTH, auth);
        editor.commit();
    }
    /**
     * Получет Auth из файла с настройками
     * @return Auth
     */
    public String getAuth(){
        return mPreferences.getString(SMS_STORAGE_AUTH, "");
    }
    /**
     * Записывает Session в файл с настройками
     * @param session Session
     */
    public void setSession(String session){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SMS_STORAGE_SESSION, session);
        editor.commit();
    }
    /**
     * Получает Session из файла с настройками
     * @return Session
     */
    public String getSession(){
        return mPreferences.getString(SMS_STORAGE_SESSION, "");
    }
    /**
     * Записывает номер телефона  в файл с настойками
     * @param phoneNumber Номер тлефона
     */
    public void setPhoneNumber(String phoneNumber){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SMS_STORAGE_PHONE_NUMBER, phoneNumber);
        editor.commit();
    }
    /**
     * Получает номер телефона из файла с настйками
     * @return Номер телефона
     */
    public String getPhoneNumber(){
        return mPreferences.getString(SMS_STORAGE_PHONE_NUMBER, "");
    }
    /**
     * Записывет в файл настроек пин для бесшовного соединения
     * @param pin Пин
     */
    public void setPin(String pin){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(SMS_STORAGE_PIN, pin);
        editor.commit();
    }
    /**
     * Получает пин для бесшовного соединения из хранилища
     * @return Пин
     */
    public String getPin(){
        return mPreferences.getString(SMS_STORAGE_PIN, "");
    }


    /**
     * Записывает количество сообщений
     * @param smsCount количество затраченных сообщений
     */
    public void setSMSCOUNT(int smsCount){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(SMS_STORAGE_INFO_SMSCOUNT, smsCount);
        editor.commit();
    }
    /**
     * Возвращает количество сообщений
     * @return Количество
     */
    public int getSMSCOUNT(){
        return mPreferences.getInt(SMS_STORAGE_INFO_SMSCOUNT, 0);
    }
    /**
     * Записывает количество зарезервированных сообщений
     * @param smsReserved  количество зарезервированных сообщений
     */
    public void setINFOSMSRESERVED(int smsReserved){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(SMS_STORAGE_INFO_SMSRESERVED, smsReserved);
        editor.commit();
    }
    /**
     * Возвращает количество зарезервированных сообщений
     * @return Количество
     */
    public int getINFOSMSRESERVED(){
        return mPreferences.getInt(SMS_STORAGE_INFO_SMSRESERVED, 0);
    }
    /**
     * Записывает коичество зарезевированных сообщений по состоянию на последний запрос
     * @param smsReserved Зарезервированные сообщения в последний запрос
     */
    public void setSMSRESERVED(int smsReserved){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(SMS_STORAGE_SMSRESERVED, smsReserved);
        editor.commit();
    }
    /**
     * Возвращает соличество зарезервирвоанных сообщений, которые были предыдущим запросом
     * @return Количество
     */
    public int getSMSRESERVED(){
        return mPreferences.getInt(SMS_STORAGE_SMSRESERVED, 0);
    }


    public void setLocalContactVersion(int ver) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(SMS_STORAGE_LOCAL_CONTACT_VER, ver);
        editor.commit();
    }

    public int getLocalContactVersion() {
        return mPreferences.getInt(SMS_STORAGE_LOCAL_CONTACT_VER, 0);
    }

    public void setContactVersion(long ver) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(CONTACT_VERSION, ver);
        editor.commit();
    }

    public long getContactVersion() {
        return mPreferences.getLong(CONTACT_VERSION, 0);
    }

    public void setFirstStart(boolean first){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(FIRST_START, first);
        editor.commit();
    }

    public boolean isFirstStart(){
        // Returns true until setFirstStart(false) is stored.
        return mPreferences.getBoolean(FIRST_START, true);
    }

	/**
	 * Сохраняет в файле настроек данные
	 * @param albumID ID Альбома, о котором уже давно известно пользователю
	 */
	private void setOverlookedAlbum(String albumID){
		// The set is copied before adding because the instance returned by getStringSet must not
		// be modified. Committing the same object back may not be detected as a change.
		Set<String> ids = mPreferences.getStringSet(OVERLOOKED_ALBUM_ID, null);
		if (ids == null){
			ids = new HashSet<String>();
		} else {
			// the set returned by SharedPreferences must not be modified in place
			ids = new HashSet<String>(ids);
		}
		if (!ids.contains(albumID)){
			ids.add(albumID);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putStringSet(OVERLOOKED_ALBUM_ID, ids);
			editor.commit();
		}

	}

	/**
	 * Проверяет, встречался ли уже альбом.
	 * Если встречается первый раз, то об этом сохраняется информация в настройки, для последующих запусков
	 * @param albumID ID Альбома
	 * @return true - если альбом уже встречался
	 */
	public boolean isOverlookedAlbum(String albumID){
		boolean overlooked;
		Set<String> ids = mPreferences.getStringSet(OVERLOOKED_ALBUM_ID, null);
		// A first check also records the album, so the same albumID returns false once and true on
		// every later call. A null albumID is stored like any other value.
		if (ids != null && ids.contains(albumID)){
			overlooked = true;
		}
		else {
			overlooked = false;
			setOverlookedAlbum(albumID);
		}
		return overlooked;
	}

	/**
	 * Сохраняет предпочтительно URL для работы API
	 * @param url адрес
	 */
	public void setUrlAPI(String url){
		mPreferences.edit().putString(URL_API, url).commit();
	}

	/**
	 * Возвращает адрес для работы API (в конце адреса символ /)
	 * <p>Если адрес не сохранён, то возвращает адрес по умолчанию</p>
	 * @return Относительный путь к ресурсу
	 */
	public String getUrlAPI(){
		// The stored value is expected to end with "/", like this default.
		return mPreferences.getString(URL_API, "https://api.sender-service.example/");
	}

	/**
	 * Предварительно вытаскивает домен
	 * Сохраняет предпочтительно URL для загрузки фото
	 * @param url адрес
	 */
	public void setUrlPhotoUpload(String url){
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(URL_PHOTOUPLOAD, url);
		try {
			// The host is stored only when the url parses. On a malformed url the full url is
			// still saved but HOST_PHOTOUPLOAD keeps its previous value, so the two keys can
			// disagree.
			String host = new URL(url).getHost();
			editor.putString(HOST_PHOTOUPLOAD, host);
		}
		catch (Exception ex){}
		editor.commit();
	}

	/**
	 * Возвращает хост для закачки фото
	 * @return Хост
	 */
	public String getHostPhotoUpload(){
		return mPreferences.getString(HOST_PHOTOUPLOAD, null);
	}

	/**
	 * Возвращает путь для закачки фото
	 * @return Путь к ресурсу
	 */
	public String getUrlPhotoUpload(){
		return mPreferences.getString(URL_PHOTOUPLOAD, null);
	}

    /**
     * Записывает путь к XMPP серверу
     * @param url Путь
     */
    public void setUrlXMPP(String url){
        SharedPreferences.Editor editor = mPreferences.edit();
        try {
            String xmpp = url.split("://")[1].split(":")[0];
            editor.putString(URL_XMPP, xmpp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Splitting the whole url on ":" gives ["xmpp", "//host", "5222"], so index 2 holds
            // the port. Without an explicit port the index is out of range, PORT_XMPP is not
            // written and getPortXMPP keeps returning 5222. A non-numeric port also leaves it
            // unchanged.
            String portString[] = url.split(":");
            editor.putInt(PORT_XMPP, Integer.valueOf(portString[2]));
        }catch (Exception e){
            e.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Возвращает путь к XMPP серверу
     * @return Путь к XMPP серверу
     */
    public String getUrlXMPP(){
        return mPreferences.getString(URL_XMPP, null);
    }

    /**
     * Порт XMPP сервера
     * @return Порт
     */
    public int getPortXMPP() {
        // 5222 is the default returned when no port has been stored.
        return mPreferences.getInt(PORT_XMPP, 5222);
    }

    /**
     * Записывает адрес сервиса коротких ссылок
     * @param url Путь
     */
    public void setUrlShortlink(String url){
        mPreferences.edit().putString(URL_SHORTLINK, url).commit();
    }

    /**
     * Возвращает адрес сервиса коротких ссылок
     * @return Адрес сервиса коротких ссылок
     */
    public String getUrlShortlink(){
        return mPreferences.getString(URL_SHORTLINK, null);
    }

    public boolean isShowPresentation() {
        // This is a read-once flag. The first call returns true and clears it, so every later call
        // returns false; calling it only to look at the value consumes it.
        boolean is = mPreferences.getBoolean(IS_SHOW_PRESENTATION, true);

        if (is) {
            mPreferences.edit().putBoolean(IS_SHOW_PRESENTATION, false).commit();
        }

        return is;
    }

    public Set<String> getNotVerifiedSKU() {
        Set<String> SKUSet;

        // From API 11 the set is stored natively. Below that it is kept as a JSON array string
        // under the same key, so both branches of add and remove must write in the same format
        // that this method reads.
        if (Build.VERSION.SDK_INT >= 11) {
            SKUSet =  mPreferences.getStringSet(NOT_VERIFIED_SKU, null);
            // the set returned by SharedPreferences must not be modified in place
            if (SKUSet != null)
                SKUSet = new HashSet<String>(SKUSet);
        }
        else {
            String set = mPreferences.getString(NOT_VERIFIED_SKU, null);
            if (set == null)
                SKUSet = null;
            else {
                try {
                    SKUSet= new HashSet<String>();
                    JSONArray jsonArray = new JSONArray(set);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SKUSet.add(jsonArray.getString(i));
                    }
                } catch (JSONException e) {
                    // An unparseable JSON string is reported as no set at all. The next addSKU
                    // then starts from an empty set and overwrites the stored value.
                    SKUSet = null;
                }
            }
        }

        return SKUSet;
    }

    public void addSKU(String sku) {
        // getNotVerifiedSKU returns a new set on every path, so changing it here does not alter
        // the instance held by SharedPreferences.
        Set<String> SKUs = getNotVerifiedSKU();

        if (SKUs == null)
            SKUs = new HashSet<String>();

        if (!SKUs.contains(sku)) {
            SKUs.add(sku);

            SharedPreferences.Editor edit = mPreferences.edit();
            if (Build.VERSION.SDK_INT >= 11)
                edit.putStringSet(NOT_VERIFIED_SKU, SKUs);
            else {
                JSONArray array = new JSONArray();

                for (String sk : SKUs)
                    array.put(sk);

                edit.putString(NOT_VERIFIED_SKU, array.toString());
            }
            // apply writes asynchronously, and a read in the same process still sees the new set
            // straight away.
            edit.apply();
        }
    }

    public void removeSKU(String sku) {
        Set<String> SKUs = getNotVerifiedSKU();

        // Nothing is stored, so there is nothing to remove and no write takes place.
        if (SKUs == null)
            return;
        if (SKUs.contains(sku)) {
            SKUs.remove(sku);

            SharedPreferences.Editor edit = mPreferences.edit();
            if (Build.VERSION.SDK_INT >= 11)
                edit.putStringSet(NOT_VERIFIED_SKU, SKUs);
            else {
                JSONArray array = new JSONArray();

                for (String sk : SKUs)
                    array.put(sk);

                edit.putString(NOT_VERIFIED_SKU, array.toString());
            }
            edit.apply();
        }
    }

    public boolean isDeliveredNotification() {
        return mPreferences.getBoolean(DELIVERED_NOTIFICATION, false);
    }

    public boolean isDeliveredNotificationSound() {
        return mPreferences.getBoolean(DELIVERED_NOTIFICATION_SOUND, false);
    }

    public boolean isDeliveredNotificationVibration() {
        return mPreferences.getBoolean(DELIVERED_NOTIFICATION_VIBRATION, false);
    }

    /**
     * Сохраняет выбранную тему
     * @param theme Выбранная темы
     */
    public void setDefaultTheme(Theme theme) {
        SharedPreferences.Editor edit = mPreferences.edit();
        edit.putInt(DEFAULT_THEME, theme.ordinal());
        // The night theme is saved as the default but never as the last used theme, so
        // getLastUseTheme always returns a non-night theme, or main when nothing has been stored.
        if (!theme.equals(Theme.night))
            edit.putInt(LAST_USE_THEME, theme.ordinal());
        edit.apply();
    }

    /**
     * Возвращает сохраненнуюю тему
     * @return Тема
     */
    public Theme getDefaultTheme() {
        // The theme is stored by ordinal, so reordering or inserting constants in Theme changes
        // which theme a saved value maps to. An ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        return Theme.values()[mPreferences.getInt(DEFAULT_THEME, 0)];
    }

    public Theme getLastUseTheme() {
        return Theme.values()[mPreferences.getInt(LAST_USE_THEME, 0)];
    }

    /**
     * Each theme pairs a style with its transparent variant. Constant order matters because the
     * ordinal is what gets persisted.
     */
    public enum Theme {
        main(R.style.Theme_Main, R.style.Theme_Main_Transparent),
        red(R.style.Theme_Red, R.style.Theme_Red_Transparent),
        green(R.style.Theme_Green, R.style.Theme_Green_Transparent),
        blue(R.style.Theme_Blue, R.style.Theme_Blue_Transparent),
        gray(R.style.Theme_Gray, R.style.Theme_Gray_Transparent),
        night(R.style.Theme_Night, R.style.Theme_Night_Transparent);

        private int themeID;
        private int transparentThemeID;
        Theme(int resID, int transparentThemeID) {
            themeID = resID;
            this.transparentThemeID = transparentThemeID;
        }
        public int getTheme() {
            return themeID;
        }
        public int getTransparentThemeID() {
            return transparentThemeID;
        }
    }

    public void setDraftRecipient(String recipient) {
        mPreferences.edit().putString(DRAFT_RECIPIENTS, recipient).apply();
    }
    public void setDraftMessage(String message) {
        mPreferences.edit().putString(DRAFT_MESSAGE, message).apply();
    }
    public String getDraftRecipients() {
        return mPreferences.getString(DRAFT_RECIPIENTS, null);
    }
    public String getDraftMessage() {
        return mPreferences.getString(DRAFT_MESSAGE, null);
    }

    public boolean isReinitalisation() {
        // Reading the flag also sets it, so only the very first call returns false.
        boolean isreinititalisaion = mPreferences.getBoolean(IS_REINITIALISATION, false);
        if (!isreinititalisaion)
            mPreferences.edit().putBoolean(IS_REINITIALISATION, true).apply();

        return isreinititalisaion;
    }

    public void setUserAllowsBackup(boolean isAllows) {
        // The value is stored as the string "true" or "false", not as a boolean. GetSettings
        // writes server values into this same key with putString, so both sides must stay strings.
        mPreferences.edit().putString(IS_USER_ALLOWS_BACKUP, String.valueOf(isAllows)).apply();

        HashMap<String, String> setting = new HashMap<String, String>();
        setting.put(IS_USER_ALLOWS_BACKUP, String.valueOf(isAllows));
        // The change is pushed to the server asynchronously with no callback. The local value is
        // already saved whether or not the request succeeds.
        SetSettings setSettings = new SetSettings(mContext, setting, null);
        setSettings.execute();
    }

    /**
     * Определяет, разрешил ли пользователь резервное копирование контактных данных
     * @return Резрешил или не разрешил
     */
    public boolean isUserAllowsBackup() {
        // A missing value or any string other than "true" (ignoring case) gives false.
        String isAllowStr = mPreferences.getString(IS_USER_ALLOWS_BACKUP, "false");
        return Boolean.parseBoolean(isAllowStr);
    }

    private static final String isSendToShortNumberDefault = "isSendToShortNumberDefault";
    private static final String sendToShortNumberDate = "sendToShortNumberDate";

    /**
     * Установлена ли возможность отправки на короткие номера на постояннной основе или только единоразово
     * @return Установлена или нет
     */
    public boolean isSendToShortNumberDefault() {
        return mPreferences.getBoolean(isSendToShortNumberDefault, false);
    }

    /**
     * Установить возможность отправки сообщения на короткие номера
     * @param isDefault Если true, то постоянная основа.
     */
    public void setSendToShortNumberDefault(boolean isDefault) {
        mPreferences.edit().putBoolean(isSendToShortNumberDefault, isDefault).apply();
    }

    /**
     * Установить дату текущую дата
     */
    public void setSendToShortNumberDate() {
        mPreferences.edit().putLong(sendToShortNumberDate, System.currentTimeMillis()).apply();
    }

    /**
     * Прошло ли сутки с последней установки
     * @return Пыли сутки или нет
     */
    public boolean isDayLeft() {
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86 400 000. All factors are int, but the
        // product fits in int, so no overflow occurs before widening to long.
        long day = 24 * 60 * 60  * 1000;
        long currentDate = System.currentTimeMillis();
        // When no date is stored the default is the current time, so dif is 0 and the call is
        // treated as a first use rather than as a recent one.
        long dif = currentDate - mPreferences.getLong(sendToShortNumberDate, currentDate);


        // A stored date equal to the current time gives 0 and counts as elapsed, so a missing date
        // (which defaults to now) also returns true. Otherwise more than 86 400 000 ms must have
        // passed; exactly one day returns false.
        return dif == 0 || dif > day;
    }

    public void getSettings(Context context, OnSettingsOperationComplete onSettingsOperationComplete) {
        GetSettings getSettings = new GetSettings(onSettingsOperationComplete);
        getSettings.execute(context);
    }

    private class GetSettings extends AsyncTask<Context, Void, Void> {
        private OnSettingsOperationComplete mComplete;
        public GetSettings(OnSettingsOperationComplete onSettingsOperationComplete) {
            mComplete = onSettingsOperationComplete;
        }

        @Override
        protected Void doInBackground(Context... params) {
            // The context is passed to execute rather than taken from the instance, so the caller
            // decides which context the request runs with.
            Context context = params[0];
            JSONObject object = new JSONObject();
            try {
                object.put("action", "userinfo.get");
                object.put("phonenumber", getPhoneNumber());
                object.put("auth", getAuth());
                JSONArray fields = new JSONArray();
                for (int i = 0; i < settingTags.length; i++) {
                    fields.put(settingTags[i]);
                }
                object.put("fields", fields);
            } catch (JSONException e) {
                ConstsManager.debug(DEBUG, "GetSettings " + e.getLocalizedMessage());
                return null;
            }

            ResponseBean responseBean = RequestThread.getResponse(context, object.toString(), new UserinfoGetParser());
            // Local settings change only when the response has no errors and carries a non-empty
            // settings map. Otherwise the stored values stay as they are, but the callback still
            // fires.
            if (responseBean.getErrors() == null) {
                HashMap<String, String> settings = responseBean.getSettings();
                if ((settings != null) && (!settings.isEmpty())) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    for (int i = 0; i < settingTags.length; i++) {
                        String key = settingTags[i];
                        // Every key in settingTags is written. A key the server left out is stored
                        // as null, which removes it, so isUserAllowsBackup falls back to false.
                        editor.putString(key, settings.get(key));
                    }
                    editor.commit();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, and it also runs after an early return from
            // the JSON-building step.
            if (mComplete != null) {
                mComplete.onComplete();
            }
        }
    }

    private class SetSettings extends AsyncTask<Void, Void, Void> {

        private Context mContext;
        private HashMap<String, String> settings;
        private OnSettingsOperationComplete mComplete;

        public SetSettings(Context context, HashMap<String, String> settings, OnSettingsOperationComplete onSettingsOperationComplete) {
            mContext = context;
            this.settings = settings;
            mComplete = onSettingsOperationComplete;
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", "userinfo.set");
                object.put("phonenumber", getPhoneNumber());
                object.put("auth", getAuth());
                JSONObject fields = new JSONObject();
                for(String key: settings.keySet()) {
                    fields.put(key, settings.get(key));
                }
                object.put("fields", fields);
            } catch (JSONException e) {
                ConstsManager.debug(DEBUG, "GetSettings " + e.getLocalizedMessage());
                return null;
            }

            RequestThread.getResponse(mContext, object.toString(), null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mComplete != null) {
                mComplete.onComplete();
            }
        }
    }

    public interface OnSettingsOperationComplete {
        void onComplete();
    }
}
