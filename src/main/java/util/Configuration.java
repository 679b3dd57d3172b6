package util;

import java.io.Serializable;

/**
 * The member ID the user entered and whether it was accepted; LoggingHelper saves it between
 * runs.
 */
public class Configuration implements Serializable {

	/**
	 * Kept fixed so a saved config.ser still loads after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	public String studentID = "";

	public boolean studentIDChecked = false;
}
