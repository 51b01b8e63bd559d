/*
 * Holds the state of one app visit: launch number, start and end times, location, server-supplied
 * settings and the queued report objects. toJSON builds the visit payload, adding crash and
 * duration only when the session is ending. toJSONASAP and toJSONListASAP build the same header
 * with only the single or list ASAP reports. close() stamps the end time, and getDuration turns
 * the span into seconds once the session is closed.
 */
package com.fenbenor.pritatix.session;

import android.location.Location;

import com.fenbenor.pritatix.handshake.HandShake;
import com.fenbenor.pritatix.utils.TimeProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {
	
	public Location currentLocation = null;
	
	public Session ( int launchNumber, double latitude, double longitude) {
		this.launchNumber = launchNumber;
		this.startTime = TimeProvider.currentTimeMillis();
		this.lastReport = TimeProvider.currentTimeMillis();
		this.latitude = latitude;
		this.longitude = longitude;
		this.trackedPages = new JSONArray();
		// A new session counts as crashed until something changes its state, so toJSON(true)
		// reports crash=true for a session that never reached a clean state.
		this.state = SessionState.CRASHED;
	}

	/**
	 * Without a location, latitude and longitude both start at 0.0.
	 */
	public Session(final int launchNumber) {
		this(launchNumber, 0.0, 0.0);
	}

	public int launchNumber = 0;
	public long startTime = 0;
	public long lastReport = 0;
	public long endTime = 0;
	public String sessionID = null;
	public String applicationId = null;
	public String campaignButtonPressedId = null;
	public double latitude = 0;
	public double longitude = 0;
	public JSONArray trackedPages = null;
	public HandShake handShake;
	public JSONArray asap = null;
	public int interval = -1;
	public int min_items = -1;
	public JSONArray geolocation = null;
	public JSONObject pushLinks = null;
	public SessionState state = SessionState.CRASHED;
	
	private JSONObject reportAsap;
	private List<JSONObject> reportsAsap;
	
	/**
	 * A copy-on-write list lets toJSON iterate over a snapshot while reports are added or removed
	 * elsewhere, without ConcurrentModificationException.
	 */
	private List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

	public boolean has_crashed = true;
	
	private long duration = -1L;

	public static final String START_DATE_KEY = "start_date";
	public static final String DURATION_KEY = "duration";
	public static final String ID_KEY = "id";
	public static final String REPORTS_KEY = "reports";
	public static final String PREVIOUS_VISITS_KEY = "previous_visits";
	public static final String VISIT_KEY = "visit";
	public static final String CRASH_KEY = "crash";

	/**
	 * With endSession false, the payload carries only the id or start date plus the reports, so
	 * the same session can be sent repeatedly while still open.
	 */
	public JSONObject toJSON(boolean endSession) {
		JSONObject visit = new JSONObject();

		try {
			if (endSession) {
				visit.put(CRASH_KEY, (state == SessionState.CRASHED || state == SessionState.CRASHED_WITH_LOW_MEMORY ));
				// For an unclosed session getDuration returns null, and org.json's put with a null
				// value removes the key, so no duration is sent.
				visit.put(DURATION_KEY, getDuration());
			}

			// Before the server has assigned an id, the visit is identified by its start time in
			// seconds, for example 12,345,678 ms gives 12345.
			if (sessionID == null || "".equals(sessionID)) {
				visit.put(START_DATE_KEY, startTime / 1000l);
			} else {
				// A non-empty sessionID is parsed as an int, so it has to hold decimal integer
				// text.
				visit.put(ID_KEY, Integer.valueOf(sessionID));
			}

			 JSONArray reportsArray = new JSONArray();
					 
				 // The reports key is left out entirely when there are no reports, rather than
				 // being sent as an empty array.
				 if (reports != null && reports.size() >0) {
					 
					
				 	for (JSONObject j : reports){
						 
					 reportsArray.put(j);
				 	 }
						
				 	
			 	 visit.put(REPORTS_KEY, reportsArray);
				 }

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return visit;
	}
	
	public JSONObject toJSONASAP() {
		JSONObject visit = new JSONObject();

		try {
			
			if (sessionID == null || "".equals(sessionID)) {
				visit.put(START_DATE_KEY, startTime / 1000l);
			} else {
				visit.put(ID_KEY, Integer.valueOf(sessionID));
			}
			 
			 JSONArray reportsArray = new JSONArray();
			 // The single ASAP report is wrapped in a one-element array, but the key is added only
			 // when that report is non-null.
			 reportsArray.put( reportAsap);
			 			 
				 
				 if (reportAsap != null)
					visit.put(REPORTS_KEY, reportsArray);
			

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return visit;
	}
	
	public JSONObject toJSONListASAP() {
		JSONObject visit = new JSONObject();

		try {
			
			if (sessionID == null || "".equals(sessionID)) {
				visit.put(START_DATE_KEY, startTime / 1000l);
			} else {
				visit.put(ID_KEY, Integer.valueOf(sessionID));
			}

			 JSONArray reportsArray = new JSONArray();
					 
				 // reportsAsap stays null until setReportsAsap is called; null or empty leaves the
				 // reports key out.
				 if (reportsAsap != null&& reportsAsap.size() >0) {
					
				 	for (JSONObject j : reportsAsap){
						 
					 reportsArray.put(j);
				 	}
						
			 	 visit.put(REPORTS_KEY, reportsArray);
				 }

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return visit;
	}

	public void close() {
		
		endTime = TimeProvider.currentTimeMillis();		
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Session [launchNumber=" + launchNumber);
		stringBuilder.append(", crash=" + state);
		if (sessionID != null) {
			stringBuilder.append(", visitId=" + sessionID);
		}
		stringBuilder.append(", reports=" + reports);
		stringBuilder.append("]");
		
		return stringBuilder.toString();
	}
	
	public boolean isClosed() {
		// Only close() sets endTime, so a session is closed once close() has run with a positive
		// clock value.
		return endTime>0;
	}
	
	/**
	 * Rounds down to whole seconds with a one-second minimum: start 10,000 and end 10,400 give 0,
	 * which becomes 1; end 13,500 gives 3.
	 */
	public Long getDuration() {
		if (duration != -1)
			return duration;
		else if (isClosed()) {
			long seconds = (endTime - startTime)/1000; // the server expects seconds, not milliseconds
			
			if (seconds == 0)
				seconds = 1;
			return seconds;
		}
		else
			return null;
	}

	public List<JSONObject> getReportsAsap() {
		return reportsAsap;
	}

	public void setReportsAsap(List<JSONObject> reportsAsap) {
		this.reportsAsap = reportsAsap;
	}

	public List<JSONObject> getReports() {
		return reports;
	}
	
	public int getNbReports() {
		return reports.size();
	}

	public JSONObject getReportAsap() {
		return reportAsap;
	}

	public void setReportAsap( JSONObject reportAsap) {
		this.reportAsap = reportAsap;
	}
	
	public void addReport(JSONObject report) {
		reports.add(report);
	}
	
	public void removeReport(JSONObject report) {
		if (report != null)
		reports.remove(report);
	}

	/**
	 * Each entry is removed with List.remove, so only the first matching occurrence goes and
	 * entries that are not in the list are ignored.
	 */
	public void removeListReport(List<JSONObject> reportsRemove) {
		if (reportsRemove != null){
			for (JSONObject j :reportsRemove) {
			reports.remove(j);
		}
		}
	}

	public void removeReports() {
		reports.clear();
	}

}
