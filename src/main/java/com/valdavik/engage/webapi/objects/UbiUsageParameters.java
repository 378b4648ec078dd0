/*
 * Request parameters for logging a usage event with notes and a time, added to the base JSON. The
 * timestamp defaults to the moment of construction and is formatted with
 * CalendarExtensions.toISODateTime when the body is built.
 */
package com.valdavik.engage.webapi.objects;

import com.bw.extensions.CalendarExtensions;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UbiUsageParameters extends UbiApiParameters {

	private String event;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	private String notes;

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}


	private Calendar timestamp;

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Calendar.getInstance gives the current time in the default time zone and locale.
	 */
	public UbiUsageParameters(String event, String notes) {
		timestamp = Calendar.getInstance();
		this.event = event;
		this.notes = notes;
	}

	/**
	 * Runs the two-argument constructor first, so the current time is taken and then replaced by
	 * the given calendar.
	 */
	public UbiUsageParameters(String event, String notes, Calendar timeStamp) {
		this(event, notes);
		this.timestamp = timeStamp;
	}

	@Override
	public JSONObject getJSONObject() throws JSONException {

		JSONObject jsonObj = super.getJSONObject();
		jsonObj.put("Event", this.event);
		jsonObj.put("Notes", this.notes);
		jsonObj.put("Timestamp", CalendarExtensions.toISODateTime(this.timestamp));

		return jsonObj;
	}
}
