/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: only the members
 * that the game calls, written from its callers. The vibration motor is a device and is not
 * rebuilt; this stand-in only reports what it was asked.
 */
package com.nokia.mid.ui;

/**
 * Controls the phone's devices; here only the vibration motor.
 */
public class DeviceControl {
    /**
     * Starts the vibration motor; the stand-in prints the request and returns
     *
     * @param freq strength of the vibration, 0 to 100
     * @param duration how many milliseconds to vibrate
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("Vibra: " + freq + " for " + duration + " ms");
    }
}
