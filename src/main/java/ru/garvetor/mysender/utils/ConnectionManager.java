package ru.garvetor.mysender.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.garvetor.mysender.exceptions.AbortUploadException;

/**
 * Класс осуществляет все необходимое для взаимообмена данными с сервером
 */

public class ConnectionManager {

    /**
     * Upper bound on upload requests for one portion; each 400 response uses one.
     */
    private final int attemptCount = 5;
    private Context mContext;

    /**
     * Each new instance reinstalls the process-wide default hostname verifier and socket factory
     * for every HttpsURLConnection.
     */
    public ConnectionManager(Context context) {
	    ConnectionManager.trustAllHosts(context);
	    mContext = context;
    }

    private String getUrlAPI() {
        return PreferencesStorage.getInstance(mContext).getUrlAPI();
    }

    private String getUrlUpload() {
        return PreferencesStorage.getInstance(mContext).getUrlPhotoUpload();
    }

    /**
     * Отсылает данные на сервер используя Apache API, в качестве результата возвращает
     * ответ сервера
     *
     * @param data - принимаемые данные
     * @return - ответ на запрос
     */
    public String sendDataApache(final String data) {

        // Returned unchanged when anything fails, so callers get "" rather than null.
        String result = "";

        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost();
            httpPost.addHeader("Content-Type", "application/json");
            httpPost.setURI(URI.create(getUrlAPI()));
            StringEntity se = new StringEntity(data, "UTF-8");
            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpclient.execute(httpPost).getEntity()
                    .getContent()));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = sb.toString();
        } catch (Exception ex) {
            ex.getMessage();
        }
        return result;
    }

    /**
     * Отсылает json данные на сервер, в качестве результата возвращает
     * ответ сервера
     *
     * @param data данные для отправки
     * @return ответ сервера
     */
    public String sendData(final String data) {
        // Holds the body with line breaks dropped, since readLine strips them; it stays "" on any
        // exception, including a null connection.
        StringBuilder sb = new StringBuilder();
        HttpURLConnection httppost = null;
        try {
            ConstsManager.debug("ConnectionManager", "REQUEST URL: " + getUrlAPI());
            ConstsManager.debug("ConnectionManager", "REQUEST QUERY: " + data);
            httppost = getHttpsURLConnection(getUrlAPI());
            httppost.setDoOutput(true);
            httppost.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httppost.setConnectTimeout(180000);
            OutputStreamWriter out = new OutputStreamWriter(httppost.getOutputStream());
            out.write(data);
            out.close();

            // An accepted 302 is stored as the new API URL, so later calls go there directly, and
            // the request is repeated. A refused 302 falls through and returns "".
            if (httppost.getResponseCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                //если 302, меняем урл и повторяем
                String newUrl = httppost.getHeaderField("location");
                if (isAcceptableRedirect(getUrlAPI(), newUrl)) {
                    PreferencesStorage.getInstance(mContext).setUrlAPI(newUrl);
                    return sendData(data);
                }
            } else {
                //если все хорошо парсим результат
                BufferedReader reader = new BufferedReader(new InputStreamReader(httppost.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
            }
        } catch (Exception e) {
            ConstsManager.debug("ConnectionManager", "sendData " + e.toString() + e.getMessage());
        } finally {
            if (httppost != null)
                httppost.disconnect();
        }
        ConstsManager.debug("ConnectionManager", "RESPONCE :" + sb.toString());
        return sb.toString();
    }

    /**
     * Метод отправки данных на сервер в виде бинарных данных
     *
     * @param data      - данные для отправки
     * @param filename  - имя файла для отправки
     * @param sessionID - идентификатор сессии загрузки
     * @param range     - диапазон передаваемой порции в байтах
     * @return - результат выполнения
     * @throws AbortUploadException - если не получилось отправить картинку
     */
    public String sendData(byte[] data, String filename, String sessionID, String range)
            throws AbortUploadException {
        return sendData(data, filename, sessionID, range, attemptCount);
    }

    // attempt - сколько попыток отправки осталось
    private String sendData(byte[] data, String filename, String sessionID, String range, int attempt)
            throws AbortUploadException {

        StringBuilder sb = new StringBuilder();
        HttpURLConnection httppost = null;
        try {
            ConstsManager.debug("ConnectionManager", "REQUEST URL:" + getUrlUpload());

            httppost = getHttpsURLConnection(getUrlUpload());
            //Включаем входную память
            httppost.setDoInput(true);
            //Включаем выходную память
            httppost.setDoOutput(true);

            //(обязательно) Метод запроса
            httppost.setRequestMethod("POST");
            // Content-Length must equal the number of bytes written below, which is the whole
            // array.
            String length = String.valueOf(data.length);

            //(обязательно)
            httppost.setRequestProperty("Content-Type", "image/jpeg");
            //(обязательно)
            httppost.setRequestProperty("Host", PreferencesStorage.getInstance(mContext).getHostPhotoUpload());
            //(обязательно) Длина данных в байтах
            httppost.setRequestProperty("Content-Length", length);
            //(обязательно) Название файла
            httppost.setRequestProperty("Content-Disposition", "attachment; name=\"file\"; " +
                    "filename=" +
                    "\""
                    + filename + "\"");
            //(обязательно) Текущая порция в байтах
            httppost.setRequestProperty("X-Content-Range", "bytes " + range);

            //(обязательно) идентификатор сессии
            httppost.setRequestProperty("Session-ID", sessionID);

            //Выводим если все предыдущее ок
            DataOutputStream dos = new DataOutputStream(httppost.getOutputStream());
            dos.write(data);
            dos.flush();

            // getResponseCode completes the request, so every header must be set before the body
            // is written.
            final int responseCode = httppost.getResponseCode();
            switch (responseCode) {
                case HttpStatus.SC_OK:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httppost.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    break;
                case HttpStatus.SC_BAD_REQUEST:
                    //если ошибка отправки
                    attempt--;
                    if (attempt <= 0)
                        throw new AbortUploadException();
                    else
                        return sendData(data, filename, sessionID, range, attempt);
            }

            //закрываем поток
            dos.close();
        } catch (IOException e) {
            ConstsManager.debug("ConnectionManager", "sendData " + e.toString() + e.getMessage());
            throw new AbortUploadException();
        } finally {
            if (httppost != null)
                httppost.disconnect();
        }
        ConstsManager.debug("ConnectionManager", "RESPONCE :" + sb.toString());
        return sb.toString();

    }

    /**
     * Проверяет, что новый адрес задан полностью и не переходит с https на http
     */
    private static boolean isAcceptableRedirect(String currentUrl, String newUrl) {
        try {
            String newProtocol = new URL(newUrl).getProtocol();
            if ("https".equalsIgnoreCase(newProtocol))
                return true;
            return "http".equalsIgnoreCase(newProtocol)
                    && !"https".equalsIgnoreCase(new URL(currentUrl).getProtocol());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Возвращает соединение с сервером
     *
     * @param surl адресс сервера в виде строки
     * @return соединение или null при ошибке
     */
    private HttpURLConnection getHttpsURLConnection(String surl) {
        HttpURLConnection http = null;
        try {
            final URL url = new URL(surl);
            final String protocol = url.getProtocol();
            if (protocol.toLowerCase().equals("https"))
                http = (HttpsURLConnection) url.openConnection();
            else
                http = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            ConstsManager.debug("ConnectionManager", "getHttpsURLConnection " + e.toString() + e.getMessage());
        }
        return http;
    }

    /**
     * Устанавливает проверку имени хоста и SSL-контекст по умолчанию
     */
    private static void trustAllHosts(final Context context) {
        try {
            // Accept only hosts known from the settings
            HostnameVerifier verify = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    PreferencesStorage ps = PreferencesStorage.getInstance(context);
                    // Compares hosts: the API and short-link settings are full addresses; upload and XMPP are also kept as bare hosts
                    String shortlink = ps.getUrlShortlink();
                    if (hostname.equalsIgnoreCase(Uri.parse(ps.getUrlAPI()).getHost()) || hostname.equalsIgnoreCase(ps.getHostPhotoUpload())
                            || (shortlink != null && hostname.equalsIgnoreCase(Uri.parse(shortlink).getHost())) || hostname.equalsIgnoreCase(ps.getUrlXMPP()))
                        return true;
                    return false;
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(verify);

            // SSL Context with the platform's certificate validation
            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            Log.e("ConnectionManager", "trustAllHosts " + e.toString() + e.getMessage());
        }
    }

}
