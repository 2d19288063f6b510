/*
 * Java side of a native diagnostic library. Initializing the class loads java_obdhd, and the
 * native methods take numeric system, module, command and parameter IDs, some of which can be
 * looked up by name. initialize hands a UartDriver to native init at most once per loaded class.
 * The constants hold named result codes, system IDs and module indexes into a table of module
 * display names.
 */
package tools.powersports.motorscan.obdhd;

import tools.powersports.motorscan.obdhd.uart.UartDriver;

public class OBDHDDriver
{
	/**
	 * Named result codes 0 to 9.
	 */
	public final static int OBDHD_RETURN_CODE_OK = 0;
	public final static int OBDHD_RETURN_CODE_UNEXPECTED_RESPONSE = 1;
	public final static int OBDHD_RETURN_CODE_WAITING_RESPONSE = 2;
	public final static int OBDHD_RETURN_CODE_UNSUPPORTED_CMD = 3;
	public final static int OBDHD_RETURN_CODE_J1850_HEADER_ERROR = 4;
	public final static int OBDHD_RETURN_CODE_J1850_RXADDR_ERROR = 5;
	public final static int OBDHD_RETURN_CODE_J1850_TXADDR_ERROR = 6;
	public final static int OBDHD_RETURN_CODE_J1850_DATA_LEN = 7;
	public final static int OBDHD_RETURN_CODE_J1850_CRC_ERROR = 8;
	public final static int OBDHD_RETURN_CODE_NO_ANSWER = 9;
	
	/**
	 * Single systems use IDs 1 to 7 and 0 means none. HD_SYSTEM_ALL is 255, outside that range.
	 */
	static public int HD_SYSTEM_NONE            = 0;
	static public int HD_SYSTEM_IGNITION_INJECTION      = 1;
	static public int HD_SYSTEM_ABS                     = 2;
	static public int HD_SYSTEM_IMMOBILIZER    			= 3;
	static public int HD_SYSTEM_DASHBOARD               = 4;
	static public int HD_SYSTEM_RADIO                   = 5;
	static public int HD_SYSTEM_BODY_COMP	            = 6;
	static public int HD_SYSTEM_KNOBS                   = 7;
	
	static public int HD_SYSTEM_ALL             = 255;
	
	/**
	 * Module indexes 0 to 14 follow the order of MODULE_NAMES, so each constant is the position of
	 * its display name.
	 */
	private static int HD_MODULE_ABABSHD        = 0;
	private static int HD_MODULE_ADELPHI        = 1;
	private static int HD_MODULE_IHFSMHD        = 2;
	private static int HD_MODULE_ITSSMHD        = 3;
	private static int HD_MODULE_JDELPHI        = 4;
	private static int HD_MODULE_QDELTHD        = 5;
	private static int HD_MODULE_QDELRHD        = 6;
	private static int HD_MODULE_QIMHD          = 7;
	private static int HD_MODULE_RRADHD         = 8;
	private static int HD_MODULE_ABHDLAN        = 9;
	private static int HD_MODULE_BCHDLAN        = 10;
	private static int HD_MODULE_HCMHAR         = 11;
	private static int HD_MODULE_JHARCAN        = 12;
	private static int HD_MODULE_QHDLAN         = 13;
	private static int HD_MODULE_RRADHDC        = 14;
	
	/**
	 * Fifteen entries; the trailing comma before the closing brace adds no element.
	 */
	private static String[] MODULE_NAMES = 
		{		
			"Brembo Bosh ABS8M",
			"Ignition Delphi ICM",
			"Immobilizer HFSM",
			"Immobilizer TSSM",
			"Injection Delphi ECM",
			"Dashboard Delphi HD Tacho",
			"Dashboard Delphi HD RPM",
			"Dashboard Delphi IM",
			"Radio Harman Kordon",
			"ABS HD-LAN",
			"Body Computer Delphi HD-LAN",
			"Knobs HCM HD-LAN",
			"Injection Harley HD-LAN",
			"Dashboard SPD HD-LAN",
			"Radio HD-LAN",
			
		};
	
	/**
	 * Plain array lookup with no range check: an index outside 0..14 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getModuleName (int idx)
	{
		return MODULE_NAMES [idx];
	}

	static
	{
		// Runs once when the class is initialized, so the shared library is loaded before any
		// native method here can be called.
		System.loadLibrary("java_obdhd");
		mOBDHDDriver = null;
	}
	
	/**
	 * Declared native: their bodies are in the loaded library, not in Java.
	 */
	public static native void  load            (byte libBuffer[]);
	public static native void  init            (UartDriver uartDriver);
	public static native void  systemDetect    (int systemId);
	public static native void  command         (int moduleId, int commandId);
	public static native void  test            ();
	public static native void  setHostParameter(int paramCode, int value);
	public static native void  setHostStringParameter(int paramCode, byte[] value);
	public static native int   getModuleId     (String strName);
	public static native void  getHostParameter(int paramCode);
	public static native int   getParameterId  (String strName);
	public static native int   getSystemId     (String strName);
	public static native int   getCommandId    (String strName);
	public static native void  reset    ();
	
	/**
	 * Non-null once initialize has run.
	 */
	private static OBDHDDriver mOBDHDDriver = null;
	
	public static void initialize (UartDriver uartDriver)
	{
		// The guard makes repeated calls no-ops, so a later call with a different UartDriver is
		// ignored.
		if (null == mOBDHDDriver)
		{
			mOBDHDDriver = new OBDHDDriver ();
			init (uartDriver);
		}
	}

	/**
	 * Private, so the only instance is the one initialize creates.
	 */
	private OBDHDDriver ()
	{
	}
}
