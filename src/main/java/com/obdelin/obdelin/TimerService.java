/*
 * Runs a timer and drives coloured lights over a Bluetooth link held by the application object.
 * Each start resets state, takes a partial wake lock and posts RunTimer, which reposts itself
 * every half second and turns green, amber and red on in turn as elapsed seconds cross the current
 * event's limits, ringing a bell and waking the screen at each change. Every light change goes out
 * through writeStream as a one-byte command, and a failed write marks the link down. A receiver
 * enabled by manageBT follows the adapter turning on or off and the light box dropping its link.
 */
package com.obdelin.obdelin;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;

/**
 * Started to run the timer and bound to share it, so one instance serves onStartCommand, the
 * half-second ticks and bound clients. Lifecycle calls, the receiver and the runnables of both
 * handlers all run on the main thread, one at a time.
 */
public class TimerService extends Service
{
    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // BIND support
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    private final IBinder binder = new TimerServiceBind();

    /**
     * Binder handed to every client by onBind; it works only inside this process, where a client
     * casts it back and calls getService to reach this running instance directly.
     */
    class TimerServiceBind extends Binder
    {
        // Use getService to return a reference to the Timer Service anytime communication is needed.
        public TimerService getService()
                             { return(TimerService.this);
                             }
    } // class TimerServiceBind()

