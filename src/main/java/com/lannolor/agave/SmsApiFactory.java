/*
 * Chooses and loads an SMS listener implementation by reflection. createApi maps JAVA or SAMSUNG
 * to a loader and rejects any other value with IllegalArgumentException. Each loader first checks
 * that the platform messaging class exists, so a missing API reaches the caller as
 * ClassNotFoundException.
 */
package com.lannolor.agave;

public final class SmsApiFactory {

	public static final int JAVA	= 1;
	public static final int SAMSUNG	= 2;
	
	private SmsApiFactory() { }

	private static SmsApiFactory instance = null;
	
	public static SmsApiFactory getInstance() {
		// Created on the first call and reused afterwards.
		if(instance == null) {
			instance = new SmsApiFactory();
		}
		
		return instance;
	}
	
	public final SmsListener createApi(int type) throws ClassNotFoundException {
		SmsListener api = null;
		
		switch(type) {
			case JAVA:
				api = loadJavaSms();
				break;
			case SAMSUNG:
				api = loadSamsungSms();
				break;
			default:
				throw new IllegalArgumentException("wrong sms api");
		}
		
		return api;
	}
	
	private static SmsListener loadJavaSms() throws ClassNotFoundException {
		Class.forName("javax.wireless.messaging.MessageConnection");
		
		// Instantiation failures are printed and give null rather than an exception.
		Class classType = Class.forName("g");
		
		SmsListener api=null;
		
		try {
			api = (SmsListener)classType.newInstance();
		} catch(InstantiationException e) {
			e.printStackTrace();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		
	        return api;
	}
	
	private static SmsListener loadSamsungSms() throws ClassNotFoundException {
		Class.forName("com.samsung.util.SMS");
		
		Class classType = Class.forName("z");
		
		SmsListener api=null;
		
		try {
			api = (SmsListener)classType.newInstance();
		} catch(InstantiationException e) {
			e.printStackTrace();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
		}
		
	        return api;
	}
}
