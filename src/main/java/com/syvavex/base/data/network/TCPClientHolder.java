package com.syvavex.base.data.network;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Хранилище объектов TCPClient.
 * TCPClient, TCPConnection, ConnectionManager участвуют в многопоточном обмене и
 * процесс создания их должен быть потокобезопасным.
 * Для хранения создаваемых объектов запилен класс
 */
public class TCPClientHolder {
    /**
     * Ids keep increasing across calls even though only the newest client is kept, so an old id
     * looks up null instead of reaching the new client.
     */
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final HashMap<Integer, TCPClient> clients = new HashMap<>();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    synchronized  public static TCPClient getTCPClient(int id) {
        return clients.get(id);
    }

    public TCPClient generateTCPClient() {
        synchronized (TCPClientHolder.class) {
            // Set before the client exists; once true it never goes back to false.
            initialized.set(true);
            int id = nextId.getAndAdd(1);
            TCPClient client = new TCPClient();
            // The map is emptied before each put, so it never holds more than one client, under the
            // id just issued.
            clients.clear();
            clients.put(id, client);
            return client;
        }
    }

    synchronized public static boolean isInitialized() {
        return initialized.get();
    }
}
