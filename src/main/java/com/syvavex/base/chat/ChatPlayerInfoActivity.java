/*
 * Shows another player's profile, statistics, current table and a private chat with them, all read
 * from the TCP client's data provider. onCreate resolves the player from the intent and finishes
 * if the player is gone, then binds the views and asks the server for that player's details and
 * lag. onResume wires the mini chat to the two participants and registers country, lag and table
 * listeners, which onPause removes; the country and lag callbacks redraw the screen through
 * refresh. Invites and sent messages go through the shared send helper, and each is throttled by
 * static counters shared by every instance.
 */
package com.syvavex.base.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.data.network.LagMode;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;
import com.zenberel.utils.UserHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This activity shows the info on another player.
 */
public class ChatPlayerInfoActivity extends BaseActivity implements DataProvider.CountryListener, DataProvider.LagListener,
        BaseTable.OnTableChangedListener {
	/**
	 * Boolean extra; when it is true, the user's current table is fetched and an invite button is
	 * offered.
	 */
	public static final String INTENT_EXTRA_SHOW_INVITE_BUTTON = "show_invite_button";
	
	EditText loginEdit;
	EditText wonEdit;
	EditText lostEdit;
	EditText drawEdit;
	EditText ratingEdit;
	EditText ladderRankingEdit;
	EditText statusEdit;
	EditText netDelayEdit;
	EditText tourneysEdit;
	EditText miniTourneysEdit;
	EditText countryEdit;	
	EditText maxRatingEdit;
	EditText messageText; //has the message that the user wants to send - time to send it
	EditText totalGamesEdit;
	
	Button watchButton;
	Button sendMessageButton;
	Button addSmileyButton;
	Button joinButton;
	Button inviteButton;
	
	ViewGroup box;
	TextView currentlyPlayingLabel;
	TextView privateChatHeader;

	ImageView avatarImage;
	ImageView countryFlagImage;
	
	ImageView ratingColor;
	TextView  ratingStaticText1;
	TextView  ratingStaticText2;
	TextView  ratingStaticText3;
	TextView  ratingStaticText4;
	TextView  ratingStaticText5;
	
	/**
	 * Set only when the invite extra is true and the user sits at a table; null means no invite
	 * button and no table listener.
	 */
	private BaseTable table;
	
	/**
	 * Outgoing chat text is cut to this many characters after smiley codes are substituted.
	 */
	static final int MAX_CHAT_STR_LEN = 1000;
	
	/**
	 * Intent extra holding the pid of the player to show; a missing extra looks up pid 0.
	 */
	public static final String PLAYER_EXTRA = "PLAYER_EXTRA";
	
	private Player player;
	
	private MiniChatView_old miniChat;
		
	private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(getConnectManager().getTcpClient());
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Game id 9 uses the alternate mahjong layout; initControls and refresh branch on the same
	    // id to bind and fill its rating legend views.
	    if(Game.getInstance().getGameId() != 9 )
	    	setContentView(R.layout.chat_player_info);
	    else
	    	setContentView(R.layout.chat_player_info_mahjong);
		
		// check that the player we wanted to display has not gone
		player = getConnectManager().getTcpClient().getDataProvider().getPlayer(getIntent().getIntExtra(PLAYER_EXTRA, 0));
		
		// The table is captured once here; later table changes only toggle the button through
		// refreshInviteButtonVisibility.
		if (getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_INVITE_BUTTON, false)) {
			table = getConnectManager().getTcpClient().getDataProvider().getMyTable();
		}
		
		// Finishing must happen before any view work, because initControls and refresh dereference
		// the player.
		if (player == null) {
			finish();
			return;
		}

		// set invite button
		inviteButton = (Button) findViewById(R.id.inviteButton);
		if (table != null) {
			inviteButton.setVisibility(View.VISIBLE);
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invite();
				}
			});	    		
		} else {
			inviteButton.setVisibility(View.GONE);	    		
		}
			    	    
	    // initControls must run before checkIsGuest, which enables or disables the send button
	    // that initControls looks up.
	    initControls();
        checkIsGuest();
	    
		// Both requests are keyed by the player's pid; what refresh later shows depends on the
		// data provider updating that player.
		sendMessageHelper.sendFingerPid(player.getPid());
		
		sendMessageHelper.sendLagMode(LagMode.LAG_REQ, player.getPid(), -1, 0);
	}
	
    /**
     * Guest accounts cannot send private messages: the send button is disabled, and the text field
     * is left as it is.
     */
    private void checkIsGuest() {
        if (HTTPClient.Companion.getInstance().isGuestPlayer()) {
            sendMessageButton.setEnabled(false);
        } else {
            sendMessageButton.setEnabled(true);
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The signed-in player is needed to build the private-chat filter; without one the
		// activity closes.
		Player me = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();
		if (me == null) {
			finish();
			return;
		}
		
		// The mini chat keeps only lines whose sender and receiver are both in this list, so it
		// shows just the conversation between this player and the current user.
		List<Integer> privateParticipants = new ArrayList<Integer>();
		privateParticipants.add(player.getPid());
		privateParticipants.add(me.getPid());
		miniChat.setPrivateParticipants(privateParticipants);
		miniChat.setDataSource(getConnectManager().getTcpClient().getDataProvider());
		
		// Listeners are added on resume and removed in onPause, so updates only redraw the screen
		// while it is in the foreground.
		getConnectManager().getTcpClient().getDataProvider().addCountryListener(this);
		getConnectManager().getTcpClient().getDataProvider().addLagListener(this);
		
		if (table != null)
			table.addOnTableChangedListener(this);
		
		// refresh runs on every resume, so data that changed while the screen was paused is shown.
		refresh();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getConnectManager().getTcpClient().getDataProvider().removeCountryListener(this);
		getConnectManager().getTcpClient().getDataProvider().removeLagListener(this);
		
		if (table != null)
			table.removeOnTableChangedListener(this);
	}
	
	/**
	 * Static, so the throttle is shared by every instance of this screen and survives closing it.
	 */
	private static int inviteUseCount = 0;
	private static double inviteLastUse = 0;
	private void invite() {		
		// Times are whole seconds from integer division, so the 0.5 check really means at least
		// one second has passed. For example, with the last use at 100 s, a press at 100.9 s reads
		// as 100 and is ignored.
		if (System.currentTimeMillis()/1000 - inviteLastUse > 0.5) {
			// Allow at most 3 uses within 5 seconds.
			if (System.currentTimeMillis()/1000 - inviteLastUse > 5) {
				// more than 5 sec since last use, reset count
				inviteUseCount = 0;
			}
			// The counter increments even when the limit is reached, so after three invites within
			// five seconds, further presses are rejected until five seconds pass since the last
			// accepted one and the count is reset.
			if (inviteUseCount++ < 3) {
				inviteLastUse = System.currentTimeMillis()/1000;
				// The table is read again here rather than taken from the field, so the invite
				// goes to the table the user is at when pressing.
				BaseTable table = getConnectManager().getTcpClient().getDataProvider().getMyTable();
				if (table == null)
					return;
		    	sendMessageHelper.sendInvite(player.getPid(), table.getTid(), InviteType.IND);
		    	// Besides the toast, a local "> " line is posted to that table's chat to record
		    	// the invite.
		    	getConnectManager().getTcpClient().getDataProvider().showMessage("> " + BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT), table.getTid(), 0);
		    	Toast.makeText(this, R.string.TABLE_INVITATION_SENT, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Fills every field from the cached player. It is called on resume and from the country and
	 * lag callbacks, so it must cope with statistics or country data not yet received.
	 */
	private void refresh() {
		
		loginEdit.setText(player.getName());
		avatarImage.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		ratingEdit.setText(Integer.toString(player.getRating()));
		
		if(Game.getInstance().getGameId() == 9){
			// The colour badge is chosen from the player's rating, and the five legend lines list
			// rating bands split at 900, 1250, 1600 and 1900.
			ratingColor.setImageDrawable(UserHelper.getRatingDrawableByRatingPoint(ChatPlayerInfoActivity.this, player.getRating()));
			ratingStaticText1.setText(getString(R.string.player_info_rating) + " < 900");
			ratingStaticText2.setText(getString(R.string.player_info_rating) + " < 1250");
			ratingStaticText3.setText(getString(R.string.player_info_rating) + " < 1600");
			ratingStaticText4.setText(getString(R.string.player_info_rating) + " < 1900");
			ratingStaticText5.setText(getString(R.string.player_info_rating) + " " + "\u2265" + " 1900");
		}
		countryEdit.setText(player.getCountry());
		
		// Lag is in milliseconds: 0 leaves the field blank, anything above 100000 shows Unknown,
		// and other values show as seconds with three decimals, so 1234 becomes 1.234s.
		if (player.getLag() == 0) {
			netDelayEdit.setText("");
		} else if (player.getLag() > 100000) {
			netDelayEdit.setText("Unknown");
		} else {
			netDelayEdit.setText(String.format("%.3fs",(float)player.getLag()/1000));
		}
		
		// Statistics may be absent; in that case these fields keep whatever text they had.
		if (player.getStatistics() != null) {
			totalGamesEdit.setText(Integer.toString(player.getStatistics().getNGames()));
			wonEdit.setText(Integer.toString(player.getStatistics().getNWin()));
			lostEdit.setText(Integer.toString(player.getStatistics().getNLost()));
			drawEdit.setText(Integer.toString(player.getStatistics().getNDraw()));
			maxRatingEdit.setText(Integer.toString(player.getStatistics().getMaxRating()));
			ladderRankingEdit.setText(Integer.toString(player.getStatistics().getLadderPos()));
			
			tourneysEdit.setText(String.format(getString(R.string.player_info_tourneys_format), player.getStatistics().getNTr(), player.getStatistics().getNTr1(), player.getStatistics().getNTr2(), player.getStatistics().getNTr3()));
			miniTourneysEdit.setText(String.format(getString(R.string.player_info_mini_tourneys_format), player.getStatistics().getNMt(), player.getStatistics().getNMtWin()));
		}

		StringBuilder statusBuilder = new StringBuilder();
		BaseTable t = player.getTable();
		
		if (t != null) {
			// A seat index of 2 or more is shown as watching; otherwise the player is shown as
			// playing if the table reports everyone playing, and as waiting if not.
			if (player.getSeat(t) >= 2) 
				statusBuilder.append(String.format(getString(R.string.player_status_watching_full), t.getTableNumber()));
    		else if (t.isAllPlaying())
    			statusBuilder.append(String.format(getString(R.string.player_status_playing_full), t.getTableNumber()));
			else    			
				statusBuilder.append(String.format(getString(R.string.player_status_waiting_full), t.getTableNumber()));
		} else {
			statusBuilder.append(getString(R.string.player_status_idle));
		}
		
		// The tickets note is appended only inside the VIP branch, after the registered note.
		if (player.isVip()) {
			statusBuilder.append(' ').append(getString(R.string.player_status_registered));
			if (player.isMoneyPlayer())
				statusBuilder.append(" / ").append(getString(R.string.player_status_tickets));
		}
			
		statusEdit.setText(statusBuilder);

		if (player.getCountryCode() != null) {
			try {
				// The flag drawable is looked up by the lowercase country code; getIdentifier
				// returns 0 when no drawable has that name.
				int resId = getResources().getIdentifier(player.getCountryCode().toLowerCase(), "drawable", getPackageName());
				countryFlagImage.setImageResource(resId);
				countryFlagImage.setVisibility(View.VISIBLE);
				countryFlagImage.setBackgroundColor(0xffff0000);
			} catch (Exception e) {
				Log.e("Cannot find flag for country: " + player.getCountryCode());
				e.printStackTrace();
			}
		}

		if (player.getTable() != null) {
			box.setVisibility(View.VISIBLE);
			currentlyPlayingLabel.setText(getResources().getString(R.string.player_info_currently_playing) + 
						player.getTable().getTableNumber());
			BaseTable my = getConnectManager().getTcpClient().getDataProvider().getMyTable();
		
			// Join is offered only when the current user has no table and the player's table
			// reports that the user can join.
			if (my == null && player.getTable() != null && player.getTable().canJoin(getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer())) {
				joinButton.setVisibility(View.VISIBLE);
			} else {
				joinButton.setVisibility(View.GONE);
			}

			// Watch is hidden when the user already has a table or the player's table reports that
			// the user cannot watch it.
			if (my != null || player.getTable() == null || !player.getTable().canWatch(getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer()))
				watchButton.setVisibility(View.GONE);
		} else {
			box.setVisibility(View.GONE);
		}

		privateChatHeader.setText(getString(R.string.chat_title_private, player.getName()));
	}
	
	/**
	 * Looks up all views. The rating legend views exist only for game id 9, so for other games
	 * those fields stay null and refresh skips them.
	 */
	private void initControls() {
        loginEdit = (EditText) findViewById(R.id.login);
        countryEdit = (EditText) findViewById(R.id.country);
        countryFlagImage = (ImageView) findViewById(R.id.countryFlagImage);
        avatarImage = (ImageView) findViewById(R.id.avatarImage);
		totalGamesEdit = (EditText) findViewById(R.id.totalGames);
        ratingEdit = (EditText) findViewById(R.id.rating);
        if(Game.getInstance().getGameId() == 9){
	        ratingColor = (ImageView) findViewById(R.id.rating_color);
	        ratingStaticText1 = (TextView)findViewById(R.id.rating_static_text_1);
	        ratingStaticText2 = (TextView)findViewById(R.id.rating_static_text_2);
	        ratingStaticText3 = (TextView)findViewById(R.id.rating_static_text_3);
	        ratingStaticText4 = (TextView)findViewById(R.id.rating_static_text_4);
	        ratingStaticText5 = (TextView)findViewById(R.id.rating_static_text_5);
        }
        wonEdit = (EditText) findViewById(R.id.won);
        lostEdit = (EditText) findViewById(R.id.lost);
        drawEdit = (EditText) findViewById(R.id.draw);
        maxRatingEdit = (EditText) findViewById(R.id.maxRating);
        statusEdit = (EditText) findViewById(R.id.status);
        tourneysEdit = (EditText) findViewById(R.id.tourneys);
        miniTourneysEdit = (EditText) findViewById(R.id.miniTourneys);
        ladderRankingEdit = (EditText) findViewById(R.id.ladderRanking);
        netDelayEdit  = (EditText) findViewById(R.id.netDelay);
        box = (ViewGroup) findViewById(R.id.table_buttons_box);
        currentlyPlayingLabel = (TextView) findViewById(R.id.currentlyPlayingLabel);
        joinButton = (Button) findViewById(R.id.joinButton);
        watchButton = (Button) findViewById(R.id.watchButton);
        privateChatHeader = (TextView) findViewById(R.id.privateChatHeader);
        
        
        addSmileyButton = (Button) findViewById(R.id.addSmileyButton);
        // The smiley button shows the U+263A smiling face character.
        addSmileyButton.setText("\u263A");
        
        
        
        miniChat = (MiniChatView_old) findViewById(R.id.miniChatView);
        sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
        messageText = (EditText) findViewById(R.id.messageText);
        
	    // bots have neither info nor stats
	    if (player.isBotPlayer()) {
	    	// For bots, every info and chat container is hidden and an HTML description with
	    	// clickable links is shown instead.
	    	findViewById(R.id.container_user_country).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_rating).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_total_games).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_won).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_lost).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_draw).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_max_rating).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_status).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_tourneys).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_mini_tourneys).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_ladder_ranking).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_net_delay).setVisibility(View.GONE);
	    	findViewById(R.id.container_user_chat).setVisibility(View.GONE);
		    TextView description = (TextView) findViewById(R.id.text_bot_description);
		    description.setText(Html.fromHtml(getString(R.string.bot_player_description)));
		    description.setMovementMethod(LinkMovementMethod.getInstance());
		    description.setVisibility(View.VISIBLE);
	    }
	}

	
	/**
	 * Data provider callbacks: any country or lag change redraws the whole screen.
	 */
	public void countryChange() {
		refresh();
	}
	
	public void lagChange() {
		refresh();
	}
	
	/**
	 * Takes a View, as click handlers do; if the player is no longer at a table an error box
	 * appears, otherwise the data provider joins that table as a watcher.
	 */
	public void watchOnTable(View v) {
		if (player.getTable() == null)
			MessageBox.show (this, R.string.error, R.string.TABLE_NONEXIST);
		else			
			getConnectManager().getTcpClient().getDataProvider().joinTable (this, player.getTable().getTid(), SendMessageHelper.JoinMode.WATCH, false, null);
	}
	
	/**
	 * Same as watchOnTable, but joins in play mode.
	 */
	public void joinToTable(View v) {
		if (player.getTable() == null)
			MessageBox.show (this, R.string.error, R.string.TABLE_NONEXIST);
		else
			getConnectManager().getTcpClient().getDataProvider().joinTable (this, player.getTable().getTid(), SendMessageHelper.JoinMode.PLAY, false, null);
	}
	
	/**
	 * Static, so this throttle is shared by every instance, separately from the invite throttle.
	 */
	private static int sendMessageUseCount = 0;
	private static double sendMessageLastUse = 0;
	public void sendMessage(View v) {
		// Uses the same throttle as invite, with whole-second timestamps and three accepted sends
		// per five seconds; a press with an empty field still counts as a use.
		if (System.currentTimeMillis()/1000 - sendMessageLastUse > 0.5) {
			// Allow at most 3 uses within 5 seconds.
			if (System.currentTimeMillis()/1000 - sendMessageLastUse > 5) {
				// more than 5 sec since last use, reset count.
				sendMessageUseCount = 0;
			}
			if (sendMessageUseCount++ < 3) {
				sendMessageLastUse = System.currentTimeMillis()/1000;
				if (messageText.getText().length() == 0) 
					return;
				
				String val = messageText.getText().toString();
				messageText.setText("");

				if (val.length() > 0) {
					// Smileys typed in their displayed form are replaced by their coded form
					// before the length cap, so the 1000-character limit applies to the coded
					// text.
					for (Smiley ch : Smiley.values()) {
						val = val.replace(ch.getDisplayedString(), ch.getCodedString());
					}
				}

	            if (val.length() > MAX_CHAT_STR_LEN) {
	            	val = val.substring(0, MAX_CHAT_STR_LEN);
	            }			

	            // A slash followed by text is sent as a server command with receiver -1, while
	            // /err, /ver and /dbg are dropped without sending. A lone "/" falls through to the
	            // private-message branch.
	            if (val.startsWith("/") && val.length() > 1) {
	            	if (!val.equals("/err") && !val.equals("/ver") && !val.equals("/dbg")) {
	            		sendMessageHelper.sendMessage (-1, val, DataProvider.MessageType.COMMAND.getValue());	            		
	            	}
	            } else
		        	if (player != getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer()) {
		        		// A private message goes to the shown player's pid only when that player
		        		// is not the current user and possibleTo allows it.
		        		if (possibleTo(player.getPid())) {
			        		sendMessageHelper.sendMessage(-1, val, player.getPid());	        			
		        		}
		        	}
			}
		}
	}
	
	/**
	 * A money-playing sender may always write. Otherwise a money-playing receiver is reachable
	 * only while playing at the sender's table or while idle, and any other or unknown receiver is
	 * allowed.
	 */
	private boolean possibleTo(int pid) {
		Player me = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();
		
		if (me.isMoneyPlayer())
    		return true;
    	Player p  = getConnectManager().getTcpClient().getDataProvider().getPlayer(pid);
		if (p != null && p.isMoneyPlayer()) {
			if (p.isPlaying(getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer().getTable()) || p.isIdle())
				return true;
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Invite is shown only while the user has a table and the table does not report everyone
	 * playing.
	 */
	private void refreshInviteButtonVisibility() {
		BaseTable t = getConnectManager().getTcpClient().getDataProvider().getMyTable();
		if (t == null) {
			inviteButton.setVisibility(View.GONE);
		} else {
    		if(t.isAllPlaying()){
				inviteButton.setVisibility(View.GONE);	    		
    		}else{
				inviteButton.setVisibility(View.VISIBLE);	    		    			
    		}
		}
	}

	@Override
	public void onPlayersChanged() {
		 
		 // Any change of players at the user's table updates the invite button, then brings up the
		 // game activity; SINGLE_TOP reuses that activity if it is already on top instead of
		 // stacking a copy.
		 refreshInviteButtonVisibility();
	
		 Log.d(this.getClass().getSimpleName(),"Launching game activity from chatPlayer info activity, onPlayersChanged");
		 Intent intent = new Intent(this, AbstractGameFactory.getInstance().getGameActivityClass());
		 intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 startActivity(intent);
	}

	@Override
	public void onPlayersSwap() {
	}

	@Override
	public void onOptionsChanged() {
	}
	
	
	public void addSmiley(View v) {
		Messenger.getInstance().postMessage(new Messenger.ChatObjectSelectionMessage(new Messenger.OnChatObjectSelectedListener() {
            @Override
            public void onChatObjectSelected(final ChatObject chatObject) {
        		// Selection indices are -1 without a selection and may be reversed, so both are
        		// clamped at 0 and ordered; the chosen object's text then replaces the selection
        		// or is inserted at the cursor.
        		int value = Math.max(messageText.getSelectionStart(), 0);
        		int value2 = Math.max(messageText.getSelectionEnd(), 0);
        		messageText.getText().replace(Math.min(value, value2), Math.max(value, value2), chatObject.getDisplayedString(), 0, chatObject.getDisplayedString().length());
            }
		}));
	}
	
	@Override
	public boolean isAuthorizationRequires() {
		// This screen requires an authorized session.
		return true;
	}
}
