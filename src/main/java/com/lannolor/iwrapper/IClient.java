package com.lannolor.iwrapper;

import javax.microedition.lcdui.Font;

/**
 * the interface IClient defines the methods which can be called on the client
 */
public interface IClient extends IData
{
  /**
   * Extends IData, so a client also receives the language, audio and SMS callbacks.
   */
  public String getCrcPattern();

  public boolean allowFullContent();
  
  public int getGamesPlayed();
  
  public void resetGamesPlayed();
  
  public Font getFont();
}
