package com.syvavex.base.utils

import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.Player

/**
 * Each comparator treats a null table or a null field as cost 0, id 0 or an empty string.
 */
class ComparatorFields {
    // Comparator for Ticket object
    val comparatorTicket = Comparator<BaseTable> { table1: BaseTable?, table2: BaseTable? ->
        // first priority - free tables
        if (table1?.opt?.cost == 0 && (table2 == null || table2.opt?.cost != 0)) {
            // Free tables compare as greater, so an ascending sort puts them after paid ones; a
            // null table counts as not free.
            return@Comparator 1
        } else if ((table1 == null || table1.opt?.cost != 0) && table2?.opt?.cost == 0) {
            return@Comparator -1
        }

        // both free - by table id
        if (table1?.opt?.cost == 0 && table2?.opt?.cost == 0) {
            // Smart casts make both non-null here, since each cost was checked against 0 through a
            // safe call.
            return@Comparator table1.tid.compareTo(table2.tid)
        }

        // otherwise the biggest bet first
        (table2?.opt?.cost ?: 0).compareTo(table1?.opt?.cost ?: 0)
    }

    // Comparator for Number Table object
    val comparatorTableId = Comparator<BaseTable> { table1: BaseTable?, table2: BaseTable? ->
        val id = table1?.tableNumber?.let { Integer.parseInt(it) } ?: 0
        // A table number that is not an integer throws NumberFormatException from the sort.
        val id2 = table2?.tableNumber?.let { Integer.parseInt(it) } ?: 0

        // Subtraction can overflow for ids far apart, e.g. Int.MAX_VALUE minus -1.
        id - id2
    }

    // Comparator for Name Black Player object
    val comparatorNameBlackPlayer = Comparator<BaseTable> { table1: BaseTable?, table2: BaseTable? ->
        val namePlayer1 = table1?.blackPlayerName ?: ""
        val namePlayer2 = table2?.blackPlayerName ?: ""
        // Plain compareTo is case-sensitive, so "a" sorts after "Z".
        namePlayer1.compareTo(namePlayer2)
    }

    // Comparator for Name White Player object
    val comparatorNameWhitePlayer = Comparator<BaseTable> { table1: BaseTable?, table2: BaseTable? ->
        val namePlayer1 = table1?.whitePlayerName ?: ""
        val namePlayer2 = table2?.whitePlayerName ?: ""
        namePlayer1.compareTo(namePlayer2)
    }

    // Comparator for Points object
    val comparatorPoint = Comparator<BaseTable> { table1: BaseTable?, table2: BaseTable? ->
        val point1 = table1?.matchString ?: ""
        val point2 = table2?.matchString ?: ""
        // Points compare as text, so "10" sorts before "9".
        point1.compareTo(point2)
    }


    // Comparators for list of Players
    // for preGame
    var comparatorStatus = Comparator<Player> { obj1, obj2 -> if (obj1 != null && obj2 != null) obj1.getStatus().compareTo(obj2.getStatus()) else 0 }

    // for Game
    var comparatorRating = Comparator<Player> { p1, p2 -> if (p1 != null && p2 != null) p1.rating - p2.rating else 0 }

    // for Game Money
    var comparatorPlayerName = Comparator<Player> { p1, p2 ->
        if (p1?.isMoneyPlayer == false && p2?.isMoneyPlayer == true) {
            // Money players sort first, then by name.
            1
        } else if (p1?.isMoneyPlayer == true && p2?.isMoneyPlayer == false) {
            -1
        } else {
            val name1 = p1?.name ?: ""
            val name2 = p2?.name ?: ""
            // A null player counts as an empty name and sorts first.
            name1.compareTo(name2, ignoreCase = true)
        }
    }
}
