/*
 * A value object for one cook-list row: every field is set once in the constructor and is read
 * only through getters. Several fields have two getters under different names, so one stored value
 * serves both the cook screens and the probe list. For example, getFirmwareVersion returns what is
 * stored as recipeKey, and getIdentifier returns what is stored as timeElapsed.
 */
package com.quabevan.app;

/**
 * One row of the cook lists (now cooking, scanned probes, past cooks). FirstActivity and
 * ActivityPastCook1 read it under the cook names, ProbeListAdapter under the probe names; both
 * name the same fields.
 */
public class CookEntry {

    private String meatName;
    private int targetAirTemp;
    private int targetInternalTemp;
    private String timeElapsed;
    private String timeRemaining;
    private double currentAirTemp;
    private double currentInternalTemp;
    private int earlyWarning;
    private int seriesNumber;
    /**
     * For cook rows this is the key of the cook's folder under the external files directory; probe
     * rows read the same slot through getFirmwareVersion.
     */
    private String recipeKey;
    /**
     * Orders the rows: a cook with 20 minutes left has 1200, and one at target has -30. Probe rows
     * (-500000 + index) and the start row (-600000) sit far below any cook's value.
     */
    private int sortKey;
    /**
     * 100 and 999 are not reading sources but row states that the list shows in place of a source.
     */
    private int recordSource;
    private int temperatureUnit;
    /**
     * Counted from the recipe files' base, not from Unix time; add TIMESTAMP_BASE before turning
     * it into a Date.
     */
    private int startupTime;
    /**
     * Holds seconds despite its name, for example 5400 for an hour and a half; getExpectedTime
     * returns it.
     */
    private int minRemaining;
    /**
     * One value behind both getSyncCloud and getRecipeSync.
     */
    private int sync;
    private int colorCode;
    private double batteryVoltage;

    /**
     * Temperatures are in the cook's unit (temperatureUnit 0 = Celsius, 1 = Fahrenheit). sortKey is
     * the seconds left to the target (-30 once it is reached; probe rows use -500000 + index, the
     * start-a-cook row -600000). recordSource is 0 Bluetooth, 1 Wi-Fi, 2 cloud, 100 lost, 999
     * "remove the stick from the charger". startupTime is in seconds since 2017-01-01 UTC,
     * minRemaining in seconds.
     */
    public CookEntry(String meatName, int targetAirTemp, int targetInternalTemp, String timeElapsed,
                     String timeRemaining, double currentAirTemp, double currentInternalTemp,
                     int earlyWarning, int seriesNumber, String recipeKey, int sortKey,
                     int recordSource, int temperatureUnit, int startupTime, int minRemaining,
                     int sync, int colorCode, double batteryVoltage) {
        this.meatName = meatName;
        this.targetAirTemp = targetAirTemp;
        this.targetInternalTemp = targetInternalTemp;
        this.timeElapsed = timeElapsed;
        this.timeRemaining = timeRemaining;
        this.currentAirTemp = currentAirTemp;
        this.currentInternalTemp = currentInternalTemp;
        this.earlyWarning = earlyWarning;
        this.seriesNumber = seriesNumber;
        this.recipeKey = recipeKey;
        this.sortKey = sortKey;
        this.recordSource = recordSource;
        this.temperatureUnit = temperatureUnit;
        this.startupTime = startupTime;
        this.minRemaining = minRemaining;
        this.sync = sync;
        this.colorCode = colorCode;
        this.batteryVoltage = batteryVoltage;
    }

    public String getMeatName() {
        return meatName;
    }

    public String getName() {
        return meatName;
    }

    public int getTargetAirTemp() {
        return targetAirTemp;
    }

    public int getTargetInternalTemp() {
        return targetInternalTemp;
    }

    public int getTargetTemp() {
        return targetInternalTemp;
    }

    public String getTimeElapsed() {
        return timeElapsed;
    }

    /**
     * The probe-list name for timeElapsed: the same string, not a separate field.
     */
    public String getIdentifier() {
        return timeElapsed;
    }

    public String getTimeRemaining() {
        return timeRemaining;
    }

    public double getCurrentAirTemp() {
        return currentAirTemp;
    }

    public double getAmbientTemp() {
        return currentAirTemp;
    }

    public double getCurrentInternalTemp() {
        return currentInternalTemp;
    }

    public double getInternalTemp() {
        return currentInternalTemp;
    }

    public int getPreAlarmTemp() {
        return earlyWarning;
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public int getMeatType() {
        return seriesNumber;
    }

    public String getRecipeKey() {
        return recipeKey;
    }

    /**
     * Returns the recipeKey slot under the probe-list name.
     */
    public String getFirmwareVersion() {
        return recipeKey;
    }

    public int getSortKey() {
        return sortKey;
    }

    /**
     * Returns sortKey, so for a cook row this is seconds to target or -30, not a cooking time.
     */
    public int getCookTime() {
        return sortKey;
    }

    public int getRecordSource() {
        return recordSource;
    }

    public int getConnectionType() {
        return recordSource;
    }

    public int getUnitType() {
        return temperatureUnit;
    }

    public int getStartupTime() {
        return startupTime;
    }

    public int getExpectedTime() {
        return minRemaining;
    }

    public int getSyncCloud() {
        return sync;
    }

    public int getRecipeSync() {
        return sync;
    }

    public int getColorCode() {
        return colorCode;
    }

    public double getBatteryVoltage() {
        return batteryVoltage;
    }
}
