/*
 * Decodes a login reply by ordinal, always starting at the payload whatever the cursor. A payload
 * under four bytes gives LoginResponseCodeFailUnknown, and so does any code outside the enum.
 */
package com.torletra.network;

/**
 * Payload: int32 code, 0 succeed, 1 unknown user name, 2 password mismatch, 3 permission denied.
 */
public class LoginResponse {
	public enum LoginResponseCode {
		LoginResponseCodeSucceed,
		LoginResponseCodeFailUnknownUserName,
		LoginResponseCodeFailPasswordMismatch,
		LoginResponseCodeFailPermissionDenied,
		LoginResponseCodeFailUnknown
	}

	public LoginResponseCode responseCode = LoginResponseCode.LoginResponseCodeFailUnknown;

	public LoginResponse() { }

	public LoginResponse initWithPacket(Packet packet) {
		packet.seekToPayload();
		int code = packet.remaining() >= 4 ? packet.getInt32() : -1;
		LoginResponseCode[] codes = LoginResponseCode.values();
		responseCode = (code >= 0 && code < codes.length) ? codes[code] : LoginResponseCode.LoginResponseCodeFailUnknown;
		return this;
	}
}
