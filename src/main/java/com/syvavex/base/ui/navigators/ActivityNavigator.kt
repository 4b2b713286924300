/*
 * Wraps one AppCompatActivity and turns each screen request into an Intent for a fixed activity
 * class, or for a class taken from BaseApplication or AbstractGameFactory, adding only the extras
 * and flags that screen reads, then starts it from the wrapped activity. Ticket purchase is handed
 * to TicketPurchase instead. The methods keep no state and need no call order. The two overloads
 * that take a Context start the screen from that context rather than from the wrapped activity.
 */
package com.syvavex.base.ui.navigators

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.Mode
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.authorization.activities.FullSignupActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.authorization.activities.PromotionActivity
import com.syvavex.base.authorization.activities.RegistrationActivity
import com.syvavex.base.authorization.activities.TermsActivity
import com.syvavex.base.chat.ChatActivity
import com.syvavex.base.chat.ChatPlayerInfoActivity
import com.syvavex.base.forum.ui.topicList.TopicListActivity
import com.syvavex.base.game.AbstractGameFactory
import com.syvavex.base.invites.InvitesActivity
import com.syvavex.base.ladder.presentation.activities.main.LadderHallActivity
import com.syvavex.base.ladder.presentation.activities.search.LadderSearchActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.ReferralActivity
import com.syvavex.base.manageaccount.BalanceActivity
import com.syvavex.base.manageaccount.ManageAccountActivity
import com.syvavex.base.manageaccount.userInformation.PlayerInformationActivity
import com.syvavex.base.model.Player
import com.syvavex.base.model.Tournament
import com.syvavex.base.model.TournamentType
import com.syvavex.base.pager.Challenge
import com.syvavex.base.pager.PagerActivity
import com.syvavex.base.pager.PagerMessage
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.support.ContactUsActivity
import com.syvavex.base.support.WebViewActivity
import com.syvavex.base.tournament.TournamentDetailsActivity
import com.syvavex.base.tournament.TournamentsListActivity
import com.zenberel.utils.InternetConnection
import java.io.Serializable
import java.util.ArrayList

class ActivityNavigator(private val activity: AppCompatActivity) {
	fun startMainHallActivity(addFlag: Boolean) {
		val intent = Intent(activity, MainHallActivity::class.java)
		if (addFlag) {
			// With addFlag, an existing MainHallActivity in the task is reused: activities above
			// it are closed and, being single top, it receives the intent instead of being
			// recreated.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
		}
		activity.startActivity(intent)
	}

	fun startSignupActivity() {
		// A true result returns here without opening registration.
		if (InternetConnection.instant.notifyUserIfNoConnection(activity)) {
			return
		}
		val intent = Intent(activity, RegistrationActivity::class.java)
		activity.startActivity(intent)
	}

	fun startTournamentsListActivity(tournamentType: TournamentType?) {
		val intent = Intent(activity, TournamentsListActivity::class.java)
		if (tournamentType != null) {
			// The type travels as its ordinal, so the third constant is sent as 2 and the receiver
			// must map it back using the same constant order. With null, no extra is put.
			intent.putExtra("INTENT_PARAM_TOURNAMENT_TYPE", tournamentType.ordinal)
		}
		activity.startActivity(intent)
	}

	fun startPagerActivity(messages: ArrayList<PagerMessage>, challenges: ArrayList<Challenge>) {
		val intent = Intent(activity, PagerActivity::class.java)
		// Both lists go under fixed keys that PagerActivity reads.
		intent.putExtra("messages", messages)
		intent.putExtra("challenges", challenges)
		activity.startActivity(intent)
	}

	fun startHelpActivity() {
		val intent = Intent(activity, BaseApplication.instance.helpActivityClass)
		// The page path itself is the extra key, with value true. FULL mode picks the full help
		// page and any other mode picks the short one. The {lang} placeholder is left as written.
		if (Mode.currentMode === Mode.FULL) {
			intent.putExtra("file:///android_asset/help/{lang}/help.html", true)
		} else {
			intent.putExtra("file:///android_asset/help/{lang}/help-short.html", true)
		}
		activity.startActivity(intent)
	}

	fun startTopicListActivity() {
		val intent = Intent(activity, TopicListActivity::class.java)
		activity.startActivity(intent)
	}

	fun startInvitesActivity() {
		val intent = Intent(activity, InvitesActivity::class.java)
		activity.startActivity(intent)
	}

	fun startPreferencesActivity() {
		// As with help, the target class comes from BaseApplication.instance instead of a fixed
		// import.
		val intent = Intent(activity, BaseApplication.instance.preferencesActivityClass)
		activity.startActivity(intent)
	}

	fun startContactUsActivity() {
		val intent = Intent(activity, ContactUsActivity::class.java)
		activity.startActivity(intent)
	}

