/*
 * Creates one selector dispatcher and builds the live, playback and setup services on it, so all
 * three share it. Screens get each service from here. The listener, keep-alive and shutdown calls
 * fan out to all three services.
 */
package com.torletra.VMAXHD_Flex.networkservice;

import android.app.Service;
import android.os.Binder;

import com.torletra.network.SelectDispatcher;

/**
 * Local binder of NetworkService. A listener set here hears all three services.
 */
public class NetworkServiceBinder extends Binder {
	private Service				_service;
	private SelectDispatcher	_dispatcher;
	private LiveService			_liveService;
	private PlaybackService		_playbackService;
	private SetupService		_setupService;

	public NetworkServiceBinder(Service service) {
		_service = service;
		// Created first, because each service is built on it.
		_dispatcher = new SelectDispatcher();
		_liveService = new LiveService(_dispatcher);
		_playbackService = new PlaybackService(_dispatcher);
		_setupService = new SetupService(_dispatcher);
	}

	public LiveService liveService()			{return _liveService;}
	public PlaybackService playbackService()	{return _playbackService;}
	public SetupService setupService()			{return _setupService;}

	public void setListener(INetworkListener listener) {
		_liveService.setListener(listener);
		_playbackService.setListener(listener);
		_setupService.setListener(listener);
	}
	public void removeListener(INetworkListener listener) {
		_liveService.removeListener(listener);
		_playbackService.removeListener(listener);
		_setupService.removeListener(listener);
	}
	public void setKeepAlive(boolean keepAlive) {
		// Applied to each of the three services with the same value.
		_liveService.setKeepAlive(keepAlive);
		_playbackService.setKeepAlive(keepAlive);
		_setupService.setKeepAlive(keepAlive);
	}
	public void networkConnectionLost() {
		// Goes only to the shared dispatcher, which the three services run on.
		_dispatcher.networkConnectionLost();
	}
	/**
	 * Also stops the service, so the next bind creates a new one with new services: these can not
	 * be started again.
	 */
	public void shutdown() {
		// The services shut down before the dispatcher they run on is cleaned up, and the Android
		// service stops last.
		_liveService.shutdown();
		_playbackService.shutdown();
		_setupService.shutdown();
		_dispatcher.cleanup();
		_service.stopSelf();
	}
}
