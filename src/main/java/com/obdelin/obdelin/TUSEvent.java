package com.obdelin.obdelin;

/**
 * Timing and option values for one event, loaded from and saved to shared preferences by
 * ObdeLin.
 */
public class TUSEvent {
	public int iiBlueStart;
	public int iiBlueDuration;
	public int iiGreenStart;
	public int iiGreenDuration;
	public int iiAmberStart;
	public int iiAmberDuration;
	public int iiRedStart;
	public int iiRedDuration;
	public int iiAutoReset;
	public boolean ibUseBlueLight;
	public boolean ibUseSound;
}
