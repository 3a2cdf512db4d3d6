/*
 * Declares what a midlet manager provides to its sub-midlets: lifecycle calls, the Display,
 * language and audio notices, app switching, app properties, platform requests and SMS handling.
 */
package com.lannolor.iwrapper;

import javax.microedition.lcdui.Display;

/**
 * Interface to be implemented by your midlet manager
 */
public interface IManager
{
  /**
   * new String makes each constant a distinct object, so comparisons with it need equals rather
   * than ==.
   */
  public final static String APP1_NAME = new String("wrapper");  
  public final static String APP2_NAME = new String("game");  

  public void startApp();

  public void pauseApp();

  public void destroyApp(boolean unconditional);
  
  public Display getDisplay();

  public void notifyLanguageChange(int languageCode);
  
  public void notifyAudioChange(boolean audioStatus);

  public IData getIData(String childId);
  
  public void switchApp(String id, boolean needStart);
  
  public String getAppProperty(String key);
  
  public boolean myPlatformRequest(String qqLink);
  
  public void sendSms(String number, String message, String port);

  public void cancelSms();
  
  public boolean setSmsPort(String key);
}
