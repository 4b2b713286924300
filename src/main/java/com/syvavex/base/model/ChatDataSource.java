/*
 * A chat view's data; the version numbers let a view tell when the player or message list has
 * changed.
 */
package com.syvavex.base.model;

import java.util.List;

/** What a chat view shows: players, chat lines (each with a version counter), title and table id. */
public interface ChatDataSource {
    int getPlayersListVersion();

    List<Player> getPlayersList();

    int getMessagesListVersion();

    List<ChatLineModel> getMessages();

    String getChatTitle();

    int getChatTableId();
}
