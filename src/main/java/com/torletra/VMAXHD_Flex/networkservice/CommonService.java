/*
 * Shared base for the network services: it owns one NetworkClient made by the subclass, tracks the
 * socket channel of the current login, and fans messages out to a set of INetworkListener objects.
 * Client callbacks are packed into Messages and posted to a Handler on the main looper. That
 * handler drops messages from channels other than the current one, updates the logged-on state,
 * and then calls the listeners. requestLogin must run before login or disconnect events can match
 * a channel, and disconnect and shutdown clear the state it sets.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torletra.VMAXHD_Flex.GC;
import com.torletra.base.Assertion;
import com.torletra.network.IPAddressUtil;
import com.torletra.network.NetworkClient;
import com.torletra.network.NetworkClient.DisconnectionReason;
import com.torletra.network.NetworkClientListener;
import com.torletra.network.SelectDispatcher;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @brief		를로그인및 재생및 셋업과 관련한 서비스의 공통 내용을 담고 있다.
 */
public abstract class CommonService implements NetworkClientListener {
	protected NetworkClient		_client;
	/**
	 * Holds the channel returned by the last requestLogin; the handler compares incoming messages
	 * against it, and it returns to null on disconnect.
	 */
	private SocketChannel		_currentChannel = null;
	private boolean				_loggedOn = false;
	private boolean				_onMobileNetwork;
	private final HashSet<INetworkListener> _listeners;
	/**
	 * Guards _listeners and, in requestLogin and disconnect, _currentChannel; sendMessage takes it
	 * only when its caller asks.
	 */
	private ReentrantLock		_lockListener = new ReentrantLock();
	/**
	 * Posting through this handler moves every notifyMessage delivery onto the main thread, where
	 * NetworkMessageHandler runs.
	 */
	private Handler				_mainHandler = new Handler(Looper.getMainLooper(), new NetworkMessageHandler());
	
	public enum ListenType{
		LoginListener,
		LiveListener,
		PlaybackListener,
		SiteDataListener,
		SetupListener,
		CameraListListener,
		MediaListener,
	}
	
	
	
	public CommonService(SelectDispatcher dispatcher){
		// newClient runs inside this super constructor, before any subclass field initializers, so
		// an implementation must not rely on subclass fields.
		_client = newClient(dispatcher);
		_listeners = new HashSet<INetworkListener>();
		_client.setListener(this);
	}
	
	protected boolean onMobileNetwork()
	{
		return _onMobileNetwork;
	}
	protected void sendMessage(Message message, boolean lockListener){
		// The handler passes false. LiveService passes true for media frames, which it sends
		// straight from the client callback, so setListener and removeListener wait until that
		// delivery ends.
		if(lockListener)_lockListener.lock();
		
		for (INetworkListener listener : _listeners) {
			if(listener != null) listener.onReceiveMessage(message);
		}
		
		if(lockListener)_lockListener.unlock();
	}
	protected Message messageWithSocketChannel(SocketChannel socketChannel){
		return MessageUtility.message(serviceType(), socketChannel);
	}
	protected void notifyMessage(Message message){
		_mainHandler.sendMessage(message);
	}
	////////////////////////////////////////////////////
	
