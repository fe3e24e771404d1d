/*
 * Plain holder of one statistics row; the four ints are stored as given, unchecked, and sampleno
 * is a minute number as TimeUtil counts them.
 */
package app.devices;

/**
 * One devicestats row: the count of one statistic type for a device in one minute.
 */
public class SampleSeries
{
    public int descid;
    public int sampleno;
    public int type;
    public int value;

    public SampleSeries(int descid, int sampleno, int type, int value) {
        this.descid = descid;
        this.sampleno = sampleno;
        this.type = type;
        this.value = value;
    }
}
