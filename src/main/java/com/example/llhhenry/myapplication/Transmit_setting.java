/*
 * Runs a settings screen that writes the transmitter's choices into static fields of Global, which
 * other code can read. A spinner picks the QAM scheme, and its starting position comes from the
 * current Global.QAM_scheme. Choosing a label sets the scheme size and the bits per symbol
 * together. An on/off switch sets the OFDM flag, together with L and samples_per_symbol as a pair
 * for each state.
 */
package com.example.llhhenry.myapplication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public class Transmit_setting extends AppCompatActivity {

    private TextView OFDM_status;
    private Switch OFDM_switch;
    private TextView result = null;
    private Spinner spinner = null;
    private ArrayAdapter<String> adapter = null;
    /**
     * These labels must match, character for character, the strings tested in the listener and the
     * label built at start-up from Global.QAM_scheme.
     */
    private String[] qam_schemes = {"4-QAM","16-QAM","64-QAM"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit_setting);

        result = findViewById(R.id.choice_result);
        spinner = findViewById(R.id.btn_modulate);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,qam_schemes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Turns the stored scheme back into its label to find its place in the list. For example,
        // 16 becomes "16-QAM", which is position 1.
        spinner.setSelection(adapter.getPosition(Global.QAM_scheme + "-QAM"));
        spinner.setVisibility(View.VISIBLE);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected row comes from simple_spinner_item, so it is cast to TextView to
                // read its label.
                result.setText("Modulation Scheme: " + ((TextView)view).getText());

                // Bits per symbol is log2 of the scheme size: 4 gives 2, 16 gives 4 and 64 gives
                // 6.
                if("4-QAM".contentEquals(((TextView)view).getText())) {
                    Global.QAM_scheme = 4;
                    Global.QAM_bits_per_symbol =2;
                }
                if("16-QAM".contentEquals(((TextView)view).getText())) {
                    Global.QAM_scheme = 16;
                    Global.QAM_bits_per_symbol =4;
                }
                if("64-QAM".contentEquals(((TextView)view).getText())) {
                    Global.QAM_scheme = 64;
                    Global.QAM_bits_per_symbol =6;
                }
                System.out.println("Modulation scheme: "+ Global.QAM_scheme + "-QAM");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        OFDM_status = findViewById(R.id.OFDMtext);
        OFDM_switch = findViewById(R.id.btn_OFDM);
        OFDM_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With OFDM on, L is 4 with one sample per symbol. With it off, L is 0 and there
                // are five samples per symbol.
                if(isChecked) {
                    OFDM_status.setText("OFDM On");
                    Global.UseOFDM = true;
                    Global.L = 4;
                    Global.samples_per_symbol = 1;
                    System.out.println("OFDMUse: "+Global.UseOFDM);
                }
                else{
                    OFDM_status.setText("OFDM Off");
                    Global.UseOFDM = false;
                    Global.L = 0;
                    Global.samples_per_symbol = 5;
                    System.out.println("OFDMUse: "+Global.UseOFDM);
                }
            }
        });
    }
}
