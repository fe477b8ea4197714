/*
 * Plain holder of one listed itinerary. Every field is a string that starts out empty, so a getter
 * returns null only after a setter was given null. Only id, title and favourite can be changed
 * after creation.
 */
package it.audi.connectionbox.data;

/**
 * A published itinerary, as the server lists it under "channels"; creationDate is in epoch seconds.
 */
public class Route {

	private String id = "";
	private String title = "";
	private String username = "";
	private String description = "";
	private String creationDate = "";
	private String distance = "";
	private String distancemeasure = "";
	private String duration = "";
	private String durationmeasure = "";
	private String poiNumber = "";
	private String image = "";
	/**
	 * Kept as text as received; isFavourite turns it into a boolean.
	 */
	private String favourite = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUsername() {
		return username;
	}

	public String getDescription() {
		return description;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public String getDistance() {
		return distance;
	}

	public String getDistancemeasure() {
		return distancemeasure;
	}

	public String getDuration() {
		return duration;
	}

	public String getDurationmeasure() {
		return durationmeasure;
	}

	public String getPoiNumber() {
		return poiNumber;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Only the exact text "true" counts; "TRUE", an empty string or null all mean not a favourite.
	 */
	public boolean isFavourite() {
		return "true".equals(favourite);
	}

	public void setFavourite(String favourite) {
		this.favourite = favourite;
	}
}
