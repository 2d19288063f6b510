/*
 * Turns raw byte arrays into display strings, one public formatter per kind of value, all taking
 * (byte[] rawValue, String unit). The constructor loads localized label arrays from Android
 * resources into static fields, and the discrete formatters pick a label by looking at the first
 * byte. The numeric formatters build unsigned big-endian integers from the leading bytes, scale
 * them, and switch to imperial values when unit equals PreferencesManager.UNIT_IMPERIAL. Before
 * any label-based formatter runs, a Parameter must be constructed, because the label fields stay
 * null until then.
 */
package tools.powersports.motorscan.helper;

import android.content.Context;

import java.util.Locale;

import tools.powersports.motorscan.R;

public class Parameter {

	public static final String TAG = Parameter.class.getName();
	
	/**
	 * Multiplied into kilometre-based results on the imperial path, so 100 becomes 62.1371 before
	 * truncation or formatting.
	 */
	private static final double CONVERSION_KM_TO_MILE = 0.621371;
	
	/**
	 * Celsius to Fahrenheit, so 25 becomes 1.8*25+32 = 77.0.
	 */
	private static double conversionCtoF(double cTemperature) {
		return 1.8*cTemperature + 32;
	}
	
	/**
	 * These arrays are static, so every instance shares them, and each new Parameter overwrites
	 * them with labels from its own Context.
	 */
	private static String[] mStatusYesNo;
	private static String[] mStatusOnOff;
	private static String[] mStatusActivePassive;
	private static String[] mStatusActiveDisabled;
	private static String[] mStatusSidecarSolo;
	private static String[] mStatusInclinedVertical;
	private static String[] mStatusInstalledUninstalled;
	private static String[] mStatusAlarmSensitivity;
	private static String[] mStatusActivationPeriod;
	private static String[] mStatusDTC;
	private static String[] mStatusIgnition;
	private static String[] mStatusAccelerometerAxis;
	private static String[] mStatusUpDown;
	private static String[] mStatusPressedReleased;	
	
	/**
	 * The label-based formatters index these arrays without bounds checks. The two-state arrays
	 * need at least 2 entries, and the ignition, alarm sensitivity and activation period arrays
	 * need at least 4.
	 */
	public Parameter(Context context) {
		mStatusYesNo = context.getResources().getStringArray(R.array.parameters_val_yes_no);
		mStatusOnOff = context.getResources().getStringArray(R.array.parameters_val_on_off);
		mStatusActivePassive = context.getResources().getStringArray(R.array.parameters_val_active_passive);
		mStatusActiveDisabled = context.getResources().getStringArray(R.array.parameters_val_active_disabled);
		mStatusSidecarSolo = context.getResources().getStringArray(R.array.parameters_val_sidecar_solo);
		mStatusInclinedVertical = context.getResources().getStringArray(R.array.parameters_val_inclined_vertical);
		mStatusInstalledUninstalled = context.getResources().getStringArray(R.array.parameters_val_installed_uninstalled);
		mStatusAlarmSensitivity = context.getResources().getStringArray(R.array.parameters_val_alarm_sensitivity);
		mStatusActivationPeriod = context.getResources().getStringArray(R.array.parameters_val_activation_period);
		mStatusDTC = context.getResources().getStringArray(R.array.parameters_val_dtc);
		mStatusIgnition = context.getResources().getStringArray(R.array.parameters_val_ignition);
		mStatusAccelerometerAxis = context.getResources().getStringArray(R.array.parameters_val_accelerometer_axis);
		mStatusUpDown = context.getResources().getStringArray(R.array.parameters_val_up_down);
		mStatusPressedReleased = context.getResources().getStringArray(R.array.parameters_val_pressed_released);
	}
	
	// formattage des données brutes :
	
	public String yes_no_discrete_format(byte[] rawValue, String unit) {
		// Reads only rawValue[0] and ignores unit, so an empty array throws
		// ArrayIndexOutOfBoundsException. Zero picks label 0, and any nonzero byte, including
		// negative ones, picks label 1.
		return (rawValue[0] == 0) ? mStatusYesNo[0] : mStatusYesNo[1];
	}	
	
