/*
 * Time spans in seconds: 86400 is one day, 604800 seven days, 2592000 thirty; byToday is 0 and
 * byAllTime -1.
 */
package ru.garvetor.mysender.enums;

public enum Periods {
    byToday(0),
    byYesterday(86400),
    byWeek(604800),
    byMonth(2592000),
    byAllTime(-1);

    private long mPeriod;

    private Periods(){

    }

    Periods(long period)
    {
        this.mPeriod = period;
    }

    public long getPeriod()
    {
        return mPeriod;
    }
}
