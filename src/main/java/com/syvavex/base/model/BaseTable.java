/*
 * Table model holding up to twelve seats, the table options, chat lines and a lazily created game
 * state, and serving as a chat data source. Seat and option changes go out two ways: changes to
 * game seats (those below gamePlayers) reach the game state, and each registered
 * OnTableChangedListener is told. Version counters for players and messages let chat consumers see
 * that something changed. While the game seats are not all filled, player data comes from the TCP
 * client's data provider instead of the table's own seats.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for all table models.
 */
public abstract class BaseTable implements ChatDataSource {

  /**
   * Callbacks run directly inside the changing method, so a listener must not add or remove
   * listeners during a callback; the for-each over the LinkedList would throw
   * ConcurrentModificationException.
   */
  public interface OnTableChangedListener
  {
    public void onPlayersChanged();

    public void onOptionsChanged();

    public void onPlayersSwap();
  }

  /**
   * Count of seats, starting from 0, that take part in the game; only these seats reach the game
   * state and are checked by isAllPlaying.
   */
  private int gamePlayers = 2;

  protected int tid;
  protected TableOptions opt;
  protected Player[] players = new Player[12];
  protected int ownerId; // owner pid
  protected int playersListVersion;
  private int messagesVersion;
  /**
   * This is read when the table is constructed, so the application's connect manager must already
   * exist before any table is built.
   */
  private TCPClient client = BaseApplication.getInstance().getConnectManager().getTcpClient();

  public final static int MAX_PLAYERS = 12;

  private BaseGameState gameState;

  private List<ChatLineModel> chatLines = new LinkedList<ChatLineModel>();

  protected List<OnTableChangedListener> listeners = new LinkedList<OnTableChangedListener>();

  public BaseTable(int tid, TableOptions opt){
    this.tid = tid;
    this.opt = opt;
  }

  public boolean isPhantomTable()
  {
    return false;
  }

  protected void setGamePlayers(int newGamePlayers){
    gamePlayers = newGamePlayers;
  }

  public Integer getGamePlayers(){
    return gamePlayers;
  }

  public int getTid(){
    return tid;
  }

  public abstract String getMatchString();

  public abstract String getMatchStringLong();

  public String getTableNumber()
  {
    return Integer.toString(tid + 1);
  }

  public Player getWhitePlayer()
  {
    return players[0];
  }

  public Player getBlackPlayer()
  {
    return players[1];
  }

  public Player getBluePlayer()
  {
    if (2 < players.length)
      return players[2];
    return null;
  }

  public Player getRedPlayer()
  {
    if (3 < players.length)
      return players[3];
    return null;
  }

  /**
   * The list always has four entries, for seats 0 to 3, and empty seats appear as null.
   */
  public List<Player> getPlayers()
  {
    List<Player> ret = new ArrayList<Player>();
    ret.add(getWhitePlayer());
    ret.add(getBlackPlayer());
    ret.add(getBluePlayer());
    ret.add(getRedPlayer());
    return ret;
  }

  public Player getPlayer(int sitNo)
  {
    // Only the upper bound is checked here; a negative index fails with the array's own
    // ArrayIndexOutOfBoundsException.
    if (sitNo >= MAX_PLAYERS)
      throw new IndexOutOfBoundsException("Only 12 available per table. Accessed index: " + sitNo);
    return players[sitNo];
  }

  public void setPlayer(int sitNo, Player player)
  {
    if (sitNo >= MAX_PLAYERS)
      throw new IndexOutOfBoundsException("Only 12 available per table. Accessed index: " + sitNo);

    Player oldPlayer = players[sitNo];

    players[sitNo] = player;
    playersListVersion++;

    // Only game seats matter to the game state. A null player means the previous occupant left,
    // and that occupant is passed on even if the seat was already empty.
    if (gameState != null && sitNo < getGamePlayers()){
      if (player == null){
        gameState.onPlayerLeft(oldPlayer);
      } else {
        gameState.onPlayerJoined(player);
      }
    }

    for (OnTableChangedListener listener : listeners)
      listener.onPlayersChanged();
  }

  /**
   * Searches getPlayersList, so while the game seats are not all filled the match comes from the
   * data provider's list rather than from the seats.
   */
  public Player getPlayerByPid(int pid)
  {
    for (Player player : getPlayersList()) {
      if (player.getPid() == pid) {
        return player;
      }
    }
    return null;
  }

  /**
   * Writes seats 0 and 1 directly and fires only onPlayersSwap; neither playersListVersion nor the
   * game state is touched.
   */
  public void swapPlayers(Player whitePlayer, Player blackPlayer){
    players[0] = whitePlayer;
    players[1] = blackPlayer;
    for (OnTableChangedListener listener : listeners)
      listener.onPlayersSwap();
  }

  /**
   * Scans all twelve seats, not only the game seats.
   */
  public boolean hasPlayers()
  {
    for (int i = 0; i < MAX_PLAYERS; i++) {
      if (players[i] != null) {
        return true;
      }
    }
    return false;
  }

  public String getWhitePlayerName()
  {
    return players[0] != null ? players[0].getMoneyUsername() : "";
  }

  public String getWhitePlayerRating()
  {
    return players[0] != null ? Integer.toString(players[0].getRating()) : "";
  }

  public String getBlackPlayerName()
  {
    return players[1] != null ? players[1].getMoneyUsername() : "";
  }

