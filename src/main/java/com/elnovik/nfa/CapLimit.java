package com.elnovik.nfa;

/**
 * At most {@code times} impressions per {@code frequencyInHours} (ad config "capLimit").
 */
public class CapLimit {

    /**
     * For example, times 3 with frequencyInHours 0.5 allows at most 3 impressions per half hour;
     * toString gives "3/0.5h".
     */
    private int times;

    private double frequencyInHours;

    public CapLimit(int times, double frequencyInHours) {
        this.times = times;
        this.frequencyInHours = frequencyInHours;
    }

    public int getTimes() {
        return times;
    }

    public double getFrequencyInHours() {
        return frequencyInHours;
    }

    @Override
    public String toString() {
        return times + "/" + frequencyInHours + "h";
    }
}
