/*
 * Drives the client side of a login handshake over a socket run by a SelectDispatcher, then
 * answers keep-alive messages. The dispatcher calls back connected, received, sent and
 * disconnected. connected sends a sync packet, and received rebuilds a pooled Packet from the
 * incoming bytes, header first and then payload, handing each complete packet to packetReceived.
 * packetReceived and packetSent move loginStatus through the sync, login request and login
 * response stages and report each change to the dispatcher. Failures end in disconnectWithReason,
 * which notifies the listener.
 */
package com.torletra.network;

import com.torletra.base.Assertion;
import com.torletra.network.live.NewSystemAlarmSyncOption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetworkClient implements ISelectListener{
	
	public enum DisconnectionReason {
		DisconnectedByUserRequest,
		DisconnectedByChannelFull,
		DisconnectedByInvalidProtocol,
		DisconnectedByUnknownUserName,
		DisconnectedByPasswordMismatch,
		DisconnectedByPermissionDenied,
		DisconnectedByUnknownLoginFailReason,
		DisconnectedByPeer,
		DisconnectedBySocketError,
		DisconnectedByUnknownHost,
		DisconnectedByUnknown;
		
		/**
		 * Compares the value against each constant's ordinal in turn; any value with no match,
		 * such as -1 or 42, gives DisconnectedByUnknown, the same result as its own ordinal 10.
		 */
		public static DisconnectionReason parseDisconnectionReason(int i) {
			return i == DisconnectedByUserRequest.ordinal() ? DisconnectedByUserRequest :
				i == DisconnectedByChannelFull.ordinal() ? DisconnectedByChannelFull :
				i == DisconnectedByInvalidProtocol.ordinal() ? DisconnectedByInvalidProtocol:
				i == DisconnectedByUnknownUserName.ordinal() ? DisconnectedByUnknownUserName:
				i == DisconnectedByPasswordMismatch.ordinal() ? DisconnectedByPasswordMismatch:
				i == DisconnectedByPermissionDenied.ordinal() ? DisconnectedByPermissionDenied:
				i == DisconnectedByUnknownLoginFailReason.ordinal() ? DisconnectedByUnknownLoginFailReason:
				i == DisconnectedByPeer.ordinal() ? DisconnectedByPeer:
				i == DisconnectedBySocketError.ordinal() ? DisconnectedBySocketError:
				i == DisconnectedByUnknownHost.ordinal() ? DisconnectedByUnknownHost: DisconnectedByUnknown;
		}
		
	};
	
	/**
	 * States in handshake order: the sync packet is sent and the peer's sync is awaited, then the
	 * login request is sent and its response awaited; packetSent moves each Sent state to the
	 * Waiting state after it.
	 */
	public enum LoginStatus {
		LoginStatusSyncSent,
		LoginStatusWaitingForSync,
		LoginStatusLoginSent,
		LoginStatusWaitingForLoginResponse,
		LoginStatusCompleted,
		LoginStatusFailed
	};
	
	/**
	 * Only three fail codes get their own reasons; every other code, including the success code if
	 * it is passed in, maps to DisconnectedByUnknownLoginFailReason.
	 */
	public static DisconnectionReason ConvertLoginFailResponseToDisconnectionReason(LoginResponse.LoginResponseCode code) {
		DisconnectionReason reason;
		switch (code) {
		case LoginResponseCodeFailUnknownUserName:
			reason = DisconnectionReason.DisconnectedByUnknownUserName;
			break;
			
		case LoginResponseCodeFailPasswordMismatch:
			reason = DisconnectionReason.DisconnectedByPasswordMismatch;
			break;
			
		case LoginResponseCodeFailPermissionDenied:
			reason = DisconnectionReason.DisconnectedByPermissionDenied;
			break;
			
		default:
			reason = DisconnectionReason.DisconnectedByUnknownLoginFailReason;
			break;
		}
		
		return reason;
	}
	
	public NetworkClientListener listener;

	/**
	 * Filled from the peer's sync packet by analyzeSyncPacket, then read for protocol
	 * compatibility, the encryption key and system info.
	 */
	protected SyncInfo peerInfo = new SyncInfo();
	/**
	 * Null until connected sets it; packetReceived and packetSent both switch on it.
	 */
	private LoginStatus loginStatus;
	
	/**
	 * The packet being assembled from received bytes; it is taken from PacketPool and given back
	 * by clearInputPacket and cleanup.
	 */
	private Packet inputPacket;
	/**
	 * True while the next received bytes belong to a packet header, false while they belong to its
	 * payload.
	 */
	private boolean receivingHeader;
	private SelectDispatcher selectDispatcher;
	/**
	 * When false, alive messages are not echoed; every disconnect path sets it back to true.
	 */
	private boolean keepAlive = true;
	
	private String userName;
	private String password;
	
	/**
	 * The count of digest bytes written into the login request; an MD5 digest is 16 bytes.
	 */
	public static int MD5_DIGEST_LENGTH= 16;
	
	public NetworkClient(SelectDispatcher _selectDispatcher) {
		selectDispatcher = _selectDispatcher;
		// Takes the first input packet from the pool so that received has a packet to write into.
		clearInputPacket();
	}
	
	/**
	 * Hook run just before the listener hears of a successful login; it does nothing here, and a
	 * subclass can override it.
	 */
	protected void loginSucceed() {
	}	
	
	/**
	 * Gives any current input packet back to the pool and takes a fresh one, so that each incoming
	 * packet is assembled in a buffer of its own.
	 */
	private void clearInputPacket() {
		if(null != inputPacket)
			PacketPool.release(inputPacket);
		
		inputPacket = PacketPool.consume();
		Assertion.assertTrue(null != inputPacket);
	}

	public SystemInfoSyncOption systemInfo() {
		// Looks up the option stored under the system info type among those parsed from the peer's
		// sync packet; the cast assumes that option is a SystemInfoSyncOption.
		return (SystemInfoSyncOption) peerInfo.syncOptionByType(SyncOptionType.SyncOptionTypeSystemInfo);
	}

	/**
	 * Releases the input packet without taking a new one, so received has nothing to write into
	 * until connected calls clearInputPacket again.
	 */
	public void cleanup() {
		if(null != inputPacket)
			PacketPool.release(inputPacket);
		inputPacket = null;
	}

	public SocketChannel connectedSocketChannel;
	
	/**
	 * Stores the credentials for the later login request, closes any open channel first, then asks
	 * the dispatcher to connect. On IOException the stack trace is printed, and the field keeps
	 * its earlier value, which is returned.
	 */
	public SocketChannel connectToHost(InetSocketAddress addr, String username, String password) {
		Assertion.assertTrue(null != addr);
		
		userName = username;
		this.password = password;
		
		// A new connection starts at a header boundary.
		receivingHeader = true;

		if(null != connectedSocketChannel && connectedSocketChannel.isOpen() ) {
			// The listener is notified here as well, so it hears that the old connection closed
			// before the new one starts.
			disconnectWithReason(DisconnectionReason.DisconnectedByUserRequest);
		}
		
		try {
			connectedSocketChannel = selectDispatcher.connect(addr, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return connectedSocketChannel;
	}
	
	public SocketChannel getSocketChannel() {
		return connectedSocketChannel;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}	
	
	public void setListener(NetworkClientListener _listener)
	{
		listener = _listener;
	}
	
	/**
	 * Marks the login as failed, reports that to the dispatcher, then closes with
	 * DisconnectedByInvalidProtocol.
	 */
	public void protocolMismatched()
	{
		loginStatus = LoginStatus.LoginStatusFailed;
		selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
		disconnectWithReason(DisconnectionReason.DisconnectedByInvalidProtocol);
	}
	
	/**
	 * Accepts the peer only when its protocol is compatible and its profile list supports this
	 * client's profile; a missing profile list counts as a mismatch. peerInfo is overwritten in
	 * either case.
	 */
	public boolean analyzeSyncPacket(Packet receivePacket)
	{
		boolean result = false;
		
		peerInfo.initWithSyncPacket(receivePacket);
				
		if (peerInfo.isCompatibleProtocol()) {
						
			ProfileListSyncOption profileList = (ProfileListSyncOption)peerInfo.syncOptionByType(SyncOptionType.SyncOptionTypeProfileList);
			if(null != profileList && profileList.supportsProfile(supportingProfile()))
				result = true;
		}
		
		return result;
	}

	/**
	 * Answers with an empty alive packet of its own; the incoming packet's contents are not read.
	 */
	public void handleAliveMessage(Packet packet) {
		Packet alivePacket = new Packet(NetworkMessageType.MessageTypeAlive.msgType());
		alivePacket.pack();
		sendPacket(alivePacket);
	}

	/**
	 * Handles one complete input packet according to the login stage. During sync only a sync
	 * packet is accepted: channel-full closes with that reason, and any other type is a protocol
	 * mismatch. While the login response is awaited, only a login response is accepted. After
	 * login, packets go to analyzePacket. A rejected packet returns false, which stops received's
	 * payload loop; otherwise the result is true.
	 */
	public boolean packetReceived(Object attachment)
	{
		boolean result = false;
		switch (loginStatus) {
		case LoginStatusSyncSent:
		case LoginStatusWaitingForSync:
			if (inputPacket.messageType() != NetworkMessageType.MessageTypeSync.msgType()) {
				if (inputPacket.messageType() == NetworkMessageType.MessageTypeChannelFull.msgType()) {
					disconnectWithReason(DisconnectionReason.DisconnectedByChannelFull);
				} else {
					protocolMismatched();
				}
				
				return result;
			}
			
			if(false == analyzeSyncPacket(inputPacket)) {
				protocolMismatched();
				return result;					
			}
			
			// The status changes before the request is sent, so the sent callback for the login
			// request finds LoginSent.
			loginStatus = LoginStatus.LoginStatusLoginSent;
			selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
			// The key comes from the peer's sync packet and is mixed into the password digest.
			sendLoginRequestPacket((int)peerInfo.encryptionKey());
			
			break;
			
		case LoginStatusWaitingForLoginResponse:
		{
			if (inputPacket.messageType() != NetworkMessageType.MessageTypeLoginResponse.msgType()) {
				protocolMismatched();
				return result;
			}

			LoginResponse loginResponse = new LoginResponse();
			loginResponse.initWithPacket(inputPacket);
			
			if (loginResponse.responseCode == LoginResponse.LoginResponseCode.LoginResponseCodeSucceed ) {
				// The hook and the listener run before the status becomes Completed.
				loginSucceed();
				listener.networkClientLoginSucceed(this);
				
				loginStatus = LoginStatus.LoginStatusCompleted;
				selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
			} else {
				disconnectWithReason( ConvertLoginFailResponseToDisconnectionReason(loginResponse.responseCode) );
				return result;
			}
		}
			break;
			
		case LoginStatusCompleted:
			analyzePacket(inputPacket, attachment);
			break;
			
		default:
			System.out.println("Invalid Login status in packetReceived"+ loginStatus.ordinal());
			Assertion.assertFail();
		}
		
		return true;
	}

	/**
	 * Runs after each completed send and moves the two Sent states to their Waiting states. Any
	 * other state except Completed fails the assertion.
	 */
	public void packetSent()
	{
		switch (loginStatus) {
		
		case LoginStatusSyncSent:
			loginStatus = LoginStatus.LoginStatusWaitingForSync;
			selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
			break;
	
		case LoginStatusCompleted:
			System.out.println("Send Completed");
			break;

		case LoginStatusLoginSent:
			loginStatus = LoginStatus.LoginStatusWaitingForLoginResponse;
			selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
			break;
			
		default:
			System.out.println( "Invalid login status in packetSent" + loginStatus.ordinal());
			Assertion.assertFail();
		}
	}
	
	/**
	 * Sent as soon as the connection is up; the option count written before the options must equal
	 * the number of options written after it, which is one here.
	 */
	public void sendSyncPacket()
	{
		Packet syncPacket = new Packet(NetworkMessageType.MessageTypeSync.msgType());
		// Only the first 4 bytes of the encoded protocol name are written.
		syncPacket.put( SyncInfo.kProtocolName.getBytes(), 4 );
		
		// Protocol Major Version
		syncPacket.putUint8(1);
				
		// Use Encryption
		syncPacket.putBool(true);
				
		// Data Flow : 0 -> No Direction,  1 Server <- Client, 2 Server -> Client, 3 Both Direction
		syncPacket.putUint8(1);
				
		// Option Count
		syncPacket.putUint8(1);
				
		// Alarm Option
		NewSystemAlarmSyncOption alarmOption = new NewSystemAlarmSyncOption();
		alarmOption.writeTo(syncPacket);
			
		syncPacket.pack();
		sendPacket(syncPacket);
	}

	/**
	 * Builds an MD5 digest over at most the first 16 password characters followed by the 4 key
	 * bytes, least significant byte first. For example, password "abc" with key 0x01020304 hashes
	 * the 7 bytes a b c 04 03 02 01. The packet then carries the user name, the digest length, the
	 * digest and the algorithm name.
	 */
	public void sendLoginRequestPacket(int encryption)
	{
		String passwd = password;

		int lenPasswd = passwd.length();
		// The cap keeps the password plus the 4 key bytes within the 20-byte buffer.
		if(lenPasswd > 16)
			lenPasswd = 16;

		int i;

		byte [] byteEncryption = {
				(byte) ((encryption & 0x000000FF)),
				(byte) ((encryption & 0x0000FF00) >>> 8),
				(byte) ((encryption & 0x00FF0000) >>> 16),
				(byte) ((encryption & 0xFF000000) >>> 24)
		};

		int bufLength = 20; // MD5_DIGEST_LENGTH+4 = 20
		byte [] md5CalcBefore = new byte[bufLength];
		for( i = 0 ; i < lenPasswd ; i++ ) 
			md5CalcBefore[i] = passwd.getBytes()[i];
		for( i = 0 ; i < byteEncryption.length ; i++ )
			md5CalcBefore[i+lenPasswd] = byteEncryption[i];

		byte [] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			// Only the filled prefix is hashed, so the unused zero bytes after a short password
			// are left out.
			md5.update(md5CalcBefore, 0, lenPasswd + byteEncryption.length);			
			digest = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		Packet packet = new Packet(NetworkMessageType.MessageTypeLoginRequest.msgType());

		try {
			packet.putString(userName);
			packet.putUint8(MD5_DIGEST_LENGTH);
			packet.put(digest, MD5_DIGEST_LENGTH);
			packet.putString("md5");
			packet.pack();
			sendPacket(packet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The profile that analyzeSyncPacket requires the peer to support; it is ProfileTypeUnknown
	 * here.
	 */
	public ProfileListSyncOption.ProfileType supportingProfile() {
		return ProfileListSyncOption.ProfileType.ProfileTypeUnknown;
	}

	/**
	 * Sends are serialized on the dispatcher object; a packet sent while no channel is open is
	 * dropped without notice.
	 */
	public void sendPacket(Packet packet) {
		synchronized (selectDispatcher) {
			if ( null != connectedSocketChannel && connectedSocketChannel.isOpen() ) {
				selectDispatcher.send( packet.payload(), connectedSocketChannel );
			}			
		}
	}

	/**
	 * After login only alive messages are handled, and only while keepAlive is on; any other type
	 * is just printed.
	 */
	public void analyzePacket(Packet packet, Object attachment) {
		if(packet.messageType() == NetworkMessageType.MessageTypeAlive.msgType()) {
			if(this.keepAlive)
				handleAliveMessage(packet);
		} else {
			System.out.println("Unknown Message Type" + packet.messageType());
		}
	}

	@Override	
	public void connected(SocketChannel socketChannel) {
		// The status is set and reported before the sync packet goes out, so the sent callback
		// that follows moves it to WaitingForSync.
		loginStatus = LoginStatus.LoginStatusSyncSent;
		selectDispatcher.changeLoginStatus(connectedSocketChannel, loginStatus);
		
		if(socketChannel != connectedSocketChannel) {
			connectedSocketChannel = socketChannel;
		}
		
		// The new connection starts with an empty input packet, which drops any partial bytes from
		// before.
		clearInputPacket();
		
		sendSyncPacket();
	}

	@Override
	public void disconnected(String error) {
		// An error not tied to a channel closes the current channel and notifies the listener.
		disconnectedByError(error);		
	}
	
	@Override
	public void disconnected(SocketChannel socketChannel, String error) {
		// Errors for any channel other than the current one are ignored; this path notifies the
		// listener but does not ask the dispatcher to disconnect.
		if(connectedSocketChannel == socketChannel) {
			listener.disconnectedByReason(this, DisconnectionReason.DisconnectedBySocketError, error);
			keepAlive = true;
		}		
	}

	/**
	 * Closes the channel if it is still open, reports DisconnectedBySocketError with the error
	 * text and resets keepAlive.
	 */
	public void disconnectedByError(String error) {
		if( null != connectedSocketChannel && connectedSocketChannel.isOpen() )
			selectDispatcher.disconnect(connectedSocketChannel);
		
		listener.disconnectedByReason(this, DisconnectionReason.DisconnectedBySocketError, error);
		keepAlive = true;
	}
	
	/**
	 * Closes the channel if it is still open, then notifies the listener even when nothing was
	 * open; keepAlive returns to its default of true.
	 */
	public void disconnectWithReason(DisconnectionReason reason) {
		if( null != connectedSocketChannel && connectedSocketChannel.isOpen() )
			selectDispatcher.disconnect(connectedSocketChannel);
		
		listener.disconnectedByReason(this, reason, null);
		keepAlive = true;
	}

	@Override
	public boolean received(ByteBuffer readBuffer, int size, Object attachment) {
        boolean result = false;
        ((Buffer) readBuffer).flip();

        int offset = 0;
        while(size > 0) {
        	if(receivingHeader) {
        		// Header processing....
                int remainingHeader = Packet.HEADER_SIZE - inputPacket.position();
                if(remainingHeader > size) {
                    inputPacket.put(readBuffer.array(), offset, size);
                    // The header is still incomplete, so the bytes are kept until the next read.
                    return result;
                }

                inputPacket.put(readBuffer.array(), offset, remainingHeader);
                receivingHeader = false;
                size -= remainingHeader;
                offset += remainingHeader;

                // Dummy Packet
                if(size == 0 && 0 == inputPacket.payloadSize()) {
                	((Buffer) inputPacket.payload()).flip();
                	// Reached only when the header ends this read and declares no payload; if more
                	// bytes follow, the payload branch handles the packet with zero bytes left to
                	// copy.
                	packetReceived(attachment);
                    
                    receivingHeader = true;
                    clearInputPacket();
                }
            } else {
            	// Payload Processing
                int remainingPayload = (Packet.HEADER_SIZE + inputPacket.payloadSize() - inputPacket.position());
                // The payload is still incomplete; what arrived is kept until the next read.
                if(remainingPayload > size) {
                	inputPacket.put(readBuffer.array(), offset, size);
                    break;
                }

                inputPacket.put(readBuffer.array(), offset, remainingPayload);
    			((Buffer) inputPacket.payload()).flip();

                // A rejected packet stops the loop without resetting for a new header or releasing
                // the packet.
                if (false == packetReceived(attachment)) {
            		break;
            	}
    			// Resets for the next packet and moves past the bytes used, so several packets in
    			// one read are handled in turn.
    			receivingHeader = true;
                size -= remainingPayload;
                offset += remainingPayload;
                
                clearInputPacket();
            }
        }
        
		return true;
	}

	@Override
	public boolean sent() {
		// Every completed send moves the login state forward through packetSent.
		packetSent();
		return true;
	}
	
}