	public String on_off_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusOnOff[0] : mStatusOnOff[1];
	}	

	public String active_passive_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusActivePassive[0] : mStatusActivePassive[1];
	}
	
	public String active_disabled_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusActiveDisabled[0] : mStatusActiveDisabled[1];
	}	
	
	public String sidecar_solo_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusSidecarSolo[0] : mStatusSidecarSolo[1];
	}	
	
	public String inclined_vertical_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusInclinedVertical[0] : mStatusInclinedVertical[1];
	}	
	public String installated_uninstalled_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusInstalledUninstalled[0] : mStatusInstalledUninstalled[1];
	}	
	
	public String dtc_set_to_50_or_0_format(byte[] rawValue, String unit) {
	return (rawValue[0] == 0) ? mStatusDTC[0] : mStatusDTC[1];
	}	
	
	/**
	 * The byte is masked to 0..255 so values 0 to 3 pick matching labels. Anything else, such as
	 * 0xFF (255), falls back to label 0, the same as 0.
	 */
	public String ignition_status_format(byte[] rawValue, String unit) {
		String ret;
		
		switch (rawValue[0] & 0xFF) {
		case 0:
			ret = mStatusIgnition[0];
			break;
					
		case 1:
			ret = mStatusIgnition[1];
			break;
		
		case 2:
			ret = mStatusIgnition[2];
			break;
		
		case 3:
			ret = mStatusIgnition[3];
			break;
			
		default:
			ret = mStatusIgnition[0];
			break;
		}
		return ret;
	}	
	
	public String accelerometer_axis_discrete_format(byte[] rawValue, String unit) {
		// The test is inverted here: a nonzero byte picks label 0 and zero picks label 1.
		return (rawValue[0] != 0) ? mStatusAccelerometerAxis[0] : mStatusAccelerometerAxis[1];
	}	
	
	public String up_down_discrete_format(byte[] rawValue, String unit) {
		// Here zero maps to label 1 and nonzero to label 0, the reverse of most two-state
		// formatters above.
		return (rawValue[0] == 0) ? mStatusUpDown[1] : mStatusUpDown[0];
	}	
	
	public String pressed_released_discrete_format(byte[] rawValue, String unit) {
		return (rawValue[0] == 0) ? mStatusPressedReleased[0] : mStatusPressedReleased[1];
	}

	public String format_battery_voltage_2bytes(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		// Big-endian unsigned 16-bit read, then divided by 1000. For example, 0x04 0xD2 gives
		// 1234, which becomes 1.234 and prints as "1.23". There is no Locale argument, so the
		// decimal separator follows the device locale.
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		double par = temp / 1e3;
		ret = String.format("%.2f", par);                              
	
		return ret;
	}
	
	public String format_odometer_3bytes(byte[] rawValue, String unit) {
		int temp;
		double conversion = 1;       
		String ret;
		
		// Builds a 24-bit unsigned value, divides it by 9.7656, then truncates. For example, 0x00
		// 0x27 0x10 = 10000 gives 1024.002, printed as "1024"; on the imperial path,
		// 1024.002*0.621371 = 636.3 gives "636".
		temp = (rawValue[0] & 0xFF) << 16 | (rawValue[1] & 0xFF) << 8 | (rawValue[2] & 0xFF);       
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			conversion = CONVERSION_KM_TO_MILE;
		}		
		int par = (int)(temp / 9.7656 * conversion);
		ret = String.valueOf(par);
		
		return ret;
	}	
	
	public String format_odometer_d4_3bytes(byte[] rawValue, String unit) {
		int temp;
		double conversion = 1;       
		String ret;
		
		temp = (rawValue[0] & 0xFF) << 16 | (rawValue[1] & 0xFF) << 8 | (rawValue[2] & 0xFF);       
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			conversion = CONVERSION_KM_TO_MILE;
		}		
		// temp / 0b100 is integer division by 4, so the remainder is dropped before conversion.
		// For example, 10001 gives 2500, and on the imperial path 2500*0.621371 = 1553.4 gives
		// "1553".
		int par = (int)(temp / 0b100 * conversion);
		ret = String.valueOf(par);
		
		return ret;
	}		
	
	public String format_number_2bytes(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		ret = String.valueOf(temp);
		
		return ret;
	}

	public String format_average_length_events_2bytes(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		// The multiplication is done in int and then widened, so the text always ends in ".00".
		// For example, 250 gives "2500.00".
		double par = temp * 10;
		ret = String.format("%.2f", par);                              
	
		return ret;
	}	

	public String format_speed_1byte(byte[] rawValue, String unit) {
		int temp;
		double conversion = 1;       
		String ret;
		
		temp = (rawValue[0] & 0xFF);       
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			conversion = CONVERSION_KM_TO_MILE;
		}
		// The cast truncates after conversion, so 100 becomes "62" on the imperial path and "100"
		// otherwise.
		int par = (int)(temp * conversion);
		ret = String.valueOf(par);
		
		return ret;
	}
	
	public String format_speed_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		double conversion = 1;       
		String ret;
		
		temp = (rawValue[0] & 0xFF);       
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			conversion = CONVERSION_KM_TO_MILE;
		}
		// Same conversion as format_speed_1byte but keeps two decimals: 100 on the imperial path
		// gives "62.14".
		double par = (temp * conversion);
		ret = String.format("%.2f", par);
		
		return ret;
	}	
	
	public String format_speed_m8_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Range is 0..2040 in steps of 8.
		int par = temp * 8;
		ret = String.valueOf(par);
		
		return ret;
	}
	
	public String format_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		ret = String.valueOf(temp);
		
		return ret;
	}
	
	public String format_d2_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Range is 0.0..127.5 in half steps; 255 gives "127.5".
		double par = temp / 2.0;
		ret = String.format("%.1f", par);
		
		return ret;
	}	
	
	public String format_voltage_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Maps 0..255 linearly onto 0..19. For example, 128 gives 9.537, printed as "9.54", and
		// 255 gives "19.00".
		double par = temp * 19.0 / 255.0;
		ret = String.format("%.2f", par);
		
		return ret;
	}
	
	public String format_percent_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Maps 0..255 onto 0..100. For example, 128 gives 50.196, printed as "50.20".
		double par = temp * 100.0 / 255.0;
		ret = String.format("%.2f", par);
		
		return ret;
	}
	
	public String format_voltage_d10_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp / 10.0;
		ret = String.format("%.1f", par);
		
		return ret;
	}	
	
	public String format_voltage_d10_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp / 10.0;
		ret = String.format("%.2f", par);
		
		return ret;
	}
	
	public String format_absolute_pressure_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		double par;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Linear offset scale, so 0 gives 10.3 and 100 gives 47.2. The imperial path multiplies by
		// 0.1450377…, so 47.2 becomes 6.8458, printed as "6.85".
		par = temp * 0.369 + 10.3;
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			par = par * 0.14503773773020923;
		}
		ret = String.format("%.2f", par);
		
		return ret;
	}
	
	public String format_absolute_pressure_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		double par;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Same calculation as the two-decimal version, printed with one decimal: 100 on the
		// imperial path gives "6.8".
		par = temp * 0.369 + 10.3;
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			par = par * 0.14503773773020923;
		}
		ret = String.format("%.1f", par);
		
		return ret;
	}
	

	public String format_mp0196_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// 255 gives 4.998, printed as "5.00" in the default locale.
		double par = temp * 0.0196;
		ret = String.format("%.2f", par);
		
		return ret;
	}
	
	public String format_mp0196_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp * 0.0196;
		ret = String.format("%.1f", par);
		
		return ret;
	}	
	
	public String format_m1p024_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		// Range is 0..261.12; 100 gives "102.40".
		double par = temp * 1.024;
		ret = String.format("%.2f", par);
		
		return ret;
	}	
	
	public String format_mp02_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp * 0.02;
		ret = String.format("%.2f", par);
		
		return ret;
	}	
	
	public String format_mp025_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp * 0.25;
		
		// Locale.US forces a dot separator whatever the device locale, unlike the formatters above
		// that omit a Locale. 255 gives "63.75".
		return String.format(Locale.US, "%.2f", par); 
	}	
	
	public String format_mp0194_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp * 0.0194;
		
		// Prints two decimals; 100 gives 1.94, printed as "1.94".
		return String.format(Locale.US, "%.2f", par); 
	}	
	
	public String format_mp001_2f_2bytes(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		// 16-bit value times 0.001, so 0xFF 0xFF = 65535 gives "65.54".
		double par = temp * 0.001;
		
		return String.format(Locale.US, "%.2f", par); 
	}		
	
	public String format_mp3921_2f_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		double par = temp * 0.3921;
		
		return String.format(Locale.US, "%.2f", par);
	}	
	
	public String format_mp0015_1f_2bytes(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		// 65535 gives 98.3025, printed as "98.3".
		double par = temp * 0.0015;
		
		return String.format(Locale.US, "%.1f", par);
	}	
	
	public String format_mp001_1f_4bytes(byte[] rawValue, String unit) {
		// A long is used because a 4-byte unsigned value can exceed Integer.MAX_VALUE. The 0xFFL
		// masks keep it in 0..4294967295. For example, 0x00 0x01 0x86 0xA0 = 100000 gives "100.0",
		// or "62.1" on the imperial path.
		long temp;
		double conversion = 1;  
		
		temp = (rawValue[0] & 0xFFL) << 24 | (rawValue[1] & 0xFFL) << 16 | (rawValue[2] & 0xFFL) << 8 | (rawValue[3] & 0xFFL);
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			conversion = CONVERSION_KM_TO_MILE;
		}		
		double par = temp * 0.001 * conversion;
		
		return String.format(Locale.US, "%.1f", par);
	}
		
	public String format_abs_voltage_can_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// Maps 0..255 onto 0..20.4; 128 gives 10.24, printed as "10.2".
		double par = temp * 20.4 / 255.0;
		
		return String.format(Locale.US, "%.1f", par);
	}	
	
	public String format_bodycom_voltage_can_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// 125 gives 12.5, printed as "12.50".
		double par = temp * 0.1;
		
		return String.format(Locale.US, "%.2f", par);
	}	
	
	
	public String format_mp0196_2f_2bytes(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		// 16-bit value times 0.0196; 1000 gives "19.60".
		double par = temp * 0.0196;
		
		return String.format(Locale.US, "%.2f", par);
	}

	public String format_m1p028_2f_2bytes(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF) << 8 | (rawValue[1] & 0xFF);
		// 1000 gives "1028.00".
		double par = temp * 1.028;
		
		return String.format(Locale.US, "%.2f", par);
	}		
	
	public String format_mp025_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// Scaled first, then converted when imperial. For example, 100 gives 25.0, which becomes
		// 77.0 and prints as "77.00".
		double par = temp * 0.25;
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			par = conversionCtoF(par);
		}
		
		return String.format(Locale.US, "%.2f", par);
	}		

	
	public String format_throttle_angle_can_1byte(byte[] rawValue, String unit) {
		double par;
		
		// Math.round rounds half up to a long. For example, 200 gives 91.0, printed as "91", and
		// 255 gives 116.025, printed as "116".
		par = (rawValue[0] & 0xFF) * 0.455;
		
		return String.valueOf(Math.round(par));
	}		

	
	public String format_mp7804_1byte(byte[] rawValue, String unit) {
		double par;
		
		// 255 gives 199.002, printed as "199".
		par = (rawValue[0] & 0xFF) * 0.7804;
		
		return String.valueOf(Math.round(par));
	}
	
	public String format_transmission_pos_1byte(byte[] rawValue, String unit) {
		int par;
		
		par = (rawValue[0] & 0xFF);
		
		// Zero is shown as the letter N; any other value, 1..255, is shown as its decimal number.
		return (par == 0) ? "N" : String.valueOf(par);
	}
	
	public String format_type_approval_code_12bytes(byte[] rawValue, String unit) {
		// Each of the first 12 bytes, taken unsigned, is printed as the character with that code
		// point (0..255). rawValue must hold at least 12 bytes; any beyond that are ignored.
		int[] dataInt = ubyteArrayToIntArray(rawValue, 12);
		return String.format("%c%c%c%c%c%c%c%c%c%c%c%c", dataInt[0], dataInt[1], dataInt[2], dataInt[3],
				dataInt[4], dataInt[5], dataInt[6], dataInt[7],
				dataInt[8], dataInt[9], dataInt[10], dataInt[11]); 	
	}
	
	public String format_VIN_17bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 17);
		// Same per-byte character conversion as above, over the first 17 bytes.
		return String.format("%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c%c", dataInt[0], dataInt[1], dataInt[2], dataInt[3],
				dataInt[4], dataInt[5], dataInt[6], dataInt[7],
				dataInt[8], dataInt[9], dataInt[10], dataInt[11],
				dataInt[12], dataInt[13], dataInt[14], dataInt[15], dataInt[16]); 	
	}
	
	public String format_piece_number_12bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 12);
		return String.format("%c%c%c%c%c%c%c%c%c%c%c%c", dataInt[0], dataInt[1], dataInt[2], dataInt[3],
				dataInt[4], dataInt[5], dataInt[6], dataInt[7],
				dataInt[8], dataInt[9], dataInt[10], dataInt[11]); 	
	}
	
	public String format_id_calibration_12bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 12);
		return String.format("%c%c%c%c%c%c%c%c%c%c%c%c", dataInt[0], dataInt[1], dataInt[2], dataInt[3],
				dataInt[4], dataInt[5], dataInt[6], dataInt[7],
				dataInt[8], dataInt[9], dataInt[10], dataInt[11]); 	
	}
	
	public String format_software_id_12bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 12);
		return String.format("%c%c%c%c%c%c%c%c%c%c%c%c", dataInt[0], dataInt[1], dataInt[2], dataInt[3],
				dataInt[4], dataInt[5], dataInt[6], dataInt[7],
				dataInt[8], dataInt[9], dataInt[10], dataInt[11]); 	
	}
	
	public String format_configuration_8bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 8);
		// Eight bytes printed as two-digit uppercase hex pairs separated by spaces, for example
		// "0A FF 00 …".
		return String.format("%02X %02X %02X %02X %02X %02X %02X %02X", dataInt[0], dataInt[1], dataInt[2], dataInt[3],
				dataInt[4], dataInt[5], dataInt[6], dataInt[7]); 	
	}	
	
	public String format_programming_date_4bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 4);
		// The bytes are printed as hex, not decimal, grouped 4-2-2. For example, 0x12 0x34 0x56
		// 0x78 gives "1234-56-78".
		return String.format("%02X%02X-%02X-%02X", dataInt [0], dataInt[1], dataInt[2], dataInt[3]); 	
	}	
	
	public String format_sw_version_3bytes(byte[] rawValue, String unit) {
		int[] dataInt = ubyteArrayToIntArray(rawValue, 3);
		// Three unsigned bytes are printed as decimal numbers joined by dots, so 1, 2, 10 gives
		// "1.2.10".
		return String.format(Locale.US, "%d.%d.%d", dataInt [0], dataInt[1], dataInt[2]); 	
	}		
	
	public String format_mp7812_1f_1byte(byte[] rawValue, String unit) {
		double par;
		
		par = (rawValue[0] & 0xFF) * 0.7812;
		// 100 gives 78.12, printed as "78.1".
		return String.format(Locale.US, "%.1f", par);
	}	
	
	public String format_mp78125_1f_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// 100 gives 78.125, printed as "78.1" in the default locale.
		double par = temp * 0.78125;
		
		return String.format("%.1f", par);
	}	
	
	public String format_spark_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// Same halving as format_d2_1f_1byte.
		double par = temp / 2.0;
		return String.format("%.1f", par);
	}	
	
	/**
	 * Copies the first size bytes as unsigned ints 0..255. byteArray must have at least size
	 * elements, and longer arrays are truncated.
	 */
	public int[] ubyteArrayToIntArray(byte[] byteArray, int size) {
		int[] dataInt = new int[size];
		for (int i=0; i<size; i++) {
			dataInt[i] = byteArray[i] & 0xFF;
		}
		return dataInt;		
	}
	
	public String format_pin_3bytes(byte[] rawValue, String unit) {
		String ret;
		int[] dataInt = ubyteArrayToIntArray(rawValue, 3);
		// %01X sets only a minimum width of 1, so the third byte prints as one or two hex digits.
		// For example, 0x12 0x34 0x05 gives "12345", while 0x12 0x34 0x1A gives "12341A".
		ret = String.format("%02X%02X%01X", dataInt[0], dataInt[1], dataInt[2]);
		return ret;
	}	
	
	public String format_pin_5bytes(byte[] rawValue, String unit) {
		String ret;
		int[] dataInt = ubyteArrayToIntArray(rawValue, 5);
		// Each byte prints as one hex digit when it is 0x0..0xF and two digits otherwise, so the
		// text length varies from 5 to 10.
		ret = String.format("%01X%01X%01X%01X%01X", dataInt[0], dataInt[1], dataInt[2], dataInt[3], dataInt[4]);
		return ret;
	}	
	
	public String format_remote_control_12bytes(byte[] rawValue, String unit) {
		String ret;
		int[] dataInt = ubyteArrayToIntArray(rawValue, 12);
		// Twelve bytes become six dash-separated groups of four hex digits, two bytes per group.
		ret = String.format("%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X", 
				dataInt[0], dataInt[1], dataInt[2], dataInt[3], dataInt[4], dataInt[5], 
				dataInt[6], dataInt[7], dataInt[8], dataInt[9], dataInt[10], dataInt[11]);
		return ret;
	}	
	
	public String format_alarm_sensitivity(byte[] rawValue, String unit) {
		String ret;
		
		// The switch reads the signed byte unmasked, so only 0..3 map to labels. Anything else,
		// including negative bytes, returns the fixed unlocalized text "ERR App".
		switch (rawValue[0]) {
		case 0:
			ret = mStatusAlarmSensitivity[0];
			break;
					
		case 1:
			ret = mStatusAlarmSensitivity[1];
			break;
		
		case 2:
			ret = mStatusAlarmSensitivity[2];
			break;
		
		case 3:
			ret = mStatusAlarmSensitivity[3];
			break;
			
		default:
			ret = "ERR App";
			break;
		}
		return ret;
	}
	
	public String format_mode_activation_period(byte[] rawValue, String unit) {
		String ret;
		
		// Values 1..4 map to labels 0..3. Zero and all other values return "ERR App".
		switch (rawValue[0]) {
		case 1:
			ret = mStatusActivationPeriod[0];
			break;
					
		case 2:
			ret = mStatusActivationPeriod[1];
			break;
		
		case 3:
			ret = mStatusActivationPeriod[2];
			break;
		
		case 4:
			ret = mStatusActivationPeriod[3];
			break;
			
		default:
			ret = "ERR App";
			break;
		}
		return ret;
	}	
	
	public String format_throttle_angle_1byte(byte[] rawValue, String unit) {
		double par;
		String ret;
		
		// 255 gives 115.005, printed as "115.0" in the default locale.
		par = (rawValue[0] & 0xFF) * 0.451;
		ret = String.format("%.1f", par);
		return ret;
	}
	
	public String format_temperature_1byte(byte[] rawValue, String unit) {
		int temp;
		String ret;
		int temperature;
		
		temp = (rawValue[0] & 0xFF);
		// Subtracts an offset of 16, so 0 gives -16 and 40 gives 24. On the imperial path the cast
		// truncates toward zero, so 24 gives 75.2, printed as "75", and -16 gives 3.2, printed as
		// "3".
		temperature = temp - 16;
		if (unit.equals(PreferencesManager.UNIT_IMPERIAL)) {
			temperature =  (int) (temperature * 1.8 + 32);
		}
		ret = String.valueOf(temperature);
		
		return ret;
	}	

	public String format_electromagnet_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// Same scale as format_exhaust_1byte but rounded to a whole number, so 100 gives 38.8,
		// printed as "39".
		double par = temp * 0.388;

		return String.valueOf(Math.round(par));
	}

	public String format_exhaust_1byte(byte[] rawValue, String unit) {
		int temp;
		
		temp = (rawValue[0] & 0xFF);
		// 100 gives 38.8, printed as "38.80" in the default locale.
		double par = temp * 0.388;

		return String.format("%.2f", par);
	}
}
