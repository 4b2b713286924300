/*
 * Reads one player's statistics record from a binary stream as the object is built, field by field
 * in declaration order. The order of the properties below is the wire layout, so moving or
 * removing one shifts every later read. The user id takes 8 bytes, either as one long or as two
 * ints depending on the current game id.
 */
package com.syvavex.base.model

import com.syvavex.base.Game
import java.io.DataInputStream

class Stat(private val stream: DataInputStream) {

    var userId: Long = if (Game.getInstance().gameId == 3 || Game.getInstance().gameId == 4) {
        stream.readLong()
    } else {
        // Two ints are combined as first × Int.MAX_VALUE + second, so reading 1 then 5 gives
        // 2147483647 + 5 = 2147483652.
        stream.readInt() * Int.MAX_VALUE.toLong() + stream.readInt()
    }
    val status: Int = stream.readInt()
    /**
     * Stored as a 4-byte int on the wire and widened to Long here.
     */
    var lastLogin: Long = stream.readInt().toLong()
    var onlineTime: Long = stream.readInt().toLong()
    var realLevel: Int = stream.readInt()
    var registration: Int = stream.readInt()
    var nGames: Int = stream.readInt()
    var nWin: Int = stream.readInt()
    var nLost: Int = stream.readInt()
    var nDraw: Int = stream.readInt()
    var avgOppRating: Int = stream.readInt()
    val rating: Int = stream.readInt()
    var maxRating: Int = stream.readInt()
    var nMt: Int = stream.readInt()
    var nMtWin: Int = stream.readInt()
    var nTr: Int = stream.readInt()
    var nTr1: Int = stream.readInt()
    var nTr2: Int = stream.readInt()
    var nTr3: Int = stream.readInt()
    var ladderPos: Int = stream.readInt()
}
