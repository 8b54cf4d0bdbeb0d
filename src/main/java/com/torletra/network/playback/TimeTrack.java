/*
 * Records played intervals both in one combined timeline and in a separate timeline per section
 * ID. Each merge call feeds the same interval and tolerance to both. The sections query scans the
 * per-section timelines and reports which ones overlap a given interval.
 */
package com.torletra.network.playback;

import com.torletra.base.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class TimeTrack {
    // members
    private Timeline _mergedTimeline;
    /**
     * Maps each section ID to its own timeline; a timeline is created the first time its section
     * ID is merged.
     */
    private HashMap<Long, Timeline> _timelines;

    public TimeTrack() {
        _mergedTimeline = new Timeline();
        _timelines = new HashMap<>();
    }

    protected void getSections(Interval interval, HashSet<Long> sectionsHashSet) {
        for ( Long sectionKey : _timelines.keySet() ) {
            Timeline timeline = timeline(sectionKey);
            if ( timeline != null && timeline.intersect(interval)) {
                sectionsHashSet.add(sectionKey);
            }
        }
    }

    /**
     * The combined timeline is updated for every section, so it spans all sections' intervals
     * together.
     */
    protected void merge(Interval interval, long sectionID, int scale) {
        _mergedTimeline.merge(interval, scale);

        Timeline timeline = timeline(sectionID);
        if ( timeline == null) {
            timeline = new Timeline();
            _timelines.put(sectionID, timeline);

        }
        timeline.merge(interval, scale);
    }

    public Timeline mergedTimeline() {
        return _mergedTimeline;
    }

    public HashMap<Long, Timeline> timelines() {
        return _timelines;
    }

    public Timeline timeline(long sectionID)     {
        return _timelines.get(sectionID);
    }

    /**
     * Collects matching IDs through a set, then returns them in ascending order; gives an empty
     * list when no section overlaps.
     */
    public ArrayList<Long> sections(Interval interval)     {
        HashSet<Long> sectionsHashSet = new HashSet<>();
        getSections(interval, sectionsHashSet);

        ArrayList<Long> sections = new ArrayList<>();
        for ( Long sid: sectionsHashSet ) {
            sections.add(sid);
        }

        Collections.sort(sections);
        return sections;
    }

    public String toString() {
        return "merged : " + _mergedTimeline + "\n" + _timelines;
    }

}
