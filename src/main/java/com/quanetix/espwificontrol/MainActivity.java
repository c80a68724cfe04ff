/*
 * Screen where the user enters a device IP, port and pin, sends a pin command through HttpRequest
 * and shows the reply. The IP and port are restored from SharedPreferences at start and saved on
 * every click. A click disables the button and shows the progress bar. onResponseReceive shows the
 * text, then after 2 s re-enables the button and hides the bar; it is called by HttpRequest, or
 * directly when the address is incomplete. The button is also enabled 3.5 s after onCreate, and
 * any missing permissions are requested at start.
 */
package com.quanetix.espwificontrol;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements OnResponse {

    public static final String PREF_IP = "PREF_IP_ADDRESS";
    public static final String PREF_PORT = "PREF_PORT_NUMBER";
    private Button switchBtn;
    ProgressBar progressBar;
    TextView responseView;
    private EditText ipAddressTx;
    private EditText portNumberTx;
    private EditText pinTx;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same private preferences file is read here and written on each click, so the last
        // entered IP and port reappear on the next launch.
        sharedPreferences = getSharedPreferences("HTTP_HELPER_PREFS", MODE_PRIVATE);

        switchBtn = findViewById(R.id.buttonPin11);
        progressBar = findViewById(R.id.main_progress_bar_id);
        responseView = findViewById(R.id.main_response_view_id);
        ipAddressTx = findViewById(R.id.main_ip_address_tx_id);
        portNumberTx = findViewById(R.id.main_port_number_tx_id);
        pinTx = findViewById(R.id.main_pin_tx_id);

        ipAddressTx.setText(sharedPreferences.getString(PREF_IP, ""));
        portNumberTx.setText(sharedPreferences.getString(PREF_PORT, ""));

        // ESP switch Button click
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchBtn.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                responseView.setText("");
                String ipAddress = ipAddressTx.getText().toString().trim();
                String portNumber = portNumberTx.getText().toString().trim();
                String pin = pinTx.getText().toString().trim();
                // Send IP and PORT to SharedPreferences to store new IP and PORT
                sharedPreferences.edit().putString(PREF_IP, ipAddress).apply();
                sharedPreferences.edit().putString(PREF_PORT, portNumber).apply();
                // A pin of "5" gives the query "pin=5ED"; an empty pin still sends "pin=ED".
                String data = "pin=" + pin + "ED";
                // A request is sent only when both trimmed fields are non-empty. Otherwise an
                // empty response runs the same re-enable path, so the button does not stay
                // disabled.
                if (ipAddress.length() > 0 && portNumber.length() > 0) {
                    new HttpRequest(MainActivity.this, ipAddress, portNumber, data).execute();
                } else {
                    onResponseReceive("");
                }
            }
        });

        // Enable the switch button after a short delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchBtn.setEnabled(true);
                    }
                });
            }
        }, 3500);

        // Request for permission at application start
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
        };
        // Permissions are requested only when at least one listed permission is not granted, using
        // request code 1.
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Returns false at the first permission that is not granted. A null context, a null array or
     * an empty array all yield true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onResponseReceive(String str) {
            responseView.setText(str);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switchBtn.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }, 2000);
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the about item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.main_menu_about_btn_id) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
