/*
 * Lets the user pick a file or launch the camera, shows a preview and details of the chosen file,
 * and on confirmation sends the file as audio through the speaker. A file chosen in the browsing
 * dialog sets `selected` and `file_selected_status`, and the two bottom buttons then act as No and
 * Yes. Yes starts an `AudioTrackThread`, which prepends a header to the file bytes, splits the
 * result into modulated packages and writes each one to the shared `AudioTrack` between two guard
 * bursts. The worker reports back through the `text` and `progress_status` runnables, which read
 * the shared fields `information`, `nr_packages_now` and `nrPackages` and post view updates to the
 * UI thread.
 */
package com.example.llhhenry.myapplication;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Insert_file_Activity extends AppCompatActivity {

    ImageView showimage;
    TextView showtext;
    TextView showinformation;
    /**
     * Number of packages written to the speaker so far, set by the sending thread after each write
     * and read by `progress_status`.
     */
    private int nr_packages_now;
    /**
     * Total packages the sending thread will write, computed from the file bytes plus header;
     * `progress_status` divides by it.
     */
    private int nrPackages;

    /**
     * True between picking a file and pressing Yes or No; it decides whether the two bottom
     * buttons navigate away or act on the selection.
     */
    private boolean file_selected_status= false;
    private boolean currentlySending= false;
    /**
     * Set to 1 when a file is picked; `AudioTrackThread` does nothing unless it is 1.
     */
    private int file_format_status = 0;
    private Thread sendingThread = null;

    Button btn_file_trans;
    Button btn_file_home;

    ImageButton btn_file1;
    ImageButton btn_file2;

    /**
     * Twice the platform minimum buffer for 44100 Hz mono 16-bit PCM, used as the streaming buffer
     * of `trackplayer`.
     */
    int bufsize = 2*AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * A single streaming player built with the activity; the sending thread plays, writes to,
     * stops and releases this same instance.
     */
    AudioTrack trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC,44100,
                    AudioFormat.CHANNEL_OUT_MONO , AudioFormat.ENCODING_PCM_16BIT, bufsize,
                    AudioTrack.MODE_STREAM);

    /**
     * Guards the sending thread's shared-field updates and package building; every `lock()` must
     * be paired with `unlock()` on the same thread.
     */
    void lock() {
        concurrentLock.lock();
    }

    void unlock() {
        concurrentLock.unlock();
    }
    ReentrantLock concurrentLock = new ReentrantLock();



    /**
     * Used as a plain runnable: calling `run()` runs on the caller's thread, and the posted block
     * copies `information` into the info view on the UI thread. It runs at once when called from
     * the UI thread, or is queued when called from the sender.
     */
    Thread text = new Thread() {
        public void run() {
            Insert_file_Activity.this.runOnUiThread(new Runnable(){
                public void run() {
                    showinformation = findViewById(R.id.show_information);
                    showinformation.setText(information);
                }
            });
        }
    };

    private String information;
    private ProgressBar transmit_status;
    private TextView progress_status_text;
    private int progressStatus;
    /**
     * Called after every package write; it shows the percentage, or the completion text once
     * `nr_packages_now` reaches `nrPackages`. For example, 3 of 8 packages gives 3*100/8 = 37 with
     * integer division, so the label reads "Sending... 37%".
     */
    Thread progress_status = new Thread() {
        public void run() {
            final int packages_sent = nr_packages_now;
            Insert_file_Activity.this.runOnUiThread(new Runnable(){
                public void run() {
                    if (packages_sent==nrPackages) {
                        progress_status_text.setText("Transmission complete!");
                        transmit_status.setProgress(100);

                    } else {
                        // Percentage of packages sent so far
                        progressStatus = (packages_sent*100/nrPackages);

                        // Show the progress status in percent
                        progress_status_text = findViewById(R.id.progress_status_transmitter);
                        progress_status_text.setVisibility(View.VISIBLE);
                        progress_status_text.setText("Sending... "+ progressStatus +"%");


                        transmit_status = findViewById(R.id.progressBar_transmitter);
                        transmit_status.setVisibility(View.VISIBLE);
                        transmit_status.setProgress(progressStatus);
                    }
                }
            });
        }
    };
    Dialog dialog = null;

    ListView dialog_ListView;
    File root;
    File curFolder;

    /**
     * Paths shown in the dialog list, in the same order as the adapter rows, so a clicked row
     * index maps straight back to a path.
     */
    private List<String> fileList = new ArrayList<String>();
    private File selected;
    TextView textFolder;
    Button buttonUp;
    TextView confirmation;

    private static final int CAMERA_REQUEST = 1888;

    static final int CUSTOM_DIALOG_ID1 = 0;
    static final int CUSTOM_DIALOG_ID2 = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_file_);

        btn_file1 = findViewById(R.id.button_file1);
        btn_file1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialogList();
            }
        });

        // Browsing starts at external storage and the Up button is disabled there, so the dialog
        // never climbs above this folder.
        root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        curFolder = root;

        btn_file2 = findViewById(R.id.button_file2);
        btn_file2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivity(cameraIntent);
            }
        });

        btn_file_trans = findViewById(R.id.file_trans);
        btn_file_trans.setVisibility(View.GONE);
        // Acts as the No button while a file is selected. Otherwise it navigates: to the main
        // screen when labelled Back, or to a fresh copy of this activity.
        btn_file_trans.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(file_selected_status == false) {
                    if(btn_file_trans.getText()=="Back"){
                        sendingThread = null;
                        currentlySending= false;

                        Intent intent = new Intent(Insert_file_Activity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(Insert_file_Activity.this, Insert_file_Activity.class);
                        startActivity(intent);
                    }
                }
                // Declining clears the info text (a null text shows as empty), hides this button
                // and drops the selection.
                if(file_selected_status == true) {
                    information = null;
                    Insert_file_Activity.this.text.run();

                    btn_file_trans.setVisibility(View.GONE);
                    btn_file_home.setText("Home");
                    confirmation = findViewById(R.id.Confirmation);
                    confirmation.setText("");

                    file_selected_status= false;
                }

            }

        });

        btn_file_home = findViewById(R.id.file_home);
        // Acts as the Yes button while a file is selected. Otherwise it returns to the main
        // screen, first resetting the sending fields if a transmission was started.
        btn_file_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(file_selected_status == false) {
                    if(currentlySending){
                        sendingThread = null;
                        currentlySending= false;
                    }

                    Intent intent = new Intent(Insert_file_Activity.this, MainActivity.class);
                    startActivity(intent);
                }
                if(file_selected_status == true) {
                    btn_file1.setVisibility(View.GONE);
                    btn_file2.setVisibility(View.GONE);

                    // The preview hidden must match the one shown on selection: the text view for
                    // txt, nothing for pdf, and the image view for everything else.
                    if(selected.toString().endsWith("txt")){
                        showtext.setVisibility(View.GONE);
                    }else if(selected.toString().endsWith("pdf")) {
                    }else{
                        showimage.setVisibility(View.GONE);
                    }


                    // Sending runs off the UI thread because each `AudioTrack.write` in stream
                    // mode blocks until its samples are queued.
                    sendingThread = new Thread(new AudioTrackThread());
                    sendingThread.start();
                    currentlySending= true;

                    btn_file_trans.setVisibility(View.GONE);
                    btn_file_home.setText("Home");
                    confirmation = findViewById(R.id.Confirmation);
                    confirmation.setText("");

                    file_selected_status= false;
                }

            }

        });
    }

    /**
     * Fills the dialog list with the entries of `f` that pass the filter chosen by `id`: 0 keeps
     * images, text, pdf and folders, and 1 keeps .wav files and folders. It also updates the
     * folder label and the Up button.
     */
    void ListDir(File f, int id) {

        if (f.equals(root))
            buttonUp.setEnabled(false);
        else
            buttonUp.setEnabled(true);

        curFolder = f;
        textFolder.setText(f.getPath());
        // Without read permission on API 23 and later, it requests permission with `id` as the
        // request code and returns without listing, so the dialog keeps its previous list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
                String[] permissionList = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permissionList, id);
        } else {
                File[] files = f.listFiles();
                if (files == null) files = new File[0];
                fileList.clear();

                // Folders always pass both filters so the user can keep descending; an `id` other
                // than 0 or 1 adds nothing.
                for (File file : files) {
                    String filePath = file.getPath();
                    switch (id) {
                        case 0:
                            // Image, text and pdf files
                            {
                            if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg") || filePath.endsWith(".bmp")|| filePath.endsWith(".txt")|| filePath.endsWith(".pdf") || file.isDirectory()) {
                                fileList.add(file.getPath());
                            }
                             break;
                            }
                        case 1:
                            // Audio files (.wav)
                        {
                            if (filePath.endsWith(".wav") || file.isDirectory()) {
                                fileList.add(file.getPath());
                            }
                            break;
                        }
                    }
                }

                ArrayAdapter<String> directoryList = new ArrayAdapter<String>(
                        this,
                        android.R.layout.simple_list_item_1,
                        fileList
                );
                dialog_ListView.setAdapter(directoryList);
        }
    }

    /**
     * Builds a new dialog on every call and wires Up and row clicks to `ListDir`, then lists
     * `curFolder`, so the dialog reopens where the last browse left off.
     */
    private void showDialogList() {
        // Dialog to select files
        dialog = new Dialog(Insert_file_Activity.this);
        dialog.setContentView(R.layout.dialog_layout);
        dialog.setTitle("Custom Dialog");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        textFolder = dialog.findViewById(R.id.folder);
        buttonUp = dialog.findViewById(R.id.up);
        buttonUp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Going up always uses the image, text and pdf filter (id 0).
                ListDir(curFolder.getParentFile(), 0);
            }
        });
        dialog_ListView = dialog.findViewById(R.id.dialoglist);

        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row index `i` indexes `fileList`, which is valid because the adapter was built
                // over that same list.
                selected = new File(fileList.get(i));

                // A folder click re-lists inside the open dialog; only a file click closes it and
                // moves to the confirmation state.
                if (selected.isDirectory()) {
                    ListDir(selected, 0);
                } else {

                    dialog.dismiss();
                    Toast toast = Toast.makeText(getApplicationContext(), "Please make sure to press CONNECT at the receiver", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Display information about chosen file

                    file_selected_status=true;
                    file_format_status=1;
                    // Later progress lines are appended to this string by the sending thread, so
                    // it must be set before Yes is pressed.
                    information = "File: " + selected.toString() + "\n" + "File length = " + selected.length() + " bytes"+"\n";
                    Insert_file_Activity.this.text.run();

                    if(selected.toString().endsWith("png") || selected.toString().endsWith("jpg") || selected.toString().endsWith("jpeg")|| selected.toString().endsWith("bmp")){
                        showimage = findViewById(R.id.show_image);
                        showimage.setVisibility(View.VISIBLE);

                        Bitmap myBitmap = BitmapFactory.decodeFile(selected.toString());
                        showimage.setImageBitmap(myBitmap);

                    }

                    // Each line is re-joined with '\n'; if reading fails, whatever was read before
                    // the failure is still shown.
                    if(selected.toString().endsWith("txt")){
                        //Read text from file

                        File file = new File(selected.toString());

                        StringBuilder text = new StringBuilder();

                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            String line;

                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                        }
                        catch (IOException e) {
                        }

                        showtext = findViewById(R.id.show_text);
                        showtext.setVisibility(View.VISIBLE);
                        showtext.setMovementMethod(ScrollingMovementMethod.getInstance());
                        showtext.setText(text.toString());
                    }

                    if(selected.toString().endsWith("pdf")){
                    }

                    // The two buttons are relabelled No and Yes here; their click handlers branch
                    // on `file_selected_status`, not on these labels.
                    btn_file_trans.setText("No");
                    btn_file_trans.setVisibility(View.VISIBLE);
                    btn_file_home.setText("Yes");
                    confirmation = findViewById(R.id.Confirmation);
                    confirmation.setText("Do you want to send this file?");
                }

            }
        });
        ListDir(curFolder, 0);

        dialog.setCancelable(true);
        dialog.setTitle("Select file");
        dialog.show();

    }

    /**
     * Runs the whole transmission on a worker thread. It reads `selected`, builds header plus file
     * bytes, builds packages, then streams them to `trackplayer` with progress updates.
     */
    class AudioTrackThread implements Runnable {
        @Override
        public void run() {
            if(file_format_status == 1) {
                // Change sound volume and create samples

                // Raise the music stream volume for the transmission
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    if (checkSelfPermission(
                            android.Manifest.permission.MODIFY_AUDIO_SETTINGS
                    ) != PackageManager.PERMISSION_GRANTED) {
                        String[] permissionList = {android.Manifest.permission.MODIFY_AUDIO_SETTINGS};
                        int REQUEST_CODE = 2;
                        requestPermissions(permissionList, REQUEST_CODE);
                    }
                // Integer division runs left to right, so each step truncates. For example,
                // single-carrier with 64 bytes, 4 bits per symbol and 5 samples per symbol gives
                // 64*8/4*5 = 640 samples.
                int package_samples_length;
                // Samples per package depend on OFDM or single symbol transmission
                if(Global.UseOFDM){
                    package_samples_length = Global.package_length_bytes * 8 / Global.QAM_bits_per_symbol / Global.Block_length * (Global.N + Global.L);
                }else{
                    package_samples_length = Global.package_length_bytes * 8 / Global.QAM_bits_per_symbol * Global.samples_per_symbol;
                }

                // The buffer is sized to the file length; if opening or reading throws, the trace
                // is printed, the info text tells of it and nothing is sent.
                byte[] buffer = new byte[(int)(selected.length())];
                try {
                    InputStream in = new FileInputStream(selected.toString());
                    in.read(buffer);
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    information = information + "The file cannot be read." + "\n";
                    Insert_file_Activity.this.text.run();
                    return;
                }
                PackageManagement manager = new PackageManagement();

                // Some parameters that are needed to create headers
                boolean modulation_decision = true;
                // Both values are taken from the last '.' or '/' of the path: "/sdcard/a/pic.jpg"
                // gives "jpg" and "pic.jpg". With no dot, lastIndexOf returns -1 and the whole
                // path becomes the format.
                String file_format = selected.toString().substring(selected.toString().lastIndexOf(".") + 1);
                String file_name = selected.toString().substring(selected.toString().lastIndexOf("/") + 1);
                int nr_bytes_input = (int) selected.length();
                // One more than the package count of the bare file; this is the count written into
                // the header.
                int nr_packages = manager.nrPackages(buffer) + 1;

                int nr_columns = 9351;
                int nr_parity_bits = 3;
                int nr_added_zeros = 4491;
                int nr_added_zeros_hamming = 0;
                int nr_OFDM_symbols = 55;
                int length_uncoded_bytes;
                if (Global.UseHamming) {
                    // The header occupies the uncoded or coded data length depending on the
                    // Hamming setting; the same length sets where the file bytes start below.
                    length_uncoded_bytes = Global.uncoded_data_length_bytes;
                } else {
                    length_uncoded_bytes = Global.data_length_bytes;
                }

                /********************* Create header and append with data **********************/
                information = information + "Create Header..." + "\n";
                Insert_file_Activity.this.text.run();
                InitialPackage new_header = new InitialPackage();
                byte[] header_bytes = new_header.Create_header(length_uncoded_bytes, modulation_decision, Global.QAM_scheme, Global.UseOFDM, file_format, file_name, nr_bytes_input, nr_packages, nr_columns, nr_parity_bits, nr_added_zeros, nr_added_zeros_hamming, nr_OFDM_symbols);

                // The layout is [first length_uncoded_bytes of the header][file bytes], so
                // `header_bytes` must be at least length_uncoded_bytes long.
                byte[] buffer_with_header = new byte[buffer.length + length_uncoded_bytes];
                System.arraycopy(header_bytes, 0, buffer_with_header, 0, length_uncoded_bytes);
                System.arraycopy(buffer, 0, buffer_with_header, length_uncoded_bytes, buffer.length);

                /******************** Create training and PN sequences ************************/

                InputStream is = getResources().openRawResource(R.raw.training512bits);
                byte[] trainingEx = manager.trainingbytes(is);

                InputStream pn_stream = getResources().openRawResource(R.raw.pn_sequence);
                byte[] long_pn_sequence = manager.pnSequence(pn_stream);
                // Only the first data_length_bytes of the long PN sequence are used, so the raw
                // resource must hold at least that many bytes.
                byte[] pn_package = new byte[Global.data_length_bytes];
                System.arraycopy(long_pn_sequence, 0, pn_package, 0, pn_package.length);

                // Number of packages to be transmitted

                nrPackages = manager.nrPackages(buffer_with_header);
                // Total samples divided by the sample rate, truncated, plus one. For example, 10
                // packages of 640 samples at an fs of 44100 give 0, so the estimate is 1 second.
                int transmissionTime = ((int) (nrPackages * package_samples_length / Global.fs)) + 1;

                // Info text and package structures are built under the shared lock before any
                // audio is written.
                lock();
                information = information + "Modulation scheme: " + Global.QAM_scheme + "-QAM" + "\n" + "OFDM status: " + Global.UseOFDM + "\n" + "Hamming Encoding: " + Global.UseHamming + "\n" + "Generated packages: " + nrPackages + "\n" + "Estimated transmission time: " + transmissionTime + "sec" + "\n";
                Insert_file_Activity.this.text.run();
                unlock();

                lock();
                QAM_modulation QAM_modulator = new QAM_modulation(Global.package_length_bytes);
                Package[] TxPackages = manager.createPackages(buffer_with_header, trainingEx, pn_package, QAM_modulator);
                unlock();

                // Create upconverter
                lock();
                Baseband_to_passband Upconverter = new Baseband_to_passband(package_samples_length);
                unlock();


                // Send Data to speaker
                short guard[] = new short[16384];
                // Alternating -2000 and +2000 on every sample gives a 16384-sample burst, about
                // 0.37 s at 44100 Hz, played before and after the packages.
                for (int i = 0; i < guard.length; i += 2) {
                    guard[i] = -2000;
                    guard[i + 1] = 2000;
                }

                trackplayer.play();
                trackplayer.write(guard, 0, guard.length);

                // Modulate and send package by package
                for(int i = 0; i < nrPackages; i++){
                    System.out.println("Generate package.");

                    // Each package is converted to passband samples only when it is about to be
                    // written, so only one package's samples are held at a time.
                    short[] passband_package = TxPackages[i].getPassbandPackage(Upconverter);

                    System.out.println("Package generated. Length: "+passband_package.length+" Output buffer: "+bufsize);

                    trackplayer.write(passband_package,0,passband_package.length);
                    System.out.println("Package written to AudioTrack.");
                    // Counted only after `write` returns, so the displayed percentage follows the
                    // audio already queued.
                    nr_packages_now = i+1;
                    progress_status.run();
                    System.out.println("Package: No."+i);
                }
                // The trailing guard is queued before `stop()`; in stream mode, stop lets the
                // queued data finish playing.
                trackplayer.write(guard, 0, guard.length);
                // stop playing AudioTrack
                trackplayer.stop();
                // After `release()` this `AudioTrack` instance cannot be played again, and a later
                // send in the same activity uses the same instance.
                trackplayer.release();
                System.out.println("Transmission done.");
                // set volume back
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);

            }
        }
    }
}
