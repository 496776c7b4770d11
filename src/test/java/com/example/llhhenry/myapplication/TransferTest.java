/*
 * Sends files end to end inside Robolectric: settings are chosen through the start and settings
 * screens, a file written to external storage is picked in the sender's dialog and played, the
 * 16-bit samples written to AudioTrack are gathered by a listener, low-pass filtered and framed in
 * silence, then fed to the receiver screen through a fake AudioRecord source, and the receiver
 * must write identical bytes to Downloads. Other tests cover declining a file, folder browsing,
 * stopping a recording and a failing recorder.
 */
package com.example.llhhenry.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** A file chosen on the sender screen is played, heard by the receiver screen and written to Downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.Speaker.class)
public class TransferTest {

    /** Hands AudioTrack.write(short[]) to ShadowAudioTrack's listeners, which stock Robolectric does only for byte writes. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Packs the shorts little-endian, two bytes each, and hands them to the byte path; its
         * byte count is halved back to shorts, e.g. 100 shorts are 200 bytes and return 100.
         */
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
            byte[] bytes = new byte[size * 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
        }
    }

    /**
     * JUnit builds a new test instance per test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * The listener list is static; tearDown removes this listener so later tests don't write into
     * this buffer.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> played.write(bytes, 0, bytes.length);
    private File downloads;

    @Before
    public void setUp() {
        // the user's part: permissions granted in the dialog, and a phone's Downloads folder
        Application app = RuntimeEnvironment.getApplication();
        // Granted ahead of time, so no permission dialog has to be answered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The receiver writes the file here, where sendAndReceive reads it back.
        downloads.mkdirs();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Clears the fake microphone so no later test reads this one's samples.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void textFileWithDefaultSettings() throws Exception {
        // Spinner position 0 is 4-QAM; the menu items switch OFDM, Hamming and interleaving off.
        settings(0, R.id.OFDM_off, R.id.Hamming_off, R.id.Interleaving_off);
        // 47 characters repeated 30 times: 1410 bytes.
        byte[] text = "A file sent as sound arrives as the same file.\n".repeat(30).getBytes("US-ASCII");
        TextView shown = sendAndReceive("note.txt", text).findViewById(R.id.show_text_rx);
        // The receiver shows a text file's contents.
        assertTrue(shown.getText().toString().startsWith("A file sent as sound"));
    }

    @Test
    public void pngSingleCarrierWithHamming() throws Exception {
        settings(0, R.id.OFDM_off, R.id.Hamming_on, R.id.Interleaving_off);
        byte[] png = Files.readAllBytes(new File("src/test/resources/noise.png").toPath());
        ImageView shown = sendAndReceive("noise.png", png).findViewById(R.id.show_image_rx);
        assertNotNull(shown.getDrawable());
    }

    @Test
    public void pdfOfdm16QamWithHammingAndInterleaving() throws Exception {
        // Position 1 is 16-QAM, with all three options on.
        settings(1, R.id.OFDM_on, R.id.Hamming_on, R.id.Interleaving_on);
        byte[] pdf = new byte[1500];
        new Random(1500).nextBytes(pdf);
        // 1500 random bytes whose first 9 are a PDF header; only the byte comparison in
        // sendAndReceive checks this case.
        System.arraycopy("%PDF-1.4\n".getBytes(), 0, pdf, 0, 9);
        sendAndReceive("paper.pdf", pdf);
    }

    @Test
    public void jpgOfdm64QamWithInterleaving() throws Exception {
        settings(2, R.id.OFDM_on, R.id.Hamming_off, R.id.Interleaving_on);
        // 32 by 32 random pixels, encoded as JPEG in memory.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(64);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpg);
        ImageView shown = sendAndReceive("photo.jpg", jpg.toByteArray()).findViewById(R.id.show_image_rx);
        assertNotNull(shown.getDrawable());
    }

    @Test
    public void noClearsTheChoiceAndSendsNothing() throws Exception {
        Insert_file_Activity sender = choose("note.txt", "text".getBytes());
        // Declining clears the question and hides this button.
        sender.findViewById(R.id.file_trans).performClick();
        assertEquals("", ((TextView) sender.findViewById(R.id.Confirmation)).getText().toString());
        assertEquals(View.GONE, sender.findViewById(R.id.file_trans).getVisibility());
        // With no file chosen, the button that sends in sendAndReceive opens the start screen
        // instead, and nothing is played.
        sender.findViewById(R.id.file_home).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(sender).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, played.size());
    }

    @Test
    public void folderRowDescendsAndUpClimbsBack() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Two files in Documents, and an empty folder that is deleted later.
        File folder = new File(root, "Documents");
        folder.mkdirs();
        Files.write(new File(folder, "inner.txt").toPath(), "x".getBytes());
        Files.write(new File(folder, "song.mp3").toPath(), "x".getBytes());
        File gone = new File(root, "Gone");
        gone.mkdirs();
        Insert_file_Activity sender = Robolectric.buildActivity(Insert_file_Activity.class).setup().get();
        sender.findViewById(R.id.button_file1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.dialoglist);
        TextView where = dialog.findViewById(R.id.folder);
        // Up starts disabled at the storage root.
        assertFalse(dialog.findViewById(R.id.up).isEnabled());
        click(rows, folder.getPath());
        assertEquals(folder.getPath(), where.getText().toString());
        // One row only: inner.txt is listed and song.mp3 is not.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(new File(folder, "inner.txt").getPath(), rows.getAdapter().getItem(0));
        assertTrue(dialog.findViewById(R.id.up).isEnabled());
        dialog.findViewById(R.id.up).performClick();
        assertEquals(root.getPath(), where.getText().toString());
        assertFalse(dialog.findViewById(R.id.up).isEnabled());

        // the dialog reopens in the last folder; one that can't be listed any more shows no rows
        click(rows, gone.getPath());
        // The dialog is left in Gone, which is then deleted before it reopens.
        dialog.dismiss();
        gone.delete();
        sender.findViewById(R.id.button_file1).performClick();
        // Reopened in the deleted folder, the list is empty rather than failing.
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist)).getAdapter().getCount());
    }

    @Test
    public void stopWhileRecordingStopsIt() throws Exception {
        // Each read reports a full buffer without writing samples, so recording runs until Stop is
        // pressed.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                return size;
            }
        });
        Receive_Activity receiver = Robolectric.buildActivity(Receive_Activity.class).setup().get();
        receiver.findViewById(R.id.record).performClick();
        receiver.findViewById(R.id.stop_record).performClick();
        // The status is read only after the recording thread has ended.
        waitFor(() -> !receiver.recordingThread.isAlive());
        String status = ((TextView) receiver.findViewById(R.id.data_status)).getText().toString();
        assertEquals("Start recording...\nStop recording\n", status);
    }

    @Test
    public void recorderFailureIsShownAndRecordComesBack() throws Exception {
        // Opening the fake microphone throws, so the recording fails from the start.
        ShadowAudioRecord.setSourceProvider(record -> {
            throw new IllegalStateException("microphone not initialized");
        });
        Receive_Activity receiver = Robolectric.buildActivity(Receive_Activity.class).setup().get();
        receiver.findViewById(R.id.record).performClick();
        waitFor(() -> !receiver.recordingThread.isAlive());
        // Runs the main looper's queued work so the screen shows the failure.
        shadowOf(Looper.getMainLooper()).idle();
        String status = ((TextView) receiver.findViewById(R.id.data_status)).getText().toString();
        assertEquals("Start recording...\nRecording failed, press Record to try again\n", status);
        // Record is visible again for another try.
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.record).getVisibility());
    }

    /** Sets the flags with the start screen's menu and the QAM scheme with the settings screen's spinner. */
    private static void settings(int qam, int... menuItems) {
        // A fresh start screen applies the menu flags; a settings screen then picks the QAM
        // position.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int item : menuItems) shadowOf(main).clickMenuItem(item);
        Transmit_setting setting = Robolectric.buildActivity(Transmit_setting.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) setting.findViewById(R.id.btn_modulate)).setSelection(qam);
        // Idled so the spinner's selection reaches Global before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ListView rows, String path) {
        int row = 0;
        while (!rows.getAdapter().getItem(row).equals(path)) row++;
        // Clicks the first row whose item equals the path; the view is null and the id is the
        // position.
        rows.performItemClick(null, row, row);
    }

    /** Puts the file on external storage and picks it in the browsing dialog. */
    private static Insert_file_Activity choose(String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content);
        Insert_file_Activity sender = Robolectric.buildActivity(Insert_file_Activity.class).setup().get();
        sender.findViewById(R.id.button_file1).performClick();
        click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist), file.getPath());
        // The confirmation question shows the file was picked.
        assertEquals("Do you want to send this file?", ((TextView) sender.findViewById(R.id.Confirmation)).getText().toString());
        return sender;
    }

    private Receive_Activity sendAndReceive(String name, byte[] content) throws Exception {
        Insert_file_Activity sender = choose(name, content);
        // With a file chosen, this button starts the transmission.
        sender.findViewById(R.id.file_home).performClick();
        TextView sent = sender.findViewById(R.id.progress_status_transmitter);
        // Waits for the status to read complete and the player to be released, so the player has
        // finished writing.
        waitFor(() -> "Transmission complete!".contentEquals(sent.getText()) && sender.trackplayer.getState() == AudioTrack.STATE_UNINITIALIZED);

        short[] speakerOut = new short[played.size() / 2];
        // Reads the bytes back as little-endian shorts, the order Speaker packed them in.
        ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speakerOut);
        // A speaker and a microphone pass no sound at half the sample rate, where the guard bursts lie:
        // the plainest filter that nulls it is the two-sample average y[n] = (x[n] + x[n-1]) / 2.
        short[] heard = new short[30000 + speakerOut.length + 30000];
        for (int n = 0; n < speakerOut.length; n++) {
            // Halves the sum of each sample and the one before; e.g. alternating +1000 and -1000
            // gives 0, while a steady 1000 stays 1000. 30000 zero samples pad each side, so the
            // receiver must find the package within silence.
            heard[30000 + n] = (short) ((speakerOut[n] + (n > 0 ? speakerOut[n - 1] : 0)) / 2);
        }
        // One-element array so the source's reads, in a lambda, can advance a shared position.
        int[] position = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // Once heard is used up the reads return zeros, so the receiver sees silence
                    // instead of an end.
                    buffer[offset + i] = position[0] < heard.length ? heard[position[0]++] : 0;
                }
                return size;
            }
        });

        Receive_Activity receiver = Robolectric.buildActivity(Receive_Activity.class).setup().get();
        receiver.findViewById(R.id.record).performClick();
        TextView stop = receiver.findViewById(R.id.stop_record);
        // The stop button reading Show and the recording thread having ended mark a finished
        // reception.
        waitFor(() -> "Show".contentEquals(stop.getText()) && !receiver.recordingThread.isAlive());
        assertEquals("Receive completely!", ((TextView) receiver.findViewById(R.id.progress_status)).getText().toString());
        // Compared byte for byte with the file in Downloads under the sent name.
        assertArrayEquals(content, Files.readAllBytes(new File(downloads, name).toPath()));
        // Show lets callers check the image or text on screen.
        stop.performClick();
        return receiver;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Two minutes; the loop fails with timed out once past it.
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling between checks lets the main looper apply the screen changes the conditions
            // read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
