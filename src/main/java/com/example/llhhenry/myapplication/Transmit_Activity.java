/*
 * Runs a screen that sends the user to three other screens and keeps a log of typed messages. The
 * field `show` carries the log between clicks of the send button. Each send stamps the editor text
 * with the current time and puts it at the top of the log. The log is then shown in a text view
 * and the editor is cleared. When the screen is created, it also sets the music stream volume.
 */
package com.example.llhhenry.myapplication;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Transmit_Activity extends AppCompatActivity {

    private TextView record_text = null;
    private EditText  textEditor = null;
    ImageButton btn_insert;
    Button btn_trans_home;
    Button btn_trans_set;
    Button send;
    /**
     * The log text, which stays null until the first send. The newest entry comes first, and each
     * entry starts with two newlines.
     */
    String show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmit_);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btn_insert = findViewById(R.id.button_insert);
        btn_insert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent transmit_to_insert_file =  new Intent(Transmit_Activity.this,Insert_file_Activity.class);
                Transmit_Activity.this.startActivity(transmit_to_insert_file);
            }
        });

        btn_trans_home = findViewById(R.id.trans_home_btn);
        btn_trans_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent transmit_to_home =  new Intent(Transmit_Activity.this,MainActivity.class);
                Transmit_Activity.this.startActivity(transmit_to_home);
            }
        });

        btn_trans_set = findViewById(R.id.set_btn_tx);
        btn_trans_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent transmit_to_setting =  new Intent(Transmit_Activity.this,Transmit_setting.class);
                Transmit_Activity.this.startActivity(transmit_to_setting);
            }
        });

        record_text= findViewById(R.id.send_record);
        textEditor = findViewById(R.id.edit_message);
        send = findViewById(R.id.send_string);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // print current date and time
                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(c.getTime());
                // An entry is the formatted time, then " :", then a newline, then whatever is in
                // the editor, which may be empty.
                String now = formattedDate+" :\n"+textEditor.getText();

                // The first send starts the log. Later sends put the new entry in front of the old
                // log, so the most recent message appears at the top.
                if(show==null){
                    show = "\n\n"+now;
                } else{
                    show = "\n\n"+now+show;
                }

                record_text.setText(show);
                // Cleared only after its text has been copied into the log above.
                textEditor.setText("");
            }
        });

        final AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sets the music stream to index 20. Flags 0 means no volume panel is shown and no sound
        // is played.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,20,0);
    }

}
