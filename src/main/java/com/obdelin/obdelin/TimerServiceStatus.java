package com.obdelin.obdelin;

/**
 * Snapshot filled by TimerService.getStatus. It is not updated after being returned.
 */
public class TimerServiceStatus
{
    // state of the lights at time of call
    public boolean ibBlue;
    public boolean ibRed;
    public boolean ibAmber;
    public boolean ibGreen;

    // elapsed seconds at time of call
    public int     iiSeconds;

    /*
     *
     * Public constructors
     *
     */
    public TimerServiceStatus()
                                {
                                }

} // class TimerServiceStatus
