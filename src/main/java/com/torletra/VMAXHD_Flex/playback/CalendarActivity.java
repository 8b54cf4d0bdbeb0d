/*
 * Shows three panels of one screen, the month calendar, the day's timetable and the event list,
 * with only one visible at a time; back steps from events to timetable to calendar and then
 * leaves. Each month shown asks the playback service for recording and event calendars, and the
 * replies reach onReceiveMessage and mark days in DayAdapter. Picking a day clears the section
 * state, rebuilds the axes and requests that day's time slices and sections. The slice list
 * becomes a TimeTable drawn by TimeTableView, which follows the time axis that the pan and pinch
 * camera moves. Tapping the table or an event row builds a PlayRequest for the player.
 */
package com.torletra.VMAXHD_Flex.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletra.VMAXHD_Flex.Camera;
import com.torletra.VMAXHD_Flex.GC;
import com.torletra.VMAXHD_Flex.IMonApplication;
import com.torletra.VMAXHD_Flex.MeasuredView;
import com.torletra.VMAXHD_Flex.MediaStreamPlayer;
import com.torletra.VMAXHD_Flex.R;
import com.torletra.VMAXHD_Flex.networkservice.INetworkListener;
import com.torletra.base.BitMask32;
import com.torletra.base.Date;
import com.torletra.base.DateTime;
import com.torletra.base.Interval;
import com.torletra.network.playback.Calendar;
import com.torletra.network.playback.EventList;
import com.torletra.network.playback.EventListElement;
import com.torletra.network.playback.EventListRequest;
import com.torletra.network.playback.EventMask;
import com.torletra.network.playback.PlayRequest;
import com.torletra.network.playback.SectionList;
import com.torletra.network.playback.TimeSliceList;
import com.torletra.network.playback.TimeTable;
import com.torletra.network.playback.TimeTrack;
import com.torletra.network.playback.Timeline;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Playback entry of a logged-in site (extra "site"): a month calendar marking the days with
 * recordings and with events, the chosen day's timetable per channel, and the event search.
 * Picking a time or an event opens MediaStreamPlayer in Playback mode.
 */
