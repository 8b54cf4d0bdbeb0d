/*
 * Lists sync option types whose ordinals are the wire type bytes, so constants must keep their
 * order; MaxSyncOptionType stays last, and its ordinal, 24, is the upper bound ParseSyncOptionType
 * checks.
 */
package com.torletra.network;

public enum SyncOptionType {
	SyncOptionTypeUnknown,
	SyncOptionTypeProfileList,
	SyncOptionTypeProductInfo,
	SyncOptionTypeOEMInfo,
	SyncOptionTypeEncryptionKey,
	SyncOptionTypeSystemInfo,
	SyncOptionTypeSessionInfo,
	SyncOptionTypeProductImage,
	SyncOptionTypeRequestOptionList,
	SyncOptionTypeTimeZone,
	SyncOptionTypeLocale,
	SyncOptionTypeHTTPStreaming,
	SyncOptionTypeRTSPStreaming,
	SyncOptionTypeNewAliveCheck,
	SyncOptionTypeMobileStreaming,
	SyncOptionTypeDigitalSignageImport,
	SyncOptionTypeOemInfo,
	SyncOptionTypeAudioInfo,
	SyncOptionTypeMaxMediaSize,
	SyncOptionTypeLiveQuery,
	SyncOptionTypeMotionZone,
	SyncOptionTypeProductVersion,
	SyncOptionTypeNewSystemAlarm,
	SyncOptionTypePushNotify,
	MaxSyncOptionType      // 마지막에 개수를 세어줌
}
