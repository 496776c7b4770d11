/*
 * Runs the start screen under Robolectric: the manifest's launcher must be MainActivity with nine
 * menu items, the Tx and Rx buttons must start the sender and receiver screens, and the menu's
 * on/off items must set Global's flags, show a toast, and change the status titles once the menu
 * is rebuilt.
 */
package com.example.llhhenry.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start screen and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the launcher activity that the manifest names and prints what its screen shows. */
    @Test
    public void launcherShowsStartScreen() throws Exception {
        // Resolving the launch intent through the package manager tests the manifest's launcher
        // entry rather than a class named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume.
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs work posted to the main looper during setup before the toolbar and its menu are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        StringBuilder screen = new StringBuilder(main.getClass().getSimpleName() + ": " + toolbar.getTitle() + "\nButtons:");
        for (int id : new int[]{R.id.Tx_button, R.id.Rx_button}) screen.append(" [").append(((Button) main.findViewById(id)).getText()).append("]");
        screen.append("\nMenu:");
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) screen.append("\n  ").append(menu.getItem(i).getTitle());
        // Printed for reading only; the assertions check just the class and the menu's size.
        System.out.println(screen);
        assertTrue(main instanceof MainActivity);
        assertEquals(9, menu.size());
    }

    @Test
    public void txAndRxOpenTheSenderAndReceiverScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Tx_button).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the Rx
        // button's intent.
        assertEquals(Insert_file_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.Rx_button).performClick();
        assertEquals(Receive_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuEntriesSetTheFlagsAndTheStatusTitlesFollow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.OFDM_on);
        assertEquals("OFDM ON", ShadowToast.getTextOfLatestToast());
        // Switching OFDM on also sets L to 8 and one sample a symbol; switching it off, checked
        // below, brings back 0 and 5.
        assertTrue(Global.UseOFDM && Global.L == 8 && Global.samples_per_symbol == 1);
        shadowOf(main).clickMenuItem(R.id.Hamming_on);
        shadowOf(main).clickMenuItem(R.id.Interleaving_off);
        assertEquals("Interleaving OFF", ShadowToast.getTextOfLatestToast());
        // The status titles are checked only after the menu is invalidated and the looper idled,
        // so they reflect the new flags.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.OFDM_status).getTitle().toString().endsWith(" ON"));
        assertTrue(menu.findItem(R.id.Hamming_coding_status).getTitle().toString().endsWith(" ON"));
        assertTrue(menu.findItem(R.id.Interleaving_status).getTitle().toString().endsWith(" OFF"));

        shadowOf(main).clickMenuItem(R.id.OFDM_off);
        shadowOf(main).clickMenuItem(R.id.Hamming_off);
        shadowOf(main).clickMenuItem(R.id.Interleaving_on);
        assertTrue(!Global.UseOFDM && Global.L == 0 && Global.samples_per_symbol == 5 && !Global.UseHamming && Global.UseInterleaving);
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu object read earlier is reused, so its items were updated in place.
        assertTrue(menu.findItem(R.id.OFDM_status).getTitle().toString().endsWith(" OFF"));
        assertTrue(menu.findItem(R.id.Interleaving_status).getTitle().toString().endsWith(" ON"));
    }
}
