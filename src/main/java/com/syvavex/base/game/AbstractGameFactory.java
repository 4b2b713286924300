/*
 * Supplies the game state of a table and the activity class that shows the game, through one
 * shared factory whose concrete class comes from BaseApplication.
 */
package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

public abstract class AbstractGameFactory {
  /**
   * Singleton game factory, created from the class provided by the base application.
   */
  private static AbstractGameFactory instance;

  public static AbstractGameFactory getInstance() {
    // Locking on the class makes concurrent first calls build only one factory.
    synchronized (AbstractGameFactory.class) {
      if (instance == null) {
        try {
          // The class needs a public no-argument constructor; any failure is rethrown as a
          // RuntimeException.
          instance = BaseApplication.getInstance().getGameFactoryClass().newInstance();
        } catch (Exception e) {
          throw new RuntimeException("Cannot create game factory class", e);
        }
      }
      return instance;
    }
  }

  /**
   * Builds the game state of the given table.
   */
  public abstract BaseGameState createGameState(BaseTable table);

  public abstract Class<? extends BaseGameActivity> getGameActivityClass();
}
