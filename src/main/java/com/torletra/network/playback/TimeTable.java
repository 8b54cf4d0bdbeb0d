/*
 * Indexes time slices per channel: the constructor spreads each slice over every channel set in
 * its mask, merging its interval and section ID into that channel's TimeTrack at the given scale.
 * Queries ask one track or all tracks for the section IDs that match an interval, collect them in
 * a set so duplicates across tracks collapse, and return them sorted ascending; getCalendar
 * gathers dates from each track's merged timeline.
 */
package com.torletra.network.playback;

import com.torletra.base.Date;
import com.torletra.base.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TimeTable
{
	//
	// Private fields
	//
	private HashMap<Integer, TimeTrack> _timeTracks = new HashMap<Integer, TimeTrack>();
	private int _scale;

	//
	// Private methods
	//
	private void makeTimeTracks(TimeSliceList timeSliceList, int scale)
	{
		for(TimeSlice slice : timeSliceList.timeSlices())
		{
			for(int channel = 0; channel < slice.channelMask().size(); channel++)
			{
				if (slice.channelMask().isSet(channel))
				{
					// Tracks are created on first use, so only channels set in some slice's mask
					// get one. Example: a slice with section 7 and bits 0 and 2 set is merged into
					// tracks 0 and 2.
					TimeTrack timeTrack = timeTrack(channel);
					if (timeTrack == null)
					{
						timeTrack = new TimeTrack();
						_timeTracks.put(channel, timeTrack);
					}

					timeTrack.merge(slice.interval(), slice.sectionID(), scale);
				}
			}
		}
	}

	private ArrayList<Long> arrayFromSet(Set<Long> set)
	{
		ArrayList<Long> array = new ArrayList<Long>();

		for(long sectionId : set)
		{
			array.add(sectionId);
		}

		Collections.sort(array);
		return array;
	}

	//
	// Protected methods
	//
	protected void getSections(int channel, Interval interval, HashSet<Long> sections)
	{
		TimeTrack track = timeTrack(channel);
		// An unknown channel adds nothing, so sections(channel, interval) then returns an empty
		// list.
		if (track != null)
		{
			track.getSections(interval, sections);
		}
	}

	//
	// Public methods
	//
	public TimeTable(TimeSliceList timeSliceList, int scale)
	{
		_scale = scale;
		makeTimeTracks(timeSliceList, scale);
	}

	public HashMap<Integer, TimeTrack> timeTracks()
	{
		return _timeTracks;
	}

	public int scale()
	{
		return _scale;
	}

	public TimeTrack timeTrack(int channel)
	{
		return _timeTracks.get(channel);
	}

	public ArrayList<Long> sections(int channel, Interval interval)
	{
		HashSet<Long> set = new HashSet<Long>();
		getSections(channel, interval, set);

		return arrayFromSet(set);
	}

	public ArrayList<Long> sections(Interval interval)
	{
		HashSet<Long> set = new HashSet<Long>();
		for(TimeTrack track : _timeTracks.values())
		{
			track.getSections(interval, set);
		}

		return arrayFromSet(set);
	}

	public Set<Date> getCalendar()
	{
		Set<Date> calendar = new HashSet<Date>();
		for (int channel : _timeTracks.keySet())
		{
			for (Interval slice : timeTrack(channel).mergedTimeline().slices())
			{
				// Both ends are added, so a slice ending on a later day contributes two dates; the
				// set drops repeats.
				calendar.add(slice.from().date());
				calendar.add(slice.to().date());
			}
		}

		return calendar;
	}

	@Override
	public String toString()
	{
		return _timeTracks.toString();
	}
}
