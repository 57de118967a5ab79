/*
 * Global's public helpers that the screens rest on answer as their comments say.
 */
package com.miravex.infocamp;

import com.miravex.infocamp.fragment.FragmentBase;
import com.miravex.infocamp.fragment.Requests;
import com.miravex.infocamp.utils.Global;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * Runs under Robolectric so that App.toggleLanguage gets a real Application.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
    @Test
    public void formatsKeepTheirFormWhateverTheLanguage() {
        assertEquals("02e74f10e0327ad868d138f2b4fdd6f0", Global.getMD5("27"));
        // An empty country code falls back to a default code, while a given one is used as is; a
        // null number gives an empty string.
        assertEquals("+9733333", Global.beautifyMobile("", "3333"));
        assertEquals("+447700", Global.beautifyMobile("44", "7700"));
        assertEquals("", Global.beautifyMobile("44", null));
        // An unparseable date yields null instead of throwing.
        assertNull(Global.parseDate("5th of March", "dd-MM-yyyy"));
        assertEquals("2024/03/05", Global.formatDate("05-03-2024", "dd-MM-yyyy", "yyyy/MM/dd"));
        // setDefault changes the locale for the whole JVM, so the previous one is restored in
        // finally for the tests that run after this one.
        Locale before = Locale.getDefault();
        String[] titles = {"الرحلات", "Trips"};
        // getTitle picks index 1 for English and index 0 once the language is Arabic.
        assertEquals("Trips", Global.getTitle(titles));
        try {
            App.toggleLanguage(RuntimeEnvironment.getApplication(), "ar");
            // Money always shows three decimals after the code, so 12.5 becomes 12.500.
            assertEquals("BHD 12.500", Global.formatMoney(12.5f));
            assertEquals("m_title_ar", Global.getTitleKey("m_title"));
            assertEquals("الرحلات", Global.getTitle(titles));
            Locale.setDefault(Locale.US);
            // Epoch second "0", formatted with US month and AM/PM names.
            assertEquals("01 Jan 70, 03:00 AM", Global.getDateFromTimeStamp("0"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void pushDataAndScreensByName() throws Exception {
        // A data field that is not a JSON object gives null; a missing m_data becomes an empty
        // string.
        assertNull(Global.parseJsonData(new JSONObject("{\"data\":\"x\"}")));
        Map<String, Object> push = Global.parseJsonData(new JSONObject("{\"data\":{\"m_viewController\":\"ChatViewController\"}}"));
        assertEquals("ChatViewController", push.get("m_viewController"));
        assertEquals("", push.get("m_data"));

        FragmentBase.setData(null);
        Map<String, Object> item = new HashMap<>();
        item.put("m_viewController", "NoSuchViewController");
        item.put("m_title_en", "Receipts");
        item.put("m_data", "{\"type\":\"receipts\"}");
        item.put("file_id", "55");
        // An unknown screen name gives null and leaves FragmentBase's data as it was.
        assertNull(Global.getFragment(item));
        assertNull(FragmentBase.getData());
        // The screen name is matched ignoring case. m_data is parsed into the shared data, and
        // file_id is copied there as fileId.
        item.put("m_viewController", "requestsviewcontroller");
        assertTrue(Global.getFragment(item) instanceof Requests);
        assertEquals("receipts", FragmentBase.getData().get("type"));
        assertEquals("55", FragmentBase.getData().get("fileId"));
    }
}
