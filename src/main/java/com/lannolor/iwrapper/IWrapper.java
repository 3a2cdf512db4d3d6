/*
 * Adds to the IData callbacks the nickname, price, currency, SMS number, highscore text and status
 * passing.
 */
package com.lannolor.iwrapper;

import java.util.Hashtable;

/**
 * Interface of the IWrapper
 */
public interface IWrapper extends IData
{

  public String getNickName();

  public String getCurrency();

  public String getPrice();

  public String getHighscoreSmsText(Hashtable smsMapping);

  public String getSmsNumber();

  public void passSmsStatus(int status);
  
  public void passNickname(String nickname);
  
  public boolean showEnterNickName();
}
