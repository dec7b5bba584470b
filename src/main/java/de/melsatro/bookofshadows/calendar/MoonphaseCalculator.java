/*
 * Loads the native "moonphase" library and lets it fill the 42-slot phases and lunations arrays
 * for a start to end range.
 */
package de.melsatro.bookofshadows.calendar;

public class MoonphaseCalculator {

    public double phases[] = new double[42];
    public int lunations[] = new int[42];

    static {
        System.loadLibrary("moonphase");
    }
    public static native int getSizeOfTimet();
    private native void calcNative(int start, int end, double[] phases, int[] lunations);

    public void calc(int start, int end) {
        calcNative(start, end, phases, lunations);
    }

}
