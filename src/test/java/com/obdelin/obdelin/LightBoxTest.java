/*
 * Tests the light box link against Robolectric's Bluetooth shadows. The paired device is named
 * after the serial number set in the preferences. The main screen connects off the main thread, so
 * tests poll with awaitConnection before they check the application's shared fields:
 * ibBTConnected, iTUSSocket, iWriteStream and the preferences. received reads the bytes the app
 * has written to the socket since the last read. The tests cover connecting, two serials, lights
 * following the timer, reconnects, manual mode, refused setups, an adapter turned off and a
 * dropped link. They check how the main screen, the timer service and manual mode each react.
 */
package com.obdelin.obdelin;

import static com.obdelin.obdelin.Host.click;
import static com.obdelin.obdelin.Host.menu;
import static com.obdelin.obdelin.Host.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Chronometer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Set;

/** The light box is Robolectric's paired Bluetooth device and its RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class LightBoxTest {
    private BluetoothAdapter ioAdapter;
    private BluetoothDevice ioBox;

    @Before
    public void pairedLightBox() {
        // Sets up an enabled adapter whose only bonded device is named TUS101, with Bluetooth on
        // and serial "101" in the preferences; tests change these to build their refused cases.
        ioAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ioAdapter).setEnabled(true);
        ioBox = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(ioBox).setName("TUS101");
        shadowOf(ioAdapter).setBondedDevices(Set.of(ioBox));
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_BLUETOOTH", true).putString("PREF_KEY_TUS_SER", "101").commit();
    }

    /** Waits for the connection that the main screen makes off the main thread. */
    static void awaitConnection() throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, which is about 2 s, idling the main looper each
        // time. It stops once connected or once a new dialog other than a progress dialog appears.
        // It asserts nothing, so callers check the outcome themselves.
        android.app.Dialog loBefore = Host.dialog();
        for (int i = 0; i < 100 && !Host.app().ibBTConnected
            && (Host.dialog() == loBefore || Host.dialog() instanceof android.app.ProgressDialog); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The system's broadcast that aoDevice's link has dropped. On a phone the light box's socket
     * knows its device; Robolectric's socket is given it here.
     */
    private void dropLink(BluetoothDevice aoDevice) {
        // The socket is always given ioBox, whatever aoDevice is, so a broadcast for another
        // device arrives while the socket holds a different one.
        if (Host.app().iTUSSocket != null) {
            ReflectionHelpers.setField(Host.app().iTUSSocket, "mDevice", ioBox);
        }
        Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, aoDevice));
        ShadowLooper.idleMainLooper();
    }

    /** How many of the timer service's registrations take broadcasts of asAction. */
    private static long serviceFilters(String asAction) {
        // Matches receivers whose class name starts with TimerService's, which includes its nested
        // and anonymous classes such as TimerService$1, and whose filter lists the action.
        return shadowOf(Host.app()).getRegisteredReceivers().stream()
            .filter(aoWrapper -> aoWrapper.getBroadcastReceiver().getClass().getName().startsWith(TimerService.class.getName())
                && aoWrapper.getIntentFilter().hasAction(asAction)).count();
    }

    /** The bytes that the light box has received since the last call. */
    static String received() throws Exception {
        // available gives the bytes written so far and reading them empties the sink, so the next
        // call sees only newer bytes; with US-ASCII each byte becomes one character.
        InputStream loIn = shadowOf(Host.app().iTUSSocket).getOutputStreamSink();
        byte[] lbBytes = new byte[loIn.available()];
        loIn.read(lbBytes);
        return new String(lbBytes, "US-ASCII");
    }

    @Test
    public void theMainScreenConnectsToThePairedLightBoxOfTheSerialNumber() throws Exception {
        Activity loMain = StartApp.launch();
        awaitConnection();
        assertTrue(Host.app().ibBTConnected);
        assertEquals("Light box connected", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.app().iPrefs.getBoolean("BLUETOOTH_STATE", false));
        // Connecting sends these four bytes and nothing more.
        assertEquals("bgar", received());
        // The manual mode menu item is shown once a box is connected.
        assertTrue(menu(loMain).findItem(R.id.manual_mode).isVisible());
    }

    @Test
    public void ofTwoPairedLightBoxesOnlyTheFirstSerialIsConnected() throws Exception {
        BluetoothDevice loSecond = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(loSecond).setName("TUS202");
        shadowOf(ioAdapter).setBondedDevices(Set.of(ioBox, loSecond));
        // Both serials are set and both devices are paired.
        Host.app().iPrefs.edit().putString("PREF_KEY_TUS_SER", "101,202").commit();
        StartApp.launch();
        awaitConnection();
        // Waits about another half second after the first connection, so a second connection would
        // have time to write its own bytes.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("bgar", received());
    }

    @Test
    public void theLightsFollowTheTimerAndAReconnectResyncsThem() throws Exception {
        int liMeeting = sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        // Green, amber and red at 1, 2 and 3 seconds, so each change falls within a short elapse.
        int liSpeech = sql("insert into custom (name, green_seconds, amber_seconds, red_seconds) values ('Short Talk', 1, 2, 3)");
        int liSlot = sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, 1, ?)", liMeeting, liSpeech);
        Activity loMain = StartApp.launch();
        awaitConnection();
        // Drains the connect bytes so the following checks see only what the timer sends.
        received();
        TimingTest.selectSlot(loMain, liSlot);
        ServiceController<TimerService> loService = Host.start(loMain);
        // Start sends one byte.
        assertEquals("B", received());
        Host.elapse(1300);
        // At 1.3 s, past the 1-second mark, two bytes follow.
        assertEquals("bG", received());

        // A confirmed reset reconnects, and the reconnect sends "bGar" instead of the "bgar" of a
        // first connect, so the box shows the timer's current state again.
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.bluetooth_reset));
        Host.answer(android.app.AlertDialog.BUTTON_POSITIVE);
        awaitConnection();
        assertEquals("bGar", received());
        Host.elapse(1200);
        // 2.5 s into the timer, past the 2-second mark.
        assertEquals("gA", received());
        Host.elapse(1000);
        // 3.5 s in, past the 3-second mark.
        assertEquals("aR", received());
        Host.stop(loMain, loService);
        // Stopping sends the same four bytes as a fresh connect.
        assertEquals("bgar", received());
    }

    @Test
    public void manualModeSwitchesEachLightAndKeepsItsStopwatch() throws Exception {
        Activity loMain = StartApp.launch();
        awaitConnection();
        received();
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.manual_mode));
        // Built through an ActivityController rather than Host.open so that the test can recreate
        // the same screen later.
        Intent loIntent = shadowOf(loMain).peekNextStartedActivity();
        ActivityController<ManualMode> loController = Robolectric.buildActivity(ManualMode.class, loIntent).setup();
        ManualMode loManual = loController.get();
        // Opening manual mode sends this byte string.
        assertEquals("bgar", received());
        click(loManual, R.id.manual_blue_toggle);
        click(loManual, R.id.manual_red_toggle);
        click(loManual, R.id.manual_blue_toggle);
        click(loManual, R.id.manual_green_toggle);
        // Each toggle click sends one byte; the second blue click sends b where the first sent B.
        assertEquals("BRbG", received());

        click(loManual, R.id.manual_start_stop);
        assertEquals("Stop", Host.text(loManual, R.id.manual_start_stop));
        long llBase = ((Chronometer) loManual.findViewById(R.id.manual_chronometer)).getBase();
        // Recreating keeps the running stopwatch and its base. The resent bytes use uppercase for
        // green and red, clicked once before, and lowercase for blue, clicked twice.
        loController.recreate();
        loManual = loController.get();
        assertEquals("Stop", Host.text(loManual, R.id.manual_start_stop));
        assertEquals(llBase, ((Chronometer) loManual.findViewById(R.id.manual_chronometer)).getBase());
        assertEquals("bGaR", received());
        click(loManual, R.id.manual_start_stop);
        assertEquals("Start", ((Button) loManual.findViewById(R.id.manual_start_stop)).getText().toString());

        // Cancelling manual mode and handing its result back to the main screen sends the four
        // bytes again.
        click(loManual, R.id.manual_mode_cancel);
        Host.giveResult(loMain, loManual);
        assertEquals("bgar", received());
    }

    @Test
    public void noSerialNoPairedBoxAndAFailedSocketAreRefused() throws Exception {
        // An empty serial gets a dialog before any connection is tried.
        Host.app().iPrefs.edit().putString("PREF_KEY_TUS_SER", "").commit();
        StartApp.launch();
        assertEquals("No light box serial number is set in the settings.", Host.dialogMessage());
        assertFalse(Host.app().ibBTConnected);

        // A serial with no paired device gets a dialog and switches the Bluetooth preference off.
        Host.app().iPrefs.edit().putString("PREF_KEY_TUS_SER", "202").commit();
        StartApp.launch();
        assertEquals("No paired light box matches the serial number in the settings.", Host.dialogMessage());
        assertFalse(Host.app().iPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", true));

        // With "202,101" the second serial matches a paired device. With the adapter disabled and
        // only turning on, the socket fails, and a dialog again switches the preference off.
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_BLUETOOTH", true).putString("PREF_KEY_TUS_SER", "202,101").commit();
        shadowOf(ioAdapter).setEnabled(false);
        shadowOf(ioAdapter).setState(BluetoothAdapter.STATE_TURNING_ON);
        StartApp.launch();
        awaitConnection();
        assertEquals("The light box could not be connected.", Host.dialogMessage());
        assertFalse(Host.app().ibBTConnected);
        assertFalse(Host.app().iPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", true));
    }

    @Test
    public void anAdapterTurnedOffIsAskedOnAndARefusalSwitchesBluetoothOff() throws Exception {
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_BLUETOOTH", false).commit();
        Activity loMain = StartApp.launch();
        shadowOf(ioAdapter).setEnabled(false);
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.action_settings));
        // Taking the settings intent out of the queue leaves the enable request as the next
        // started activity.
        Intent loSettings = shadowOf(loMain).getNextStartedActivity();
        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_BLUETOOTH", true).commit();
        // Returning from settings with the Bluetooth preference now on and the adapter off makes
        // the main screen ask for Bluetooth to be enabled.
        shadowOf(loMain).receiveResult(loSettings, Activity.RESULT_CANCELED, null);
        Intent loAsk = shadowOf(loMain).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, loAsk.getAction());
        // Refusing gets a dialog and switches the preference back off.
        shadowOf(loMain).receiveResult(loAsk, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth was not turned on, so the light box is not used.", Host.dialogMessage());
        assertFalse(Host.app().iPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", true));
    }

    @Test
    public void aDroppedLinkOrAnAdapterTurnedOffIsHandledByEachPart() throws Exception {
        Activity loMain = StartApp.launch();
        awaitConnection();
        BluetoothDevice loHeadset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        // A drop of another device leaves the box connected.
        dropLink(loHeadset);
        assertTrue(Host.app().ibBTConnected);
        // A drop of the box itself gets a dialog, but the Bluetooth preference stays on, unlike
        // the adapter-off case below.
        dropLink(ioBox);
        assertEquals("Light box disconnected", Host.dialogMessage());
        assertFalse(Host.app().ibBTConnected);
        assertTrue(Host.app().iPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false));

        // A second main screen connects again because the preference is still on.
        ActivityController<TUSMainActivity> loController = Robolectric.buildActivity(TUSMainActivity.class).setup();
        awaitConnection();
        assertTrue(Host.app().ibBTConnected);
        // Turning the adapter off gets a dialog and switches the preference off. The screen is
        // destroyed so that only the next part's receivers stay registered.
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("Bluetooth has been turned off. The light box is disconnected.", Host.dialogMessage());
        assertFalse(Host.app().iPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", true));
        loController.pause().stop().destroy();

        Host.app().iPrefs.edit().putBoolean("PREF_KEY_USE_BLUETOOTH", true).commit();
        int liMeeting = sql("insert into meeting (name, mdate) values ('Club night', '2026-12-01')");
        // Speech 2 is a standard speech, so the slot needs no custom row.
        int liSlot = sql("insert into slot (meeting_id, speaker_id, speech_id) values (?, 1, 2)", liMeeting);
        loController = Robolectric.buildActivity(TUSMainActivity.class).setup();
        awaitConnection();
        TimingTest.selectSlot(loController.get(), liSlot);
        ServiceController<TimerService> loService = Host.start(loController.get());
        Host.elapse(300);
        // With the main screen paused, the timer service's receivers are the ones left to handle
        // the broadcasts below.
        loController.pause();
        // Two STATE_ON broadcasts still leave the service with one registration per action, which
        // the next lines count.
        for (int i = 0; i < 2; i++) {
            Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, serviceFilters(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(1, serviceFilters(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        dropLink(loHeadset);
        assertTrue(Host.app().ibBTConnected);
        // The service handles the drop by clearing BLUETOOTH_STATE and posting notification 42
        // with this text.
        dropLink(ioBox);
        assertFalse(Host.app().ibBTConnected);
        assertFalse(Host.app().iPrefs.getBoolean("BLUETOOTH_STATE", true));
        NotificationManager loNotes = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Light box disconnected",
            shadowOf(loNotes).getNotification(42).extras.getString(android.app.Notification.EXTRA_TEXT));
        loService.destroy();
    }

    @Test
    public void manualModeToastsAnAdapterTurnedOffAndClosesOnADroppedLink() throws Exception {
        Activity loMain = StartApp.launch();
        awaitConnection();
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.manual_mode));
        ManualMode loManual = Host.open(loMain, ManualMode.class);
        // In manual mode an adapter turned off only gets a toast. The screen stays open, and the
        // application's write stream is cleared.
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("Bluetooth has been turned off.", ShadowToast.getTextOfLatestToast());
        assertFalse(loManual.isFinishing());
        assertEquals(null, Host.app().iWriteStream);

        // A fresh launch connects again before the second case.
        loMain = StartApp.launch();
        awaitConnection();
        loMain.onOptionsItemSelected(menu(loMain).findItem(R.id.manual_mode));
        loManual = Host.open(loMain, ManualMode.class);
        // A dropped link gets a toast and closes manual mode.
        dropLink(ioBox);
        assertEquals("The light box has been disconnected.", ShadowToast.getTextOfLatestToast());
        assertTrue(loManual.isFinishing());
    }
}