	public static InetSocketAddress createInetSocketAddress(String hostname, int port){
		InetSocketAddress result = null;
		InetAddress inetAddr = null;
		
		try{
			// IPv4 literals are converted to an address without a lookup; any other text goes
			// through InetAddress.getByName, which may block on name resolution and makes the
			// method return null when it fails.
			if (IPAddressUtil.isIPv4LiteralAddress(hostname)){
				try {
					byte[] ipAddr = IPAddressUtil.textToNumericFormatV4(hostname);
					inetAddr = InetAddress.getByAddress(ipAddr);
				} catch (UnknownHostException e){
					e.printStackTrace();
				}
			}else{
				try {
					inetAddr = InetAddress.getByName(hostname);
				} catch (UnknownHostException e) {
					return result;
				}
			}
			// A port outside 0 to 65535, for example 70000, makes this constructor throw
			// IllegalArgumentException.
			result = new InetSocketAddress(inetAddr, port);
		}catch (IllegalArgumentException e){
			// invalid address or port: null is returned
		}
		return result;
	}
	public void setListener(INetworkListener listener){
		_lockListener.lock();
		_listeners.add(listener);
		_lockListener.unlock();
	}
	public void removeListener(INetworkListener listener){
		_lockListener.lock();
		_listeners.remove(listener);
		_lockListener.unlock();
	}
	////////////////////////////////////////
	/**
	 * @brief Login 요청을 수행한다.
	 *
	 */
	public void requestLogin(InetSocketAddress inetAddr, String loginId, String loginPwd, boolean onMobileNetwork){
		Assertion.assertTrue(inetAddr!=null);
		// The lock is held across connectToHost, so a concurrent disconnect waits until
		// _currentChannel has been assigned.
		_lockListener.lock();
		_currentChannel = _client.connectToHost(inetAddr, loginId, loginPwd);
		_onMobileNetwork = onMobileNetwork;
		Log.d("Connection", String.format("CommonService::requestLogin : %s", (_currentChannel!=null) ? _currentChannel.toString(): "null"));
		_lockListener.unlock();
	}
	public void disconnect(){
		_lockListener.lock();
		// Without a current channel nothing happens, so a second call does nothing.
		if(_currentChannel!=null){
			Log.d("Connection", String.format("CommonService::disconnect : %s", _currentChannel.toString()));
			_client.disconnectWithReason(DisconnectionReason.DisconnectedByUserRequest);
			// The subclass hook runs after the client is told to disconnect and before the channel
			// and login state are cleared.
			disconnectByUserRequested();
			_currentChannel = null;
			_loggedOn = false;
		}
		_lockListener.unlock();
	}
	public void setKeepAlive(boolean keepAlive)
	{
		_client.setKeepAlive(keepAlive);
	}
	/**
	 * @brief DisconnectedByUserRequest 를 리스너에 전송한다.
	 *
	 */
	public void notifyDisconnectedByUser(){
		// Sent at once on the caller's thread without going through the handler, so no channel
		// check applies and _loggedOn is left unchanged; the message carries a null channel.
		Message message = messageWithSocketChannel(null);
		message.what = GC.NetworkMessage.DISCONNECTED;
		message.arg1 = NetworkClient.DisconnectionReason.DisconnectedByUserRequest.ordinal();
		sendMessage(message, false);
	}
	public boolean loggedOn(){
		return _loggedOn;
	}
	////////////////////////////////////////////////////
	
	public void shutdown(){
		// Listeners are cleared first, so no listener receives a message produced while
		// disconnecting; disconnect runs only when the handler has recorded a login.
		_listeners.clear();
		if(_loggedOn) disconnect();
		_client.cleanup();
	}
	protected void disconnectByUserRequested(){
		
	}
	protected void loginSucceed(){
		
	}
	///////////////////////////////////////////////
	@Override
	public void networkClientLoginSucceed(NetworkClient client)
	{
		// The subclass hook runs before the message is posted, so whatever it prepares is in place
		// before listeners hear of the login.
		loginSucceed();
		Message message = MessageUtility.message(serviceType(), client.connectedSocketChannel); 
		message.what = GC.NetworkMessage.LOGIN_SUCCEED;
		notifyMessage(message);
	}
	
	@Override
	public void disconnectedByReason(NetworkClient client, DisconnectionReason reason, String errorMessage)
	{
		logDisconnected(client, reason, errorMessage);
		Message message = messageWithSocketChannel(client.connectedSocketChannel);
		message.what = GC.NetworkMessage.DISCONNECTED;
		// The reason travels as its ordinal, and the handler turns it back into an enum with
		// parseDisconnectionReason.
		message.arg1 = reason.ordinal();
		message.obj = errorMessage;
		notifyMessage(message);
	}
	private class NetworkMessageHandler implements Handler.Callback
	{