    /*
     * Enables or disables monitoring of Bluetooth state changes and disconnects.
     */
    public void manageBT(boolean abState)
                         {
                            // onReceive checks this flag on every broadcast, so broadcasts are
                            // ignored whenever management is off, even while the receiver is still
                            // registered.
                            ibManageBT = abState;

                            if  (ibManageBT    )   {
                                                        // If we've been asked to manage bluetooth changes
                                                        // lets also register for the connect/disconnect
                                                        // Intents so that we can tell what it's doing.

                                                        if  (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false))    {
                                                                                                                        // Registration needs all three: management on,
                                                                                                                        // PREF_KEY_USE_BLUETOOTH set (default false) and the
                                                                                                                        // application already marked connected. If any one
                                                                                                                        // is missing, nothing is registered and the receiver
                                                                                                                        // hears nothing.
                                                                                                                        if  (((ObdeLin)getApplication()).ibBTConnected)    {
                                                                                                                                                                                    // Create a Broadcast Listener to monitor the Bluetooth state.
                                                                                                                                                                                    IntentFilter loBTFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                                                                                                                                                                                    registerReceiver(ioReceiver, loBTFilter);

                                                                                                                                                                                    // Create a Broadcast Listener to monitor the Bluetooth disconnected state.
                                                                                                                                                                                    IntentFilter loBTFilterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                                                                                                                                                                                    // The same receiver is registered a second time with
                                                                                                                                                                                    // a second filter; one unregisterReceiver call later
                                                                                                                                                                                    // removes both registrations together.
                                                                                                                                                                                    registerReceiver(ioReceiver, loBTFilterDisconnected);
                                                                                                                                                                                 } // if  (((ObdeLin)getApplication()).ibBTConnected)
                                                                                                                     } // if  (ioPrefs.getBoolean( ...
                                                     } // if  (ibManageBT    )    {
                            else                    {
                                                        // If we're no longer asked to manage
                                                        // Bluetooth changes, then turn that off
                                                        // too.

                                                        if  (ioReceiver != null)    {
                                                                                        // unregisterReceiver throws IllegalArgumentException
                                                                                        // when the receiver is not registered, as when
                                                                                        // management was never turned on or the link was
                                                                                        // already torn down; that case is ignored.
                                                                                        try                     {
                                                                                                                    unregisterReceiver(ioReceiver);
                                                                                                                 } catch (IllegalArgumentException aeExp) {}
                                                                                    } // if  (ioReceiver != null)
                                                     } // else
                         } // manageBT()





    ///////////////////////////////////////////////////////////////////////////////////////
    //
    // Service lifecycle
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    private Runnable    timerRunnable;
    /**
     * Wall-clock milliseconds at which the current start began; RunTimer measures elapsed seconds
     * from it.
     */
    private long        ilStartTime;
    /**
     * Whole seconds, not milliseconds, of the last keep-alive ping, or of the start before the
     * first ping goes out.
     */
    private long        ilLastTime;
    /**
     * Copy of the BLUETOOTH_STATE preference taken at each start; writeStream sends nothing while
     * it is false, even if the link comes up later during the run.
     */
    private boolean     ibUseBluetooth;

    /**
     * Runs once, before any start or bind; it takes the shared preferences and one editor from the
     * application object, and disconnectBluetooth reuses that editor later.
     */
    public void onCreate()
                          {
                             super.onCreate();

                             // instantiate preference saving
                             ioPrefs = ((ObdeLin)getApplication()).iPrefs;
                             iEditor = ioPrefs.edit();

                             // Fills the nine one-byte command buffers: an upper-case letter
                             // switches a light on and the matching lower-case letter switches it
                             // off. These must be set before the first writeStream call.
                             iWriteBlueOn[0]    = (byte)'B';
                             iWriteBlueOff[0]   = (byte)'b';
                             iWriteGreenOn[0]   = (byte)'G';
                             iWriteGreenOff[0]  = (byte)'g';
                             iWriteAmberOn[0]   = (byte)'A';
                             iWriteAmberOff[0]  = (byte)'a';
                             iWriteRedOn[0]     = (byte)'R';
                             iWriteRedOff[0]    = (byte)'r';
                             iWritePing[0]      = (byte)'P';

                             // onDestroy sends the four lights-off commands only while this is
                             // true.
                             ibBTValid = true;

                          } // onCreate()

    /**
     * Every client gets the same binder object, so all of them reach this one instance.
     */
    public IBinder onBind(Intent aoIntent)
                                               { return(binder);
                                               }

    /**
     * Tears down the application's light-box link. The connected flag goes false first, so any
     * writeStream during teardown sends nothing. Then the stream is flushed, the socket is closed,
     * both references are dropped, the receiver is unregistered and BLUETOOTH_STATE is saved as
     * false.
     */
    private void disconnectBluetooth()
                                       {
                                            ((ObdeLin)getApplication()).ibBTConnected = false;

                                            try                 {
                                                                    // Flushing before closing gives any pending bytes a
                                                                    // chance to go out before the socket shuts.
                                                                    if  (((ObdeLin)getApplication()).iWriteStream != null)   ((ObdeLin)getApplication()).iWriteStream.flush();
                                                                    if  (((ObdeLin)getApplication()).iTUSSocket != null)    {
                                                                                                                        ((ObdeLin)getApplication()).iTUSSocket.close();
                                                                                                                        ((ObdeLin)getApplication()).iTUSSocket.close();
                                                                                                                        ((ObdeLin)getApplication()).iTUSSocket.close();
                                                                                                                   }
                                                                 }
                                            catch (IOException aeExp)  {
                                                                            // Log the error; the connection is dropped regardless.
                                                                            Log.e("TUS", "Error", aeExp);
                                                                            TUSUtil.WriteLogCat();
                                                                        }

                                            ((ObdeLin)getApplication()).iWriteStream = null;
                                            ((ObdeLin)getApplication()).iTUSSocket   = null;

                                            // The receiver is released here too, so no state or
                                            // disconnect broadcast reaches it until manageBT
                                            // registers it again.
                                            if  (ioReceiver != null)    {
                                                                            try                     {
                                                                                                        unregisterReceiver(ioReceiver);
                                                                                                     } catch (IllegalArgumentException aeExp) {}
                                                                        } // if  (ioReceiver != null)

                                            // update BLUETOOTH_STATE
                                            iEditor.putBoolean("BLUETOOTH_STATE", false);
                                            // commit writes synchronously, so the saved state is
                                            // already false when this method returns.
                                            iEditor.commit();

                                       } // disconnectBluetooth()

    /**
     * Each call restarts the timer from zero. That includes repeat calls while the timer is
     * already running, and the call the system makes when it recreates this START_STICKY service.
     * The intent itself is never read.
     */
    public int onStartCommand(Intent aoIntent, int aiFlags, int aiStartID)
                                      {
                                          iiSeconds   = 0;

                                          // A restart begins with blue and no colour shown, as a
                                          // new service does.
                                          ibBlue      = true;
                                          ibGreen     = false;
                                          ibAmber     = false;
                                          ibRed       = false;

                                          // RunTimer and syncLights read their limits and options
                                          // from this object, so it must be set before the first
                                          // tick is posted below.
                                          iTUSEvent   = ((ObdeLin)getApplication()).getCurrentEvent();

                                          ibUseBluetooth = ((ObdeLin)getApplication()).iPrefs.getBoolean("BLUETOOTH_STATE", false);

                                          // The lock and the ticks of an earlier start are let go.
                                          if  (ioWakeLock != null && ioWakeLock.isHeld())    ioWakeLock.release();
                                          timerHandler.removeCallbacks(timerRunnable);

                                          PowerManager loPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
                                          // A partial wake lock keeps the CPU running with the
                                          // screen off, so the half-second ticks keep coming; it
                                          // stays held until the next start or onDestroy.
                                          ioWakeLock = loPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TUS");
                                          ioWakeLock.acquire();

                                          // Initialize the runnable that updates the timer.
                                          timerRunnable = new Runnable()
                                                                          {
                                                                              public void run()
                                                                                               { RunTimer();
                                                                                               }
                                                                          };

                                          // Blue is lit at the start only when the event asks for
                                          // it. ibBlue is set true above either way, so RunTimer's
                                          // first green change sends the blue-off command
                                          // regardless.
                                          if  (iTUSEvent.ibUseBlueLight)
                                                                           {
                                                                                writeStream(iWriteBlueOn);
                                                                           }

                                          ((ObdeLin)getApplication()).ibServiceRunning = true;
                                          // Both clocks come from nearly the same moment. For
                                          // example, a start at 10,500 ms gives ilLastTime 10 s,
                                          // so the first ping goes out once the clock reaches 26
                                          // s.
                                          ilStartTime = (new Date()).getTime();
                                          ilLastTime  = ilStartTime / 1000;

                                          // Run the timer handler immediately
                                          timerHandler.postDelayed(timerRunnable, 0);

                                          // START_STICKY asks the system to recreate the service
                                          // after it is killed and call onStartCommand again,
                                          // which restarts the timer from zero.
                                          return(START_STICKY);
                                      } // onStartCommand(

    /**
     * Undoes a start: stops the ticks and any queued bell, frees the player, drops the receiver,
     * switches the lights off and clears the application's running flag. The wake lock is released
     * without a null check, so this expects onStartCommand to have run first.
     */
    public void onDestroy()
                           {
                                ioWakeLock.release();

                                // Stop timer handle.
                                timerHandler.removeCallbacks(timerRunnable);

                                // Queued bell rings are dropped before the player is released.
                                ioSoundHandler.removeCallbacks(ioPlaySound);
                                if  (ioMediaPlayer != null)    ioMediaPlayer.release();

                                if  (ioReceiver != null)
                                                        {
                                                            try
                                                                {
                                                                    unregisterReceiver(ioReceiver);
                                                                }
                                                            catch (IllegalArgumentException aeExp)
                                                                {
                                                                }
                                                        }


                                // Each off command goes through writeStream, so the commands reach
                                // the box only if BLUETOOTH_STATE was true at the last start and
                                // the link is still marked connected.
                                if  (ibBTValid)  {
                                                    // Make sure all lights are now off
                                                   writeStream(iWriteBlueOff);
                                                   writeStream(iWriteGreenOff);
                                                   writeStream(iWriteAmberOff);
                                                   writeStream(iWriteRedOff);
                                                 }

                                ((ObdeLin)getApplication()).ibServiceRunning = false;
                                super.onDestroy();
                           }

    /**
     * Returns a new snapshot holding copies of the five fields, so the caller's copy does not
     * change as later ticks move on. Before any start it reports blue on, the other lights off and
     * zero seconds.
     */
    public TimerServiceStatus getStatus()
                                         {
                                            TimerServiceStatus  loStatus = new TimerServiceStatus();

                                            loStatus.iiSeconds = iiSeconds;
                                            loStatus.ibBlue    = ibBlue;
                                            loStatus.ibGreen   = ibGreen;
                                            loStatus.ibAmber   = ibAmber;
                                            loStatus.ibRed     = ibRed;

                                            return(loStatus);
                                         } // getStatus()

    /**
     * Resends the full light state; the receiver calls this when the adapter comes back on. Every
     * light gets an explicit on or off command, and blue is sent on only when both the flag and
     * the event's blue option are set. It reads iTUSEvent, so a start must have run first.
     */
    public void syncLights()
                                {
                                    if  (ibBlue && iTUSEvent.ibUseBlueLight)
                                         {
                                            writeStream(iWriteBlueOn);
                                         }
                                    else
                                         {
                                            writeStream(iWriteBlueOff);
                                         }

                                    if  (ibGreen)
                                         {
                                            writeStream(iWriteGreenOn);
                                         }
                                    else
                                         {
                                            writeStream(iWriteGreenOff);
                                         }

                                    if  (ibAmber)
                                         {
                                            writeStream(iWriteAmberOn);
                                         }
                                    else
                                         {
                                            writeStream(iWriteAmberOff);
                                         }

                                    if  (ibRed)
                                         {
                                            writeStream(iWriteRedOn);
                                         }
                                    else
                                         {
                                            writeStream(iWriteRedOff);
                                         }
                                } // syncLights()


    /*
     *
     * Private Data
     *
     */
    private boolean                     ibBlue          = true;
    /**
     * Each light flag mirrors the last command sent for its colour. RunTimer sets a flag when its
     * light goes on, and clears only the flag of the colour just before it.
     */
    private boolean                     ibGreen;
    private boolean                     ibAmber;
    private boolean                     ibRed;

    /**
     * Set only by manageBT; onReceive ignores every broadcast while it is false.
     */
    private boolean                     ibManageBT;

    private SharedPreferences           ioPrefs;
    private SharedPreferences.Editor    iEditor;
    /**
     * Event of the current start, fetched from the application; it is null until onStartCommand
     * runs.
     */
    private TUSEvent                    iTUSEvent;

    /**
     * Whole seconds elapsed since the current start, updated on every tick and copied out by
     * getStatus.
     */
    private int                         iiSeconds;

    /**
     * One-byte command buffers filled in onCreate; writeStream sends each one whole.
     */
    private byte[]                      iWriteBlueOn                                                   = new byte[1];
    private byte[]                      iWriteBlueOff                                                  = new byte[1];
    private byte[]                      iWriteGreenOn                                                  = new byte[1];
    private byte[]                      iWriteGreenOff                                                 = new byte[1];
    private byte[]                      iWriteAmberOn                                                  = new byte[1];
    private byte[]                      iWriteAmberOff                                                 = new byte[1];
    private byte[]                      iWriteRedOn                                                    = new byte[1];
    private byte[]                      iWriteRedOff                                                   = new byte[1];
    private byte[]                      iWritePing                                                     = new byte[1];


    /**
     * Registered by manageBT and registered again from inside onReceive. It handles adapter on/off
     * broadcasts and light-box disconnects, and does nothing while ibManageBT is false.
     */
    private final BroadcastReceiver ioReceiver    = new BroadcastReceiver()             // Creates a new Broadcast Listener
    {
        @Override
        public void onReceive(Context aoContext, Intent aoIntent)
                               {
                                  if  (ibManageBT)  {
                                                       final String lsAction = aoIntent.getAction();        // Compares the Intent received to certain Bluetooth commands
                                                       if(lsAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                                                                   {
                                                                      // If the intent has no state extra, this yields
                                                                      // BluetoothAdapter.ERROR, which matches neither case
                                                                      // below, so only the re-registration step that
                                                                      // follows runs.
                                                                      final int liState = aoIntent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                                                                      switch(liState)
                                                                                                    {
                                                                                                        case BluetoothAdapter.STATE_OFF:
                                                                                                                                        // Turning off is acted on only when
                                                                                                                                        // PREF_KEY_USE_BLUETOOTH is set. It then marks the
                                                                                                                                        // application disconnected, saves BLUETOOTH_STATE as
                                                                                                                                        // false and posts the off notification.
                                                                                                                                        if  (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false))
                                                                                                                                             {
                                                                                                                                                if  (((ObdeLin)getApplication()).ibBTConnected)  ((ObdeLin)getApplication()).ibBTConnected = false;

                                                                                                                                                // update BLUETOOTH_STATE
                                                                                                                                                SharedPreferences.Editor loStateEditor = ioPrefs.edit();
                                                                                                                                                loStateEditor.putBoolean("BLUETOOTH_STATE", false);
                                                                                                                                                loStateEditor.commit();

                                                                                                                                                bluetoothStateNotification(false);
                                                                                                                                             }

                                                                                                                                        break;

                                                                                                        case BluetoothAdapter.STATE_ON:
                                                                                                                                        // When the adapter comes on and the application is
                                                                                                                                        // not yet marked connected, it is marked connected
                                                                                                                                        // and syncLights resends every light. If it was
                                                                                                                                        // already marked connected, no lights are resent.
                                                                                                                                        if  (!((ObdeLin)getApplication()).ibBTConnected)  {
                                                                                                                                                                    ((ObdeLin)getApplication()).ibBTConnected = true;
                                                                                                                                                                    syncLights();
                                                                                                                                                             }

                                                                                                                                        // Here the preference default is true, so the on
                                                                                                                                        // notification is posted even when the preference
                                                                                                                                        // was never saved.
                                                                                                                                        if  (ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", true))
                                                                                                                                             {
                                                                                                                                                 bluetoothStateNotification(true);
                                                                                                                                             }

                                                                                                                                        break;
                                                                                                    }

                                                                       if(ioPrefs.getBoolean("PREF_KEY_USE_BLUETOOTH", false))    {
                                                                                                                                       // Create a Broadcast Listener to monitor the
                                                                                                                                       // Bluetooth state. The receiver is let go first and
                                                                                                                                       // takes both of its filters again, so that filters do
                                                                                                                                       // not pile up with each broadcast.
                                                                                                                                       try {  unregisterReceiver(ioReceiver);  } catch (IllegalArgumentException aeExp) {}
                                                                                                                                       final IntentFilter loBTFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                                                                                                                                       loBTFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                                                                                                                                       registerReceiver(ioReceiver,loBTFilter);
                                                                                                                                  }
                                                                   }

                                                       // Only a disconnect of the light box tears the link
                                                       // down; other devices come and go freely.
                                                       if(lsAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && ((ObdeLin)getApplication()).isLightBox(aoIntent))
                                                                   {
                                                                       // Teardown runs before the notice is posted, so the
                                                                       // application is already marked disconnected when
                                                                       // the user sees it.
                                                                       disconnectBluetooth();
                                                                       bluetoothDisconnectNotification();

                                                                       // update BLUETOOTH_STATE
                                                                       SharedPreferences.Editor loEditor = ioPrefs.edit();
                                                                       loEditor.putBoolean("BLUETOOTH_STATE", false);
                                                                       loEditor.commit();
                                                                    } // if(lsAction.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))

                                                    } // if  (ibManageBT)
                               } // public void onReceive(
    };

    private boolean             ibBTValid;
    /**
     * Partial wake lock, held from each start until the next start or onDestroy.
     */
    private PowerManager.WakeLock   ioWakeLock;
    /*
     * Provide notification that Bluetooth has been disconnected.
     */
    private void bluetoothDisconnectNotification()
            {
                String lsMsg = getString(R.string.disconnected_tus);
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder loBuilder = new NotificationCompat.Builder(this)
                                                                      .setSmallIcon(R.drawable.ic_launcher)
                                                                      .setContentTitle("The Ultra Signl")
                                                                      .setContentText(lsMsg)
                                                                      .setAutoCancel(true);
                // Both notices use id 42, so a disconnect notice replaces an on/off notice that is
                // still showing, and the reverse.
                notificationManager.notify(42,loBuilder.build());
            } // bluetoothDisconnectNotification()



    /*
     * Provide notification that Bluetooth has been changed.
     */
    private void bluetoothStateNotification(boolean abOn)
                                             {
                                                 // The message text is fixed here, while the
                                                 // disconnect notice takes its text from a string
                                                 // resource.
                                                 String lsMsg;

                                                 if  (abOn)
                                                      {
                                                          lsMsg = "Bluetooth has been turned on.";
                                                      }
                                                 else
                                                      {
                                                          lsMsg = "Bluetooth has been turned off.";
                                                      }

                                                 NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                                                 NotificationCompat.Builder loBuilder = new NotificationCompat.Builder(this)
                                                     .setSmallIcon(R.drawable.ic_launcher)
                                                     .setContentTitle("The Ultra Signal")
                                                     .setContentText(lsMsg)
                                                     .setAutoCancel(true);
                                                 // Same id as the disconnect notice, so only the
                                                 // newest of the two is shown.
                                                 notificationManager.notify(42, loBuilder.build());
                                             } // bluetoothStateNotification()





    // RunTimer - updates the elapsed seconds and switches the lights
    private int iiRepeatCount, iiRepeat;
    /**
     * Current bell runnable; each playSound call replaces it, and onDestroy removes it from the
     * sound handler.
     */
    private Runnable ioPlaySound;
    /**
     * One tick: it updates the elapsed seconds, sends a ping when one is due and makes at most one
     * light change. It then posts itself again 500 ms later, so ticks continue until
     * removeCallbacks in onStartCommand or onDestroy.
     */
    private void RunTimer()
                           {
                              // calculate seconds
                              iiSeconds = (int)((new Date()).getTime() - ilStartTime) / 1000;

                              // Keep-alive check in whole seconds: a ping goes out once more than
                              // 15 seconds have passed since the last one. For example, with the
                              // last ping at 100, now 116 sends one and now 115 does not.
                              // ilLastTime then moves to now.
                              long llNow = ((new Date()).getTime() / 1000);
                              if (llNow > ilLastTime + 15) { //15 sec
                                  writeStream(iWritePing);
                                  ilLastTime = llNow;
                              }

                              /*
                               * Logic:
                               * 1. Use color at seconds
                               * 2. Changing Starting Time - set on/off and color
                               */
                              if  ((iiSeconds >= iTUSEvent.iiGreenStart)&&
                                   (iiSeconds <  iTUSEvent.iiGreenStart + iTUSEvent.iiGreenDuration) &&
                                    !ibGreen && iTUSEvent.iiGreenDuration > -1)
                                  {
                                    //it is within green range
                                    if  (ibBlue)
                                         {
                                            writeStream(iWriteBlueOff);
                                            ibBlue = false;
                                         }

                                    // Green fires when the seconds lie in [start, start +
                                    // duration) and green is not already on; a negative duration
                                    // skips it. ibGreen keeps the change from repeating every
                                    // tick. Example: start 60 with duration 30 fires at second 60,
                                    // and the range is left at 90.
                                    writeStream(iWriteGreenOn);
                                    // The ring count grows with the colour: one ring for green,
                                    // two for amber, three for red.
                                    playSound(1);
                                    ibGreen = true;
                                    TurnOnScreen();
                                  } // if  ((iiSeconds >= iTUSEvent.iiGreenStart)&&
                              else
                                  {
                                   // This is checked only when green did not fire on this tick, so
                                   // at most one light changes per tick. With green 60+30 and
                                   // amber 90+30, second 90 fails the green test, since 90 is not
                                   // below 90, and lights amber here. Amber switches off green
                                   // only, so if green was skipped, blue stays lit.
                                   if  ((iiSeconds >= iTUSEvent.iiAmberStart)&&
                                        (iiSeconds <  iTUSEvent.iiAmberStart + iTUSEvent.iiAmberDuration)&&
                                        !ibAmber && iTUSEvent.iiAmberDuration > -1)
                                       {
                                         //it is within amber range
                                         if  (ibGreen)
                                             {
                                                 writeStream(iWriteGreenOff);
                                                 ibGreen = false;
                                             }

                                         writeStream(iWriteAmberOn);
                                         playSound(2);
                                         ibAmber = true;
                                         TurnOnScreen();
                                       } // if  ((iiSeconds >= iTUSEvent.iiAmberStart)&&
                                   else
                                       {
                                        // Red has no upper bound: it fires on the first tick at or
                                        // after its start and stays on. Its duration is only
                                        // tested for being negative. Example: red start 120 fires
                                        // at 120, or at any later tick if red is not yet on.
                                        if  ((iiSeconds >= iTUSEvent.iiRedStart)&&
                                             !ibRed && iTUSEvent.iiRedDuration > -1)
                                            {
                                              //it is within red range
                                              if  (ibAmber)
                                                  {
                                                      writeStream(iWriteAmberOff);
                                                      ibAmber = false;
                                                  }

                                              writeStream(iWriteRedOn);
                                              playSound(3);
                                              ibRed = true;
                                              TurnOnScreen();
                                            } // if  ((iiSeconds >= iTUSEvent.iiRedStart)&&
                                       } // else
                                   } // else

                              // Run the timer handler after a half second,
                              // by adding a new request to the thread queue.
                              timerHandler.postDelayed(timerRunnable, 500);
                           } // (RunTimer)()

    /**
     * Acquires and at once releases a bright screen lock with ACQUIRE_CAUSES_WAKEUP and
     * ON_AFTER_RELEASE. The first flag turns the screen on and the second keeps it lit for a while
     * after release, so no lock is left held.
     */
    private void TurnOnScreen() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl  = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "TUSWakeUp");
        wl.acquire();
        wl.release();
    }

    /*
     *
     * Private Data
     *
     */
    private Handler timerHandler = new Handler();
    // The audio runs on its own handler to avoid a noticeable delay.
    private Handler ioSoundHandler = new Handler();
    /**
     * Created on the first ring and reused for every later ring until onDestroy releases it.
     */
    private MediaPlayer ioMediaPlayer;
    /**
     * Rings the bell aiRepeat times when the event has sound on, with about 100 ms between the end
     * of one ring and the start of the next. For aiRepeat 3 and a 1,000 ms clip, rings start at 0,
     * 1,100 and 2,200 ms, and the third run ends the chain because the count reaches 3.
     */
    private void playSound(int aiRepeat)
                                 {
                                   iiRepeat = aiRepeat;
                                   if  (iTUSEvent.ibUseSound)
                                        {
                                          if  (ioMediaPlayer == null)
                                               {
                                                 // MediaPlayer.create returns a prepared player, so
                                                 // start can be called on it directly.
                                                 ioMediaPlayer = MediaPlayer.create(getApplication(), R.raw.small_bell_ring);
                                               }

                                          // Rings the bell aiRepeat times, one after another.
                                          ioPlaySound = new Runnable()
                                                                     {
                                                                         public void run()
                                                                                          {
                                                                                            // Calling start on a player that has finished
                                                                                            // playing restarts the clip from the beginning.
                                                                                            ioMediaPlayer.start();

                                                                                            iiRepeatCount++;
                                                                                            if  (iiRepeatCount < iiRepeat)
                                                                                                 {
                                                                                                   ioSoundHandler.postDelayed(ioPlaySound, ioMediaPlayer.getDuration() + 100);
                                                                                                 }
                                                                                            else ioSoundHandler.removeCallbacks(ioPlaySound);
                                                                                         }
                               };

                                          // The count is reset just before posting, so a new light
                                          // change starts counting from zero even if an earlier
                                          // chain was still ringing.
                                          iiRepeatCount = 0;
                                          ioSoundHandler.postDelayed(ioPlaySound, 0);
                                        } // if  (iTUSEvent.ibUseSound)
                                 } // playSound()

    /*
     *  A robust method of writing data to an output stream.
     */
    private void writeStream(byte[] aiWrite)
                               {
                                   // Nothing is sent unless this start saw BLUETOOTH_STATE true,
                                   // the application holds a stream and the link is marked
                                   // connected. Calls that fail these tests are dropped, not
                                   // queued.
                                   if  (ibUseBluetooth) {
                                                          if  (((ObdeLin)getApplication()).iWriteStream != null &&
                                                               ((ObdeLin)getApplication()).ibBTConnected)    {
                                                                                                                        // Any exception, not only IOException, counts as a
                                                                                                                        // lost link: the state preference and the connected
                                                                                                                        // flag are cleared, and the user is told by both a
                                                                                                                        // notification and a toast. Later writes are then
                                                                                                                        // skipped by the connected test until something sets
                                                                                                                        // the flag true again.
                                                                                                                        try {
                                                                                                                                ((ObdeLin)getApplication()).iWriteStream.write(aiWrite);
                                                                                                                                ((ObdeLin)getApplication()).iWriteStream.flush();
                                                                                                                            }
                                                                                                                        catch  (Exception aeExp)
                                                                                                                               {
                                                                                                                                   // update BLUETOOTH_STATE
                                                                                                                                   SharedPreferences.Editor loEditor = ((ObdeLin)getApplication()).iPrefs.edit();
                                                                                                                                   loEditor.putBoolean("BLUETOOTH_STATE", false);
                                                                                                                                   loEditor.commit();

                                                                                                                                   ((ObdeLin)getApplication()).ibBTConnected = false;
                                                                                                                                   bluetoothDisconnectNotification();
                                                                                                                                   Toast.makeText(getApplicationContext(), getString(R.string.disconnected_tus), Toast.LENGTH_SHORT).show();
                                                                                                                               }
                                                                                                                    } // if  (((ObdeLin)getApplication()).iWriteStream != null ...
                                                        } // if  (ibUseBluetooth)
                               } // writeStream()

} // class TimerService()