	fun startTournamentDetailsActivity(nextTournament: Tournament?) {
		val intent = Intent(activity, TournamentDetailsActivity::class.java)
		// The cast selects the Serializable putExtra overload, and a null tournament is still put
		// under the key.
		intent.putExtra("tournament", nextTournament as Serializable?)
		activity.startActivity(intent)
	}

	fun startChatActivity(value: Int) {
		val intent = Intent(activity, ChatActivity::class.java)
		intent.putExtra("intent_extra_table_id", value)
		intent.putExtra("intent_extra_allow_invites_button", true)
		activity.startActivity(intent)
	}

	/**
	 * Same extras as the one-argument overload, plus the players-only flag.
	 */
	fun startChatActivity(value: Int, playerOnly: Boolean) {
		val intent = Intent(activity, ChatActivity::class.java)
		intent.putExtra("intent_extra_table_id", value)
		intent.putExtra("intent_extra_allow_invites_button", true)
		intent.putExtra("intent_extra_players_only", playerOnly)
		activity.startActivity(intent)
	}

	fun startLoginActivity() {
		val intent = Intent(activity, LoginActivity::class.java)
		activity.startActivity(intent)
	}

	fun startConfirmSignupActivity() {
		val intent = Intent(activity, ConfirmSignupActivity::class.java)
		activity.startActivity(intent)
	}

	fun startVipSignupActivity() {
		val intent = Intent(activity, FullSignupActivity::class.java)
		activity.startActivity(intent)
	}

	fun startBalanceActivity() {
		val intent = Intent(activity, BalanceActivity::class.java)
		activity.startActivity(intent)
	}

	fun startWebViewActivity(url: String) {
		val intent = Intent(activity, WebViewActivity::class.java)
		// As in startHelpActivity, the URL is used as the extra key with value true, not as the
		// value.
		intent.putExtra(url, true)
		activity.startActivity(intent)
	}

	fun startChangeLoginActivity(
		host: String?,
		port: Int,
		socNetworkId: Int,
		token: String?,
		tokenSecret: String?
	) {
		val intent = Intent(activity, ChangeLoginActivity::class.java)
		intent.putExtra("host", host)
		intent.putExtra("port", port)
		// The avatar URL is read from LoginActivity.socAvatarUrl at call time rather than passed
		// in.
		intent.putExtra("photo_url", LoginActivity.socAvatarUrl)
		intent.putExtra("soc_id", socNetworkId)
		intent.putExtra("token", token)
		intent.putExtra("secret", tokenSecret)
		activity.startActivity(intent)
	}

	fun startPromotionActivity(bonusExpiration: String?) {
		val intent = Intent(activity, PromotionActivity::class.java)
		intent.putExtra("end_date", bonusExpiration)
		activity.startActivity(intent)
	}

	/**
	 * These overloads start from the given context instead of the wrapped activity, and they add
	 * no extras.
	 */
	fun startVipSignupActivity(context: Context) {
		context.startActivity(
			Intent(
				context,
				FullSignupActivity::class.java
			)
		)
	}

	fun startConfirmSignupActivity(context: Context) {
		context.startActivity(
			Intent(
				context,
				ConfirmSignupActivity::class.java
			)
		)
	}

	fun startPurchaseTicketsActivity() {
		// Delegates entirely to TicketPurchase, passing the wrapped activity.
		TicketPurchase.instance.startBuyTickets(activity)
	}

	fun startTermsActivity(tableId: Int) {
		val intent = Intent(activity, TermsActivity::class.java)
		intent.putExtra("table_id", tableId)
		activity.startActivity(intent)
	}

	fun startChatPlayerInfoActivity(item: Player) {
		val intent = Intent(activity, ChatPlayerInfoActivity::class.java)
		// Only the player's pid is sent, not the Player object.
		intent.putExtra("PLAYER_EXTRA", item.pid)
		activity.startActivity(intent)
	}

	fun startGameActivity() {
		val intent = Intent(
			activity,
			AbstractGameFactory.getInstance().gameActivityClass
		)
		// CLEAR_TOP closes any screens above an existing instance of the game activity in the
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		activity.startActivity(intent)
	}

	fun startLadderHallActivity() {
		val intent = Intent(activity, LadderHallActivity::class.java)
		activity.startActivity(intent)
	}

	fun startReferralActivity() {
		val intent = Intent(activity, ReferralActivity::class.java)
		activity.startActivity(intent)
	}

	fun startPlayerInformationActivity() {
		val intent = Intent(activity, PlayerInformationActivity::class.java)
		activity.startActivity(intent)
	}

	fun startManageAccountActivity() {
		val intent = Intent(activity, ManageAccountActivity::class.java)
		activity.startActivity(intent)
	}

	fun startLadderSearchActivity() {
		val intent = Intent(activity, LadderSearchActivity::class.java)
		activity.startActivity(intent)
	}
}
