package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar (no push service can be had here). It makes
 * the registration id itself, keeps it in the app's SharedPreferences and hands the result to the
 * app's <package>.GCMIntentService, as the library does with the service's answer.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	static Intent serviceIntent(Context context, Intent intent) {
		return intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	/**
	 * "" until registered.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, new Intent(ACTION_REGISTRATION));
		StringBuilder senders = new StringBuilder();

		for (String senderId : senderIds) {
			if (senderId != null && senderId.length() > 0)
				senders.append(senders.length() > 0 ? "," : "").append(senderId);
		}

		if (senders.length() == 0) {
			intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
		} else {
			String regId = senders + ":" + UUID.randomUUID().toString();
			preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
			intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		}

		context.startService(intent);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		preferences(context).edit().remove(PROPERTY_REG_ID).commit();

		context.startService(serviceIntent(context, new Intent(ACTION_REGISTRATION)).putExtra(EXTRA_UNREGISTERED, regId));
	}
}
