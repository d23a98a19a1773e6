/*
 * Lists the reasons a connection attempt can end: Normal, card-taking errors with numbered
 * variants, authentication, IP, login and network failures, and Unknown.
 */
package com.qihoo.freewifi.plugin.nb.dependency;

public enum DisconnectCause {
	Normal,
	TakeCardException,
	TakeCardException3001,
	TakeCardException3002,
	TakeCardException3003,
	TakeCardException3004,
	TakeCardException3005,
	TakeCardException3006,
	TakeCardExceptionUnknown,
	CertificationLacked,
	TakeCardTimeOut,
	TakecardToofast,
	AuthenticationFailed,
	ObtainIPFailed,
	CardFailed,
	ACFailed,
	ConnectCanceled,
	OfflineFailure,
	LoginTimeout,
	NoTimeCard, //用完时长了
	NetException,
	NoInternet, //不能上外网
	APUnkownFail,
	Unknown,
}
