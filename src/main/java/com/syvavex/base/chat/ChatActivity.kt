/*
 * Shows a chat screen for either the lobby or one game table, with a sortable player list next to
 * a message list, and sends chat lines and table invitations through a shared send helper.
 * onCreate resolves the data source from the table id extra before any view is built, and closes
 * the screen if the table cannot be found. Between onResume and onPause a self-reposting runnable
 * polls the source's version counters every second and rebuilds both adapters only when a counter
 * moved. Tapping a player row picks the target for messages and invites, and a null row stands for
 * everyone. Sending and inviting are throttled by counters kept in the companion object.
 */
package com.syvavex.base.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.SoundEngine
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.game.BuyTicketsBanner
import com.syvavex.base.mainhall.old.PlayerTableHeader
import com.syvavex.base.mainhall.old.PlayerTableRow
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.ChatDataSource
import com.syvavex.base.model.ChatLineModel
import com.syvavex.base.model.InviteType
import com.syvavex.base.model.Player
import com.syvavex.base.model.Tournament
import com.syvavex.base.utils.SortedTable
import java.util.regex.Matcher
import java.util.regex.Pattern

class ChatActivity : BaseActivity(), BaseTable.OnTableChangedListener {

	companion object {
		const val INTENT_EXTRA_TABLE_ID = "intent_extra_table_id"
		const val MAX_CHAT_STR_LEN = 1000
		const val SELECTED_COLOR = 0xF018B6DE.toInt()
		const val NORMAL_COLOR = 0x00ffffff

		const val INTENT_EXTRA_PLAYERS_ONLY = "intent_extra_players_only"
		const val INTENT_EXTRA_ALLOW_INVITES_BUTTON = "intent_extra_allow_invites_button"

		/**
		 * These counters live in the companion object, so every ChatActivity instance in the
		 * process shares them and the limits carry over when the screen is reopened. Times are
		 * stored in seconds as doubles.
		 */
		private var inviteLastUse = 0.0
		private var inviteUseCount = 0
		private var sendMessageLastUse = 0.0
		private var sendMessageUseCount = 0

		private const val NON_VIP_MULTIPLIER = 5

		private const val DEFAULT_DELAY = 10
	}

	/**
	 * A value of -1 means the lobby chat, backed by the data provider itself. Any other value is
	 * the id of a table whose object serves as the chat source.
	 */
	private var tableId: Int = 0

	var list: MutableList<Player>? = null
	var messageList: List<ChatLineModel>? = null

	private var playersOnly: Boolean = false
	private var showInviteButton: Boolean = false

	private lateinit var dataSource: ChatDataSource

	lateinit var mainTable: SortedTable<Player>

	var adapter: ChatPlayerAdapter? = null
	var mAdapter: ChatMessageAdapter? = null

	private var selectedPlayer: Player? = null
	private var selectedRow: View? = null

	/**
	 * This is read once, when the activity object is constructed, before onCreate runs.
	 */
	private val client = connectManager.tcpClient

	private lateinit var sendMessageHelper: SendMessageHelper

	private val tracker = PressingTracker()

	/**
	 * These start at -1, so the first poll rebuilds both lists unless the source also reports -1.
	 */
	var playersVersion = -1
	var messageVersion = -1

	var rootElement: ViewGroup? = null

	val handler = Handler()

