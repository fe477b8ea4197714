package com.lorvozo.android.widget.epg;

/**
 * An item of the adapters behind the inner EPG lists: one programme of a channel.
 */
public interface ProgramData {

	/**
	 * @return the programme's length on the guide, in pixels
	 */
	public int getDimension();
}
