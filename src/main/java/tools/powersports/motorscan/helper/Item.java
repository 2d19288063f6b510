/*
 * Serializable record of a system, its name, a VIN, a name, a millisecond time and a type.
 */
package tools.powersports.motorscan.helper;

import java.io.Serializable;

public class Item implements Serializable {
	public String system;
	public String systemName;
	public String vin;
	public String name;
	public long timeInMillis;
	
	int type;
}
