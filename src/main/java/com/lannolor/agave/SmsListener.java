/*
 * Callbacks for SMS results: text, status and number, or a whole SmsMessage.
 */
package com.lannolor.agave;

import unnamed.SmsMessage;

public interface SmsListener {
	public void onMessage(String message, int status, String number);
	public void onEvent(SmsMessage sms);
}
