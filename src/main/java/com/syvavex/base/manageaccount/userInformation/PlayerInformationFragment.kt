/*
 * Shows one of three pages about the current player: profile, game statistics or ladder
 * statistics. The page comes from an integer argument, read in onCreate as an index into
 * PIFragmentClassification. onCreateView inflates the layout for that page, and onViewCreated
 * fills it from the data provider's current player, mostly row by row through setItemData. On the
 * profile page, onResume collects the invitation stream on the main thread and hands each
 * emission, with the badge view, to the host activity's blink helper. onPause cancels that
 * collector and onDestroy cancels the whole scope.
 */
package com.syvavex.base.manageaccount.userInformation

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.model.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlayerInformationFragment : Fragment() {
    /**
     * Holds the collector started in onResume so onPause can cancel it; it is null while the
     * fragment is paused.
     */
    private var inviteObservableJob: Job? = null
    /**
     * Selects the page for this instance; it stays the profile page until onCreate reads the
     * argument.
     */
    var fragment: PlayerInformationActivity.PIFragmentClassification = PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO
    /**
     * Runs on the main dispatcher, so the collected values touch views on the UI thread; after
     * onDestroy cancels it, new launches in it do not run.
     */
    private val observableScope = CoroutineScope(Dispatchers.Main)

    /**
     * Read once when the fragment is constructed; it is null when there is no TCP client, and then
     * currentPlayer is null too.
     */
    val dataProvider = BaseApplication.instance.connectManager.tcpClient?.dataProvider
    /**
     * The player reference is taken at construction, and the views read from it only in
     * onViewCreated.
     */
    val currentPlayer = dataProvider?.currentPlayer


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The argument is the page's ordinal. A missing bundle gives 0, the first constant, and an
        // index outside the enum throws; for example, 2 selects values()[2].
        fragment = PlayerInformationActivity.PIFragmentClassification.values()[arguments?.getInt("fragment") ?: 0]
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // The when is exhaustive over the enum, so it needs no else; ids that a chosen layout
        // lacks are later found as null.
        return when (fragment) {
            PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO -> inflater.inflate(R.layout.player_information_fragment, container, false)
            PlayerInformationActivity.PIFragmentClassification.GAME_STATISTIC -> inflater.inflate(R.layout.game_statistic_fragment, container, false)
            PlayerInformationActivity.PIFragmentClassification.LADDER_STATISTIC -> inflater.inflate(R.layout.ladder_statistic_fragment, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs for every page and needs the view, which onCreateView has already returned.
        setAvatar()
        // The safe call skips this for layouts that have no playerName view.
        requireView().findViewById<TextView>(R.id.playerName)?.text = currentPlayer?.name
        when (fragment) {
            PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO -> launchFillingPlayerInfo(currentPlayer)
            PlayerInformationActivity.PIFragmentClassification.GAME_STATISTIC -> launchFillingGameStatistic(currentPlayer)
            PlayerInformationActivity.PIFragmentClassification.LADDER_STATISTIC -> launchFillingLadderStatistic(currentPlayer)
        }
        setOnClickListener()
    }
    /**
     * Both buttons are looked up with safe calls, so pages without them get no listener. The
     * clicks cast the host to PlayerInformationActivity, and that cast throws for any other
     * activity.
     */
    private fun setOnClickListener() {
        requireView().findViewById<View>(R.id.inviteButton)?.apply {
            setOnClickListener{
                (activity as PlayerInformationActivity).navigator.startInvitesActivity()
            }
        }
        requireView().findViewById<Button>(R.id.editButton)?.apply {
            setOnClickListener {
                (activity as PlayerInformationActivity).navigator.startManageAccountActivity()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the profile page subscribes to invitations.
        if(fragment == PlayerInformationActivity.PIFragmentClassification.PLAYER_INFO) {
            observableScope.launch {
                inviteObservableJob = Job()
                // The collector is a child job of the outer launch. Cancelling it in onPause ends
                // the collection while the scope stays usable for the next onResume.
                inviteObservableJob = launch {
                    dataProvider?.inviteModule?.invitationsObserver?.collect {
                        // This check skips layouts that have no badge; the collection keeps
                        // running until the job is cancelled.
                        if (requireView().findViewById<TextView>(R.id.invitationsCountBadge) != null) {
                            val badgeView = requireView().findViewById<TextView>(R.id.invitationsCountBadge)
                            (activity as PlayerInformationActivity).inviteBlinkHelper.onInvitationsListChanged(it, badgeView)
                        }
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Stops forwarding invitations while paused. Clearing the field lets the next onResume
        // store a fresh job.
        inviteObservableJob?.cancel()
        inviteObservableJob = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends any launches still running in the scope.
        observableScope.cancel()
    }

    private fun launchFillingPlayerInfo(me: Player?) {
        // Gender code 0 maps to male; any other value, null included, maps to female.
        val gender = if (me?.gender?.toInt() == 0) getString(R.string.male) else getString(R.string.female)
        requireView().findViewById<TextView>(R.id.ticketsTextView)?.text = me?.ticketBalance.toString()
        requireView().findViewById<TextView>(R.id.ratingTextView)?.text = "\u2605 ${me?.rating.toString()}"
        setItemData(requireView().findViewById<View>(R.id.firstName), R.string.first_name, me?.accountInfo?.realName?.firstName)
        setItemData(requireView().findViewById<View>(R.id.lastName), R.string.last_name, me?.accountInfo?.realName?.lastName)
        setItemData(requireView().findViewById<View>(R.id.birthday), R.string.birthday, me?.accountInfo?.yob.toString())
        setItemData(requireView().findViewById<View>(R.id.gender), R.string.gender, gender)
        // The about and phone rows always get null, so they always show "?".
        setItemData(requireView().findViewById<View>(R.id.about), R.string.about, null)
        setItemData(requireView().findViewById<View>(R.id.email), R.string.email_information, me?.accountInfo?.email)
        setItemData(requireView().findViewById<View>(R.id.phone), R.string.phone_information, null)
        setItemData(requireView().findViewById<View>(R.id.country), R.string.country, me?.accountInfo?.address?.country)
        setItemData(requireView().findViewById<View>(R.id.city), R.string.city, me?.accountInfo?.address?.city)
    }

    private fun launchFillingGameStatistic(me: Player?) {
        // Without ladder info, both weekly counts default to 1, giving 1 / 1 = 1.0.
        val weekWonCount = me?.ladderPlayerInfo?.weekWon ?: 1
        val weekLostCount = me?.ladderPlayerInfo?.weekLost ?: 1
        // coerceAtLeast(1) keeps the divisor from being zero. For example, 5 won and 0 lost gives
        // 5 / 1 = 5.0.
        val weekRate = weekWonCount.toDouble() / weekLostCount.coerceAtLeast(1)
        val monthWonCount = me?.ladderPlayerInfo?.monthWon ?: 1
        val monthLostCount = me?.ladderPlayerInfo?.monthLost ?: 1
        // Same rule as the weekly rate; for example, 6 won and 4 lost gives 1.5.
        val monthRate = monthWonCount.toDouble() / monthLostCount.coerceAtLeast(1)
        setItemData(requireView().findViewById(R.id.rating), R.string.rating, me?.rating.toString())
        setItemData(requireView().findViewById(R.id.games), R.string.games, me?.statistics?.nGames.toString())
        setItemData(requireView().findViewById(R.id.gamesWon), R.string.games_won, me?.statistics?.nWin.toString())
        // The streak, best streak and idle counters fall back to 0 when ladder info is absent.
        setItemData(requireView().findViewById(R.id.streak), R.string.streak, (me?.ladderPlayerInfo?.streak ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.breakStreak), R.string.best_streak, (me?.ladderPlayerInfo?.bestStreak  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.idleDays), R.string.idle_days, (me?.ladderPlayerInfo?.idle  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.weekWonLost), R.string.week_won_lost, weekRate.toString())
        setItemData(requireView().findViewById<View>(R.id.monthWonLost), R.string.month_won_lost, monthRate.toString())
    }

    private fun launchFillingLadderStatistic(me: Player?) {
        setItemData(requireView().findViewById<View>(R.id.ladderRank), R.string.ladder_rank, (me?.ladderPlayerInfo?.rank  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.bestRank), R.string.best_rank, (me?.ladderPlayerInfo?.bestRank  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.ladderPoints), R.string.ladder_points, (me?.ladderPlayerInfo?.lPoints  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.tourneys), R.string.tourneys, (me?.ladderPlayerInfo?.nTourneys  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.tourneysWon), R.string.tourneys_won, (me?.ladderPlayerInfo?.nTourneysWon  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.tourneysGames), R.string.tourneys_games, (me?.ladderPlayerInfo?.nTrnGames  ?: 0).toString())
        setItemData(requireView().findViewById<View>(R.id.tourneysGamesWon), R.string.tourneys_games_won, (me?.ladderPlayerInfo?.nTrnGamesWon  ?: 0).toString())
        // Caps the width of this row's label at the player_info_statistic_width dimension.
        requireView().findViewById<View>(R.id.tourneysGamesWon)?.apply {
            findViewById<TextView>(R.id.description)?.apply {
                maxWidth = resources.getDimension(R.dimen.player_info_statistic_width).toInt()
            }
        }
    }

    /**
     * Every row passed here must exist and contain description and data TextViews; if one is
     * missing, the text assignment fails with a NullPointerException.
     */
    private fun setItemData(view: View, descriptionString: Int, dataString: String?) {
        val descriptionValue = view.findViewById<TextView>(R.id.description)
        // activity may be null after detach, leaving the label empty instead of throwing.
        descriptionValue.text = activity?.getString(descriptionString)

        // A null or empty value shows as "?"; for example, an empty email becomes "?".
        val data = if (dataString.isNullOrEmpty()) "?" else dataString
        val dataValue = view.findViewById<TextView>(R.id.data)
        dataValue.text = data
    }

    private fun setAvatar() {
        // The big avatar is shown on every page; if the layout has no playerAvatar view, the image
        // is not set.
        val avatar = currentPlayer?.getAvatar(Player.AvatarSize.BIG)
        val avatarDrawable = BitmapDrawable(resources, avatar)
        requireView().findViewById<ImageView>(R.id.playerAvatar)?.setImageDrawable(avatarDrawable)
    }

}
