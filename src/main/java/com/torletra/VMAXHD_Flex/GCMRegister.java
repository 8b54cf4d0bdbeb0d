/*
 * Process-wide, lazily created helper that registers the app with GCM. register reuses a
 * registration id already stored by GCMRegistrar and copies it into GCMInfomation. Otherwise it
 * requests registration with the sender id from GCMInfomation, and the result arrives later
 * through GCMIntentService.onRegistered.
 */
package com.torletra.VMAXHD_Flex;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.locks.ReentrantLock;

public class GCMRegister
{
	private static ReentrantLock _instanceLock = new ReentrantLock ();
	private static GCMRegister _instance = null;
	
	private GCMRegister ()
	{
	}
	
	public static GCMRegister getInstance()
	{
		_instanceLock.lock();
		try {
			if(_instance == null) {
				_instance = new GCMRegister();
			}
		} finally {
			_instanceLock.unlock();
		}
		
		return _instance;
	}
	
	public void register(Context context) {
		String regId = GCMRegistrar.getRegistrationId(context);
		if(regId.equals("") || regId == null) {
			GCMRegistrar.register(context, GCMInfomation.getInstance().getSenderId());
		} else {
			GCMInfomation.getInstance().setRegistrationId(regId);
		}
	}
	
	public void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
