/*
 * Gives wrapper sub-midlets a base class that forwards property lookup, language and audio
 * notices, app switching, display changes, web requests and SMS calls to an IManager. That manager
 * arrives through setIManagerReference, which has to be called before any forwarding method, since
 * each one dereferences it.
 */
package com.lannolor.iwrapper;

import javax.microedition.lcdui.Displayable;

/**
 * base class which can be used for the wrapper's sub midlets
 */
public abstract class AbstractMidlet
{
  private IManager manager;

  public AbstractMidlet()
  {
  }

  public abstract void startApp();

  public abstract void pauseApp();

  public abstract void destroyApp(boolean unconditional);

  public abstract IData getIData();
  
  public abstract void invoke();
  
  public void setIManagerReference(IManager manager)
  {
    this.manager = manager;
  }
  
  public String getAppProperty(String key)
  {
    return manager.getAppProperty(key);
  }
  
  public void notifyLanguageChange(int language)
  {
    manager.notifyLanguageChange(language);
  }
  
  public void notifyAudioChange(boolean on)
  {
    manager.notifyAudioChange(on);
  }
  
  public void hold(String id, boolean needRestart)
  {
    manager.switchApp(id, needRestart);
  }
  
  public void setCurrent(Displayable nextDisplay)
  {
    manager.getDisplay().setCurrent(nextDisplay);
  }

  public IData getIData(String id)
  {
    return manager.getIData(id);
  }
  
  /**
   * When the manager's platform request returns true, switches app with a null id and the restart
   * flag set.
   */
  public void goToWebsite(String urlToClient)
  {
    if (manager.myPlatformRequest(urlToClient))
    {
      hold(null,true);
    }
  }
  
  public void sendSms(String smsToNumber,String smsText,String key)
  {
    manager.sendSms(smsToNumber, smsText, key);
  }

  public void cancelSms()
  {
    manager.cancelSms();
  }
  
  public boolean setSmsPort(String smsPort)
  {
    return manager.setSmsPort(smsPort);
  }
}
