/*
 * Keeps a handle on the timer service once a client binds. The binder is cast to the service's own
 * binder type and asked for the service, and the handle is cleared when the link drops, so
 * getTimerService returns null before connecting and after a loss.
 */
package com.obdelin.obdelin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection that keeps a reference to the bound TimerService.
 */
public class TimerServiceConnection implements ServiceConnection
{
    /** Holds the reference to the bound service. */
    protected TimerService      timerService;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
                                                                              // The cast holds only for the service's in-process
                                                                              // binder; any other IBinder throws
                                                                              // ClassCastException.
                                                                              TimerService.TimerServiceBind timerServiceBinding = (TimerService.TimerServiceBind) service;
                                                                              timerService = timerServiceBinding.getService();
                                                                            }

    @Override
    public void onServiceDisconnected(ComponentName className)
                                                          {
                                                              timerService = null;
                                                          }

    public TimerService getTimerService()
                                         { return(timerService);
                                        }
}
// end class
