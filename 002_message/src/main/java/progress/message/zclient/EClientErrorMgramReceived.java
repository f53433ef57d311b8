/*
 * Exception that carries the received mgram, so a catcher can read it back through getMgram.
 */
package progress.message.zclient;

import progress.message.msg.IMgram;

public class EClientErrorMgramReceived extends java.lang.Exception {
	private IMgram mgram;

	public EClientErrorMgramReceived(IMgram mgram) {
		this.mgram = mgram;
	}

	public IMgram getMgram() {
		return mgram;
	}

}
