package com.evvinia.clamp;

/**
 * Ties a caption to a stream, and optionally to an item of its server-side playlist and to the
 * event id given to that item.
 */
public final class RelativeTo {

	private String scheduleStream;
	private String schedulePlaylistItem;
	private String eventId;

	public final String getScheduleStream() {
		return scheduleStream;
	}

	public final String getSchedulePlaylistItem() {
		return schedulePlaylistItem;
	}

	public final String getEventId() {
		return eventId;
	}
}
