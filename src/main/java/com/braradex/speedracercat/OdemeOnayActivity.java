/*
 * Sends each locally stored record whose durum is '0' to a server as a form POST, and marks it '1'
 * once the server answers. onCreate first checks connectivity with internetErisimi and closes the
 * screen if offline. Otherwise it shows the loading indicator, makes sure the kayitlar table
 * exists, reads the target URL from default shared preferences and queues one Volley request per
 * pending row. The success listener updates that row by id through the database handle kept in
 * mydb. After the last row is queued, or at once when none are pending, GirisActivity is started.
 */
package com.braradex.speedracercat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.HashMap;
import java.util.Map;

public class OdemeOnayActivity extends Activity {

    SQLiteDatabase mydb;
    /**
     * sayi counts rows visited so far and count holds the number of pending rows; when they are
     * equal, the loop is on its last row.
     */
    int sayi, count;

    private AVLoadingIndicatorView avi;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odeme_onay);

        sayi = 0;

        avi = findViewById(R.id.avi);

        // Returning right after finish() keeps onCreate from touching the database or the network
        // while offline.
        if (internetErisimi() == false)
        {
            Toast.makeText(this, "Lütfen internet bağlantınızı kontrol ediniz.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        startAnim();

        mydb = openOrCreateDatabase("odemeler", Context.MODE_PRIVATE, null);
        mydb.execSQL("CREATE TABLE IF NOT EXISTS kayitlar (id INTEGER PRIMARY KEY, kadi, email, telefon, productId, transactionDetails, cihaz_id, durum)");
        // The URL is read once here and captured by every request queued below.
        final String odemeUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("odeme_url", "https://payments.example/api/odeme_alindi.php");

        final Cursor cursor = mydb.rawQuery("Select * from kayitlar Where durum = '0'", null);

        count = cursor.getCount();
        if(count > 0) {
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {
                    sayi++;

                    // Each value is copied into a final local so the anonymous request classes can
                    // capture it; the id lets the success listener later update exactly this row.
                    final String ID = cursor.getString(cursor.getColumnIndex("id"));
                    final String kadi = cursor.getString(cursor.getColumnIndex("kadi"));
                    final String email = cursor.getString(cursor.getColumnIndex("email"));
                    final String telefon = cursor.getString(cursor.getColumnIndex("telefon"));
                    final String productId = cursor.getString(cursor.getColumnIndex("productId"));
                    final String transactionDetails = cursor.getString(cursor.getColumnIndex("transactionDetails"));
                    final String cihaz_id = cursor.getString(cursor.getColumnIndex("cihaz_id"));
                    final String durum = cursor.getString(cursor.getColumnIndex("durum"));


                    if (durum.equals("0")) {

                        // A new request queue is created for every row, so three pending rows mean
                        // three queues.
                        RequestQueue queue = Volley.newRequestQueue(this);
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, odemeUrl,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // Mark the record as processed once the server accepted it
                                        mydb.execSQL("UPDATE kayitlar SET durum = '1' WHERE id=?", new Object[]{ID});
                                        Toast.makeText(OdemeOnayActivity.this, "Ödemeler işlenmeye devam ediyor. Lütfen yönlendirilene kadar bekleyiniz.", Toast.LENGTH_LONG).show();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }
                                }
                        )
                        {
                            @Override
                            protected Map<String, String> getParams() {
                                //Creating parameters
                                Map<String, String> params = new HashMap<String, String>();

                                //Adding parameters
                                params.put("kadi", kadi);
                                // Three fixed key/value pairs are sent with the record fields on
                                // every request.
                                params.put("ley", "ley");
                                params.put("lom", "lom");
                                params.put("asd", "asd");
                                params.put("email", email);
                                params.put("telefon", telefon);
                                params.put("productId", productId);
                                params.put("transactionDetails", transactionDetails);
                                params.put("cihaz_id", cihaz_id);

                                //returning parameters
                                return params;
                            }
                        };

                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                                0,
                                1,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        // Adding to the queue returns at once, and the reply arrives later on the
                        // main thread after this loop and cursor.close() have run. That is why the
                        // listeners use the captured strings rather than the cursor.
                        queue.add(stringRequest);

                    }

                    cursor.moveToNext();
                    // Example: with count 3, sayi reaches 3 on the third pass, so GirisActivity
                    // starts right after the third request is queued, before any server reply.
                    if (count == sayi)
                    {
                        startActivity(new Intent(this, GirisActivity.class));
                    }
                }
            }
        }
        else
        {
            Toast.makeText(this, "Tüm kayıtlar başarı ile işlenmiştir. Bekleyen kayıt bulunmamaktadır.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, GirisActivity.class));
        }
        // Closing here is possible because the queued requests hold only their copied strings.
        cursor.close();

    }

    /**
     * onCreate calls this only after the connectivity check passes.
     */
    void startAnim(){
        avi.show();
    }

    void stopAnim(){
        avi.hide();
    }

    /**
     * Returns true only when an active network exists and reports both available and connected;
     * the null check comes first so the later calls never run on a missing network.
     */
    public boolean internetErisimi()
    {
        boolean deger = false;

        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            deger = true;
        }

        return deger;
    }
}
