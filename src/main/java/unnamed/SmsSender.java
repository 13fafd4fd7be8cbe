/*
 * Prepares recipient and text pairs once, in the constructor, and later sends one pair as an SMS
 * through the Wireless Messaging API. The constructor picks rows from smsStyle by the mode
 * SmsConfig reports. Mode 1 takes pairs from config.getJadSms, mode 0 takes them from
 * SmsConfig.getSms and appends space-separated fields, and an exception falls back to rows of
 * jadStyle. sendMessage dials column 0 of the chosen pair and sends column 1 as the body.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {

	private SmsConfig config = null;
	private String[][] messages;
	private String[] labels;
	private int mode;
	protected int[][] table;

	public int[][] getTable() {
		return table;
	}

	public String[] getLabels() {
		return labels;
	}

	/**
	 * Builds and sends a text message for entry number; true only when the send went through. The
	 * connection is always closed.
	 */
	public boolean sendMessage(int number) {
		MessageConnection messageConnection = null;
		boolean result = true;
		try {
			// A mode other than 0 or 1 leaves messages null, so this line throws and the method
			// returns false without opening a connection. An out-of-range number ends the same
			// way.
			String s = "sms://" + messages[number][0];
			messageConnection = (MessageConnection) Connector.open(s);

			TextMessage textMessage = (TextMessage) messageConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);

			textMessage.setAddress(s);

			textMessage.setPayloadText(messages[number][1]);
			messageConnection.send(textMessage);
		} catch (Throwable e) {
			result = false;
			e.printStackTrace();
		}

		if (messageConnection != null)
			try {
				messageConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return result;
	}

	/**
	 * Left-pads value with zeros to three characters, so 11 becomes "011". Longer values come back
	 * unchanged.
	 */
	private static String intLengthUtil(int value, int addLengthOf) {
		String str = String.valueOf(value);
		while (str.length() < 3)
			str = "0" + str;
		return str;
	}

	public SmsSender(MIDlet midlet, String[] labels, int mmSMSStyle,
			int interval, String extra, String[] dispatchStyle,
			int[][][] smsStyle, String[][] jadStyle) {
		try {
			if (config == null) {
				config = new SmsConfig(midlet);
			}
			mode = SmsConfig.getSmsMode();
			table = smsStyle[mode];

			this.labels = labels;

			if (mode == 1) {
				new StringBuffer("mmQQSms.getDoCodesLength():").append(
						SmsConfig.getDoCodesLength()).toString();
				messages = new String[smsStyle[mode].length][2];
				for (int i = 0; i < messages.length; i++) {
					// Column 4 of the row, plus one, selects the config entry. The pair is stored
					// reversed so that its second element becomes the number.
					String[] pair = config
							.getJadSms(smsStyle[mode][i][4] + 1, 132);
					messages[i][0] = pair[1];
					messages[i][1] = pair[0];
					new StringBuffer("jadSMSNumber:--").append(messages[i][0])
							.append("--------").append(messages[i][1])
							.toString();
				}

			} else if (mode == 0) {
				messages = new String[smsStyle[mode].length][2];
				for (int i = 0; i < messages.length; i++) {
					messages[i] = SmsConfig.getSms(smsStyle[0][i][0]);
					new StringBuffer(String.valueOf(i)).append("--")
							.append(messages[i][0]).append("--")
							.append(messages[i][1]).toString();
					// Pairs from getSms are swapped as well, so the number lands in column 0.
					String temp = messages[i][0];
					messages[i][0] = messages[i][1];
					messages[i][1] = temp;
				}

				for (int i = 0; i < messages.length; i++) {
					String entry[] = messages[i];
					// The body becomes the original text, 132, 011, extra, app id, channel id,
					// version, device model, user id, the dispatchStyle entry picked by column 4,
					// and extra again, all separated by single spaces.
					entry[1] = new StringBuffer(String
							.valueOf(entry[1])).append(" ").append(132)
							.append(" ").append(intLengthUtil(11, 3))
							.append(" ").append(extra).append(" ")
							.append(SmsConfig.getAppId()).append(" ")
							.append(SmsConfig.getChannelId()).append(" ").append(SmsConfig.getVersion())
							.append(" ").append(SmsConfig.getDeviceModel()).append(" ")
							.append(SmsConfig.getUserId()).append(" ")
							.append(dispatchStyle[smsStyle[mode][i][4]])
							.append(" ").append(extra).toString();
					new StringBuffer("SMSNumber:").append(messages[i][0])
							.append("--------").append(messages[i][1])
							.toString();
				}

			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// The fallback stores jadStyle pairs as they are, each selected by column 4 of its
			// row.
			messages = new String[smsStyle[0].length][2];
			for (int i = 0; i < messages.length; i++)
				messages[i] = jadStyle[smsStyle[mode][i][4]];

		}

	}
}