  public String getBlackPlayerRating()
  {
    return players[1] != null ? Integer.toString(players[1].getRating()) : "";
  }

  protected static String convertInt(int val, int base, boolean dec) {
    // Values below base render as a half. With base 2, a value of 1 gives "1/2", or "0.5" when dec
    // is set, while 5 gives "2" by integer division.
    return val < base ? (dec ? "0.5" : "1/2") : Integer.toString(val / base);
  }

  public boolean isTicketGame() {
    return opt.cost > 0;
  }

  // computed once and cached until the options change
  private String cachedTicketString;

  /**
   * The cache is cleared only by setOpt, so changing the public fields of opt in place keeps the
   * old string; replace the options through setOpt.
   */
  public String getTicketString() {
    if (opt.cost == 0)
      return "";
    if (cachedTicketString == null) {
      cachedTicketString = convertInt(opt.cost, 2, false);
    }
    return cachedTicketString;
  }


  public boolean isLadderGame()
  {
    return opt.ladder;
  }

  public String getLadderString()
  {
    return opt.ladder ? "L" : "";
  }

  public TableOptions getOpt()
  {
    return opt;
  }

  public void setOpt(TableOptions option)
  {
    this.opt = option;
    cachedTicketString = null; // reset cached String
    for (OnTableChangedListener listener : listeners)
      listener.onOptionsChanged();
  }

  public int getOwner()
  {
    return ownerId;
  }

  public void setOwner(int pid)
  {
    this.ownerId = pid;
  }

  /**
   * With the default of two game seats, this is true only when seats 0 and 1 are both filled.
   */
  public boolean isAllPlaying()
  {
    for (int i = 0; i < getGamePlayers(); i++) {
      if (players[i] == null)
        return false;
    }
    return true;
  }

  /**
   * True only when at least one game seat holds myPid and every other filled game seat holds myPid
   * too: [me, empty] gives true, while [me, other] and [empty, empty] give false.
   */
  public boolean imAloneOnTable(int myPid)
  {
    Boolean onlyIPlay = null;
    for (int i = 0; i < getGamePlayers(); i++) {
      if (players[i] != null) {
        if (players[i].getPid() == myPid && onlyIPlay == null) {
          onlyIPlay = true;
        } else {
          if (players[i].getPid() != myPid) {
            onlyIPlay = false;
          }
        }
      }
    }
    if (onlyIPlay == null)
      return onlyIPlay = false;
    return onlyIPlay;
  }

  public void chatLineRecieved(ChatLineModel chatLine){
    chatLines.add(chatLine);
    messagesVersion++;
  }


  @Override
  public int getPlayersListVersion() {
    // Both this method and getPlayersList use the same isAllPlaying test, so the version and the
    // list come from the same source: the table while it is full, otherwise the client's data
    // provider.
    if (isAllPlaying())
      return playersListVersion;
    return client.getDataProvider().getPlayersListVersion();
  }

  @Override
  public List<Player> getPlayersList()
  {
    if (isAllPlaying()){
      List<Player> playersList = new LinkedList<Player>();
      for (Player player : players) {
        if (player != null) {
          playersList.add(player);
        }
      }
      return playersList;
    }
    else {
      return client.getDataProvider().getPlayersList();
    }
  }

  @Override
  public int getMessagesListVersion() {
    return messagesVersion;
  }

  @Override
  public List<ChatLineModel> getMessages()
  {
    // The copy lets callers iterate while lines are appended or the list is cleared.
    return new ArrayList<ChatLineModel>(chatLines); // must copy list
  }


  @Override
  public String getChatTitle() {
    return String.format(BaseApplication.getInstance().getString(R.string.chat_title_table), tid + 1);
  }

  @Override
  public int getChatTableId() {
    return tid;
  }

  /**
   * Admins may always watch; other players are refused at ticket tables and otherwise follow
   * noWatchers.
   */
  public boolean canWatch(Player myPlayer)
  {
    if (myPlayer == null)
      return false;
    if (myPlayer.isAdmin())
      return true;
    if (opt.cost > 0)
      return false;
    return !opt.noWatchers;
  }

  /**
   * A free table admits anyone while a game seat is open. A ticket table also needs a money player
   * whose balance covers cost; for example, cost 4 with a balance of 4 passes.
   */
  public boolean canJoin(Player myPlayer)
  {
    if (myPlayer == null)
      return false;
    if (isAllPlaying())
      return false;
    if (opt.cost == 0) {
      return true;
    }
    return myPlayer.isMoneyPlayer() && (myPlayer.getTicketBalance() >= opt.cost);
  }

  public BaseGameState getGameState(){
    if (gameState == null){
      Log.d("Creating new game state for table " + tid);
      gameState = AbstractGameFactory.getInstance().createGameState(this);
    }
    return gameState;
  }

  /**
   * Shuts the old state down before dropping it, so the next getGameState builds a fresh one. Chat
   * lines are cleared even when no state existed.
   */
  public void resetGameState(){
    if (gameState != null){
      Log.d("Reseting game state for table " + tid);
      gameState.onShutdown();
      gameState = null;
    }
    chatLines.clear();
  }

  /**
   * A listener already registered (judged by equals) is not added again, so it is never called
   * twice for one change.
   */
  public void addOnTableChangedListener(OnTableChangedListener listener){
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public void removeOnTableChangedListener(OnTableChangedListener listener){
    listeners.remove(listener);
  }
}
