/*
 * Shows the unfinished-alert layout, and each tap on its one button starts Insert_file_Activity
 * through an explicit intent.
 */
package com.example.llhhenry.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Alert_unfinished  extends AppCompatActivity {

    Button btn_unfinished_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_unfinished);
        btn_unfinished_back=findViewById(R.id.button_unfinshed);
        btn_unfinished_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // This activity is not finished here, so it stays on the back stack beneath the
                // new Insert_file_Activity.
                Intent intent=new Intent(Alert_unfinished.this,Insert_file_Activity.class);
                startActivity(intent);

            }
        });

    }


}
