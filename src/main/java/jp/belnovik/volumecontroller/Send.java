/*
 * Sends the key codes for a named command to a stored address through a background task.
 */
package jp.belnovik.volumecontroller;

public class Send {

	private static Async async;

	private static String ipaddress;

	private Send() {}

	public static void command(String command) {
		AsyncParam param = new AsyncParam();
		param.address = ipaddress;
		param.port = 8808;
		param.data = Keyassign.getCodes(command);
		// Only KeySet goes to port 8809; every other command uses 8808.
		if(command.equals("KeySet")) {
			param.port = 8809;
		}
		async = new Async();
		async.execute(param);
	}

	public static void setIpAddress(String ip) {
		ipaddress = ip;
	}
}
