/*
 * Runs one background thread that multiplexes non-blocking TCP sockets through a java.nio
 * Selector. Other threads call connect, send and disconnect, which only queue ChangeRequest
 * entries (and outgoing buffers in sendQueueMap) and wake the selector; run() applies the queued
 * requests on its own thread before each select. Ready keys are then passed to finishConnection,
 * read and write, which report connected, received, sent and disconnected events to the
 * ISelectListener stored per channel in listenerMap. socketChannelList tracks the channels that
 * have registered, and cleanup sets a flag that ends the loop and closes them.
 */
package com.torletra.network;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectDispatcher implements Runnable {
	private Selector selector;
	/**
	 * One buffer used by read for every channel, on the selector thread only; it is cleared right
	 * after received returns, so its bytes are overwritten by the next read.
	 */
	private ByteBuffer readBuffer;
	private Thread thread;
	
	// Map<socketchannel, List<ByteBuffer>>
	private Map<SocketChannel, List<ByteBuffer>> sendQueueMap = new HashMap<SocketChannel, List<ByteBuffer>>();
	private Map<SocketChannel, ISelectListener> listenerMap = new HashMap<SocketChannel, ISelectListener>();
	/**
	 * changeLoginStatus only replaces existing entries, and findChannelNotConnected treats any
	 * stored status other than LoginStatusCompleted as not connected.
	 */
	private Map<SocketChannel, NetworkClient.LoginStatus> loginStatusMap = new HashMap<SocketChannel, NetworkClient.LoginStatus>();
	
	private List<SocketChannel> socketChannelList = new LinkedList<SocketChannel>();
	/**
	 * Requests from other threads, drained in one pass by run() under this list's lock: type 1
	 * connects and registers, type 2 sets interest ops, type 3 disconnects.
	 */
	private List<ChangeRequest> pendingChanges = new LinkedList<ChangeRequest>();
	
	/**
	 * Select timeout in milliseconds (120 seconds); a timeout with no ready keys just loops back
	 * and applies pending changes again.
	 */
	private final static int TIMEOUT = 120000;
	
	/**
	 * Volatile so that the value set by cleanup on another thread is seen by the run loop.
	 */
	private volatile boolean stopRequested = false;
	
	
	/**
	 * Opens the selector and starts the dispatch thread at once, so the object is live as soon as
	 * it is constructed; the IPv4 preference is set before the selector is opened.
	 */
	public SelectDispatcher() {
		try {
			System.setProperty("java.net.preferIPv6Addresses", "false");
			selector = createSelector();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A single read returns at most 81920 bytes.
		readBuffer = ByteBuffer.allocate(81920);
		
		thread = new Thread(this);
		thread.start();
	}
	
	private Selector createSelector() throws IOException {
		return SelectorProvider.provider().openSelector();
	}	
	
	/**
	 * Returns the channel immediately; the connect and register happen later on the selector
	 * thread, and failures there reach listener.disconnected instead of being thrown here. The
	 * returned channel is the handle for later send and disconnect calls.
	 */
	public SocketChannel connect(InetSocketAddress address, ISelectListener listener) throws IOException {
		synchronized (pendingChanges) {
			SocketChannel socketChannel = SocketChannel.open();
			socketChannel.configureBlocking(false);
			
			// 1 = register, interested in OP_CONNECT; the request carries this channel's listener
			ChangeRequest request = new ChangeRequest(socketChannel, 1, SelectionKey.OP_CONNECT, address);
			request.listener = listener;
			pendingChanges.add(request);
			selector.wakeup();
			return socketChannel;
		}
	}
	
	/**
	 * Queues a disconnect only if the channel is already in socketChannelList, i.e. its register
	 * request has been processed; for a channel still waiting in pendingChanges nothing is queued.
	 * The ops value in this request is not read by the type 3 branch.
	 */
	public void disconnect(SocketChannel socketChannel) {
		Log.d("App", "request disconnect");
		synchronized (pendingChanges) {
			synchronized (socketChannelList) {
				Iterator<SocketChannel> socketIter = socketChannelList.iterator();
				while (socketIter.hasNext()) {
					SocketChannel socket = socketIter.next();
					if(socket == socketChannel) {
						// 3 = disconnect
						pendingChanges.add(new ChangeRequest(socketChannel, 3, SelectionKey.OP_WRITE, null));
						selector.wakeup();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the selector thread from the type 3 branch of run(): notifies the listener, drops
	 * the queued sends and the listener entry, then closes and untracks the channel, which also
	 * cancels its key. A listener must be present for the channel.
	 */
	public void disconnectBySelector(SocketChannel socketChannel) {
		Log.d("App", "disconnected by selector");
		synchronized (socketChannelList) {
			listenerMap.get(socketChannel).disconnected(socketChannel, "Disconnected");
			synchronized (sendQueueMap) {
				if (sendQueueMap.containsKey(socketChannel)) {
					sendQueueMap.get(socketChannel).clear();
					sendQueueMap.remove(socketChannel);
				}
			}
			listenerMap.remove(socketChannel);
			Iterator<SocketChannel> socketIter = socketChannelList.iterator();
			while (socketIter.hasNext()) {
				SocketChannel channel = socketIter.next();
				if(channel == socketChannel){
					try {
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					socketIter.remove();
				}
			}
		}
	}
	
	/**
	 * Tears down every tracked channel at once without going through the selector thread: each
	 * listener is told, map entries are dropped and the channel closed; close errors are ignored
	 * so the remaining channels are still processed.
	 */
	public void networkConnectionLost(){
		synchronized (socketChannelList) {
			//Socket Channel 이 생성된 모든 리스너에게 알린다.
			Iterator<SocketChannel> it = socketChannelList.iterator();
			while(it.hasNext()) {
				SocketChannel socketChannel = it.next(); 
				ISelectListener selectListener = listenerMap.get(socketChannel);
				if(selectListener != null)
					selectListener.disconnected(socketChannel, "Disconnected");
			
				//Map 을 clear 처리한다.
				listenerMap.remove(socketChannel);
				synchronized (sendQueueMap) {
					if (sendQueueMap.containsKey(socketChannel)) {
						sendQueueMap.get(socketChannel).clear();
						sendQueueMap.remove(socketChannel);
					}
				}
			
				try {
					socketChannel.close();
				} catch (IOException e) {
				}
			}
			//List도 clear 한다.
			socketChannelList.clear();
		}
	}
	
	/**
	 * Only sets the flag and wakes select; the loop exits at its next check and allCleanup then
	 * runs on the dispatch thread.
	 */
	public void cleanup() {
		stopRequested = true;
		selector.wakeup();
	}
	
	/**
	 * Called from run() after select throws: pending requests are dropped and a new selector
	 * replaces the old one; channels registered with the old selector are not registered again
	 * here.
	 */
	public void clearAndRestartSelector() {
		synchronized (pendingChanges) {
			pendingChanges.clear();
		}
		try {
			selector.close();
			selector = createSelector();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues the buffer by reference (creating the channel's queue on first use) and asks the
	 * selector thread to add OP_WRITE; the bytes are written later by write(), so the caller must
	 * not modify the buffer meanwhile.
	 */
	public void send(ByteBuffer sendBuffer, SocketChannel channelForSend) {
		Log.d("App", "request send");
		synchronized (sendQueueMap) {
			// send 할때 socketChannel을 알려줌 socketChannel에 따른 sendQueue를 각각 가지는 방법
			List<ByteBuffer> sendQueue;
			if (sendQueueMap.get(channelForSend) != null) {
				sendQueue = sendQueueMap.get(channelForSend);
			} else {
				sendQueue = new LinkedList<ByteBuffer>();
			}
			
			sendQueue.add(sendBuffer);
			sendQueueMap.put(channelForSend, sendQueue);
		}

		synchronized (pendingChanges) {
			// 2 = change ops
			pendingChanges.add(new ChangeRequest(channelForSend, 2, SelectionKey.OP_READ | SelectionKey.OP_WRITE, null)); // 데이터를 보내야함으로 read write 둘다 Ops 키를 등록해준다.	
		}
		selector.wakeup();
	}
	
	/**
	 * Channels with no entry in loginStatusMap are ignored; only an existing status is replaced.
	 */
	public void changeLoginStatus(SocketChannel socketChannel, NetworkClient.LoginStatus status) {
		synchronized (loginStatusMap) {
			if (loginStatusMap.containsKey(socketChannel)) {
				if (loginStatusMap.get(socketChannel) != status) {
					loginStatusMap.put(socketChannel, status);
				}
			}
		}
	}
	
	/**
	 * Returns the first tracked channel that is still connecting, or whose recorded login status
	 * is not LoginStatusCompleted; null if there is none. A channel without a status entry counts
	 * as connected once its connect has finished.
	 */
	private SocketChannel findChannelNotConnected() {
		
		synchronized (socketChannelList) {
			Iterator<SocketChannel> socketIter = socketChannelList.iterator();
			
			while (socketIter.hasNext()) {
				SocketChannel channel = socketIter.next();
				if (channel.isRegistered() && channel.isConnectionPending()) {
					return channel;
				} else {
					synchronized (loginStatusMap) {
						if (loginStatusMap.containsKey(channel)) {
							if (loginStatusMap.get(channel) != NetworkClient.LoginStatus.LoginStatusCompleted) {
								return channel;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void run() {
		// The flag is checked only here, so a cleanup during select takes effect after wakeup
		// makes select return with zero keys and the loop comes back around.
		while (true) {
			if (stopRequested) { // Thread 가 실행될때 stopRequest가 되었고 그것이 true 인 상태면 clean up을 해준다.
			    break;
			}
			
			// Apply queued register / change-ops / disconnect requests on the selector thread
			synchronized (pendingChanges) {
				Iterator<ChangeRequest> changes = pendingChanges.iterator();
				while (changes.hasNext()) {
					ChangeRequest change = changes.next();
					SelectionKey key;
					switch (change.type) {
						case 2:
							Log.d("App", String.format("CHANGEOP : %d", change.ops));		
							key = change.socketChannel.keyFor(selector);
							if (key != null) {
								if (key.isValid() && !change.socketChannel.isConnectionPending()) {
									// Interest ops can only be changed on this thread. A key that
									// is missing or cancelled is skipped, and one still connecting
									// keeps OP_CONNECT: finishConnection asks to write once connected.
									key.interestOps(change.ops);
								}
							}
							break;
						case 1:
							Log.d("App", String.format("REGISTER : %s", change.socketChannel.toString()));		
							// connect is started before register so the key is created for a
							// channel already connecting; a failure in either call reports
							// disconnected to the request's listener, closes the channel and skips
							// tracking it.
							try {
								change.socketChannel.connect(change.address);
								change.socketChannel.register(selector, change.ops);
							} catch (Exception ex) {
								if (change.listener != null) {
									change.listener.disconnected(change.socketChannel, ex.getMessage());
								}
								try {
									change.socketChannel.close();
								} catch (IOException e) {
								}
								// exception 이 발생할 경우 continue 해서 move on!!
								continue;
							}
							// Only a channel that started connecting and registered is tracked and
							// given its listener, which is what later lets disconnect find it.
							synchronized (socketChannelList) {
								socketChannelList.add(change.socketChannel);
								listenerMap.put(change.socketChannel, change.listener);	
							}
							break;
						case 3:
							// Needs a key and an open channel; a channel already closed, for
							// example by closeKey, is skipped.
							key = change.socketChannel.keyFor(selector);
							if (key != null) {
								if (key.channel().isOpen()) {
									Log.d("App", String.format("DISCONNECT : %s", change.socketChannel.toString()));
									disconnectBySelector(change.socketChannel);
								}
							}
							break;
					}
				}
			    // Clearing after the loop, under the same lock, drops every request just handled,
			    // including those whose handling failed.
			    pendingChanges.clear();
			}
			
			int num = 0;
			try {
				num = selector.select(TIMEOUT);

				if (num == 0) {
					// select timed out without ready keys
					continue;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A selector failure discards pending requests and replaces the selector, then the
				// loop starts over.
				clearAndRestartSelector();
				continue;
			}
			
			Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {
				SelectionKey key = selectedKeys.next();
				// The key must leave the selected set, or it would be reported again by the next
				// select.
				selectedKeys.remove();
			
				if (!key.isValid()) {
				    continue;
				}
			
				// Check what event is available and deal with it
				try {
					if (key.isConnectable()) {
					    finishConnection(key);
					} 
					if (key.isReadable()) {
					    read(key);
					}
					if (key.isWritable()) {
					    write(key);
					}
				} catch (CancelledKeyException cke) {
					Log.e("Connection", cke.toString());
					closeKey(key);
				}
			}
		}
		
		// Reached only through the stopRequested break, so allCleanup runs on this thread once the
		// loop ends.
		if (stopRequested) {
			Log.d("App", "all Clean up");
			allCleanup();
		}
		Log.d("App", "NotCleanUp Thread");
	}
	
	/**
	 * On success the listener is told connected and interest becomes read plus write, so sends
	 * queued during connect go out and write() then drops back to read-only when the queue
	 * empties; on failure the listener gets the exception message and the channel is closed.
	 */
	private void finishConnection(SelectionKey key) {
		Log.d("App", "finish connection");
		
		SocketChannel socketChannel = (SocketChannel)key.channel();
		ISelectListener selectListener = null;
		
		// Finish the connection. If the connection operation failed
		// this will raise an IOException.
		try {
			selectListener = listenerMap.get(socketChannel);
		    socketChannel.finishConnect();
		} catch (IOException e) {
		    // Cancel the channel's registration with our selector
			selectListener.disconnected(socketChannel, e.getMessage());
			System.out.println(e.getMessage());
		    closeKey(key);
		    return;
		} catch (AlreadyConnectedException e) {
			selectListener.disconnected(socketChannel, e.getMessage());
			System.out.println(e.getMessage());
		    closeKey(key);
		    return;
		}
		
		selectListener.connected(socketChannel);
		
		// Register an interest in reading and writing on this channel
		key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}
	
	/**
	 * Reads what is available into the shared readBuffer and hands it to received with the byte
	 * count and the key's attachment. End of stream (-1) and also a zero-byte read are treated as
	 * a disconnect; channels still connecting or already closed are ignored.
	 */
	private void read(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		ISelectListener selectListener;
		
		if (socketChannel.isOpen()) {
			if (socketChannel.isConnectionPending()) {
				return;
			}
		} else {
			return;
		}
		
		selectListener = listenerMap.get(socketChannel);
		
		// Attempt to read off the channel
		int numRead;
		try {
			numRead = socketChannel.read(readBuffer);
		} catch (NotYetConnectedException ex) {
			selectListener.disconnected(socketChannel, ex.getMessage());
			System.err.println(ex.getMessage());
			closeKey(key);
	        return;
		} catch (IOException e) {
		    // The remote server abnormally broke the connection.
			selectListener.disconnected(socketChannel, e.getMessage());
			System.err.println(e.getMessage());
			closeKey(key);
	        return;
		}
	
		if (numRead == 0) {
			System.out.println("Can not Read");
			selectListener.disconnected(socketChannel, "Disconnected by peer");
			closeKey(key);	
	    } else if (numRead < 0) {
	        // Remote server shut the socket down cleanly. Do the same.
	        System.out.println("Socket Read Close");
	        selectListener.disconnected(socketChannel, "Disconnected");
	        closeKey(key);
	    } else if (numRead > 0) {
	        // The buffer is passed unflipped: after reading 120 bytes its position is 120 and
	        // bytes 0 to 119 hold the data, so the listener must use numRead rather than the
	        // buffer's limit.
	        selectListener.received(readBuffer, numRead, key.attachment());
	        // Clear out our read buffer so it's ready for new data
	        ((Buffer) readBuffer).clear();
		}
	}
	
	/**
	 * Snapshots the channel's whole queue and issues one gathering write. Fully written buffers
	 * are removed by sendingCheck; a partly written one stays queued with its position advanced,
	 * so the next write resumes where this one stopped.
	 */
	private void write(SelectionKey key) {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		Log.d("App", String.format("write (%s)", key.channel().toString()));
	
		ISelectListener selectListener = listenerMap.get(socketChannel);
		
		ByteBuffer[] sendBuffers = updateSendBuffer(socketChannel);
		// Nothing was sent on this channel yet, so there is nothing to write: wait for data.
		if (sendBuffers == null) {
			key.interestOps(SelectionKey.OP_READ);
			return;
		}
	
		long numWrite;
		try {
			// 큐에 쌓인 버퍼들을 한번에 보낸다. 다 보내지지 않은 버퍼는 큐에 남아 다음 write 때 다시 보낸다.
			numWrite = socketChannel.write(sendBuffers);
		} catch (IOException e) {
			selectListener.disconnected(socketChannel, e.getMessage());
			System.err.println(e.getMessage());
			closeKey(key);
			return;
		}
	
		if (numWrite == 0) {
		    System.out.println("Can not write");
		} else if (numWrite < 0) {
		    // Remote server shut the socket down cleanly. Do the same.
			System.out.println("Socket Write closed");
			selectListener.disconnected(socketChannel, "Disconnected");
			closeKey(key);
			return;
		}
		
		if (numWrite > 0) {
			// sent fires only when every buffer of this batch was written completely.
			if (sendingCheck(socketChannel, sendBuffers)) {
				selectListener.sent();
			}
		}
		
		
		// After a partial write the queue is not empty and OP_WRITE stays set, so the selector
		// calls write again when the socket can take more.
		synchronized (sendQueueMap) {
			List<ByteBuffer> sendQueue = sendQueueMap.get(socketChannel);
			
			if (sendQueue.size() == 0) {
				// We wrote away all data, so we're no longer interested
				// in writing on this socket. Switch back to waiting for
				// data. READ 의 역할만 하드록 설정해줌
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}
	
	/**
	 * Walks the batch in order, removing the queue head for each fully written buffer and stopping
	 * at the first with bytes left. Example: batch [A,B,C] with A done and B half sent removes A,
	 * leaves [B,C] and returns false. Buffers appended by send after the snapshot stay queued
	 * behind the batch.
	 */
	private boolean sendingCheck(SocketChannel socketChannel, ByteBuffer[] sendBuffers) {
		synchronized (sendQueueMap) {
			List<ByteBuffer> sendQueue = sendQueueMap.get(socketChannel);
			if(sendQueue.size()>0) {
				for(int i=0; i<sendBuffers.length; i++) {
					// Write을한번에 하지않고 어정쩡하게 잘라서 한다거나 Buffer가 남아 있을때
					if(sendBuffers[i].hasRemaining()){
						return false;
					}
					sendQueue.remove(0);
				}
				return true;
			}
    		}
		return false;
	}
	
	/**
	 * Copies the queue under the lock so the write works on a fixed array while other threads keep
	 * appending; returns null if the channel never had a queue and an empty array if the queue is
	 * empty.
	 */
	private ByteBuffer[] updateSendBuffer(SocketChannel sendChannel) {
		synchronized (sendQueueMap) {
			ByteBuffer[] sendBufferTemp = null;
			if (sendQueueMap.get(sendChannel) != null) {
				List<ByteBuffer> sendQueue = sendQueueMap.get(sendChannel);
				sendBufferTemp = new ByteBuffer[sendQueue.size()];
				for (int i=0; i<sendQueue.size(); i++) {
					sendBufferTemp[i] = sendQueue.get(i);
				}
			} 
			return sendBufferTemp;
		} 
	}
	
	/**
	 * Untracks and closes the channel, which cancels its key; listener and send queue entries
	 * stay, and the listener is not notified here, so read, write and finishConnection notify it
	 * before calling this.
	 */
	private void closeKey(SelectionKey key) {
		synchronized (socketChannelList) {
			Iterator<SocketChannel> it = socketChannelList.iterator();
			while(it.hasNext()) {
				SocketChannel socketChannel = it.next();
				if(socketChannel == key.channel()) {
					it.remove();
					break;
				}
			}
		}
	    try {
			key.channel().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes every tracked channel and then the selector; listeners are not notified.
	 */
	private void allCleanup() {
		synchronized (socketChannelList) {
			Iterator<SocketChannel> socketIter = socketChannelList.iterator();
			
			while (socketIter.hasNext()) {
				SocketChannel socketChannel = socketIter.next();
				try {
					socketChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			socketChannelList.clear();
		}
		try {
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
