/*
 * Adds the account fields returned at login to the base result check: access level, display name,
 * eui and x2tvusername, each with a getter.
 */
package it.audi.connectionbox.data.gson;

public class GsonLoginResp extends GsonBaseResp {
	
	private int accesslevel;
	private String displayName;
	private String eui;
	private String x2tvusername;
	
	public int getAccessLevel() {
		return accesslevel;
	}

	public String getEui() {
		return eui;
	}

	public String getX2TVUsername() {
		return x2tvusername;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	/**
	 * Lists only the four login fields; the inherited result string is left out.
	 */
	@Override
	public String toString() {
		return "GsonLoginResp [accesslevel=" + accesslevel + ", displayName=" + displayName + ", eui=" + eui + ", x2tvusername=" + x2tvusername + "]";
	}
}
