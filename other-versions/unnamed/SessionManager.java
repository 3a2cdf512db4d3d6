/*
 * Drives a session's screen flow by turning key presses, list selections and form data into screen
 * changes and requests on one GameEngine. The engine holds the shared state: screen, returnScreen,
 * index, menus and items. One instance, made through getInstance, owns the engine, a PrefsStore
 * named "wraprms" and an SMS API chosen by mode. On its first call, tick sends request 15 and
 * blocks until stopWaiting clears the waiting flag; it then replays stored records into the engine
 * and picks the opening screen. onKey, onKeySelect and onKeyData then route input by
 * engine.screen, and static accessors let other classes in the package reach this manager's
 * private fields.
 */
package unnamed;

import com.lannolor.agave.SmsApiFactory;
import com.lannolor.agave.SmsListener;
import com.lannolor.game.GameScreen;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SessionManager
{
  /**
   * Creates the manager on the first call and returns that same object on every later call.
   */
  public final static SessionManager getInstance(int language, int mode)
  {
    if (instance == null)
    {
      instance = new SessionManager(1, 1);
    }
    return instance;
  }
  
  /**
   * The engine is built before setLanguage runs, because setLanguage looks the language up through
   * it; a rejected language is only printed, leaving langIndex at 0.
   */
  private SessionManager(int language, int mode)
  {
    int appCount = 1;
    recordStore = new PrefsStore("wraprms");
    skipFlag = false;
    retryCount = 0;
    engine = new GameEngine(this);
    // startState is 1 and is passed as the last argument of each five-argument sendRequest call in
    // this class.
    startState = appCount;
    try
    {
      setLanguage(language);
    }
    catch (Exception err)
    {
      err.printStackTrace();
    }
    agaveFactory = SmsApiFactory.getInstance();
    this.mode = mode;
    try
    {
      // Mode 3 selects API type 2 from the factory and every other mode selects type 1; a failure
      // is printed and leaves agaveService null.
      if (mode == 3)
      {
        agaveService = agaveFactory.createApi(2);
      }
      else
      {
        agaveService = agaveFactory.createApi(1);
      }
    }
    catch (Exception err)
    {
      err.printStackTrace();
    }
  }

  /**
   * Runs the startup request once, replays stored records, then chooses the screen; retryCount
   * drops by one on every call, so a value of 2 keeps the retry branch for two calls (2 to 1, 1 to
   * 0) but not a third.
   */
  public final void tick()
  {
    if (firstRun)
    {
      engine.pendingAction = 15;
      // waiting is raised before sendRequest so that a clear made while the request is still being
      // sent is not overwritten, which would leave the loop below sleeping forever.
      waiting = true;
      GameEngine.sendRequest(
        engine,
        (String)engine.params.get("updatelink"),
        GameEngine.buildRequest(engine, 15),
        15,
        startState);      
      firstRun = false;
      try
      {
        // wait until the request has cleared the waiting flag
        while (waiting)
        {
          // Polls every 250 ms; an interrupt lands in the catch, which ends the wait and lets
          // startup continue.
          Thread.sleep(250);
        }
      }
      catch (Exception err)
      {
        err.printStackTrace();
      }      
    }
    try
    {
      String str = null;
      // Records 1, 2 and 3 are replayed in that order and a null or empty record is skipped; any
      // exception stops the remaining replays but not the screen choice below.
      if ((str = recordStore.read(1)) != null && str.length() > 0)
      {
        byte[] bytes = str.getBytes("UTF-8");
        GameEngine.processBytes(engine, bytes, false);
      }
      if ((str = recordStore.read(2)) != null && str.length() > 0)
      {
        byte[] bytes = str.getBytes("UTF-8");
        GameEngine.processBytes(engine, bytes, false);
      }
      if ((str = recordStore.read(3)) != null && str.length() > 0)
      {
        byte[] bytes = str.getBytes("UTF-8");
        GameEngine.processBytes(engine, bytes, false);
      }
    } 
    catch (Exception err)
    {
      err.printStackTrace();
    }

    // A registered but unverified engine goes to screen 7 with 1 as its return screen; otherwise
    // screen 1 is shown first.
    if (engine.registered && !engine.verified)
    {
      engine.returnScreen = 1;
      engine.setScreen(7, 0, 0);
    }
    else
    {
      engine.setScreen(1, 0, 0);
      // A busy engine is advanced once; if that finishes it, screen 53 follows, returning to 1
      // while a retry or skip is pending and to 61 otherwise. A non-busy engine with neither
      // pending moves straight on to 61.
      if (engine.busy)
      {
        GameEngine.advance(engine);
        if (engine.done)
        {
          if (retryCount > 0 || skipFlag)
          {
            engine.returnScreen = 1;
          }
          else
          {
            engine.returnScreen = 61;
          }
          engine.setScreen(53, 0, 0);
        }
      }
      else
      {
        if (retryCount > 0 || skipFlag)
        {
          ;
        }
        else
        {
          engine.setScreen(61, 0, 0);
        }
      }
    }
    retryCount--;
  }

  /**
   * Routes a key by the engine's current screen; a key with no branch for that screen is ignored.
   */
  public final void onKey(int keyCode)
  {
    switch (engine.screen)
    {
    // Screens 53 and 54 are shown once advance reports done; key 102 continues to returnScreen,
    // and key 101 queues action 11 on screen 9, as choice 5 on screen 1 does.
    case 53:
    case 54:  
    if (keyCode == 102)
    {
      engine.setScreen(engine.returnScreen, 0, 0);
    }
    else
    if (keyCode == 101)
    {
      engine.pendingAction = 11;
      engine.setScreen(9, 0, 0);
    }
    break;
    // Screen 56 opens the item list (5) only when itemList has entries; otherwise screen 59 opens
    // with this screen as its return, so key 101 there comes back here.
    case 56:
    if (keyCode == 102)
    {
      if (engine.itemList != null && engine.itemList.size() > 0)
      {
        engine.setScreen(5, 0, 0);
      }
      else
      {
        engine.returnScreen = engine.screen;
        engine.setScreen(59, 0, 0);
      }
    }
    else
    if (keyCode == 101)
    {
      engine.pendingAction = 11;
      engine.setScreen(9, 0, 0);
    }
    break;
    // Screen 55 likewise opens screen 10 only when the first option value is set.
    case 55:
    if (keyCode == 102)
    {
      if (engine.optionValues != null && engine.optionValues[0] != null)
      {
        engine.setScreen(10, 0, 0);
      }
      else
      {
        engine.returnScreen = engine.screen;
        engine.setScreen(59, 0, 0);
      }
    }
    else
    if (keyCode == 101)
    {
      engine.pendingAction = 11;
      engine.setScreen(9, 0, 0);
    }
    break;
    // On list screens 10, 5 and 3, keys 104 and 105 move index within 0 to count - 1 when
    // isKeyAllowed permits; with count 3 and index 2, key 104 changes nothing. Setting the same
    // screen again redraws it.
    case 10:
    case 5: 
    case 3:
    if (keyCode == 103)
    {
      engine.setScreen(1, 0, 0);
    }
    else
    if (keyCode == 104 && engine.isKeyAllowed(keyCode))
    {
      if (engine.index < engine.count - 1)
      {
        engine.index++;
        engine.setScreen(engine.screen, 0, 0);
      }
    }
    else
    if (keyCode == 105 && engine.isKeyAllowed(keyCode))
    {
      if (engine.index > 0)
      {
        engine.index--;
        engine.setScreen(engine.screen, 0, 0);
      }
    }
    else
    if (keyCode == 106 && engine.isKeyAllowed(keyCode))
    {
      // The listener's goBack runs only when opening engine.url returns true; the screen is
      // redrawn either way.
      if (gameListener.openPlatformUrl(engine.url))
      {
        gameListener.goBack();
      }
      engine.setScreen(engine.screen, 0, 0);
    }
    break;
    case 11:
    if (keyCode == 103)
    {
      engine.setScreen(1, 0, 0);
    }
    break;
    case 1:
    case 7:
    case 8:
    if (keyCode == 103)
    {
      // Passes an empty selection, so selectedItem in onKeySelect is -1; the 103 branches there do
      // not index with it.
      onKeySelect(keyCode, new boolean [0]);
    }
    break;
    case 6:
    // With subscreen 16 only key 101 acts here; with any other subscreen only key 103 acts, going
    // back to screen 1.
    switch (engine.subScreen)
    {
    case 16:
    if (keyCode == 101)
    {
      engine.setScreen(engine.screen, 0, 0);
    }
    break;
    default:
    if (keyCode == 103)
    {
      engine.setScreen(1, 0, 0);
    }
    }
    break;
    // From 50 and 51 on key 101 and from 52 on key 102, an unverified registration diverts to
    // screen 7. Otherwise returnScreen is reopened, with 5 and 10 subject to the same non-empty
    // checks and fallback to 59 as elsewhere.
    case 50:
    case 51:
    if (keyCode == 101)
    {
      if (engine.registered && !engine.verified)
      {
        engine.setScreen(7, 0, 0);
      }
      else
      switch (engine.returnScreen)
      {
      case 5:
      if (engine.itemList != null && engine.itemList.size() > 0)
      {
        engine.setScreen(5, 0, 0);
      }
      else
      {
        engine.returnScreen = engine.screen;
        engine.setScreen(59, 0, 0);
      }
      break;
      case 10:
      if (engine.optionValues != null && engine.optionValues[0] != null)
      {
        engine.setScreen(10, 0, 0);
      }
      else
      {
        engine.returnScreen = engine.screen;
        engine.setScreen(59, 0, 0);
      }
      break;
      default:
      engine.setScreen(engine.returnScreen, 0, 0);
      }
    }
    break;
    case 52:
    if (keyCode == 102)
    {
      if (engine.registered && !engine.verified)
      {
        engine.setScreen(7, 0, 0);
      }
      else
      switch (engine.returnScreen)
      {
      case 5:
      if (engine.itemList != null && engine.itemList.size() > 0)
      {
        engine.setScreen(5, 0, 0);
      }
      else
      {
        engine.returnScreen = engine.screen;
        engine.setScreen(59, 0, 0);
      }
      break;
      case 10:
      if (engine.optionValues != null && engine.optionValues[0] != null)
      {
        engine.setScreen(10, 0, 0);
      }
      else
      {
        engine.returnScreen = engine.screen;
        engine.setScreen(59, 0, 0);
      }
      break;
      default:
      engine.setScreen(engine.returnScreen, 0, 0);
      } 
    }
    else 
    if (keyCode == 101)
    {
      engine.setScreen(14, 0, 0);
    }
    break;
    // Screen 58 follows the same return rules on key 101, but its fallback to 59 leaves
    // returnScreen unchanged.
    case 58:
    if (keyCode == 101)
    {
      switch (engine.returnScreen)
      {
      case 5:
      if (engine.itemList != null && engine.itemList.size() > 0)
      {
        engine.setScreen(5, 0, 0);
      }
      else
      {
        engine.setScreen(59, 0, 0);
      }
      break;
      case 10:
      if (engine.optionValues != null && engine.optionValues[0] != null)
      {
        engine.setScreen(10, 0, 0);
      }
      else
      {
        engine.setScreen(59, 0, 0);
      }
      break;
      default:
      engine.setScreen(engine.returnScreen, 0, 0);
      }
    }
    break;
    case 59:
    if (keyCode == 101)
    {
      engine.setScreen(engine.returnScreen, 0, 0);
    }
    break;
    case 61:
    if (keyCode == 101)
    {
      engine.setScreen(1, 0, 0);
    }
    break;
    // Screen 65 passes the key to onKeyData with an empty table, so key 101 finds no fields and
    // does nothing, while key 103 returns to screen 1.
    case 65:
    onKeyData(keyCode, new Hashtable());
    break;
    }
  }

  /**
   * selectedItem is the index of the first true entry in items, or -1 when none is true; the
   * key-101 branches index arrays with it, so they need at least one true entry.
   */
  public final void onKeySelect(int keyCode, boolean[] items)
  {
    int selectedItem = -1;
    for (int j = 0; j < items.length; j++)
    {
      if (items[j])
      {
        selectedItem = j;
        break;
      }
    }
    switch (engine.screen)
    {
    case 7:
    if (keyCode == 101)
    {
      // The chosen field name maps through labelMap to a menu key, and that key to the MenuNode in
      // menus.
      String labelText = engine.fieldNames[selectedItem];
      String keyText = (String)engine.labelMap.get(labelText);
      engine.menu = (MenuNode)engine.menus.get(keyText);
      Vector vector = engine.menu.getItems();
      // With more than one item the user picks on screen 8; a single item is chosen directly and
      // submitted with the same steps screen 8 uses.
      if (vector.size() > 1)
      {
        engine.setScreen(8, 0, 0);
      }
      else
      {
        MenuItem menuItem = 
          (MenuItem)engine.menu.elements().nextElement();
        engine.selectItem(engine.menu, menuItem);
        engine.params.put("forceoperator", "1");
        recordStore.write(GameEngine.getRecordKey(engine), 0);
        gameScreen.showBusy(engine.strings[41], null);
        engine.pendingAction = 16;
        GameEngine.sendRequest(engine, 
          (String)engine.params.get("updatelink"),
          GameEngine.buildRequest(engine, 16),
          16, startState);        
      }
      return;
    }
    else
    if (keyCode == 103)
    {
      if (!engine.registered)
      {
        engine.setScreen(1, 0, 0);
      }
    }
    break;
    case 8:
    if (keyCode == 101)
    {
      // itemIds maps the selected row to the id of a menu item.
      MenuItem menuItem = engine.menu.getItem(engine.itemIds[selectedItem]);
      engine.selectItem(engine.menu, menuItem);
      engine.params.put("forceoperator", "1");
      recordStore.write(GameEngine.getRecordKey(engine), 0);
      gameScreen.showBusy(engine.strings[41], null);
      engine.pendingAction = 16;
      GameEngine.sendRequest(engine,
        (String)engine.params.get("updatelink"),
        GameEngine.buildRequest(engine, 16),
        16, startState);       
    }
    else
    if (keyCode == 103)
    {
      engine.setScreen(7, 0, 0);
    }
    break;
    case 1:
    if (keyCode == 101)
    {
      // choices maps the selected row to an action code from 0 to 11; any other code does nothing.
      switch (engine.choices[selectedItem])
      {
      case 0:
      engine.setScreen(2, 0, 0);
      break;
      // Cases 1, 2 and 6 reset index to 0 and advance the engine. When it is done, screen 54, 56
      // or 55 is shown with returnScreen 3, 5 or 10, and key 102 there leads on to that list.
      case 1:
      engine.index = 0;
      GameEngine.advance(engine);
      if (engine.done)
      {
        engine.returnScreen = 3;
        engine.setScreen(54, 0, 0);
      }
      else                
      {
        engine.setScreen(3, 0, 0);
      }
      break;
      case 2:
      engine.index = 0;
      // Case 2 also sets multi before advancing.
      engine.multi = true;
      GameEngine.advance(engine);
      if (engine.done)
      {
        engine.returnScreen = 5;
        engine.setScreen(56, 0, 0);
      }
      else                
      {
        if (engine.itemList != null && engine.itemList.size() > 0)
        {
          engine.setScreen(5, 0, 0);
        }
        else
        {
          engine.returnScreen = engine.screen;
          engine.setScreen(59, 0, 0);
        }
      }
      break;
      case 3:
      engine.setScreen(6, 0, 0);
      break;
      case 4:
      engine.setScreen(65, 0, 0);
      break;
      // Case 5 records screen 1 as the return screen before queueing action 11; cases 10 and 11
      // queue actions 12 and 13 without it.
      case 5:
      engine.returnScreen = engine.screen;
      engine.pendingAction = 11;
      engine.setScreen(9, 0, 0);
      break;
      case 6:
      engine.index = 0;
      GameEngine.advance(engine);
      if (engine.done)
      {
        engine.returnScreen = 10;
        engine.setScreen(55, 0, 0);
      }
      else                
      {
        if (engine.optionValues != null && engine.optionValues[0] != null)
        {
          engine.setScreen(10, 0, 0);
        }
        else
        {
          engine.returnScreen = engine.screen;
          engine.setScreen(59, 0, 0);
        }
      }
      break;
      case 7:
      engine.setScreen(4, 0, 0);
      break;
      case 8:
      engine.returnScreen = 1;
      engine.setScreen(7, 0, 0);
      break;
      case 9:
      engine.setScreen(11, 0, 0);
      break;
      case 10:
      engine.pendingAction = 12;
      engine.setScreen(9, 0, 0);
      break;
      case 11:
      engine.pendingAction = 13;
      engine.setScreen(9, 0, 0);
      break;
      }
      return;
    }
    break;
    }
  }

  public final void onKeyData(int keyCode, Hashtable data)
  {
    switch (engine.screen)
    {
    // Key 101 proceeds only when tqplog, tqpp and tqpnick are all present; empty strings pass,
    // since only null is rejected. The whole table then becomes engine.extra for action 14.
    case 65:
    if (keyCode == 101)
    {
      String kid = textOf(data.get("tqplog"));
      String pin = textOf(data.get("tqpp"));
      String nick = textOf(data.get("tqpnick"));
      if (kid != null && pin != null && nick != null)
      {
        engine.extra = data;
        engine.pendingAction = 14;
        engine.setScreen(9, 0, 0);
      }
    }
    else 
    if (keyCode == 103)
    {
      engine.setScreen(1, 0, 0);
    }
    break;
    case 6:
    switch (engine.subScreen)
    {
    case 16:
    break;
    default:
    if (keyCode == 107)
    {
      // A null or blank phonenumber switches to subscreen 16 of screen 6. Otherwise the SMS goes
      // to the entry in engine.numbers at the index findLanguage gives for the current langIndex
      // code.
      String msisdn = null;
      if ((msisdn = textOf(data.get("phonenumber"))) == null 
        || msisdn.trim().length() == 0)
      {
        engine.setScreen(6, 16, 1);
      }
      else
      {
        int index = GameEngine.findLanguage(engine, (String)languageCodes.get(String.valueOf(langIndex)));
        GameEngine.setBusy(engine, false);
        GameEngine.sendSms(engine, engine.numbers[index], msisdn);
      }
    }
    break;
    }
    break;
    }
  }

  /**
   * Converts a table value to text, keeping null as null.
   */
  private static String textOf(Object value)
  {
    return value == null ? null : value.toString();
  }

  /**
   * gameListener serves URL opening and goBack in onKey, while gameScreen shows the busy text in
   * onKeySelect.
   */
  public final void setGameListener(GameScreen gameListener)
  {
    this.gameListener = gameListener;
  }

  public final void setGameScreen(GameScreen gameScreen)
  {
    this.gameScreen = gameScreen;
  }
  
  /**
   * Stores a non-blank name first, then sends score and rank as HS and RK to the current item's
   * link; for score 1200 and rank 3 the extras are HS=1200 and RK=3.
   */
  public final void submitHighscore(int score, int rank, String newName)
  {
    storeNickname(newName);
    engine.selectedItem = engine.items.current();
    Hashtable extra;
    (extra = new Hashtable()).put("HS", String.valueOf(score));
    extra.put("RK", String.valueOf(rank));
    GameEngine.sendRequest(engine,
      GameEngine.buildQuery(engine, extra),
      engine.selectedItem.link);
  }
  
  /**
   * Resolves gameName through the catalog to an item key, then sends VG as the name and VQ as the
   * catalog quantity to that item's link. The name must exist in the catalog, because both lookups
   * dereference the result.
   */
  public final void sendGameRequest(String gameName, String newName)
  {
    storeNickname(newName);
    engine.selectedItem = engine.items.find(engine.catalog.find(gameName).key);
    Hashtable extra;
    (extra = new Hashtable()).put("VG", gameName);
    extra.put("VQ", engine.catalog.find(gameName).quantity);
    GameEngine.sendRequest(engine,
      GameEngine.buildQuery(engine, extra),
      engine.selectedItem.link);
  }

  /**
   * Returns null while no catalog is loaded.
   */
  public final String getCurrentName()
  {
    if (engine.catalog != null)
    {
      return engine.catalog.currentName;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Finds the catalog entry for the name, then the item with that entry's key.
   */
  public final String getItemDescription(String name)
  {
    return (engine.items.find(engine.catalog.find(name).key)).description;
  }
  
  public final String getDescription()
  {
    return engine.items.current().description;
  }
      
  public final String getStatusText()
  {
    return engine.statusText;
  }
  
  /**
   * A null or blank name is ignored; otherwise the name is applied, the record key is saved and
   * the engine is reloaded, in that order.
   */
  public final void storeNickname(String newName)
  {
    if (newName != null && newName.trim().length() > 0)
    {
      GameEngine.applyName(engine, newName);
      recordStore.write(GameEngine.getRecordKey(engine), 0);
      GameEngine.reload(engine);
    }
  }

  /**
   * Keeps, in catalog order, only the entries whose key has a matching item; returns an empty
   * array when none match.
   */
  public final ListEntry[] getAvailableItems()
  {
    Vector vector = new Vector();
    Enumeration entries = engine.catalog.entries();
    while (entries.hasMoreElements())
    {
      ListEntry entry = (ListEntry)entries.nextElement();
      if (engine.items.find(entry.key) != null)
      {
        vector.addElement(entry);
      }
    }
    ListEntry[] list = new ListEntry [vector.size()];
    vector.copyInto(list);  
    return list;
  }
  
  /**
   * For 2 the lookup gives "de"; a negative index from findLanguage throws before langIndex
   * changes, so the previous language stays in effect.
   */
  public final void setLanguage(int language) throws Exception
  {
    String name = String.valueOf(language);
    String code = (String)languageCodes.get(name);
    int index = GameEngine.findLanguage(engine, code);
    if (index < 0)
    {
      throw new Exception("Language not supported");
    }
    langIndex = language;
    GameEngine.applyLanguage(engine);
  }

  /**
   * Static accessors give other classes in this package access to the manager's private state;
   * each setter returns the value it stores.
   */
  static PrefsStore getRecordStore(SessionManager manager)
  {
    return manager.recordStore;
  }

  static String setPendingString(SessionManager manager, String pendingString)
  {
    manager.pendingString = pendingString;
    return pendingString;
  }

  static String getPendingString(SessionManager manager)
  {
    return manager.pendingString;
  }

  static GameScreen getGameListener(SessionManager manager)
  {
    return manager.gameListener;
  }

  static boolean setSkipFlag(SessionManager manager, boolean skipFlag)
  {
    manager.skipFlag = skipFlag;
    return skipFlag;
  }

  /**
   * Clears waiting, which ends tick's startup wait; always returns false.
   */
  static boolean stopWaiting(SessionManager manager, boolean value)
  {
    manager.waiting = false;
    return false;
  }

  static GameEngine getEngine(SessionManager manager)
  {
    return manager.engine;
  }

  static GameScreen getGameScreen(SessionManager manager)
  {
    return manager.gameScreen;
  }

  /**
   * Sets retryCount to 2 and returns 2, so tick treats a retry as pending for its next two calls.
   */
  static int resetRetryCount(SessionManager manager, int count)
  {
    manager.retryCount = 2;
    return 2;
  }

  static void showScreen13(SessionManager manager)
  {
    manager.engine.setScreen(13, 0, 1);
  }

  static int getLangIndex(SessionManager manager)
  {
    return manager.langIndex;
  }

  static int getStartState(SessionManager manager)
  {
    return manager.startState;
  }

  static SmsListener getAgaveService(SessionManager manager)
  {
    return manager.agaveService;
  }

  static int getMode(SessionManager manager)
  {
    return manager.mode;
  }
  
  private GameScreen gameListener;
  private String pendingString = null;
  private int langIndex;
  /**
   * Positive values, like skipFlag, make tick return to screen 1 rather than 61.
   */
  private int retryCount;
  private GameEngine engine;
  private GameScreen gameScreen;
  private PrefsStore recordStore;
  /**
   * Lets tick send its startup request only once.
   */
  private boolean firstRun = true;
  /**
   * Volatile so that tick's sleeping loop sees the clear made by stopWaiting, which must come from
   * another thread while tick sleeps.
   */
  private volatile boolean waiting = false;
  private SmsApiFactory agaveFactory;
  private SmsListener agaveService;
  private int mode;
  private int startState;
  private boolean skipFlag;
  /**
   * Keys are the language numbers 1 to 13 as decimal strings, mapped to codes that setLanguage and
   * onKeyData pass to findLanguage.
   */
  final static Hashtable languageCodes = new Hashtable();
  static
  {
    languageCodes.put(String.valueOf(1), "en");
    languageCodes.put(String.valueOf(2), "de");
    languageCodes.put(String.valueOf(3), "it");
    languageCodes.put(String.valueOf(4), "es");
    languageCodes.put(String.valueOf(5), "ar");
    languageCodes.put(String.valueOf(6), "fr");
    languageCodes.put(String.valueOf(7), "nl");
    languageCodes.put(String.valueOf(8), "pt");
    languageCodes.put(String.valueOf(9), "vi");
    languageCodes.put(String.valueOf(10), "id");
    languageCodes.put(String.valueOf(11), "ms");
    languageCodes.put(String.valueOf(12), "th");
    languageCodes.put(String.valueOf(13), "ru");
  }
  /**
   * Set on the first getInstance call.
   */
  private static SessionManager instance;
}
