/*
 * Receives a file sent as sound. A background thread records 44.1 kHz mono 16-bit audio and passes
 * each buffer to sound_in. sound_in prepends samples carried over from the last call and searches
 * for packages with a sliding window, then descrambles each package found and optionally
 * deinterleaves and Hamming-decodes it. The first package is read as a header that fills Global
 * with the file name, format, byte count and package count. Later packages are appended to a file
 * in the public Downloads directory until that count is reached. init must run, as it does at the
 * end of onCreate, before recording starts, because it builds the training passband and the
 * demodulators that sound_in uses.
 */
package com.example.llhhenry.myapplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself with the recorder as a position listener, but both callbacks are empty, so
 * samples are consumed only by the blocking read loop in record.
 */
public class Receive_Activity extends AppCompatActivity implements AudioRecord.OnRecordPositionUpdateListener {
    private String AudioName = "testfile";
    private String NewAudioName = "";
    private int readsize;
    private int minBufferSize;
    private AudioRecord ar;
    private BufferedOutputStream logFile;
    private TextView showtext_rx;
    private ImageView showimage_rx;
    private TextView progress_status_text;
    private ProgressBar receive_status;
    /**
     * Largest positive sample in the current combined window, recomputed on each sound_in call to
     * derive the scaling factor.
     */
    private double max;
    private int progressStatus;

    private QAM_modulation QAM_modulator = null;
    private Passband_to_baseband Downconverter = null;
    private OFDM_receiver OFDMDemodulator = null;
    /**
     * One-element array that findPackagesSlidingWindow fills; slot 0 gets a fresh Package before
     * every search.
     */
    Package [] packages_OUT = null;
    /**
     * Holds the first data_length_bytes of the pn sequence resource, and the same bytes are passed
     * to scramble for every package found.
     */
    private byte [] pn_package = null;

    private final Object lock = new Object();

    PackageManagement manager = new PackageManagement();

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Captured once when the activity is constructed; it is prefixed to the received file name
     * when a file of that name already exists.
     */
    String currentDateandTime = sdf.format(new Date());

    /**
     * Every received file is written under this directory, and resolveInStorage rejects names that
     * resolve outside it.
     */
    File storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    /**
     * The Stop button writes this on the UI thread and the recording loop reads it on its own
     * thread, so volatile makes the stop visible; sound_in also clears it on completion or a bad
     * header.
     */
    private volatile boolean isRecord= false;
    private boolean receive_done = false;
    private boolean receive_error = false;

    Thread recordingThread;
    TextView status;