public class CalendarActivity extends Activity implements INetworkListener,
		SelectSectionDialog.OnSectionSelectedListener
{
	/**
	 * Recordings closer than this many seconds show as one bar.
	 */
	private static final int	TIMETABLE_SCALE		= 60;
	/**
	 * Page size used both for the first event list request and for every prev/next continuation.
	 */
	private static final int	MAX_EVENT_COUNT		= 100;

	private IMonApplication				_app;
	private GregorianCalendar			_month;
	/**
	 * Replies are only added here and showMonth never clears them, so days of months visited
	 * earlier stay marked; lookups rely on Date equality.
	 */
	private HashSet<Date>				_recordingDays	= new HashSet<Date>();
	private HashSet<Date>				_eventDays		= new HashSet<Date>();
	private DayAdapter					_adptDays;
	/**
	 * Day of the shown timetable, set by selectDate and used by pickTime, the bar drawing and the
	 * event search.
	 */
	private Date						_date;
	/**
	 * Null until the slice list of the current day arrives; selectDate clears it so taps and bars
	 * never use the previous day's data.
	 */
	private TimeTable					_timeTable;
	/**
	 * Section id put in every PlayRequest built from the timetable; it stays 0 until a section is
	 * chosen.
	 */
	private long						_section;
	/**
	 * Chooses between the chosen section's timeline and the merged timeline when drawing bars.
	 */
	private boolean						_sectionChosen;
	private AxisView					_axisTime;
	private AxisView					_axisChannel;
	private TableGridView				_grid;
	private TimeTableView				_bars;
	private Camera						_camera;
	/**
	 * Holds the camera pick between the two dialogs of searchEvents.
	 */
	private BitMask32					_cameraMask;
	/**
	 * Same order as the rows given to the list adapter, so a clicked position indexes straight
	 * into it.
	 */
	private ArrayList<EventListElement>	_events			= new ArrayList<EventListElement>();
	private View						_calendarPanel;
	private View						_timeTablePanel;
	private View						_eventPanel;
	private ListView					_eventList;
	private View						_eventPrev;
	private View						_eventNext;

	/**
	 * All three panels must already be found, so this is only safe after onCreate has run
	 * initTimeTable.
	 */
	private void showPanel(View panel)
	{
		_calendarPanel.setVisibility(panel == _calendarPanel ? View.VISIBLE : View.GONE);
		_timeTablePanel.setVisibility(panel == _timeTablePanel ? View.VISIBLE : View.GONE);
		_eventPanel.setVisibility(panel == _eventPanel ? View.VISIBLE : View.GONE);
	}

	/**
	 * Rows of the channel axis: the larger of the service's camera count and the highest timetable
	 * channel plus one, e.g. 4 cameras and tracks for channels 0 and 6 give 7 rows.
	 */
	private int channelCount()
	{
		int count = _app.playbackService().cameraCount();
		if (_timeTable != null)
		{
			for (int channel : _timeTable.timeTracks().keySet())
				count = Math.max(count, channel + 1);
		}
		return count;
	}

	//
	// Calendar
	//
	private void showMonth()
	{
		((TextView)findViewById(R.id.playback_month)).setText(String.format("%04d-%02d",
				_month.get(GregorianCalendar.YEAR), _month.get(GregorianCalendar.MONTH) + 1));
		// Redraws the grid with the new month's cell count at once; the marks come later with the
		// calendar replies.
		_adptDays.notifyDataSetChanged();

		// GregorianCalendar counts months from 0 and Date from 1, hence the +1; the range runs
		// from day 1 to the month's last day, e.g. 1 to 29 for February of a leap year.
		Date from = new Date(_month.get(GregorianCalendar.YEAR), _month.get(GregorianCalendar.MONTH) + 1, 1);
		Date to = new Date(from.year(), from.month(), _month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		_app.playbackService().requestRecordingCalendar(from, to);
		_app.playbackService().requestEventCalendar(from, to);
	}

	private void moveMonth(int months)
	{
		// add rolls the year, so moving back from January gives December of the year before.
		_month.add(GregorianCalendar.MONTH, months);
		showMonth();
	}

	private void initCalendar()
	{
		GregorianCalendar today = new GregorianCalendar();
		// _month is always day 1 of a month, so its DAY_OF_WEEK is the weekday of the first, which
		// DayAdapter relies on.
		_month = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), 1);

		findViewById(R.id.playback_prevmonth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		findViewById(R.id.playback_nextmonth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});

		GridView days = (GridView)findViewById(R.id.playback_days);
		_adptDays = new DayAdapter();
		days.setAdapter(_adptDays);
		days.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Date date = _adptDays.dateAt(position);
				if (date != null)
					selectDate(date);
			}
		});
		showMonth();
	}

	/**
	 * Seven weekday names, blanks up to the first day, then the days of the month.
	 */
	private class DayAdapter extends BaseAdapter
	{
		private String[] _weekdays = new DateFormatSymbols().getShortWeekdays();

		/**
		 * Seven header cells plus one blank per weekday before day 1: DAY_OF_WEEK runs from SUNDAY
		 * (1) to SATURDAY (7), so a month starting on Wednesday (4) gives 7 + 4 - 1 = 10, leaving
		 * cells 7 to 9 blank.
		 */
		private int firstDayCell()
		{
			return 7 + _month.get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.SUNDAY;
		}

		public Date dateAt(int position)
		{
			// Header and blank cells give a day below 1 and so null; in the Wednesday example
			// position 10 gives day 1.
			int day = position - firstDayCell() + 1;
			return day >= 1 ? new Date(_month.get(GregorianCalendar.YEAR), _month.get(GregorianCalendar.MONTH) + 1, day) : null;
		}

		@Override
		public int getCount() {
			// In the Wednesday example a 31-day month needs 10 + 31 = 41 cells.
			return firstDayCell() + _month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		}

		@Override
		public Object getItem(int position) {
			return dateAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled cell is reused, so padding, text and both colours are set again each
			// time.
			TextView text = convertView != null ? (TextView)convertView : new TextView(CalendarActivity.this);
			text.setPadding(0, 12, 0, 12);
			text.setGravity(android.view.Gravity.CENTER);

			Date date = dateAt(position);
			// The short weekday array is indexed from SUNDAY, so header positions 0 to 6 show
			// Sunday to Saturday.
			text.setText(position < 7 ? _weekdays[GregorianCalendar.SUNDAY + position] : (date != null ? String.valueOf(date.day()) : ""));
			// Background marks recording days and text colour marks event days; header and blank
			// cells take the plain colours.
			text.setBackgroundResource(date != null && _recordingDays.contains(date) ? R.color.playback_recording : R.color.playback_background);
			text.setTextColor(getResources().getColor(date != null && _eventDays.contains(date) ? R.color.playback_event : R.color.playback_text));
			return text;
		}
	}

	//
	// Timetable
	//
	private void selectDate(Date date)
	{
		// The per-day state is reset before the requests, so the replies for this day fill it from
		// scratch.
		_date = date;
		_timeTable = null;
		_section = 0;
		_sectionChosen = false;
		((TextView)findViewById(R.id.playback_date)).setText(String.format("%04d-%02d-%02d", date.year(), date.month(), date.day()));
		// Here _timeTable is null, so the channel axis first uses only the camera count; initAxes
		// runs again when the slices arrive.
		initAxes();
		showPanel(_timeTablePanel);

		// All channels are asked for, both the time slices and the sections over the whole day.
		BitMask32 channels = new BitMask32().setAll();
		_app.playbackService().requestRecordingTimeSliceList(date, channels);
		_app.playbackService().requestRecordingSectionList(new Interval(date), channels);
	}

	private void initAxes()
	{
		// 24 one-hour grids labelled from 0; channel rows are labelled from 1 while channel
		// indexes start at 0.
		_axisTime.init(true, 24, 0);
		_axisChannel.init(false, channelCount(), 1);
		_bars.invalidate();
	}

	private void initTimeTable()
	{
		_timeTablePanel = findViewById(R.id.playback_timetablepanel);
		_axisTime = (AxisView)findViewById(R.id.playback_timeaxis);
		_axisChannel = (AxisView)findViewById(R.id.playback_channelaxis);
		_grid = (TableGridView)findViewById(R.id.playback_grid);
		_grid.init(_axisTime, _axisChannel);
		_bars = new TimeTableView(this);

		FrameLayout table = (FrameLayout)findViewById(R.id.playback_table);
		table.addView(_bars, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Only the time axis gets listeners and the camera, so pans and pinches move the grid and
		// bars along the time direction.
		_axisTime.addListener(_grid);
		_axisTime.addListener(_bars);
		_camera = new Camera(_axisTime);

		final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the old position minus the new one, so negating them makes
				// the content follow the finger.
				_camera.move(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				pickTime(e.getX(), e.getY());
				return true;
			}
		});
		final ScaleGestureDetector zoom = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				_camera.zoom(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor(), detector.getScaleFactor());
				return true;
			}
		});
		table.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scale detector sees every event and the plain gestures only when no pinch is
				// running, so a pinch is never also read as a scroll or a tap.
				zoom.onTouchEvent(event);
				if (zoom.isInProgress() == false)
					gestures.onTouchEvent(event);
				// Always consuming keeps the rest of each gesture coming to this listener.
				return true;
			}
		});

		findViewById(R.id.playback_eventsearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEvents();
			}
		});
	}

	/**
	 * Plays the tapped channel from the tapped time of the day.
	 */
	private void pickTime(float x, float y)
	{
		// Both values use the axes' current offset and zoom; e.g. with 50 px per hour and offset
		// -100, x = 300 gives (300 + 100) / 50 = 8 hours.
		int channel = (int)_axisChannel.gridsAt(y);
		float hours = _axisTime.gridsAt(x);
		// Taps before the slices arrive or outside the rows or the day do nothing.
		if (_timeTable == null || channel < 0 || channel >= _axisChannel.tickCount() || hours < 0 || hours >= 24)
			return;

		// Fractional hours become a clock time, e.g. 8.5 hours gives 30600 s, 08:30:00; the range
		// check keeps this under one day.
		int seconds = (int)(hours * 3600);
		DateTime time = new DateTime(_date.year(), _date.month(), _date.day(), seconds / 3600, seconds / 60 % 60, seconds % 60);
		BitMask32 mask = new BitMask32();
		// Only the tapped channel is put in the mask; the section is 0 until one is chosen.
		mask.set(channel);
		startPlayer(PlayRequest.playRequestJumpToTime(mask, time, _section), channel);
	}

	@Override
	public void sectionSelected(long sectionId, BitMask32 channelMask)
	{
		// The channel mask of the section is not used; the bars are just redrawn with its
		// timeline.
		_section = sectionId;
		_sectionChosen = true;
		_bars.invalidate();
	}

	/**
	 * Recorded spans of each channel, of the chosen section once there is one.
	 */
	private class TimeTableView extends MeasuredView implements AxisView.OnAxisListener
	{
		private Paint _paintBar = new Paint();

		public TimeTableView(Context context)
		{
			super(context, null);
			_paintBar.setColor(context.getResources().getColor(R.color.playback_recording));
		}

		/**
		 * Times on other days are clamped to 0 or 24, so a recording running over midnight is cut
		 * at the day's edges, e.g. one starting at 23:30 the day before draws from hour 0.
		 */
		private float hourOf(DateTime time)
		{
			if (time.date().equals(_date) == false)
				return time.compareTo(new DateTime(_date.year(), _date.month(), _date.day(), 0, 0, 0)) < 0 ? 0 : 24;
			return time.hour() + time.minute() / 60.0f + time.second() / 3600.0f;
		}

		@Override
		protected void onDrawOnCanvasTransformed(Canvas canvas)
		{
			if (_timeTable == null)
				return;

			// Pixels per hour and per row, both already including the zoom.
			float hour = _axisTime.gridSize();
			float row = _axisChannel.gridSize();
			for (int channel : _timeTable.timeTracks().keySet())
			{
				TimeTrack track = _timeTable.timeTrack(channel);
				Timeline timeline = _sectionChosen ? track.timeline(_section) : track.mergedTimeline();
				if (timeline == null)
					continue;
				for (Interval slice : timeline.slices())
				{
					// A bar fills the middle 60% of its row and is at least 1 px wide so very
					// short recordings stay visible.
					canvas.drawRect(hourOf(slice.from()) * hour, (channel + 0.2f) * row,
							Math.max(hourOf(slice.to()) * hour, hourOf(slice.from()) * hour + 1), (channel + 0.8f) * row, _paintBar);
				}
			}
		}

		@Override
		public void axisTransformed(float x, float y, float scale)
		{
			// Only the offset is applied; the scale reaches the drawing through gridSize.
			transform(x, y);
		}
	}

	//
	// Event search
	//
	private void searchEvents()
	{
		// Two dialogs in a chain, the camera mask (offered one entry per channel row) and then the
		// event types; the request goes out only after both are picked, for the shown day.
		new SelectCameraMaskDialog(this, _axisChannel.tickCount(), new SelectCameraMaskDialog.OnCameraMaskSelectListener() {
			@Override
			public void cameraMaskSelected(BitMask32 cameraMask) {
				_cameraMask = cameraMask;
				new SelectEventTypeDialog(CalendarActivity.this, new SelectEventTypeDialog.OnEventTypeSelectListener() {
					@Override
					public void eventTypeSelected(EventMask events) {
						_app.playbackService().requestEventList(new EventListRequest(_date, _cameraMask, events, MAX_EVENT_COUNT));
					}
				}).show();
			}
		}).show();
	}

	private void showEvents(EventList eventList)
	{
		// Replaced by each page, so row clicks always index the page on screen.
		_events = eventList.events();
		ArrayList<String> rows = new ArrayList<String>();
		for (EventListElement event : _events)
		{
			// Cameras are shown from 1, matching the channel axis labels.
			rows.add(String.format("%s  CAM%d  %s", EventMask.EventMaskType.eventTypeName(event.type()),
					event.channelMask().first() + 1, event.dateTime().toLocalizedString(this)));
		}
		_eventList.setAdapter(new ArrayAdapter<String>(this, R.layout.playback_eventrow, rows));
		// Each reply is one page of at most MAX_EVENT_COUNT events; the DVR tells if more lie before or after.
		_eventPrev.setEnabled(eventList.hasPrev());
		_eventNext.setEnabled(eventList.hasNext());
		showPanel(_eventPanel);
	}

	/**
	 * The extra keys must match what MediaStreamPlayer reads; camera is the zero-based channel.
	 */
	private void startPlayer(PlayRequest request, int camera)
	{
		Intent intent = new Intent(this, MediaStreamPlayer.class);
		intent.putExtra("Mode", GC.Mode.Playback);
		intent.putExtra("SelectedCamera", camera);
		intent.putExtra("PlayRequest", request);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_calendaractivity);
		_app = (IMonApplication)getApplication();
		// Registered before initCalendar sends the first month's requests, so their replies reach
		// this activity.
		_app.playbackService().setListener(this);

		_calendarPanel = findViewById(R.id.playback_calendarpanel);
		_eventPanel = findViewById(R.id.playback_eventpanel);
		_eventList = (ListView)findViewById(R.id.playback_eventlist);
		_eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventListElement event = _events.get(position);
				// The selected camera is kept at 0 or above.
				startPlayer(PlayRequest.playRequestJumpToEvent(event), Math.max(event.channelMask().first(), 0));
			}
		});
		View.OnClickListener page = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons; the next button pages forward and the prev
				// button backward, with the same page size.
				_app.playbackService().requestEventListContinue(MAX_EVENT_COUNT, v == _eventNext);
			}
		};
		_eventPrev = findViewById(R.id.playback_prevevents);
		_eventPrev.setOnClickListener(page);
		_eventNext = findViewById(R.id.playback_nextevents);
		_eventNext.setOnClickListener(page);
		// initTimeTable finds the timetable panel and axes that showPanel and selectDate need,
		// before the calendar is set up.
		initTimeTable();
		initCalendar();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes one panel at a time and leaves the activity only from the calendar.
		if (_eventPanel.getVisibility() == View.VISIBLE)
			showPanel(_timeTablePanel);
		else if (_timeTablePanel.getVisibility() == View.VISIBLE)
			showPanel(_calendarPanel);
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_app.activityDidComeToForeground();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_app.activityDidGoToBackground();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The listener is removed on every destroy, but a destroy for recreation keeps the
		// session.
		_app.playbackService().removeListener(this);
		// Leaving the playback screens ends the playback session.
		if (isFinishing())
			_app.playbackService().disconnect();
	}

	@Override
	public void onReceiveMessage(Message msg)
	{
		switch (msg.what)
		{
		case GC.NetworkMessage.DISCONNECTED:
			// A lost connection closes the screen with a short notice.
			Toast.makeText(this, R.string.message_disconnected, Toast.LENGTH_SHORT).show();
			finish();
			break;

		case GC.NetworkMessage.RECORDING_CALENDAR_RECEIVED:
			_recordingDays.addAll(((Calendar)msg.obj).dates());
			_adptDays.notifyDataSetChanged();
			break;

		case GC.NetworkMessage.EVENT_CALENDAR_RECEIVED:
			_eventDays.addAll(((Calendar)msg.obj).dates());
			_adptDays.notifyDataSetChanged();
			break;

		case GC.NetworkMessage.RECORDING_TIMESLICELIST_RECEIVED:
			// The table merges recordings closer than TIMETABLE_SCALE seconds; initAxes runs again
			// since new tracks can add channel rows, and it redraws the bars.
			_timeTable = new TimeTable((TimeSliceList)msg.obj, TIMETABLE_SCALE);
			initAxes();
			break;

		case GC.NetworkMessage.RECORDING_SECTIONLIST_RECEIVED:
			SectionList sectionList = (SectionList)msg.obj;
			// A single section is taken at once with no dialog; an empty list leaves
			// _sectionChosen false, so merged timelines are drawn.
			if (sectionList.sections().size() == 1)
			{
				sectionSelected(sectionList.sections().get(0), sectionList.channelMask());
			}
			else if (sectionList.sections().size() > 1)
			{
				SelectSectionDialog dialog = new SelectSectionDialog(this, this);
				dialog.init(sectionList.sections(), sectionList.channelMask());
				dialog.show();
			}
			break;

		case GC.NetworkMessage.EVENT_LIST_RECEIVED:
			showEvents((EventList)msg.obj);
			break;
		}
	}
}
