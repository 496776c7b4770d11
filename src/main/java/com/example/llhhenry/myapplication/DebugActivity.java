/*
 * Runs two manual checks of the transmission code from buttons, and prints results to standard
 * output rather than to the screen. The first button builds a header from fixed sample values with
 * InitialPackage.Create_header, parses the bytes back with ReadHeader, and prints each decoded
 * field except the data length, so sent and received values can be compared by eye. The second
 * copies an image file from one storage path to another. It then runs a two-byte sample through
 * Hamming(7,4) encoding and decoding.
 */
package com.example.llhhenry.myapplication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DebugActivity extends AppCompatActivity {
    /**
     * Both buttons are looked up in onCreate after setContentView, because findViewById searches
     * the layout already set; each button gets its own anonymous listener.
     */
    Button package_test, image_test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // Create test package:
        package_test = findViewById(R.id.test_package);
        package_test.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // Create header:
                int data_length_bytes_send = Global.data_length_bytes;
                // These are sample header fields; each one is passed to Create_header below and
                // should come back unchanged from the matching Read_ method, so changing a value
                // here changes what the printout should show.
                boolean modulation_decision_send = true;
                int QAM_decision_send = 4;
                boolean OFDM_decision_send = true;
                String file_format_send = "bmp";
                String file_name_send = "h_face";
                int nr_bytes_input_send = 4095;
                int nr_packages_send = 56;
                int nr_columns_send = 9351;
                int nr_parity_bits_send = 4;
                int nr_added_zeros_send = 4491;
                int nr_added_zeros_hamming_send = 9;
                int nr_OFDM_symbols_send = 55;

                InitialPackage IntialPackage_send = new InitialPackage();
                // Arguments follow Create_header's parameter order, so swapping two of the same
                // type still compiles but mixes up the fields in the printed comparison.
                byte[] header = IntialPackage_send.Create_header(data_length_bytes_send, modulation_decision_send, QAM_decision_send,
                        OFDM_decision_send, file_format_send, file_name_send, nr_bytes_input_send, nr_packages_send,
                        nr_columns_send, nr_parity_bits_send, nr_added_zeros_send, nr_added_zeros_hamming_send, nr_OFDM_symbols_send);

                // Read header:
                ReadHeader readheader = new ReadHeader();
                // Read_header turns the header bytes into the int array that every Read_ accessor
                // below takes, so it has to run before any of them.
                int[] header_int_receive = readheader.Read_header(header);

                boolean modulation_decision_receive = readheader.Read_modulation_decision(header_int_receive);
                System.out.println("Modulation decision:   " + " " + modulation_decision_receive);

                int QAM_modulation_decision_receive = readheader.Read_QAM_decision(header_int_receive);
                System.out.println("QAM decision:          "+" "+QAM_modulation_decision_receive);

                boolean OFDM_decision_receive = readheader.Read_OFDM_decision(header_int_receive);
                System.out.println("OFDM decision:         "+" "+OFDM_decision_receive);

                String file_format_receive = readheader.Read_file_format(header_int_receive);
                System.out.println("File format:           "+" "+file_format_receive);

                String file_name_receive = readheader.Read_file_name(header_int_receive);
                System.out.println("File name:             "+" "+file_name_receive);

                int nr_bytes_input_receive = readheader.Read_nr_bytes_input(header_int_receive);
                System.out.println("nr_bytes_input:        "+" "+nr_bytes_input_receive);

                int nr_packages_receive = readheader.Read_nr_package(header_int_receive);
                System.out.println("nr_packages:           "+" "+nr_packages_receive);

                int nr_columns_receive = readheader.Read_nr_columns(header_int_receive);
                System.out.println("nr_columns:            "+" "+nr_columns_receive);

                int nr_parity_bits_receive = readheader.Read_nr_parity_bits(header_int_receive);
                System.out.println("nr_parity_bits:        "+" "+nr_parity_bits_receive);

                int nr_added_zeros_receive = readheader.Read_nr_added_zeros(header_int_receive);
                System.out.println("nr_added_zeros:        "+" "+nr_added_zeros_receive);

                int nr_added_zeros_hamming_receive = readheader.Read_nr_added_zeros_hamming(header_int_receive);
                System.out.println("nr_added_zeros_hamming:"+" "+nr_added_zeros_hamming_receive);

                int nr_OFDM_symbols_receive = readheader.Read_nr_OFDM_symbols(header_int_receive);
                System.out.println("nr_OFDM_symbols:       "+" "+nr_OFDM_symbols_receive);

            }
        });

        // Create test image package:
        image_test = findViewById(R.id.test_image);
        image_test.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                // The buffer length caps how many bytes are read from the start of the source
                // file, and it is exactly how many bytes are written out.
                byte[] input= new byte[23097];

                // A missing or unreadable source only prints a stack trace; the write step below
                // still runs with whatever the buffer holds.
                try{
                    InputStream in = new FileInputStream("/storage/sdcard0/Download/orange1.jpg");
                    in.read(input);
                    in.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    //Save the file in the new path:
                    File myFile = new File("/sdcard/orange1_receive.jpg");

                    // createNewFile returns false without error when the file already exists, and
                    // the stream opened next then overwrites it.
                    myFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(myFile);
                    out.write(input);
                    out.close();
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                // Create test data:
                byte[] test = {-124,-128};

                // Test hamming encoding:
                HammingCoder Coder = new HammingCoder();
                // The two sample bytes give 16 bits, which encode to 16*7/4 = 28 code bits and are
                // then zero-padded to Global.data_length_bytes; that length must fit the packed
                // code bytes or arraycopy throws.
                byte[] test_hamming = Coder.hamming74Encoding(test, Global.data_length_bytes);

                // Test hamming decoding:
                Coder.hamming74Decoding(test_hamming, Global.uncoded_data_length_bytes);


            }
        });

    }
}