    /**
     * Running status log; each message is appended and the whole string is shown again.
     */
    private String Datastatus;
    /**
     * This thread is never started; callers invoke run directly, which only posts to the UI
     * thread, so it can be called from the UI thread or the recording thread, and Datastatus is
     * read when the posted runnable executes.
     */
    Thread text = new Thread() {
        public void run() {
            Receive_Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    status = findViewById(R.id.data_status);
                    status.setText(Datastatus);
                }
            });
        }
    };

    Thread progress_status = new Thread() {
        public void run() {
            // Copies nr_packages on the calling thread, so the posted runnable shows the count as
            // it was at call time, before sound_in increments it.
            final int packages_received = nr_packages;
            Receive_Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress_status_text = findViewById(R.id.progress_status);
                    progress_status_text.setVisibility(View.VISIBLE);
                    receive_status = findViewById(R.id.package_receive_progress);
                    receive_status.setVisibility(View.VISIBLE);
                    if(receive_error){
                        btn_back_rx.setVisibility(View.GONE);
                        btn_back_rx.setText("Restart");
                    }
                    else if(packages_received == Global.nr_packages_receive) {
                        progress_status_text.setText("Receive completely!");
                        receive_status.setProgress(100);
                        receive_done = true;
                        // Once receive_done is set, the Stop button's handler shows the file
                        // instead of stopping the recording.
                        Stop.setText("Show");
                        btn_back_rx.setVisibility(View.GONE);
                        home_rx_btn.setVisibility(View.VISIBLE);
                        receive_error = true;
                    }
                    else {
                        // Multiplies before dividing so the integer result is not truncated to 0;
                        // e.g. package 3 of 8 gives 300 / 8 = 37 percent.
                        progressStatus = (packages_received*100) / Global.nr_packages_receive;
                        progress_status_text.setText("Receiving... "  + progressStatus + "%");
                        receive_status.setProgress(progressStatus);
                    }
                }
            });
        }
    };

    Button btn_back_rx;
    Button Record;
    Button Stop;
    Button home_rx_btn;

    /**
     * The lock is reentrant, so sound_in can take it again while record already holds it around
     * the call.
     */
    ReentrantLock concurrentLock = new ReentrantLock();

    void lock()
    {
        concurrentLock.lock();
    }

    void unlock()
    {
        concurrentLock.unlock();
    }

    /**
     * Runs on recordingThread and blocks in the read loop until isRecord becomes false;
     * requestPermissions returns at once, so the recorder is opened without waiting for the user's
     * answer.
     */
    void record(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                requestPermissions(permissions, 2);
            }

            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(
                    Manifest.permission.RECORD_AUDIO)) {
                String[] permissions = {
                        Manifest.permission.RECORD_AUDIO,
                };
                requestPermissions(permissions, 2);
            }
        }

        //record
        try {
            // getMinBufferSize returns a size in bytes. The recorder is given recordBuffers (32)
            // times that, and the same number is then used as a count of shorts per read.
            recordBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize * recordBuffers);

            recorder.setRecordPositionUpdateListener(this);
            // The marker and period are set to half a buffer, but the matching listener callbacks
            // do nothing.
            recorder.setNotificationMarkerPosition(recordBufferSize / 2);
            recorder.setPositionNotificationPeriod(recordBufferSize / 2);

            // remainingSamples can carry up to ten buffers' worth of leftovers, and samplesIn fits
            // that plus one fresh buffer, the most that sound_in ever concatenates.
            remainingSamples = new short[recordBufferSize*10];
            short buffer[] = new short[recordBufferSize];
            samplesIn = new short[remainingSamples.length + buffer.length];

            nrSamplesIn[0] = buffer.length;

            recorder.startRecording();

            recordSampleCounter = 0;
            foundPackage[0] = false;


            while (isRecord)
            {
                // read blocks until data arrives and returns the number of shorts read, or a
                // negative error code.
                int rb = recorder.read(buffer, 0, recordBufferSize);
                // minBufferSize is not assigned in this class, so it keeps its default of 0; any
                // positive count is processed and error codes are dropped.
                if (rb > minBufferSize)
                {
                    // A zero time is passed because sound_in does not use its time argument.
                    long currentBufferTime = 0;
                    recordSampleCounter += rb;
                    lock();
                    sound_in(currentBufferTime, buffer, rb);
                    unlock();
                }
            }
            // Runs once the loop sees isRecord cleared, whether by Stop, by a bad header or by a
            // complete file.
            recorder.stop();
            recorder.release();
            recorder = null;

        } catch (Exception ex) {
            ex.printStackTrace();
            while (concurrentLock.isHeldByCurrentThread()) unlock();
            if (recorder != null) recorder.release();
            recorder = null;
            isRecord = false;
            // Resets the counters so the next Record press again treats the first package as the
            // header.
            nr_period = 1;
            nr_packages = 1;
            Datastatus = Datastatus + "Recording failed, press Record to try again\n";
            text.run();
            // Buttons may only be changed on the UI thread, and this code runs on the recording
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Record.setVisibility(View.VISIBLE);
                    home_rx_btn.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    int recordBufferSize;
    short remainingSamples[];
    int nr_period = 1;
    int package_samples_length = 0;
    byte [] trainingEx = null;
    int trainingPassbandLength = 0;
    short[] trainingPassband = null;
    /**
     * Passed unchanged to the package search on every call.
     */
    int threshold = 60;
    /**
     * These one-element arrays act as out parameters for findPackagesSlidingWindow: whether a
     * package was found, and how many samples are left in remainingSamples for the next call.
     */
    boolean [] foundPackage = new boolean[1];
    int [] nrRemainingSamples = new int[1];
    short[] samplesIn = null;
    int [] nrSamplesIn = new int[1];
    /**
     * Number of the next package expected; 1 means the header.
     */
    int nr_packages = 1;
    AudioRecord recorder=null;
    int recordBuffers = 32;
    long recordSampleCounter=0;
    boolean middleBuffer = true;

    @Override
    public void onMarkerReached(AudioRecord recorder) {

    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {

    }

    /**
     * Synchronized on the activity. It joins the leftover and new samples, scales them so the peak
     * maps to 32768, runs the package search, and for each package found decodes it and either
     * reads the header or appends the data to the file.
     */
    public synchronized void sound_in (long time, short[] samples, int length){


        // Leftovers go first so a package split across two reads is seen whole; e.g. 500 leftover
        // samples plus 2048 new ones give 2548 samples in samplesIn.
        nrSamplesIn[0] = nrRemainingSamples[0] + length;

        System.arraycopy(remainingSamples, 0, samplesIn, 0, nrRemainingSamples[0]);
        System.arraycopy(samples, 0, samplesIn, nrRemainingSamples[0], length);
        max = 0;
        double factor;
        // Only positive values raise max, so negative peaks do not count toward the scale.
        for(int j = 0; j < nrSamplesIn[0]; j++)
        {
            if(samplesIn[j] > max)
                max = samplesIn[j];
        }
        // E.g. a positive peak of 8192 gives a factor of 4.0; the factor is passed to the search
        // rather than applied here.
        factor = 32768.0/max;

        if(packages_OUT == null)
            packages_OUT = new Package[1];

        // A new Package is made on each call, so the search never writes into the object from a
        // package that was already written out.
        packages_OUT[0] = new Package(QAM_modulator);

        lock();
        manager.findPackagesSlidingWindow(samplesIn, nrSamplesIn, package_samples_length,
                trainingPassband, trainingEx, QAM_modulator, Downconverter, OFDMDemodulator,
                threshold, factor, foundPackage, remainingSamples, nrRemainingSamples, packages_OUT);
        unlock();

        // A find counts only if the search also consumed samples, meaning the leftover count
        // differs from the input count.
        if(foundPackage[0] && (nrRemainingSamples[0] != nrSamplesIn[0])){
            System.out.println("Package found: " + nr_packages);
            // The pn bytes are applied before any deinterleaving or Hamming decoding.
            packages_OUT[0].scramble(pn_package);

            // Uses the combined call when both options are on; otherwise deinterleaving runs
            // before Hamming decoding when both apply.
            if (Global.UseInterleaving && Global.UseHamming)
                packages_OUT[0].deinterleaveAndDecodeHamming();
            else {
                if (Global.UseInterleaving) {
                    packages_OUT[0].deinterleave();
                }
                if (Global.UseHamming) {
                    packages_OUT[0].decodeHamming();
                }
            }

            // The first package carries the header, which supplies the name, format, byte count
            // and package count used by every later package.
            if (nr_packages == 1) {
                ReadHeader read_header = new ReadHeader();
                int [] header_int_receive = read_header.Read_header(packages_OUT[0].getDataBytes());

                System.out.println("QAM decision: " + Global.QAM_scheme);
                System.out.println("OFDM decision: " + Global.UseOFDM);

                Global.file_format = read_header.Read_file_format(header_int_receive);
                System.out.println("File format: " + Global.file_format);
                Global.file_name = read_header.Read_file_name(header_int_receive);
                System.out.println("File name: " + Global.file_name);
                Global.nr_bytes_receive = read_header.Read_nr_bytes_input(header_int_receive);
                System.out.println("File length: " + Global.nr_bytes_receive);
                Global.nr_packages_receive = read_header.Read_nr_package(header_int_receive);
                System.out.println("Package number: " + Global.nr_packages_receive);


                // QAM_scheme is printed above but not set in this method. Any value other than 4,
                // 16 or 64 stops the recording and sets receive_error, so the progress view hides
                // the back button.
                if(Global.QAM_scheme != 4 && Global.QAM_scheme != 16 && Global.QAM_scheme != 64){
                    Datastatus = Datastatus + "Transmission failed, please restart!\nRecording stopped!";
                    text.run();
                    receive_error = true;
                    isRecord = false;
                    nr_period = 1;
                    nr_packages = 1;
                    progress_status.run();
                }else {
                    Datastatus = Datastatus + "Read Header...\n" + "Demodulation scheme: " + Global.QAM_scheme
                            + "-QAM\nOFDM status: " + Global.UseOFDM + "\nHamming decoding: " + Global.UseHamming
                            + "\nFile length: " + Global.nr_bytes_receive + " bytes\nFile path: " + storage + "/" + Global.file_name + "\n";
                    text.run();
                    progress_status.run();
                }
            } else {

                // Progress uses nr_packages before the increment at the end, so the last data
                // package already shows as complete.
                progress_status.run();

                try{
                    // resolveInStorage throws for a header name that escapes Downloads; the catch
                    // below logs it, skips this package and still increments the count.
                    File myFile = resolveInStorage(Global.file_name);
                    // The name clash is checked only on the first data package; later packages
                    // append to the renamed file because Global.file_name now holds the new name.
                    if (myFile.exists() && nr_packages == 2){
                        Global.file_name = currentDateandTime + Global.file_name;
                        myFile = resolveInStorage(Global.file_name);
                    }
                    // Does nothing if the file exists, and every stream below opens in append
                    // mode, so each package follows the previous one.
                    myFile.createNewFile();
                    FileOutputStream out;
                    Writer out2;

                    boolean ReceivedCompletely = false;
                    int nr_uncoded_bytes;
                    // The number of payload bytes in each full package; when Hamming is on, the
                    // size after decoding applies.
                    if (Global.UseHamming)
                        nr_uncoded_bytes = Global.uncoded_data_length_bytes;
                    else
                        nr_uncoded_bytes = Global.data_length_bytes;

                    if (Global.file_format.endsWith("txt")) {
                        out2 = new BufferedWriter(new FileWriter(myFile, true));
                        if (nr_packages == Global.nr_packages_receive) {
                            // Packages 2 to N-1 are full, so the last holds the remainder; e.g.
                            // 1000 bytes in 5 packages of 300 gives 1000 - 3 * 300 = 100 bytes.
                            byte[] package_bytes = new byte[Global.nr_bytes_receive - (Global.nr_packages_receive - 2) * nr_uncoded_bytes];
                            System.arraycopy(packages_OUT[0].getDataBytes(), 0, package_bytes, 0, package_bytes.length);
                            System.out.println("nr last package: " + package_bytes.length);
                            // The bytes are decoded with the platform default charset.
                            String s = new String(package_bytes);
                            System.out.println(s);
                            out2.write(s);
                            out2.close();
                            ReceivedCompletely = true;
                        }

                        else {
                            String s = new String(packages_OUT[0].getDataBytes());
                            System.out.println(s);
                            out2.write(s);
                            out2.close();
                        }
                    }
                    // The format checks are separate ifs on how file_format ends; a format
                    // matching none of them writes nothing.
                    if (Global.file_format.endsWith("pdf")) {
                        out = new FileOutputStream(myFile, true);
                        if (nr_packages == Global.nr_packages_receive) {
                            byte [] last_package_bytes = new byte[Global.nr_bytes_receive - (Global.nr_packages_receive - 2) * nr_uncoded_bytes];
                            System.arraycopy(packages_OUT[0].getDataBytes(), 0, last_package_bytes, 0, last_package_bytes.length);
                            System.out.println(last_package_bytes.length);
                            out.write(last_package_bytes);
                            out.close();
                            ReceivedCompletely = true;
                        }
                        else {
                            out.write(packages_OUT[0].getDataBytes());
                            out.close();
                        }
                    }


                    if (Global.file_format.endsWith("jpg") || Global.file_format.endsWith("jpeg") || Global.file_format.endsWith("png")|| Global.file_format.endsWith("bmp")) {
                        out = new FileOutputStream(myFile, true);
                        if(nr_packages == Global.nr_packages_receive) {
                            byte [] last_package_bytes = new byte[Global.nr_bytes_receive - (Global.nr_packages_receive - 2) * nr_uncoded_bytes];
                            System.arraycopy(packages_OUT[0].getDataBytes(), 0, last_package_bytes, 0, last_package_bytes.length);
                            System.out.println(last_package_bytes.length);
                            out.write(last_package_bytes);
                            out.close();
                            ReceivedCompletely = true;
                        }
                        else if(nr_packages == 2) {
                            if (Global.file_format.endsWith("png")){
                                byte [] header_png = new byte[8];
                                header_png[0] = (byte) 0x89;
                                header_png[1] = (byte) 0x50;
                                header_png[2] = (byte) 0x4E;
                                header_png[3] = (byte) 0x47;
                                header_png[4] = (byte) 0x0D;
                                header_png[5] = (byte) 0x0A;
                                header_png[6] = (byte) 0x1A;
                                header_png[7] = (byte) 0x0A;
                                out.write(header_png);
                                byte [] first_data = new byte[packages_OUT[0].getDataBytes().length-8];
                                System.arraycopy(packages_OUT[0].getDataBytes(), 8, first_data, 0, first_data.length);
                                out.write(first_data);
                            }
                            if (Global.file_format.endsWith("jpg") || Global.file_format.endsWith("jpeg")){
                                byte [] header_jpg = new byte[3];
                                header_jpg[0] = (byte)0xFF;
                                header_jpg[1] = (byte)0xD8;
                                header_jpg[2] = (byte)0xFF;
                                out.write(header_jpg);
                                byte [] first_data = new byte[packages_OUT[0].getDataBytes().length-3];
                                System.arraycopy(packages_OUT[0].getDataBytes(), 3, first_data, 0, first_data.length);
                                out.write(first_data);
                            }
                            // bmp data is written unchanged.
                            if(Global.file_format.endsWith("bmp")) out.write(packages_OUT[0].getDataBytes());
                            out.close();
                        }
                        else {
                            out.write(packages_OUT[0].getDataBytes());
                            out.close();
                        }
                    }

                    // Stops the read loop after the last package and resets the counters; the
                    // increment below still runs afterwards.
                    if(ReceivedCompletely) {
                        isRecord = false;
                        Datastatus = Datastatus + "File received. Stopped recording.\n";
                        text.run();
                        nr_period = 1;
                        nr_packages = 1;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Runs after every package found, the header included.
            nr_packages++;
        }
    }

    /**
     * Both paths are made canonical, so names with ".." or absolute paths are resolved first. The
     * result must start with the base path plus a separator, which also rejects the directory
     * itself; e.g. "../x.txt" resolves above Downloads and throws.
     */
    private File resolveInStorage(String name) throws IOException {
        File file = new File(storage, name);
        String basePath = storage.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    //保存录音到wav格式
    private void copyWaveFile(String inFilename,String outFilename){
        // The RIFF size field counts everything after its own 8 bytes: 36 header bytes plus the
        // audio, e.g. 1000 bytes of audio give 1036.
        long totalAudioLen = 0;
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = 44100;
        int channels = 1;
        long byteRate = 44100;
        byte[] data = new byte[minBufferSize];

        FileInputStream in = null;
        FileOutputStream out = null;

        try {
            in = new FileInputStream(inFilename);
            out = new FileOutputStream(outFilename);
            // The header needs the raw length before any data is copied, so the input size is read
            // from its channel first.
            totalAudioLen = in.getChannel().size();
            totalDataLen = totalAudioLen + 36;
            WriteWaveFileHeader(out, totalAudioLen, totalDataLen,longSampleRate, channels, byteRate);

            while(in.read(data) != -1){
                out.write(data);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a 44-byte header in which each multi-byte field is little-endian; e.g. 44100 is
     * 0xAC44, so byte 24 is 0x44 and byte 25 is 0xAC.
     */
    private void WriteWaveFileHeader(FileOutputStream out,
                                     long totalAudioLen,
                                     long totalDataLen, long longSampleRate, int channels, long byteRate)
            throws IOException {
        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);// 数据大小
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';// WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // 'fmt '
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';// 过渡字节
        // The fmt chunk length is 16, and the format code 1 follows.
        header[16] = 16; // 数据大小
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;// 编码方式
        header[21] = 0;
        header[22] = (byte) channels;// 通道数
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff);// 采样率
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);// 音频数据传送速率
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block size 4 and 16 bits per sample are written as fixed values, not derived from the
        // channels argument.
        header[32] = 4; // 数据块的长度
        header[33] = 0;
        header[34] = 16; // 每个样本的数据位数
        header[35] = 0;
        // 'data'
        header[36] = 'd';//Data chunk的头部，开始定义音频波形数据
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (totalAudioLen & 0xff);// 音频数据大小
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
    }

    /**
     * Wires the four buttons, then calls init so the demodulation objects exist before Record can
     * be pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_);

        status = findViewById(R.id.data_status);

        btn_back_rx = findViewById(R.id.btn_rx_back);
        btn_back_rx.setVisibility(View.GONE);
        btn_back_rx.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
            }
        });
        home_rx_btn = findViewById(R.id.home_rx);
        home_rx_btn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(Receive_Activity.this, MainActivity.class);
                startActivity(intent);

            }
        });
        Record = findViewById(R.id.record);
        // Hides Home and Record, starts a new log, and runs record on a new thread because its
        // read loop blocks.
        Record.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                home_rx_btn.setVisibility(View.GONE);
                Record.setVisibility(View.GONE);
                Datastatus = "Start recording...\n";
                text.run();
                AudioName = AudioFileFunc.getRawFilePath();
                NewAudioName = AudioFileFunc.getWavFilePath();

                isRecord = true;

                recordingThread = new Thread(new Runnable() {
                    @Override
                    public synchronized void run() {
                        record();
                    }
                });
                recordingThread.start();
            }
        });

        Stop = findViewById(R.id.stop_record);
        // Has two roles: before completion it stops the recording, and after receive_done it shows
        // the received image or text.
        Stop.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(receive_done){
                    if(Global.file_format.endsWith("png") || Global.file_format.endsWith("jpg") || Global.file_format.endsWith("jpeg") ||Global.file_format.endsWith("bmp")){
                        showimage_rx = findViewById(R.id.show_image_rx);
                        // Builds the same Downloads path that sound_in wrote to; decodeFile
                        // returns null if the file cannot be decoded.
                        Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+Global.file_name);
                        showimage_rx.setImageBitmap(myBitmap);
                    }

                    if(Global.file_format.endsWith("txt")) {
                        showtext_rx = findViewById(R.id.show_text_rx);
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/"+Global.file_name);
                        StringBuilder text = new StringBuilder();

                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            String line;

                            // readLine strips line endings, so each one is added back as '\n'.
                            while ((line = br.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                        }
                        catch (IOException e) {
                        }
                        showtext_rx.setMovementMethod(ScrollingMovementMethod.getInstance());
                        showtext_rx.setText(text);
                    }
                }
                else {
                    // Only a press during recording logs and resets; the loop ends after its
                    // current read returns.
                    if (isRecord) {
                        isRecord = false;
                        Datastatus = Datastatus + "Stop recording\n";
                        text.run();
                        nr_period = 1;
                        nr_packages = 1;
                    }
                }
            }
        });

        init();

    }

    /**
     * Sizes the package and training buffers in samples. With OFDM, bytes * 8 / bits per symbol /
     * Block_length gives the block count, times N + L; e.g. 256 bytes at 4 bits with Block_length
     * 64, N 64 and L 16 gives 8 * 80 = 640. Without OFDM the symbol count is multiplied by
     * samples_per_symbol, and each integer division truncates.
     */
    public void init (){
        if(Global.UseOFDM)
        {
            package_samples_length  = Global.package_length_bytes * 8 / Global.QAM_bits_per_symbol / Global.Block_length * (Global.N+Global.L);
            trainingEx = new byte[Global.training_length_bytes];
            trainingPassbandLength = Global.training_length_bytes * 8 / Global.QAM_bits_per_symbol / Global.Block_length * (Global.N+Global.L);
            trainingPassband = new short[trainingPassbandLength];
        }
        else
        {
            package_samples_length = Global.package_length_bytes * 8 / Global.QAM_bits_per_symbol * Global.samples_per_symbol;
            trainingEx = new byte[Global.training_length_bytes];
            trainingPassbandLength = Global.training_length_bytes * 8 / Global.QAM_bits_per_symbol * Global.samples_per_symbol;
            trainingPassband = new short[trainingPassbandLength];
        }

        // The training bytes from the raw resource replace the array allocated above, and
        // trainingPassband is likewise replaced by the modulated result below.
        InputStream is = getResources().openRawResource(R.raw.training512bits);
        trainingEx = manager.trainingbytes(is);
        InputStream pn_stream = getResources().openRawResource(R.raw.pn_sequence);
        byte[] long_pn_sequence = manager.pnSequence(pn_stream);
        pn_package = new byte[Global.data_length_bytes];
        System.arraycopy(long_pn_sequence,0,pn_package,0,pn_package.length);

        byte [] empty = new byte[0];
        QAM_modulation QAM_Training_Modulator = new QAM_modulation(trainingEx.length);
        Package training = new Package(empty, trainingEx, QAM_Training_Modulator);
        // The upconverter is sized in symbols, so the passband length is divided by
        // samples_per_symbol.
        Baseband_to_passband UpconverterTraining = new Baseband_to_passband(trainingPassbandLength/Global.samples_per_symbol);
        trainingPassband = training.getPassbandPackage(UpconverterTraining);

        // These three objects are reused by every sound_in call; the downconverter is sized to one
        // package in samples.
        QAM_modulator = new QAM_modulation(Global.package_length_bytes);
        Downconverter = new Passband_to_baseband(package_samples_length);
        OFDMDemodulator = new OFDM_receiver();

    }


    /**
     * Runs record and then copyWaveFile with the raw and wav paths set when Record is pressed.
     */
    class AudioRecordThread implements Runnable {

        @Override
        public void run() {
            record();
            copyWaveFile(AudioName,NewAudioName);//给pcm文件加上wav头。
        }
    }

}
