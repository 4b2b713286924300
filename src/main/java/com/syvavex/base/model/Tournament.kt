/*
 * Builds a tournament model from server JSON, a Tourneys record or a TournamentData record,
 * turning the time control, dates and prize amounts into the same fields. updateWithJson is the
 * JSON entry point. It fills the general fields first, then the participant list, then a bracket
 * or table chosen by pairingType. That order matters because the grids look up participants by
 * name or copy the list. getStartsIn and the time properties turn the parsed dates into display
 * text through formats shared in the companion object, and compareTo orders tournaments by status
 * and then by start time.
 */
package com.syvavex.base.model

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.data.model.tournament.TournamentData
import com.syvavex.base.ladder.model.Tourneys
import com.zenberel.utils.Log
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The inner grid classes hold a reference to this outer instance, so serializing a grid also
 * serializes the tournament and its participants.
 */
class Tournament : Serializable, Comparable<Tournament> {
    /**
     * Set only by parseTournamentGrid. It stays null for SWISS or an unknown pairing type, or when
     * grid parsing fails.
     */
    var grid: TournamentGrid? = null
        private set
    /**
     * parseParticipants replaces this list as a whole rather than editing it, so a view obtained
     * earlier from unmodifiableParticipants keeps showing the old entries.
     */
    var participants = ArrayList<Participant>()
    var tourneyId: Long = 0
        private set
    var startTime: Date? = null
    var name: String? = null
        private set
    var description: String? = null
        private set
    var timeControl: String? = null
        private set
    var tournamentDirectorId: Long = 0
        private set
    var tournamentDirectorName: String? = null
        private set
    var entryFee: Int = 0
        private set
    var extraBonus: BigDecimal? = null
        private set
    var firstPrizeValue: BigDecimal? = null
        private set
    var secondPrizeValue: BigDecimal? = null
        private set
    var host: String? = null
        private set
    var port: Int = 0
        private set
    var status: Status? = null
        private set
    var mobileName: String? = null
        private set
    var finishTime: Date? = null
    var pairingType: PairingType? = null
        private set

    val secondsUntilStart: Int
        get() {
            val currentDate = Date()
            return if (startTime != null) ((startTime!!.time - currentDate.time) / 1000).toInt() else 0
        }

    val startTimeInString: String
        get() {
            val simpleDateFormat = outputFormat
            if (simpleDateFormat != null) {
                val date = simpleDateFormat.format(startTime!!)
                if (date != null) {
                    return date
                }
            }
            return ""
        }

    val entryFeeInString: String
        get() = String.format(getString(R.string.tournaments_entry_fee_d), Integer.valueOf(entryFee))

    /**
     * Sets only the id; every other field keeps its default until updateWithJson or direct
     * assignment fills it.
     */
    constructor(tourneyId: Long) {
        this.tourneyId = tourneyId
    }

    constructor(newHost: String, newPort: Int) {
        host = newHost
        port = newPort
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        updateWithJson(json)
    }

