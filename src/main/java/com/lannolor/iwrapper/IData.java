package com.lannolor.iwrapper;

/**
 * the IData interface</br>
 * callbacks and language constants shared by the sub midlets
 */
public interface IData
{
  /**
   * Language constants run from 0x0 to 0xd with no gaps, 14 values. They are not the keys of
   * SessionManager.languageCodes, where key 1 maps to "en" and key 2 to "de".
   */
  public final static int POLISH            = 0x0;
  public final static int GERMAN            = 0x1;
  public final static int CZECH             = 0x2;
  public final static int AMERICAN_ENGLISH  = 0x3;
  public final static int ITALIAN           = 0x4;
  public final static int SPANISH           = 0x5;
  public final static int SIMPIFIED_CHINESE = 0x6;
  public final static int ENGLISH           = 0x7;
  public final static int ARABIAN           = 0x8;
  public final static int FRENCH            = 0x9;
  public final static int TURKISH           = 0xa;
  public final static int RUSSIAN           = 0xb;
  public final static int TRADITIONAL_CHINESE = 0xc;
  public final static int DUTCH             = 0xd;
  
    /**
     * called on Language change
     * @param language
     */
    public void onLanguageChange(int language);
    
    /**
     * called on audio change
     * @param on
     */
    public void onAudioChange(boolean on);
    
    /**
     * see SMS delivering status
     * @param status
     */
    public void onSmsSend(int status);
    
    /**
     * called when an sms was received
     * @param inputField
     * @param userInput
     */
    public void onSmsReceived(String inputField, String userInput);
}
