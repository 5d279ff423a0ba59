/*
 * Sends light commands to a Bluetooth device and runs an on-screen stopwatch. Each toggle handler
 * writes a one-byte on or off command to the output stream held by the application object, and
 * onResume resends all four states so the device matches the screen. Write failures go to
 * processIOException, which treats two socket messages as a lost link and calls
 * disconnectBluetooth to clear the shared connection before closing. A receiver, registered from
 * onResume to onPause, reacts to the adapter turning off or the light box disconnecting. The
 * stopwatch survives recreation through the saved-instance bundle.
 */
package com.obdelin.obdelin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.DataOutputStream;
import java.io.IOException;

public class ManualMode extends Activity
{
    /**
     * The toggles hold the wanted light states; both the click handlers and onResume read their
     * checked state when sending commands.
     */
    private ToggleButton    ioBlue;
    private ToggleButton    ioRed;
    private ToggleButton    ioAmber;
    private ToggleButton    ioGreen;
    private Button          ioStartStop;
    private Chronometer     ioChronometer;

    /**
     * Chronometer base in elapsedRealtime milliseconds, kept so a running stopwatch can be
     * restored with the same start point after recreation.
     */
    private long            ilStopWatchBase;

    /**
     * True between a Start and a Stop press; decides whether onSaveInstanceState stores the base
     * or the displayed text.
     */
    private boolean         ibStopWatchRunning;

    /**
     * Copied from the application object once in onCreate; disconnectBluetooth clears the
     * application's reference but not this copy.
     */
    private DataOutputStream    ioWriteStream;