    /**
     * Copies a Tourneys record as received: the time control keeps its raw form and the prizes
     * keep their original scale. A start time that fails to parse leaves startTime null. Host and
     * port are always the fixed values below.
     */
    constructor(tourney: Tourneys) {
        try {
            startTime = timeStringToDate(tourney.StartTime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        name = tourney.Name
        description = tourney.Description
        timeControl = tourney.TimeControl
        tournamentDirectorId = tourney.Director
        tourneyId = tourney.TourneyID
        entryFee = tourney.EntryFee
        extraBonus = tourney.ExtraBonus
        firstPrizeValue = tourney.FirstPrizeAmt
        secondPrizeValue = tourney.SecondPrizeAmt
        host = BaseApplication.host("203.0.113.5")
        port = 15048
    }

    /**
     * Fills the fields in two passes. The first pass copies raw values. The block after the time
     * control then overwrites the dates, director, id, fee and prizes with parsed and scaled
     * versions, following the same steps as parseGeneralInfo. Unlike the Tourneys constructor, the
     * record's own host and port replace the fixed defaults when present.
     */
    constructor(tourney: TournamentData) {
        try {
            // A parse failure here is only printed; startTime is assigned again by the stricter
            // parse below.
            startTime = timeStringToDate(tourney.startTime.orEmpty())
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        name = tourney.name
        description = tourney.description
        timeControl = tourney.timeControl
        tournamentDirectorId = tourney.director ?: 0L
        tourneyId = tourney.tourneyID ?: 0L
        entryFee = tourney.entryFee ?: 0
        extraBonus = tourney.extraBonus
        firstPrizeValue = tourney.firstPrizeAmt
        secondPrizeValue = tourney.secondPrizeAmt
        host = BaseApplication.host("203.0.113.5")
        port = 15048

        // Only the first character of the status string counts, and an unknown character gives a
        // null status.
        status = tourney.status?.let { Status.fromServerVal(it[0]) }
        mobileName = tourney.mobileName

        // Matches two numbers (each with an optional decimal part) and a free tail, all separated
        // by slashes. "10.5/3/15" gives the groups "10.5", "3" and "15".
        val pattern =
            Pattern.compile("^([0-9]+(?:\\.[0-9]*)?)/([0-9]+(?:\\.[0-9]*)?)/(.*)\$")
        val matcher = pattern.matcher(timeControl!!)
        matcher.find()

        // A tail of exactly "0" is shown as nothing, so "5/2/0" formats with "5", "2" and an empty
        // string.
        var sec = if (matcher.group(3) == "0") "" else matcher.group(3)
        timeControl = String.format(
            getString(R.string.tournament_time_control_pattern_with_sec),
            matcher.group(1), matcher.group(2), sec
        )

        // check if started or finished
        try {
            if (tourney.startTime != null) {
                // A bad date in either field is rethrown as JSONException, which fails the whole
                // construction.
                startTime = dateFormat?.parse(tourney.startTime)
            }
            if (tourney.finishTime != null) {
                finishTime = dateFormat?.parse(tourney.finishTime)
            }
        } catch (e: Exception) {
            throw JSONException(e.toString())
        }

        pairingType = tourney.pairingType?.let { PairingType.fromServerVal(it) }
        tournamentDirectorId = tourney.director ?: 0L
        if (tourney.directorName != null) {
            tournamentDirectorName = tourney.directorName
        }

        tourneyId = tourney.tourneyID ?: 0L
        entryFee = tourney.entryFee ?: 0
        // Amounts are rounded to cents. The bonus and first prize round up and the second prize
        // rounds down, so 12.341 becomes 12.35 as a first prize but 12.34 as a second prize.
        extraBonus = tourney.extraBonus?.setScale(2, RoundingMode.UP)
        firstPrizeValue = tourney.firstPrizeAmt?.setScale(2, RoundingMode.UP)
        secondPrizeValue = tourney.secondPrizeAmt?.setScale(2, RoundingMode.DOWN)

        if (tourney.host != null) {
            host = tourney.host
        }

        if (tourney.port != null) {
            port = tourney.port ?: 0
        }
    }

    @Throws(JSONException::class)
    fun updateWithJson(json: JSONObject) {
        if (json.has("TOURNEY")) {
            val tourneyJson = json.getJSONObject("TOURNEY")
            // Must run before parseTournamentGrid, because the grid choice depends on the
            // pairingType set here.
            parseGeneralInfo(tourneyJson)

            val competitors = json.getJSONArray("COMPETITORS")
            // Must also come before the grid, because match names and round robin rows are
            // resolved against this list.
            parseParticipants(competitors)

            try {
                parseTournamentGrid(json)
            } catch (e: Exception) {
                Log.e("Cannot parse tournament grid")
                e.printStackTrace()
            }
        } else {
            parseGeneralInfo(json)
        }
    }

    /**
     * Resolves a name taken from match JSON. "bye" in any letter case gives a fresh placeholder on
     * each call. A known name gives the shared instance from participants, and an unknown name
     * gives null.
     */
    private fun getParticipant(name: String): Participant? {
        if (name.equals("bye", ignoreCase = true)) {
            return Participant()
        }
        for (participant in participants) {
            if (participant.name == name) {
                return participant
            }
        }
        return null
    }

    @Throws(JSONException::class)
    private fun parseGeneralInfo(json: JSONObject) {
        // Required keys are read with getString, getInt and getLong, which throw JSONException
        // when the key is absent. MobileName, StartTime, FinishTime, DirectorName, Host and Port
        // are optional.
        status = Status.fromServerVal(json.getString("Status")[0])
        name = json.getString("Name")

        if (!json.isNull("MobileName")) {
            mobileName = json.getString("MobileName")
        }
        description = json.getString("Description")
        timeControl = json.getString("TimeControl")
        val pattern =
            Pattern.compile("^([0-9]+(?:\\.[0-9]*)?)/([0-9]+(?:\\.[0-9]*)?)/(.*)\$")
        val matcher = pattern.matcher(timeControl!!)
        matcher.find()

        var sec = if (matcher.group(3) == "0") "" else matcher.group(3)
        timeControl = String.format(
            BaseApplication.instance
                .getString(R.string.tournament_time_control_pattern_with_sec),
            matcher.group(1), matcher.group(2), sec
        )

        // check if started or finished
        try {
            if (!json.isNull("StartTime")) {
                startTime = dateFormat?.parse(json.getString("StartTime"))
            }
            if (!json.isNull("FinishTime")) {
                finishTime = dateFormat?.parse(json.getString("FinishTime"))
            }
        } catch (e: Exception) {
            throw JSONException(e.toString())
        }

        // An unknown pairing code gives null, and then parseTournamentGrid builds no grid.
        pairingType = PairingType.fromServerVal(json.getInt("PairingType"))
        tournamentDirectorId = json.getLong("Director")
        if (!json.isNull("DirectorName")) tournamentDirectorName =
            json.getString("DirectorName")
        tourneyId = json.getLong("TourneyID")
        entryFee = json.getInt("EntryFee")
        // Amounts are parsed from their string form so that binary floating point never touches
        // them before they are scaled to two decimals.
        extraBonus = BigDecimal(json.getString("ExtraBonus")).setScale(2, RoundingMode.UP)
        firstPrizeValue = BigDecimal(json.getString("FirstPrizeAmt")).setScale(2, RoundingMode.UP)
        secondPrizeValue =
            BigDecimal(json.getString("SecondPrizeAmt")).setScale(2, RoundingMode.DOWN)

        if (json.has("Host")) {
            host = json.getString("Host")
        }

        if (json.has("Port")) {
            port = json.getInt("Port")
        }
    }

    @Throws(JSONException::class)
    private fun parseParticipants(json: JSONArray) {
        var newList = ArrayList<Participant>()
        for (i in 0 until json.length()) {
            val participantJson = json.getJSONArray(i)
            newList.add(Participant(participantJson))
        }
        participants = newList
    }

    @Throws(JSONException::class)
    private fun parseTournamentGrid(json: JSONObject) {
        if (pairingType === PairingType.SINGLE_ELIMINATION) {
            val array = json.getJSONArray("WINNERS")
            grid = SingleElimGrid(array)
        } else if (pairingType === PairingType.DOUBLE_ELIMINATION) {
            grid = DoubleElimGrid(json)
        } else if (pairingType === PairingType.ROUND_ROBIN) {
            val grigGrid = RoundRobinGrid(unmodifiableParticipants())
            grigGrid.parseJSON(json)
            grid = grigGrid
        }
    }

    /**
     * Resolves the resource through the application instance, so no activity context is needed.
     */
    fun getString(resId: Int): String {
        return BaseApplication.instance.getString(resId)
    }

    /**
     * Gives the "finished" label whenever a finish time exists. Otherwise it gives a countdown for
     * a future start, or a pending or in-progress label chosen by status. Any other case, or an
     * exception, yields an empty string.
     */
    fun getStartsIn(): String {
        try {
            val currDate = Date()
            if (finishTime != null) return BaseApplication.instance
                .getString(R.string.tournaments_status_finished)
            if (startTime != null && startTime!!.after(currDate)) {
                val seconds = this.secondsUntilStart
                // Splits the seconds into days, hours, minutes and seconds. 93,784 seconds gives 1
                // day, so only "1" and the singular day word are returned. 3,725 seconds gives 0
                // days, 1 hour, 2 minutes and 5 seconds.
                val days = seconds / 86400

                val secondsWithoutDays = seconds - days * 3600 * 24

                val hours = secondsWithoutDays / 3600

                val secondsWithoutHours = secondsWithoutDays - hours * 3600

                val minutes = secondsWithoutHours / 60

                val secondsLeft = secondsWithoutHours - minutes * 60

                if (days > 0) {
                    return (
                            days.toString() + " "
                                    + BaseApplication.instance.getString(if (days == 1) R.string.day
                            else
                                R.string.days))
                } else {
                    // Appends hours only when non-zero, then zero-padded minutes and seconds.
                    // 3,725 seconds becomes 1, the short hour unit, ":02", the short minute unit,
                    // ":05".
                    val builder = StringBuilder()
                    if (hours > 0)
                        builder.append(hours)
                            .append(
                                BaseApplication.instance.getString(
                                    if (hours == 1) R.string.hour_short else R.string.hours_short
                                )
                            )
                            .append(':')
                    if (minutes < 10) builder.append('0')
                    builder.append(minutes)
                        .append(BaseApplication.instance.getString(R.string.minutes_short))
                        .append(':')

                    if (secondsLeft < 10) builder.append('0')
                    builder.append(secondsLeft)

                    return builder.toString()
                }
            } else if (status === Status.PENDING) {
                return BaseApplication.instance
                    .getString(R.string.tournaments_status_pending_time_unknown)
            } else if (status === Status.STARTED) {
                return BaseApplication.instance.getString(R.string.tournaments_status_in_progress)
            }
        } catch (e: Exception) {
            if (Log.LOG_ENABLED) {
                Log.w("Cannot print time: " + startTime)
                e.printStackTrace()
            }
        }

        return ""
    }

    @Throws(ParseException::class)
    fun timeStringToDate(timeSting: String): Date? {
        return dateFormat?.parse(timeSting)
    }

    /**
     * A read-only view of the list currently held; a later parseParticipants call does not change
     * what this view shows.
     */
    fun unmodifiableParticipants(): List<Participant> {
        return Collections.unmodifiableList(participants)
    }

    /**
     * Orders by status in enum order: pending, started, finished. Within the same status it sorts
     * by ascending start time, except finished tournaments, which come newest first. A missing
     * start time on either side counts as equal.
     */
    override fun compareTo(other: Tournament): Int {
        if (status == other.status) {
            if (status === Status.FINISHED) {
                return if (other.startTime != null && startTime != null) other.startTime!!.compareTo(startTime) else 0
            }
            return if (startTime != null && other.startTime != null) startTime!!.compareTo(other.startTime) else 0
        } else {
            return status?.compareTo(other.status!!) ?: 0
        }
    }


    /**
     * Maps the single status character sent by the server. fromServerVal returns null for any
     * other character.
     */
    enum class Status private constructor(private val serverVal: Char) {
        PENDING('P'), STARTED('S'), FINISHED('F');

        companion object {
            fun fromServerVal(b: Char): Status? {
                for (status in Status.values()) {
                    if (status.serverVal == b) return status
                }
                return null
            }
        }
    }

    /**
     * Pairs each numeric server code with a display string resource. fromServerVal returns null
     * for unknown codes.
     */
    enum class PairingType(val serverVal: Int, val title: Int) {
        SINGLE_ELIMINATION(1, R.string.tournaments_single_elim),
        DOUBLE_ELIMINATION(2, R.string.tournaments_double_elim),
        SWISS(3, R.string.tournaments_swiss),
        ROUND_ROBIN(4, R.string.tournaments_round_robin);

        companion object {
            fun fromServerVal(ServerVal: Int): PairingType? {
                for (status in PairingType.values()) {
                    if (status.serverVal == ServerVal) return status
                }
                return null
            }
        }
    }

    /**
     * Equality and the hash use only the name, so rating and user id never affect matching.
     */
    class Participant : Serializable {
        @Throws(JSONException::class)
        constructor(json: JSONArray) {
            name = json.getString(0)
            rating = json.getInt(1)
            userId = json.getLong(2)
        }

        /**
         * Placeholder for an empty bracket slot; the user id -1 marks that it is not a real
         * player.
         */
        constructor() {
            name = "bye"
            rating = 0
            userId = -1
        }


        override fun toString(): String {
            return name
        }

        override fun hashCode(): Int {
            val prime = 31
            var result = 1
            result = prime * result + name.hashCode()
            return result
        }

        /**
         * A bye equals only the very same instance. Two separate bye objects compare unequal even
         * though their names match.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) return true
            if (obj == null) return false
            if (javaClass != obj.javaClass) return false
            val other = obj as Participant?
            if (name != other!!.name) return false
            if (name == "bye") return false

            return true
        }

        val name: String
        val rating: Int
        val userId: Long

        companion object {
            private const val serialVersionUID = 1L
        }
    }

    /**
     * One pairing with two slots and an optional winner. Any of the three may be null when the
     * bracket is not yet filled.
     */
    class Match : Serializable {
        val winner: Participant?
        private val firstParticipant: Participant?
        private val secondParticipant: Participant?

        constructor(
            firstParticipant: Participant?,
            secondParticipant: Participant?,
            winner: Participant?
        ) {
            this.winner = winner
            this.firstParticipant = firstParticipant
            this.secondParticipant = secondParticipant
        }

        /**
         * Only indexes 0 and 1 are accepted; any other index throws.
         */
        fun getParticipant(index: Int): Participant? {
            if (index < 0 || index > 1) throw IndexOutOfBoundsException("Invalid index: $index")
            return if (index == 0) firstParticipant else secondParticipant
        }

        fun getParticipantId(index: Int): Long {
            val participant = getParticipant(index)
            // Returns 0 for an empty slot and -1 for a bye placeholder.
            return participant?.userId ?: 0
        }

        val looser: Participant?
            get() {
                if (winner == null) return null
                return if (firstParticipant === winner) secondParticipant else firstParticipant
            }

        override fun toString(): String {
            return "$firstParticipant vs. $secondParticipant"
        }

        companion object {
            private const val serialVersionUID = 1L
        }
    }

    abstract inner class TournamentGrid : Serializable {
        private val serialVersionUID = 1L
    }

    /**
     * Stores rounds as a list of levels, each a list of matches, in the order the JSON gives them.
     */
    inner class SingleElimGrid : TournamentGrid {
        private val matches = ArrayList<ArrayList<Match>>()
        private val serialVersionUID = 1L

        @Throws(JSONException::class)
        constructor(jsonArr: JSONArray) {
            for (i in 0 until jsonArr.length()) {
                val level = ArrayList<Match>()
                val levelJson = jsonArr.getJSONArray(i)
                for (j in 0 until levelJson.length()) {
                    val matchJson = levelJson.getJSONObject(j)
                    val match = matchFromJson(matchJson)
                    level.add(match)
                }
                matches.add(level)
            }
        }

        @Throws(JSONException::class)
        constructor(matchJson: JSONObject) {
            var level = ArrayList<Match>()
            val match = matchFromJson(matchJson)
            level.add(match)
            matches.add(level)

            level = ArrayList()
            level.add(Match(match.winner, null, match.winner))
            matches.add(level)
        }

        @Throws(JSONException::class)
        private fun matchFromJson(json: JSONObject): Match {
            var firstParticipant: Participant? = null
            var secondParticipant: Participant? = null
            var winParticipant: Participant? = null
            if (!json.isNull("0")) {
                val participantName = json.getString("0")
                firstParticipant = getParticipant(participantName)
            }
            if (!json.isNull("1")) {
                val participantName = json.getString("1")
                secondParticipant = getParticipant(participantName)
            }
            if (!json.isNull("W")) {
                val participantName = json.getString("W")
                winParticipant = getParticipant(participantName)
            }
            return Match(firstParticipant, secondParticipant, winParticipant)
        }

        val levelsCount: Int
            get() = matches.size

        /**
         * level must lie in 0 until levelsCount, or the list access throws.
         */
        fun getMatches(level: Int): List<Match> {
            return matches[level]
        }
    }

    /**
     * Combines three single elimination grids read from WINNERS, LOSERS and FINAL. A missing key
     * throws JSONException, which updateWithJson logs.
     */
    inner class DoubleElimGrid : TournamentGrid {
        private val serialVersionUID = 1L
        val winnersBracket: SingleElimGrid
        val losersBracket: SingleElimGrid
        val finalsBracket: SingleElimGrid

        @Throws(JSONException::class)
        constructor(json: JSONObject) {
            val winnersArr = json.getJSONArray("WINNERS")
            winnersBracket = SingleElimGrid(winnersArr)
            val losersArr = json.getJSONArray("LOSERS")
            losersBracket = SingleElimGrid(losersArr)
            val finalsObj = json.getJSONObject("FINAL")
            finalsBracket = SingleElimGrid(finalsObj)
        }
    }

    /**
     * Holds a square result table and one score per participant, both indexed by position in a
     * copy of the list taken at construction. Cells that were never reported stay null.
     */
    inner class RoundRobinGrid(participants: List<Participant>) : TournamentGrid() {
        val participants: ArrayList<Participant>
        val grid: Array<Array<Int?>>
        val scores: Array<Int?>
        private val serialVersionUID = 5871899650402143399L

        init {
            this.participants = ArrayList(participants)
            grid = Array(participants.size) { arrayOfNulls(participants.size) }
            scores = arrayOfNulls(participants.size)
        }

        @Throws(JSONException::class)
        fun parseJSON(json: JSONObject) {
            val rivals = json.getJSONObject("RIVALS")

            rivals.keys().forEach {
                // Finds the player's row by a linear search on user id.
                var player1Index = 0
                for (participant in participants) {
                    if (participant.userId == it.toLong()) break
                    player1Index++
                }

                scores[player1Index] = rivals.getJSONObject(it).getInt("Score")

                val opponents = rivals.getJSONObject(it).getJSONObject("Opponents")
                opponents.keys().forEach { id ->
                    var player2Index = 0
                    for (participant in participants) {
                        if (participant.userId == id.toLong()) break
                        player2Index++
                    }

                    grid[player1Index][player2Index] = opponents.getInt(id)
                }
            }
        }
    }

    companion object {
        private val serialVersionUID = 1L
        /**
         * Parses server times using English month names and AM/PM markers; init sets its zone to
         * America/New_York. All instances share this formatter.
         */
        private var dateFormat: SimpleDateFormat? = SimpleDateFormat("MMM dd yyyy h:mma", Locale.US)
        private var outputFormat: SimpleDateFormat?

        init {
            dateFormat?.timeZone = TimeZone.getTimeZone("America/New_York")

            // The display format takes its language from the app's locale resource and uses the
            // device's default zone. The quoted newline puts the time on a second line.
            val lang = BaseApplication.instance.getString(R.string.locale)
            outputFormat = SimpleDateFormat("MMM dd'\n'h:mma", Locale(lang))
            outputFormat?.timeZone = TimeZone.getDefault()
        }
    }
}