		/**
		 * Messages carry the channel as MessageUtility.channelName under "SocketChannel", so the
		 * comparison is between strings.
		 */
		private boolean isCurrentChannel(String channel)
		{
			return (_currentChannel!=null && MessageUtility.channelName(_currentChannel).equals(channel));
		}
		// what: 0 = login succeeded, 2 = disconnected
		@Override
		public boolean handleMessage(Message message) {
			//Logging
			if(message.what == GC.NetworkMessage.DISCONNECTED){
				Log.d("Connection", String.format("CommonService::disconnected : %s : %s : %s"
						, (message.getData().getString("SocketChannel")!=null) ? message.getData().getString("SocketChannel"):"null"
						, NetworkClient.DisconnectionReason.parseDisconnectionReason(message.arg1)
						, (message.obj != null) ? message.obj.toString():"null"));
			}else if(message.what == GC.NetworkMessage.LOGIN_SUCCEED){
				Log.d("Connection", String.format("CommonService::loginSucceed : %s", (message.getData().getString("SocketChannel")!=null) ? message.getData().getString("SocketChannel"):"null"));
			}
			
			// Unknown-host disconnects are forwarded whatever channel they name; every other
			// message is delivered only if it comes from _currentChannel, so late events from an
			// earlier connection are dropped.
			if(message.what == GC.NetworkMessage.DISCONNECTED
					&& NetworkClient.DisconnectionReason.parseDisconnectionReason(message.arg1) == NetworkClient.DisconnectionReason.DisconnectedByUnknownHost){
				
				sendMessage(message, false);
			}else if(isCurrentChannel(message.getData().getString("SocketChannel"))){
				if(message.what == GC.NetworkMessage.LOGIN_SUCCEED){
					// _loggedOn changes only here and in disconnect, so it becomes true only after
					// a login message for the current channel reaches the main thread.
					_loggedOn = true;
				}else if(message.what == GC.NetworkMessage.DISCONNECTED){
					_currentChannel = null;
					_loggedOn = false;
				}
				sendMessage(message, false);
			}
			return true;
		}
		
	}

	private void logDisconnected(NetworkClient client, DisconnectionReason reason, String errorMessage)
	{
		// Any service type other than Live or Playback is labelled Setup in the log.
		String type = (serviceType() == NetworkService.Type.Live)? "Live": ((serviceType() == NetworkService.Type.Playback)? "Playback":"Setup");
		String prefix = String.format("%s Disconnected", type);
		
		if(reason == DisconnectionReason.DisconnectedByChannelFull){Log.d("Network", String.format("%s : ChannelFull", prefix));}
		else if(reason == DisconnectionReason.DisconnectedByInvalidProtocol){Log.d("Network", String.format("%s : InvalidProtocol", prefix));}
		else if(reason == DisconnectionReason.DisconnectedByPasswordMismatch){Log.d("Network", String.format("%s : PasswordMismatch", prefix));}
		else if(reason == DisconnectionReason.DisconnectedByPeer){Log.d("Network", String.format("%s : ByPeer", prefix));}
		else if(reason == DisconnectionReason.DisconnectedByPermissionDenied){Log.d("Network", String.format("%s : PermissionDenied", prefix));}
		else if(reason == DisconnectionReason.DisconnectedBySocketError){Log.d("Network", String.format("%s : SocketError : %s", prefix, errorMessage));}
		else if(reason == DisconnectionReason.DisconnectedByUnknownLoginFailReason){Log.d("Network", String.format("%s : UnknownLoginFailReason", prefix));}
		else if(reason == DisconnectionReason.DisconnectedByUnknownUserName){Log.d("Network", String.format("%s : UnknownUserName", prefix));}
		else if(reason == DisconnectionReason.DisconnectedByUserRequest){Log.d("Network", String.format("%s : ByUserRequest", prefix));}
		else{Log.d("Network", String.format("%s : Unknown", prefix));}
		
		
	}
	
	/////////////////////////////
	protected abstract NetworkClient newClient(SelectDispatcher dispatcher);
	public abstract NetworkService.Type serviceType();
}
