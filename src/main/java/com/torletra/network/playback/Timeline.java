/*
 * Holds a list of intervals kept in ascending order and not overlapping. Each merge either joins a
 * new interval with neighbours that lie within a tolerance or inserts it in order. All comparisons
 * convert each endpoint to seconds of the day (hour*3600 + minute*60 + second), so only the time
 * of day counts. For example, 10:00:05 becomes 36005.
 */
package com.torletra.network.playback;

import com.torletra.base.DateTime;
import com.torletra.base.Interval;

import java.util.ArrayList;

public class Timeline {
    private ArrayList<Interval> _slices;

    public Timeline() {
        _slices = new ArrayList<Interval>();
    }

    // private

    private boolean isLongAfter(Interval interval1, Interval interval2, int second) {
        return (  (interval2.to().hour() * 3600 + interval2.to().minute() * 60 + interval2.to().second() + second) <
                (interval1.from().hour() * 3600  + interval1.from().minute() * 60 + interval1.from().second()));
    }

    /**
     * True when interval2 starts no later than interval1's end plus the tolerance. merge only asks
     * this after isLongAfter is false, so together they mean the two are within the tolerance of
     * each other.
     */
    private boolean intersects(Interval interval1, Interval interval2, int second) {
        return (interval2.from().hour() * 3600 + interval2.from().minute() * 60 + interval2.from().second()  <=
                (interval1.to().hour() * 3600 + interval1.to().minute() * 60 + interval1.to().second() + second));
    }

    /**
     * True when interval1 ends more than second seconds before interval2 starts, so interval1
     * belongs in front of interval2.
     */
    private boolean isLongBefore(Interval interval1, Interval interval2, int second){
        return ((interval1.to().hour() * 3600 +  interval1.to().minute() * 60 + interval1.to().second() + second) <
                ( interval2.from().hour() * 3600 + interval2.from().minute() * 60 + interval2.from().second() ));
    }

    /**
     * Walks the sorted slices. Slices that end well before the new interval are skipped. Slices
     * within the tolerance are removed and absorbed into the growing interval, keeping the
     * earliest start and the latest end. The index is not advanced after a removal, so the next
     * slice is tested against the enlarged interval.
     */
    protected void merge(Interval interval1, int second) {
        if ( _slices.size() == 0) {
            _slices.add(interval1);
        }
        else {
            // Works on a copy, so the caller's interval is not replaced during the merge.
            Interval merged = new Interval(interval1);
            int index;
            for ( index = 0; index < _slices.size(); ) {
                Interval i = _slices.get(index);
                if ( isLongAfter(merged, i, second)) {
                    ++index;
                } else {
                    if ( intersects(merged, i, second)) {
                        DateTime from = merged.from().hour() * 3600 + merged.from().minute() * 60 + merged.from().second() < i.from().hour() * 3600 + i.from().minute() * 60 + i.from().second() ? merged.from() : i.from();
                        DateTime to = merged.to().hour() *3600 + merged.to().minute() * 60 + merged.to().second() < i.to().hour() * 3600 + i.to().minute() * 60+ i.to().second() ? i.to() : merged.to();
                        merged = new Interval(from, to);
                        _slices.remove(index);
                    } else if (isLongBefore(merged, i, second)) {
                        // Inserting here makes the list longer than index, so the append below is
                        // skipped.
                        _slices.add(index, merged);
                        break;
                    } else {
                        ++index;
                    }
                }
            }

            // The loop ran off the end, so the merged interval comes after every remaining slice.
            if ( index == _slices.size() ) {
                _slices.add(merged);
            }
        }
    }

    public ArrayList<Interval> slices() {
        return _slices;
    }

    /**
     * Stops at the first slice that overlaps; the overlap test is Interval.intersect, not the
     * tolerance checks used by merge.
     */
    public boolean intersect(Interval interval) {
        boolean intersect = false;
        for ( Interval slice : _slices ) {
            if ( interval.intersect(slice)) {
                intersect = true;
                break;
            }
        }

        return intersect;
    }

    public String toString() {
        return _slices.toString();
    }
}
