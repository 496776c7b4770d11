/*
 * Start screen with buttons that open the transmitter and receiver screens, plus an options menu
 * that switches the shared transmission settings. The settings are static fields on `Global`, so a
 * choice made here is what the sending thread reads when it sizes packages and builds the header.
 * The menu's status entries are retitled each time the menu is prepared, so they always show the
 * current flags.
 */
package com.example.llhhenry.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    Button btn_TX;
    Button btn_RX;
    Button set;
    Button test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btn_TX= findViewById(R.id.Tx_button);
        btn_TX.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(MainActivity.this, Insert_file_Activity.class);
                startActivity(intent);
            }
        });

        btn_RX= findViewById(R.id.Rx_button);
        btn_RX.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent = new Intent(MainActivity.this, Receive_Activity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Switching OFDM also sets `L` and `samples_per_symbol` together: the sender uses `N +
            // L` per block when OFDM is on, and `samples_per_symbol` per symbol when it is off.
            case R.id.OFDM_on:
                Global.UseOFDM = true;
                Global.L = 8;
                Global.samples_per_symbol = 1;
                Toast.makeText(this,"OFDM ON", Toast.LENGTH_SHORT).show();
                break;
            case R.id.OFDM_off:
                Global.UseOFDM = false;
                Global.L = 0;
                Global.samples_per_symbol = 5;
                Toast.makeText(this,"OFDM OFF", Toast.LENGTH_SHORT).show();
                break;
            case R.id.Hamming_on:
                Global.UseHamming = true;
                Toast.makeText(this,"Hamming coding ON", Toast.LENGTH_SHORT).show();
                break;
            // The Hamming flag decides whether the sender uses the uncoded or the coded data
            // length as the header length.
            case R.id.Hamming_off:
                Global.UseHamming = false;
                Toast.makeText(this,"Hamming coding OFF", Toast.LENGTH_SHORT).show();
                break;
            case R.id.Interleaving_on:
                Global.UseInterleaving = true;
                Toast.makeText(this,"Interleaving ON", Toast.LENGTH_SHORT).show();
                break;
            case R.id.Interleaving_off:
                Global.UseInterleaving = false;
                Toast.makeText(this,"Interleaving OFF", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Handled items still fall through to the superclass call, so its return value, not this
        // switch, decides whether the click counts as consumed.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each display of the menu, so toggles made since the last opening appear in the
     * status titles; the spaces pad the labels so the ON/OFF values line up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem OFDM = menu.findItem(R.id.OFDM_status);
        OFDM.setTitle("OFDM:                                    " + (Global.UseOFDM ? "ON" : "OFF"));
        MenuItem Hamming = menu.findItem(R.id.Hamming_coding_status);
        Hamming.setTitle("Hamming coding:                 " + (Global.UseHamming ? "ON" : "OFF"));
        MenuItem Interleaving = menu.findItem(R.id.Interleaving_status);
        Interleaving.setTitle("Interleaving:                           " + (Global.UseInterleaving ? "ON" : "OFF"));
        return super.onPrepareOptionsMenu(menu);
    }
}