	/**
	 * Rebuilds an adapter only when its source version differs from the one last copied, then
	 * reschedules itself DEFAULT_DELAY * 100 = 1000 ms later. onResume starts the loop and onPause
	 * removes it.
	 */
	val r = object : Runnable {
		override fun run() {
			if (playersVersion != dataSource.playersListVersion) {
				adapter?.clear()
				// The first entry is null and stands for the "everyone" row. Bot players are left
				// out. Sorting reuses the table's current comparator, so a column sort chosen by
				// the user survives a refresh.
				adapter?.add(null)
				for (p in dataSource.playersList!!) {
					if (!p.isBotPlayer) {
						adapter?.add(p)
					}
				}
				playersVersion = dataSource.playersListVersion

				if (mainTable.comparator != null) {
					adapter?.sort(mainTable.comparator)
				}
			}
			if (messageVersion != dataSource.messagesListVersion) {
				mAdapter?.clear()
				for (chatLineModel in dataSource.messages) {
					mAdapter?.add(chatLineModel)
				}
				messageVersion = dataSource.messagesListVersion
			}

			handler.postDelayed(this, DEFAULT_DELAY * 100L)
		}
	}

	private val itemListener = object : AdapterView.OnItemClickListener {
		override fun onItemClick(
			view: AdapterView<*>?,
			view1: View?,
			i: Int,
			l: Long
		) {
			// Moves the highlight from the old row to the tapped one. The null "everyone" row
			// yields a null player, which switches both buttons back to addressing everyone.
			if (selectedRow != null) {
				selectedRow?.setBackgroundColor(NORMAL_COLOR)
			}
			selectedRow = view1
			selectedPlayer = (view1 as PlayerTableRow).item

			selectedRow?.setBackgroundColor(SELECTED_COLOR)
			if (selectedPlayer != null) {
				findViewById<Button>(R.id.sendMessageButton)?.apply {
					text = "${resources.getString(R.string.send)} ${selectedPlayer?.name}"
				}
				findViewById<Button>(R.id.inviteButton)?.apply {
					text = "${resources.getString(R.string.MB_INVITE)} ${selectedPlayer?.name}"
				}
				findViewById<Button>(R.id.inviteButton)?.apply {
					val newPlayerId = selectedPlayer
					val myPlayerId = connectManager.tcpClient?.dataProvider?.currentPlayer
					// This is a reference comparison, so inviting is disabled only when the
					// selected entry is the very same Player object as the current player.
					isEnabled = newPlayerId !== myPlayerId
				}
			} else {
				findViewById<Button>(R.id.sendMessageButton)?.apply {
					text = "${resources.getString(R.string.send)} ${resources.getString(R.string.char_everyone)}"
				}
				findViewById<Button>(R.id.inviteButton)?.apply {
					text = "${resources.getString(R.string.MB_INVITE)} ${resources.getString(R.string.char_everyone)}"
				}
			}

			adapter?.notifyDataSetChanged()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The helper has to exist before setDataSource, and both have to be set before any view
		// code runs. If the table is missing, the activity finishes before setContentView.
		setSendMessageHelper()
		if (!setDataSource()) {
			finish()
			return
		}

		playersOnly = intent?.getBooleanExtra(INTENT_EXTRA_PLAYERS_ONLY, false) ?: false
		showInviteButton =
			intent?.getBooleanExtra(INTENT_EXTRA_ALLOW_INVITES_BUTTON, false) ?: false

		setContentView(R.layout.chat_layout)

		initControls()
		setOnClickListener()

		findViewById<TextView>(R.id.titleView)?.apply {
			text = dataSource.getChatTitle()
		}
		// In players-only mode the message pane is hidden and the table's weight is raised from 50
		// to 100, so it fills the row.
		if (playersOnly) {
			findViewById<View>(R.id.delimeter).visibility = View.GONE
			findViewById<RelativeLayout>(R.id.messagesListContainer).visibility = View.GONE
			(mainTable.layoutParams as LinearLayout.LayoutParams)
				.apply {
					weight = 100f
				}
			mainTable.requestLayout()
		}
	}

	private fun setSendMessageHelper() {
		if (client != null) {
			sendMessageHelper = SendMessageHelper.getInstance(connectManager.tcpClient!!)
		}
	}

	private fun setOnClickListener() {
		findViewById<ListView>(R.id.messageListView)?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
			override fun onItemClick(
				view: AdapterView<*>?,
				view1: View?,
				i: Int,
				l: Long
			) {
				// Only lines containing "Please join table <N>" react to a tap. For example, "<3>"
				// becomes table index 2, because the numbers in the text are 1-based. If
				// acceptInvite returns true the chat closes. Any exception thrown while matching
				// or accepting is swallowed, so the tap simply does nothing.
				try {
					val row = view1 as ChatLineRow?
					val chatLine = row?.chatLine
					val msgStr = chatLine?.text
					val pattern: Pattern = Pattern.compile("Please join table <(\\d+)>")
					val matcher: Matcher = pattern.matcher(msgStr)

					if (matcher.find()) {
						val tid = matcher.group(1)
						// Table numbers in the message are 1-based
						val inviteTableId = tid.toInt() - 1
						if (connectManager.tcpClient?.dataProvider?.inviteModule?.acceptInvite(
								this@ChatActivity,
								inviteTableId,
								false
							) == true
						) {
							finish()
						}
					}
				} catch (ignore: Exception) {
				}
			}

		})

