/*
 * Runs the camera button and the settings, message, debug and alert screens under Robolectric,
 * checking the intents they start, the Global fields they set and the text they show. The debug
 * test captures standard output and writes files at fixed paths, removing them afterwards.
 */
package com.example.llhhenry.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The camera button and the settings, message, debug and alert screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each call removes the intent it returns from the activity's queue, so consecutive calls see
     * consecutive starts.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cameraButtonStartsImageCapture() {
        Insert_file_Activity sender = Robolectric.buildActivity(Insert_file_Activity.class).setup().get();
        sender.findViewById(R.id.button_file2).performClick();
        // Only the intent's action is checked; no camera result comes back.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(sender).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsPickTheQamSchemeAndSwitchOfdm() {
        Transmit_setting setting = Robolectric.buildActivity(Transmit_setting.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) setting.findViewById(R.id.btn_modulate)).setSelection(2);
        // The main looper is idled so the selection reaches the listener before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 picks 64-QAM and 6 bits a symbol; position 1 gives 16 and 4, position 0 gives
        // 4.
        assertEquals("Modulation Scheme: 64-QAM", text(setting, R.id.choice_result));
        assertTrue(Global.QAM_scheme == 64 && Global.QAM_bits_per_symbol == 6);
        // reopened, the screen shows the scheme picked before and keeps it
        Transmit_setting reopened = Robolectric.buildActivity(Transmit_setting.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Modulation Scheme: 64-QAM", text(reopened, R.id.choice_result));
        assertEquals(64, Global.QAM_scheme);
        ((Spinner) setting.findViewById(R.id.btn_modulate)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Global.QAM_scheme == 16 && Global.QAM_bits_per_symbol == 4);

        ((Switch) setting.findViewById(R.id.btn_OFDM)).setChecked(true);
        // The switch's text and Global.UseOFDM change at once on setChecked, with no looper idle.
        assertEquals("OFDM On", text(setting, R.id.OFDMtext));
        assertTrue(Global.UseOFDM);
        // the receiver screen sets itself up for the switched mode
        Robolectric.buildActivity(Receive_Activity.class).setup();
        ((Switch) setting.findViewById(R.id.btn_OFDM)).setChecked(false);
        assertEquals("OFDM Off", text(setting, R.id.OFDMtext));
        // Switching OFDM off resets L to 0, even after the receiver screen was built in OFDM mode.
        assertTrue(!Global.UseOFDM && Global.L == 0);
        ((Spinner) setting.findViewById(R.id.btn_modulate)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, Global.QAM_scheme);
    }

    @Test
    public void messageScreenSendsTextOnTopAndOpensScreens() {
        Transmit_Activity message = Robolectric.buildActivity(Transmit_Activity.class).setup().get();
        EditText field = message.findViewById(R.id.edit_message);
        field.setText("first");
        message.findViewById(R.id.send_string).performClick();
        field.setText("second");
        message.findViewById(R.id.send_string).performClick();
        // Sending clears the field each time.
        assertEquals("", field.getText().toString());
        String record = text(message, R.id.send_record);
        // Newest on top: each entry is two newlines, a yyyy-MM-dd HH:mm:ss timestamp, a space and
        // colon, a newline and the text.
        assertTrue(record, record.matches("\n\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d :\nsecond\n\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d :\nfirst"));

        // The insert file, home and settings buttons each start one screen, read back in click
        // order.
        message.findViewById(R.id.button_insert).performClick();
        assertEquals(Insert_file_Activity.class.getName(), next(message));
        message.findViewById(R.id.trans_home_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(message));
        message.findViewById(R.id.set_btn_tx).performClick();
        assertEquals(Transmit_setting.class.getName(), next(message));
    }

    @Test
    public void debugScreenReadsBackTheHeaderAndCopiesTheImage() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the click prints; the finally restores the console even if the click
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            debug.findViewById(R.id.test_package).performClick();
        } finally {
            System.setOut(console);
        }
        String[] lines = printed.toString().trim().split("\n");
        String[] values = new String[lines.length];
        // The value is the last space-separated token of each line; trim drops any trailing
        // carriage return.
        for (int i = 0; i < lines.length; i++) values[i] = lines[i].substring(lines[i].lastIndexOf(' ') + 1).trim();
        // Expected in print order: the decisions, format, name and counts read back from a built
        // header; the lines themselves are the failure message.
        assertArrayEquals(Arrays.toString(lines), new String[]{"true", "4", "true", "bmp", "h_face", "4095", "56", "9351", "4", "4491", "9", "55"}, values);

        // the code's fixed paths
        File input = new File("/storage/sdcard0/Download/orange1.jpg");
        File output = new File("/sdcard/orange1_receive.jpg");
        // Creates the folders the fixed paths need.
        input.getParentFile().mkdirs();
        output.getParentFile().mkdirs();
        try {
            Files.write(input.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
            debug.findViewById(R.id.test_image).performClick();
            byte[] copy = Files.readAllBytes(output.toPath());
            // The copy is 23097 bytes though the input has 5: it starts with them and its sixth
            // byte is 0.
            assertEquals(23097, copy.length);
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0}, Arrays.copyOf(copy, 6));
        } finally {
            // each file, then its folders while they are empty
            for (File made = input; made.delete(); made = made.getParentFile()) { }
            // delete() fails on a folder that still holds files, which ends the climb at the first
            // non-empty folder.
            for (File made = output; made.delete(); made = made.getParentFile()) { }
        }
    }

    @Test
    public void alertButtonOpensTheSenderScreen() {
        Alert_unfinished alert = Robolectric.buildActivity(Alert_unfinished.class).setup().get();
        alert.findViewById(R.id.button_unfinshed).performClick();
        // The alert's one button leads back to the sender screen.
        assertEquals(Insert_file_Activity.class.getName(), next(alert));
    }
}
