package com.example.llhhenry.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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

/** Jobs 3 and 5: a file chosen on the sender screen is played, heard by the receiver screen and written to Downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferTest.Speaker.class)
public class TransferTest {

    /** Hands AudioTrack.write(short[]) to ShadowAudioTrack's listeners, which stock Robolectric does only for byte writes. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
            byte[] bytes = new byte[size * 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, size);
            return native_write_byte(bytes, 0, bytes.length, format, isBlocking) / 2;
        }
    }

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> played.write(bytes, 0, bytes.length);
    private File downloads;

    @Before
    public void setUp() {
        Global.UseOFDM = false;
        Global.L = 0;
        Global.samples_per_symbol = 5;
        Global.UseHamming = false;
        Global.UseInterleaving = false;
        Global.QAM_scheme = 4;
        Global.QAM_bits_per_symbol = 2;
        // the user's part: permissions granted in the dialog, and a phone's Downloads folder
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void textFileWithDefaultSettings() throws Exception {
        byte[] text = ("A file sent as sound arrives as the same file.\n").repeat(30).getBytes("US-ASCII");
        TextView shown = (TextView) sendAndReceive("note.txt", text).findViewById(R.id.show_text_rx);
        assertTrue(shown.getText().toString().startsWith("A file sent as sound"));
    }

    private Receive_Activity sendAndReceive(String name, byte[] content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content);

        Insert_file_Activity sender = Robolectric.buildActivity(Insert_file_Activity.class).setup().get();
        sender.findViewById(R.id.button_file1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.dialoglist);
        int row = 0;
        while (!rows.getAdapter().getItem(row).equals(file.getPath())) row++;
        rows.performItemClick(null, row, row);
        assertEquals("Do you want to send this file?", ((TextView) sender.findViewById(R.id.Confirmation)).getText().toString());
        sender.findViewById(R.id.file_home).performClick();
        TextView sent = (TextView) sender.findViewById(R.id.progress_status_transmitter);
        waitFor(() -> "Transmission complete!".contentEquals(sent.getText()));

        short[] speakerOut = new short[played.size() / 2];
        ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(speakerOut);
        // A speaker and a microphone pass no sound at half the sample rate, where the guard bursts lie:
        // the plainest filter that nulls it is the two-sample average y[n] = (x[n] + x[n-1]) / 2.
        short[] heard = new short[30000 + speakerOut.length + 30000];
        for (int n = 0; n < speakerOut.length; n++) {
            heard[30000 + n] = (short) ((speakerOut[n] + (n > 0 ? speakerOut[n - 1] : 0)) / 2);
        }
        int[] position = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = position[0] < heard.length ? heard[position[0]++] : 0;
                }
                return size;
            }
        });

        Receive_Activity receiver = Robolectric.buildActivity(Receive_Activity.class).setup().get();
        receiver.findViewById(R.id.record).performClick();
        TextView stop = (TextView) receiver.findViewById(R.id.stop_record);
        waitFor(() -> "Show".contentEquals(stop.getText()));
        assertEquals("Receive completely!", ((TextView) receiver.findViewById(R.id.progress_status)).getText().toString());
        assertArrayEquals(content, Files.readAllBytes(new File(downloads, name).toPath()));
        stop.performClick();
        return receiver;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
