/*
 * Robolectric tests for OdemeOnayActivity that seed a kayitlar table in the app's odemeler
 * database and point the odeme_url preference at a local OdemeSunucusu. Each test then launches
 * the activity, optionally waits for a condition, and checks four things: how many rows still have
 * durum '0', which form fields reached the server, the latest toast, and which activity was
 * started next. Rows with durum '1' serve as already-handled records that must not be sent.
 */
package com.braradex.speedracercat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import odeme.OdemeSunucusu;

@RunWith(RobolectricTestRunner.class)
public class OdemeOnayActivityTest {

    private final Application uygulama = RuntimeEnvironment.getApplication();
    /**
     * Opened on the same application context the activity uses, so rows inserted here are the ones
     * the activity reads and updates.
     */
    private final SQLiteDatabase mydb = uygulama.openOrCreateDatabase("odemeler", Context.MODE_PRIVATE, null);
    private OdemeSunucusu sunucu;

    @Before
    public void sunucuyuBaslat() throws Exception {
        // Port 0 lets the OS pick a free port, and adres() reports the real one; commit() writes
        // synchronously, so the URL is stored before the activity starts.
        sunucu = new OdemeSunucusu(0);
        PreferenceManager.getDefaultSharedPreferences(uygulama).edit().putString("odeme_url", sunucu.adres()).commit();
    }

    @After
    public void sunucuyuDurdur() {
        sunucu.durdur();
    }

    private void kayitEkle(String kadi, String durum) {
        // Only id is typed, and IF NOT EXISTS lets every kayitEkle call in a test run this safely.
        mydb.execSQL("CREATE TABLE IF NOT EXISTS kayitlar (id INTEGER PRIMARY KEY, kadi, email, telefon, productId, transactionDetails, cihaz_id, durum)");
        mydb.execSQL("INSERT INTO kayitlar (kadi, email, telefon, productId, transactionDetails, cihaz_id, durum) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{kadi, kadi + "@posta", "555", "urun", "detay", "cihaz", durum});
    }

    private long bekleyen() {
        // Counts rows whose durum equals the text '0', which matches the value kayitEkle binds for
        // pending rows.
        return DatabaseUtils.queryNumEntries(mydb, "kayitlar", "durum = '0'");
    }

    /**
     * Polls the condition every 10 ms for at most 500 rounds (about 5 s) after setup() has run
     * create, start and resume. It then drains the main looper so queued toasts and activity
     * starts take effect before the assertions.
     */
    private OdemeOnayActivity baslat(BooleanSupplier bekle) throws InterruptedException {
        OdemeOnayActivity activity = Robolectric.buildActivity(OdemeOnayActivity.class).setup().get();
        for (int i = 0; i < 500 && !bekle.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void bekleyenOdemelerGonderilir() throws Exception {
        kayitEkle("ali", "0");
        kayitEkle("ayse", "0");
        kayitEkle("veli", "1");
        OdemeOnayActivity activity = baslat(() -> {
            // Idling on every poll lets work posted back to the main thread, such as row updates,
            // run while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            return bekleyen() == 0;
        });

        assertEquals(0, bekleyen());
        assertEquals(Set.of("ali", "ayse"), sunucu.kayitlar.stream().map(kayit -> kayit.get("kadi")).collect(Collectors.toSet()));
        // Map equality needs exactly these keys, so the posted form must hold ley, lom and asd,
        // each with its own name as value, besides the row's columns.
        assertTrue(sunucu.kayitlar.contains(Map.of("kadi", "ali", "ley", "ley", "lom", "lom", "asd", "asd", "email", "ali@posta",
                "telefon", "555", "productId", "urun", "transactionDetails", "detay", "cihaz_id", "cihaz")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.avi).getVisibility());
        assertEquals("Ödemeler işlenmeye devam ediyor. Lütfen yönlendirilene kadar bekleyiniz.", ShadowToast.getTextOfLatestToast());
        assertEquals(GirisActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void basarisizIstekKaydiBekletir() throws Exception {
        // Stopping the server before launch makes the request fail, so the row is expected to keep
        // durum '0'.
        sunucu.durdur();
        kayitEkle("ali", "0");
        // Returns as soon as the main looper has queued work, or after the 5 s limit.
        baslat(() -> !shadowOf(Looper.getMainLooper()).isIdle());

        assertEquals(1, bekleyen());
    }

    @Test
    public void bekleyenKayitYoksaGirisAcilir() throws Exception {
        // The condition is already met, so there is no wait: with no rows, the outcome comes
        // straight from startup.
        OdemeOnayActivity activity = baslat(() -> true);

        assertEquals("Tüm kayıtlar başarı ile işlenmiştir. Bekleyen kayıt bulunmamaktadır.", ShadowToast.getTextOfLatestToast());
        assertEquals(GirisActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void internetYoksaHicbirSeyGonderilmez() throws Exception {
        // A null active network makes the device look offline, so the activity should finish
        // without sending anything or starting GirisActivity.
        shadowOf((ConnectivityManager) uygulama.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OdemeOnayActivity activity = baslat(() -> true);

        assertEquals("Lütfen internet bağlantınızı kontrol ediniz.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
