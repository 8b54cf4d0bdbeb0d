/*
 * Process-wide holder for the GCM sender id and the registration id, created lazily under a lock.
 * supportGcm is true only once a registration id has been set. The lock covers only instance
 * creation; both fields are set and read without it.
 */
package com.torletra.VMAXHD_Flex;

import java.util.concurrent.locks.ReentrantLock;

public class GCMInfomation
{
	private static ReentrantLock _instanceLock = new ReentrantLock ();
	private static GCMInfomation _instance = null;
	
	private String _senderId;
	//	returned from GCM server when registration of this application succeeded
	private String _registrationId = null;
	
	private GCMInfomation ()
	{
	}
	
	public static GCMInfomation getInstance()
	{
		_instanceLock.lock();
		try {
			if(_instance == null) {
				_instance = new GCMInfomation();
			}
		} finally {
			_instanceLock.unlock();
		}
		
		return _instance;
	}
	
    public void setSenderId(String senderId) {
		_senderId = senderId;
    }
    
    public String getSenderId() {
		return _senderId;
    }
    
    public String getRegistrationId() {
		return _registrationId;
    }
    
    public void setRegistrationId(String regId) {
		_registrationId = regId;
    }
    
    public boolean supportGcm() {
		return _registrationId != null;
    }
    
}
