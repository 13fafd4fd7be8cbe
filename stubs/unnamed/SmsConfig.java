package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's settings class (outside code that this project does not ship):
 * it only hands SmsSender the values it asks for. It holds no code table, key, price or number of
 * its own: message texts and numbers come from the MIDlet's JAD attributes (SMS-Text-n and
 * SMS-Number-n, absent unless the JAD sets them), the version from MIDlet-Version. Whether a
 * message is paid for is decided by the phone's SMS connection alone.
 */
public class SmsConfig {

	private static MIDlet midlet;

	public SmsConfig(MIDlet m) {
		midlet = m;
	}

	/** 1: texts and numbers are read from the JAD, as this stand-in has no table of its own. */
	public static int getSmsMode() {
		return 1;
	}

	public static int getDoCodesLength() {
		return 0;
	}

	/** {text, number} of the SDK's own table, which this stand-in does not have: both null. */
	public static String[] getSms(int price) {
		return new String[2];
	}

	public static String getAppId() {
		return "";
	}

	public static String getChannelId() {
		return "";
	}

	public static String getVersion() {
		return midlet.getAppProperty("MIDlet-Version");
	}

	public static String getDeviceModel() {
		return System.getProperty("microedition.platform");
	}

	public static String getUserId() {
		return "";
	}

	/** {text, number} of JAD entry n (1-based), null where the JAD has none. */
	public String[] getJadSms(int n, int gameId) {
		return new String[] {midlet.getAppProperty("SMS-Text-" + n),
				midlet.getAppProperty("SMS-Number-" + n)};
	}
}
