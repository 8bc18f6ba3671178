package ru.garvetor.mysender.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import ru.garvetor.mysender.beans.ResponseBean;
import ru.garvetor.mysender.enums.Errors;
import ru.garvetor.mysender.enums.ResponseStatus;

/** The rules every API answer goes through. */
@RunWith(RobolectricTestRunner.class)
public class ResponseValidatorTest {

    /**
     * Each answer gets a fresh validator over the Robolectric application.
     */
    private ResponseBean parse(String answer) {
        return new ResponseValidator(RuntimeEnvironment.getApplication()).parseJSON(answer);
    }

    @Test
    public void authAnswerStoresTheServerUrlsOnlyWhenAllAreThere() {
        ResponseBean ok = parse("{\"status\":\"ok\",\"session\":\"s1\",\"url-api\":\"http://127.0.0.1:1/api/\","
                + "\"url-photoupload\":\"http://127.0.0.1:1/upload\",\"url-shortlink\":\"http://127.0.0.1:1/s/\","
                + "\"url-xmpp\":\"xmpp://localhost:5223\",\"info-smscount\":7,\"info-dayunlimcount\":2}");
        PreferencesStorage prefs = PreferencesStorage.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(ResponseStatus.ok, ok.getStatus());
        assertEquals("localhost", prefs.getUrlXMPP());
        assertEquals(5223, prefs.getPortXMPP());
        assertEquals("127.0.0.1", prefs.getHostPhotoUpload());
        assertEquals(7, prefs.getSMSCOUNT());
        assertEquals(2, prefs.getDayUnlimCount());

        // With only url-api given, an ok answer comes back as unknown; an unlisted status does
        // too.
        assertEquals(ResponseStatus.unknown, parse("{\"status\":\"ok\",\"url-api\":\"http://127.0.0.1:1/api/\"}").getStatus());
        assertEquals(ResponseStatus.unknown, parse("{\"status\":\"no_such_status\"}").getStatus());
    }

    @Test
    public void httpsIsAcceptedForTheServersOfTheAuthAnswer() {
        parse("{\"status\":\"ok\",\"url-api\":\"https://api.sender.example/api/\","
                + "\"url-photoupload\":\"https://upload.sender.example/upload\",\"url-shortlink\":\"https://s.sender.example/\","
                + "\"url-xmpp\":\"xmpp://xmpp.sender.example:5222\"}");
        // The default verifier is read only after this constructor runs, once the answer's hosts
        // are stored.
        new ConnectionManager(RuntimeEnvironment.getApplication());
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        for (String host : new String[]{"api.sender.example", "upload.sender.example", "s.sender.example", "xmpp.sender.example"}) {
            // A null session is passed, so each verdict comes from the host name alone.
            assertTrue(host, verifier.verify(host, null));
        }
        // A host not named in the auth answer is refused.
        assertFalse(verifier.verify("other.example", null));
    }

    @Test
    public void errorsAndMalformedAnswers() {
        // Known codes map to their enum; an unlisted code becomes Errors.unknown in the same
        // place.
        assertEquals(Arrays.asList(Errors.pin_invalid, Errors.unknown),
                parse("{\"status\":\"error\",\"errors\":[\"pin_invalid\",\"no_such_error\"]}").getErrors());
        // Empty or non-JSON text gives one unknown error instead of an exception.
        assertEquals(Arrays.asList(Errors.unknown), parse("").getErrors());
        assertEquals(Arrays.asList(Errors.unknown), parse("not json").getErrors());
    }

    @Test
    public void arrayAnswerIsReadItemByItem() {
        ResponseBean bean = parse("[{\"status\":\"deleted\",\"id\":5},{\"status\":\"error\",\"errors\":[\"photo_notfound\"]}]");
        // An item's errors stay on that item; the outer bean's errors are null.
        assertNull(bean.getErrors());
        assertEquals(5, bean.getResponseData().get(0).getId());
        assertEquals(Arrays.asList(Errors.photo_notfound), bean.getResponseData().get(1).getErrors());
    }
}
