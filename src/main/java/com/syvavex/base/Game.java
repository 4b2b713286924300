/*
 * Keeps the one game object, built on first request from the class that BaseApplication's subclass
 * names, and exposes its id and app identifier.
 */
package com.syvavex.base;

/**
 * The game this client plays; the singleton is created from the class the base application names.
 */
public abstract class Game {
    private static Game instance;

    public static Game getInstance() {
        // Built under the class lock. A failed build throws and leaves instance null, so the next
        // call tries again.
        synchronized (Game.class) {
            if (instance == null) {
                try {
                    instance = BaseApplication.getInstance().getGameClass().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Cannot create game class", e);
                }
            }
            return instance;
        }
    }

    public abstract int getGameId();

    public abstract String getAppIdentifier();
}