    /**
     * Each command is a single byte written and flushed on its own, with one ON and one OFF byte
     * per light.
     */
    private static final byte []    BLUE_OFF    = new byte[] { 0x62 };  // Blue off
    private static final byte []    GREEN_OFF   = new byte[] { 0x67 };  // Green off
    private static final byte []    AMBER_OFF   = new byte[] { 0x61 };  // Amber off
    private static final byte []    RED_OFF     = new byte[] { 0x72 };  // Red off
    private static final byte []    BLUE_ON     = new byte[] { 0x42 };  // Blue on
    private static final byte []    GREEN_ON    = new byte[] { 0x47 };  // Green on
    private static final byte []    AMBER_ON    = new byte[] { 0x41 };  // Amber on
    private static final byte []    RED_ON      = new byte[] { 0x52 };  // Red on

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_mode);

        // Get references
        ioBlue = (ToggleButton) findViewById(R.id.manual_blue_toggle);
        ioRed = (ToggleButton) findViewById(R.id.manual_red_toggle);
        ioAmber = (ToggleButton) findViewById(R.id.manual_amber_toggle);
        ioGreen = (ToggleButton) findViewById(R.id.manual_green_toggle);
        ioStartStop = (Button) findViewById(R.id.manual_start_stop);
        ioChronometer = (Chronometer) findViewById(R.id.manual_chronometer);

        ObdeLin  loTUS;

        // The application object owns the connection, so this screen writes to the same stream as
        // any other that uses it.
        loTUS = (ObdeLin) getApplication();
        ioWriteStream = loTUS.iWriteStream;

        // Null on first launch; otherwise the bundle came from onSaveInstanceState and holds
        // either a running base or a frozen time string.
        if (null != savedInstanceState)
        {
            ibStopWatchRunning = savedInstanceState.getBoolean("STOPWATCHRUNNING", false);
            if (ibStopWatchRunning)
            {
                // Restoring the original base keeps the count continuous, e.g. a stopwatch started
                // 30 s before rotation still reads 00:30 afterwards.
                ilStopWatchBase = savedInstanceState.getLong("STOPWATCHBASE", 0);

                ioChronometer.setBase(ilStopWatchBase);
                ioChronometer.start();

                // The Start/Stop handler decides by this label, so it must match the running
                // state.
                ioStartStop.setText("Stop");
            }
            else
            {
                String      lsTime;

                // Only the displayed text comes back here; ilStopWatchBase stays 0, and a later
                // Start sets a new base anyway.
                lsTime = (String) savedInstanceState.getCharSequence("STOPWATCHTIME");
                ioChronometer.setText(lsTime);
            }
        }
    }

    public void onIBCancel(View aoCaller)
    {
        finish();
    }

    /**
     * Same pattern in all four toggle handlers: the checked state picks the ON or OFF byte, and
     * any write error goes to processIOException.
     */
    public void onTBGreen(View aoCaller)
    {
        // The toggle has already flipped when its click handler runs, so a checked toggle sends
        // the ON byte.
        if (ioGreen.isChecked())
        {
            try
            {
                // Flushing after each byte pushes the command out at once instead of leaving it
                // buffered.
                ioWriteStream.write(GREEN_ON);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
        else
        {
            try
            {
                ioWriteStream.write(GREEN_OFF);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
    }

    public void onTBAmber(View aoCaller)
    {
        if (ioAmber.isChecked())
        {
            try
            {
                ioWriteStream.write(AMBER_ON);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
        else
        {
            try
            {
                ioWriteStream.write(AMBER_OFF);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
    }

    public void onTBRed(View aoCaller)
    {
        if (ioRed.isChecked())
        {
            try
            {
                ioWriteStream.write(RED_ON);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
        else
        {
            try
            {
                ioWriteStream.write(RED_OFF);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
    }

    public void onTBBlue(View aoCaller)
    {
        if (ioBlue.isChecked())
        {
            try
            {
                ioWriteStream.write(BLUE_ON);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
        else
        {
            try
            {
                ioWriteStream.write(BLUE_OFF);
                ioWriteStream.flush();
            }
            catch(IOException aoIOException)
            {
                processIOException(aoIOException);
            }
        }
    }

    public void onCBStartStop(View aoCaller)
    {
        // The button label is the stopwatch state: "Start" means stopped.
        if (ioStartStop.getText().equals("Start"))
        {
            // Every Start sets the base to now, so the count restarts at 00:00 rather than
            // resuming; stopping at 00:12 and pressing Start shows 00:00 again.
            ilStopWatchBase = SystemClock.elapsedRealtime();

            ioChronometer.setBase(ilStopWatchBase);
            // Reading the base back stores exactly the value the chronometer counts from, which
            // onSaveInstanceState saves.
            ilStopWatchBase = ioChronometer.getBase();

            ibStopWatchRunning = true;
            ioChronometer.start();

            ioStartStop.setText("Stop");
        }
        else
        {
            // Stopping freezes the displayed text; onSaveInstanceState then saves that text rather
            // than the base.
            ioChronometer.stop();
            ibStopWatchRunning = false;

            ioStartStop.setText("Start");
        }
    }
    private void processIOException(IOException aoIOException)
    {
        // Only these two exact messages count as a lost connection.
        if (aoIOException.getMessage().equals("Transport endpoint is not connected") ||
                aoIOException.getMessage().equals("Connection timed out"))
        {
            // The shared connection is cleared before finish, so other screens see it as
            // disconnected.
            disconnectBluetooth();
            finish();
        }
        else
        {
            // Any other write error is only logged and the screen stays open.
            Log.e("TUS", "Error", aoIOException);
            TUSUtil.WriteLogCat();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle aoSavedInstanceState)
    {
        // The two branches write different keys, matching the two restore paths in onCreate.
        if (ibStopWatchRunning)
        {
            aoSavedInstanceState.putBoolean("STOPWATCHRUNNING", true);
            aoSavedInstanceState.putLong("STOPWATCHBASE", ilStopWatchBase);
        }
        else
        {
            String      lsTime;

            lsTime = (String) ioChronometer.getText();
            aoSavedInstanceState.putString("STOPWATCHTIME", lsTime);
        }

        super.onSaveInstanceState(aoSavedInstanceState);
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // The receiver is a field initialiser, so it already exists by the first lifecycle call.
        if (null != ioReceiver)
        {
            try
            {
                // disconnectBluetooth may already have unregistered the receiver, in which case
                // this throws IllegalArgumentException and it is ignored.
                unregisterReceiver(ioReceiver);
            }
            catch (IllegalArgumentException aeError)
            {
                // We will just assume we have already unregistered for this event
            }
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();

        if (null != ioReceiver)
        {
            try
            {
                // The same receiver is registered for device link loss and for adapter state
                // changes; onReceive tells them apart by action.
                IntentFilter loBTFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                IntentFilter    loBTFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

                registerReceiver(ioReceiver, loBTFilterDisconnected);
                registerReceiver(ioReceiver, loBTFilter);
            }
            catch (Exception loError)
            {
                // Registration failures are logged, and the resend below still runs.
                Log.e("TUS", "Error", loError);
                TUSUtil.WriteLogCat();
            }
        }

        // Resends every light's state on each resume, including the first, so the device matches
        // the toggles; unchecked toggles send their OFF byte.
        try
        {
            // Order is blue, green, amber, red; an IOException stops the remaining writes and is
            // handled once.
            if (ioBlue.isChecked())
            {
                ioWriteStream.write(BLUE_ON);
                ioWriteStream.flush();

            }
            else
            {
                ioWriteStream.write(BLUE_OFF);
                ioWriteStream.flush();

            }

            if (ioGreen.isChecked())
            {
                ioWriteStream.write(GREEN_ON);
                ioWriteStream.flush();
            }
            else
            {
                ioWriteStream.write(GREEN_OFF);
                ioWriteStream.flush();
            }

            if (ioAmber.isChecked())
            {
                ioWriteStream.write(AMBER_ON);
                ioWriteStream.flush();
            }
            else
            {
                ioWriteStream.write(AMBER_OFF);
                ioWriteStream.flush();
            }

            if (ioRed.isChecked())
            {
                ioWriteStream.write(RED_ON);
                ioWriteStream.flush();
            }
            else
            {
                ioWriteStream.write(RED_OFF);
                ioWriteStream.flush();
            }
        }
        catch(IOException aoIOException)
        {
            processIOException(aoIOException);
        }
    }
    /**
     * Tears down the connection held by the application object and records Bluetooth as off;
     * called from processIOException and from the receiver.
     */
    private void disconnectBluetooth()
    {
        ((ObdeLin)getApplication()).ibBTConnected = false;

        // If flush or close throws, the rest of the try is skipped, but the fields below are still
        // cleared.
        try
        {
            // The null checks let this run again after an earlier disconnect has already cleared
            // both fields.
            if (null != ((ObdeLin) getApplication()).iWriteStream)
                ((ObdeLin) getApplication()).iWriteStream.flush();

            if (null != ((ObdeLin) getApplication()).iTUSSocket)
            {
                ((ObdeLin) getApplication()).iTUSSocket.close();
                ((ObdeLin) getApplication()).iTUSSocket.close();
                ((ObdeLin) getApplication()).iTUSSocket.close();
            }
        }
        catch (IOException aoIOException)
        {
            Log.e("TUS", "Error", aoIOException);
            TUSUtil.WriteLogCat();
        }

        ((ObdeLin)getApplication()).iWriteStream = null;
        ((ObdeLin)getApplication()).iTUSSocket = null;

        // Unregistering here means a later onPause gets IllegalArgumentException, which it
        // ignores.
        if (null != ioReceiver)
        {
            try
            {
                unregisterReceiver(ioReceiver);
            }
            catch (IllegalArgumentException aeError)
            {
                // We will just assume we have already unregistered for this event
            }
        }

        // Set state flag
        SharedPreferences loPrefs;
        SharedPreferences.Editor loEditor;

        loPrefs = ((ObdeLin)getApplication()).iPrefs;
        loEditor = loPrefs.edit();
        loEditor.putBoolean("BLUETOOTH_STATE", false);
        // commit writes synchronously, so the stored flag is false before this method returns.
        loEditor.commit();
    }

    /**
     * Created with the activity, registered in onResume and removed in onPause or
     * disconnectBluetooth.
     */
    private final BroadcastReceiver ioReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context aoContext, Intent aoIntent)
        {
            String      lsAction;

            lsAction = aoIntent.getAction();
            if (lsAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED))  // Bluetooth state changed
            {
                int         liBTState;

                // ERROR is the fallback when the extra is absent, and falls to the default case.
                liBTState = aoIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (liBTState)
                {
                    // Only the fully off state reacts; turning-on, on and turning-off are ignored.
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(getApplicationContext(), R.string.manual_bluetooth_off, Toast.LENGTH_LONG).show();
                        // The screen stays open after the adapter turns off, unlike the light-box
                        // disconnect below.
                        disconnectBluetooth();
                        break;
                    default:
                        break;
                }
            }

            // Only a disconnect of the light box drops the link.
            if (lsAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && ((ObdeLin)getApplication()).isLightBox(aoIntent))
            {
                // The shared connection is cleared first, then the screen closes.
                Toast.makeText(getApplicationContext(), R.string.manual_bluetooth_disconnected, Toast.LENGTH_LONG).show();
                disconnectBluetooth();
                finish();
            }
        }
    };
}