		findViewById<Button>(R.id.inviteButton)?.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				// With no player selected, the invite goes to everyone and the pid argument is 0.
				if (selectedPlayer == null) {
					invite(true, 0)
				} else {
					invite(false, selectedPlayer?.pid ?: 0)
				}
			}
		})
	}

	/**
	 * Returns false only when a table id was given but the data provider has no such table.
	 * onCreate then finishes the activity.
	 */
	private fun setDataSource(): Boolean {
		tableId = intent?.getIntExtra(INTENT_EXTRA_TABLE_ID, -1) ?: -1

		dataSource = if (tableId == -1) {
			client?.dataProvider as ChatDataSource
		} else {
			(client?.dataProvider?.getTable(tableId) ?: return false) as ChatDataSource
		}
		return true
	}

	override fun onResume() {
		super.onResume()
		// Running the runnable once fills both lists at once and starts the one-second polling
		// loop.
		r.run()
		if (tableId != -1) {
			(dataSource as BaseTable).addOnTableChangedListener(this)
		}
		refreshInviteButtonVisibility()

		// Posting the scroll defers it until the list has been laid out, so it lands at the end of
		// the freshly filled messages.
		findViewById<ListView>(R.id.messageListView)?.post(object : Runnable {
			override fun run() {
				findViewById<ListView>(R.id.messageListView)?.let { chatMessagesListView ->
					chatMessagesListView.setSelection(mAdapter?.count ?: -1)
				}
			}
		})
		if (tableId != -1) {
			SoundEngine.getInstance().isGameTableVisible = true
		}
	}

	override fun onPause() {
		super.onPause()
		handler.removeCallbacks(r)
		if (tableId != -1) {
			(dataSource as BaseTable).removeOnTableChangedListener(this)
		}
		if (tableId != -1) {
			SoundEngine.getInstance().isGameTableVisible = false
		}
	}

	/**
	 * The button is shown only when three things hold: the intent allowed it, the user sits at a
	 * table, and that table is not all playing. If any one is missing it is hidden.
	 */
	private fun refreshInviteButtonVisibility() {
		if (!showInviteButton) {
			findViewById<Button>(R.id.inviteButton)?.visibility = View.GONE
			return
		}

		val myTable = connectManager.tcpClient?.dataProvider?.myTable
		if (myTable == null) {
			findViewById<Button>(R.id.inviteButton)?.visibility = View.GONE
		} else {
			var visibility = View.GONE
			val inviteButton = if (myTable.isAllPlaying) {
				findViewById<Button>(R.id.inviteButton) ?: return
			} else {
				visibility = View.VISIBLE
				findViewById<Button>(R.id.inviteButton) ?: return
			}
			inviteButton.visibility = visibility

		}
	}

	/**
	 * A click counts only if more than 0.5 s have passed since the last accepted invite. After
	 * more than 5 s of quiet the burst counter resets, and at most 3 invites go out per burst. The
	 * current time is truncated to whole seconds while the stored time keeps its fraction. For
	 * example, a last use at 100.7 s and a click at 101.2 s give 101 − 100.7 = 0.3, so that click
	 * is dropped.
	 */
	private fun invite(everyone: Boolean, pid: Int) {
		if (System.currentTimeMillis() / 1000 - inviteLastUse > 0.5f) {
			if (System.currentTimeMillis() / 1000 - inviteLastUse > 5.0f) {
				inviteUseCount = 0
			}

			if (inviteUseCount++ < 3) {
				inviteLastUse = System.currentTimeMillis().toDouble() / 1000

				if (everyone) {
					sendMessageHelper.sendInvite(-2, tableId, InviteType.ALL)
				} else {
					sendMessageHelper.sendInvite(pid, tableId, InviteType.IND)
				}

				// Echoes a local "> " line into this chat so the sender sees the invitation went
				// out. Players-only mode also shows a toast, since the message pane is hidden
				// there.
				connectManager.tcpClient?.dataProvider?.showMessage(
					"> ${BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT)}",
					tableId,
					0
				)
				if (playersOnly) {
					Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	private fun initControls() {
		// The ArrayAdapters below use these lists directly as their backing store, so adapter add
		// and clear calls change them.
		list = ArrayList()
		messageList = ArrayList()

		findViewById<Button>(R.id.addSmileyButton)?.apply {
			text = "☺"
		}
		rootElement = findViewById<View>(R.id.rootElement) as ViewGroup
		mainTable =
			LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false) as SortedTable<Player>
		(mainTable.layoutParams as LinearLayout.LayoutParams).apply {
			weight = 50f
			width = 0
		}
		mainTable.layoutParams = mainTable.layoutParams
		mainTable.isFocusableInTouchMode = true
		val listView: ListView? = mainTable.listView
		listView?.apply {
			itemsCanFocus = true
		}
		adapter = ChatPlayerAdapter(this, list!!)
		mAdapter = ChatMessageAdapter(this, messageList!!)
		rootElement?.addView(mainTable, 0)
		mainTable.setAdapter(adapter)
		val header = LayoutInflater.from(this).inflate(R.layout.chat_players_table_header, null) as PlayerTableHeader
		mainTable.setHeader(header)
		mainTable.addView(header, 0)
		val table = mainTable.listView
		table?.setOnItemClickListener(itemListener)

		// Normal transcript mode keeps the list scrolled to new lines only while the user is
		// already at the bottom.
		findViewById<ListView>(R.id.messageListView)?.transcriptMode = ListView.TRANSCRIPT_MODE_NORMAL
		findViewById<ListView>(R.id.messageListView)?.isStackFromBottom = false

		findViewById<ListView>(R.id.messageListView)?.adapter = mAdapter
	}

	/**
	 * Recycles ChatLineRow views and only swaps the line model they display.
	 */
	class ChatMessageAdapter(context: Context, objects: List<ChatLineModel>) : ArrayAdapter<ChatLineModel>(context, R.layout.chat_line_layout, objects) {

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val row = if (convertView != null) {
				convertView as ChatLineRow
			} else {
				LayoutInflater.from(context).inflate(R.layout.chat_line_layout, null) as ChatLineRow
			}

			val item = getItem(position)
			row.chatLine = item
			return row
		}
	}

	/**
	 * This is an inner class because it reads and writes the activity's selectedPlayer and
	 * selectedRow.
	 */
	inner class ChatPlayerAdapter(context: Context, objects: MutableList<Player>) : ArrayAdapter<Player>(context, R.layout.chat_players_table_row, objects) {

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val row = if (convertView != null) {
				convertView as PlayerTableRow
			} else {
				LayoutInflater.from(context).inflate(R.layout.chat_players_table_row, parent, false) as PlayerTableRow
			}

			val item: Player? = getItem(position)

			row.item = item

			// Selection is matched by reference. While nothing is selected, the null "everyone"
			// row matches and is highlighted. The info icon is wired up only for a real player.
			if (item === selectedPlayer) {
				selectedRow = row
				row.setBackgroundColor(SELECTED_COLOR)
				if (item != null) {
					row.moreInfoIcon.visibility = View.VISIBLE
					row.moreInfoIcon.setOnClickListener { startChatPlayerInfoActivity(item) }
				}
			} else {
				row.setBackgroundColor(NORMAL_COLOR)
			}

			return row
		}

		fun startChatPlayerInfoActivity(item: Player) {
			val dialogIntent = Intent(this@ChatActivity, ChatPlayerInfoActivity::class.java)

			dialogIntent.putExtra("PLAYER_EXTRA", item.pid)
			if (playersOnly)
				dialogIntent.putExtra("show_invite_button", true)
			startActivity(dialogIntent)
		}
	}

	/**
	 * Non-money players get (2, 50000L). Admins, TDs and testers then get (2, 10000L, false),
	 * which overrides that because the later call wins. Money players who hold none of those roles
	 * get no setParams call here.
	 */
	private fun updatePressingTrackerRules() {
		val me = connectManager.tcpClient?.dataProvider?.currentPlayer
		if (me != null) {
			if (!me.isMoneyPlayer)
				tracker.setParams(2, 50000L)
			if (me.isAdmin || me.isTD || me.isTester) {
				tracker.setParams(2, 10000L, false)
			}
		}
	}

	/**
	 * Handles the send button. The 0.5 s gap and the 5 s reset work as in invite. Being in a
	 * tournament lifts only the three-per-burst cap. The last-use time is stamped before the
	 * empty-text check, so an empty send still counts toward the limit.
	 */
	fun sendMessage(v: View) {
		var tournament: Tournament? = connectManager.tcpClient?.dataProvider?.tournament

		val TIMES = 3
		val bypassFloodControl = tournament != null

		if (!(System.currentTimeMillis() / 1000 - sendMessageLastUse > 0.5f))
			return

		if (System.currentTimeMillis() / 1000 - sendMessageLastUse > 5.0f) {
			sendMessageUseCount = 0
		}

		if (!(bypassFloodControl || sendMessageUseCount++ < TIMES))
			return
		sendMessageLastUse = System.currentTimeMillis().toDouble() / 1000

		val gamename = dataSource.getChatTableId()

		if (findViewById<EditText>(R.id.messageText)?.text?.length == 0) {
			return
		}

		var s = findViewById<EditText>(R.id.messageText)?.getText().toString()

		// The input is cleared before the message is routed, so text is discarded even when a
		// branch below refuses to send it.
		findViewById<EditText>(R.id.messageText)?.setText("")

		// Shown smiley text is swapped for its coded form first, and only then is the result cut
		// to 1000 characters.
		for (sm in Smiley.values()) {
			s = s.replace(sm.displayedString, sm.codedString)
		}

		if (s.length > MAX_CHAT_STR_LEN) {
			s = s.substring(0, MAX_CHAT_STR_LEN)
		}

		// A text starting with "/" and longer than one character goes out as a command. The
		// exceptions are "/err", "/ver" and "/dbg", which are sent nowhere.
		if (s.startsWith("/") && s.length > 1) {
			if (s != "/err" && s != "/ver" && s != "/dbg") {
				sendMessageHelper.sendMessage(gamename, s, DataProvider.MessageType.COMMAND.value)
			}
		} else {
			if (selectedPlayer != null) {
				// A message addressed to yourself is silently dropped. Messages to others are
				// first checked by possibleTo.
				if (selectedPlayer !== connectManager.tcpClient?.dataProvider?.currentPlayer) {
					if (possibleTo(selectedPlayer?.pid ?: 0)) {
						sendMessageHelper.sendMessage(gamename, s, selectedPlayer?.pid ?: 0)
					} else {
						val message = Messenger.MessageBuilder()
						message.setTitle(getString(R.string.MB_WARNING))
						message.setMessage(getString(R.string.VARI_FOR_VIP_ONLY))
						message.addOption(getString(R.string.ok), null)
						Messenger.getInstance().postMessage(message.create())
					}
				}

			} else {
				// A negative chat table id means the lobby, where messages to all pass through the
				// pressing tracker. Otherwise the text goes to the table chat.
				if (dataSource.getChatTableId() < 0) {
					updatePressingTrackerRules()
					if (!bypassFloodControl && !tracker.pressedOk()) {
						val me = connectManager.tcpClient?.dataProvider?.currentPlayer
						if (me != null && me.isMoneyPlayer) {

							val message = Messenger.MessageBuilder()
							message.setTitle(getString(R.string.MB_WARNING))
							val body = StringBuilder().apply {
								// Inside this branch me.isMoneyPlayer is already true, so the
								// VARI_TO_ALL_FREQUENT text is always chosen.
								append(getString(if (me.isMoneyPlayer) R.string.VARI_TO_ALL_FREQUENT else R.string.VARI_NOT_VIP))
								append(getString(R.string.VARI_SEND_DIRECT))
							}
							message.setMessage(body.toString())

							Messenger.getInstance().postMessage(message.create())
						} else {
							BuyTicketsBanner.show(this)
						}
					} else {
						sendMessageHelper.sendMessage(gamename, s, DataProvider.MessageType.ALL.value)
					}
				} else {
					sendMessageHelper.sendMessage(gamename, s, DataProvider.MessageType.TABLE.value)
				}
			}
		}
	}

	/**
	 * Refuses only when the sender is known and is not a money player, and the recipient is a
	 * known money player who is neither playing at the sender's table nor idle. An unknown
	 * recipient id is allowed.
	 */
	private fun possibleTo(unit: Int): Boolean {
		val dataProvider = connectManager.tcpClient?.dataProvider
		val me = dataProvider?.currentPlayer

		if (me == null || me.isMoneyPlayer) {
			return true
		}

		val companion: Player? = dataProvider.getPlayer(unit)

		if (companion != null) {
			if (companion.isMoneyPlayer) {
				if (!companion.isPlaying(connectManager.tcpClient?.dataProvider?.currentPlayer?.table) && !companion.isIdle) {
					return false
				}
			}
		}

		return true
	}

	/**
	 * A players-only window closes on any player change, which keeps it from showing a stale list.
	 */
	override fun onPlayersChanged() {
		refreshInviteButtonVisibility()
		if (playersOnly) {
			finish()
		}
	}

	override fun onOptionsChanged() {

	}

	override fun onPlayersSwap() {

	}

	/**
	 * Asks the Messenger to let the user pick a chat object. The chosen object's displayed text
	 * then replaces the current selection.
	 */
	fun addSmiley(v: View) {
		Messenger.getInstance().postMessage(Messenger.ChatObjectSelectionMessage(
			object : Messenger.OnChatObjectSelectedListener {
				override fun onChatObjectSelected(chatObject: ChatObject) {
					// A missing selection is clamped to 0. Ordering the bounds with min and max
					// handles selections made backwards.
					var s = Math.max(findViewById<EditText>(R.id.messageText)?.selectionStart ?: 0, 0)
					var e = Math.max(findViewById<EditText>(R.id.messageText)?.selectionEnd ?: 0, 0)

					findViewById<EditText>(R.id.messageText)?.apply {
						text?.replace(
							kotlin.math.min(s, e),
							kotlin.math.max(s, e),
							chatObject.displayedString,
							0,
							chatObject.displayedString.length
						)
					}
				}
			}
		))
	}

	override fun isAuthorizationRequires() = true
}
