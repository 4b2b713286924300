/*
 * Shows a table's ticket price and the current player's ticket balance, and refreshes them when
 * the table's options or the player's account change. setTable moves the subscription to the new
 * table and fills both fields at once. Listening to the table and the current player starts on
 * attach and in setTable, and only when a table is set.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

public class TicketView extends RelativeLayout implements BaseTable.OnTableChangedListener, Player.OnAccountChangedListener {

	private TextView priceValue;
	private TextView balanceValue;
	private BaseTable table;
	private boolean isListeningToState;
	private TCPClient client;
	

	/**
	 * Holds the TCP client from the application's connect manager, used to reach the data provider
	 * and its current player.
	 */
	public TicketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		client = BaseApplication.getInstance().getConnectManager().getTcpClient();
	}

	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		priceValue = (TextView)findViewById(R.id.priveValue);
		balanceValue = (TextView)findViewById(R.id.balanceValue);
	}
	
	private void startListening() {
		if (isListeningToState) {
			return;
		}
		isListeningToState = true;
		if (table != null) {
			table.addOnTableChangedListener(this);
			client.getDataProvider().getCurrentPlayer().addOnAccountChangedListener(this);
		}
	}
	
	private void stopListening() {
		if (!isListeningToState) {
			return;
		}
		isListeningToState = false;
		if (table != null) {
			table.removeOnTableChangedListener(this);
			client.getDataProvider().getCurrentPlayer().removeOnAccountChangedListener(this);
		}
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startListening();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopListening();
	}

	public BaseTable getTable() {
		return table;
	}

	/**
	 * Once the views are inflated the table must be non-null, since onOptionsChanged reads its
	 * ticket string, and a current player must exist for the balance.
	 */
	public void setTable(BaseTable table) {
		stopListening();
		this.table = table;
		startListening();
		onOptionsChanged();
		onAccountChanged(client.getDataProvider().getCurrentPlayer().getTicketBalance());
	}

	@Override
	public void onPlayersSwap() {

	}

	@Override
	public void onOptionsChanged() {
		if (priceValue != null) {
			priceValue.setText(table.getTicketString());
		}	
	}

	@Override
	public void onPlayersChanged() {

	}


	@Override
	public void onAccountChanged(float balance) {
		if (balanceValue != null) {
			// Two decimals in the default locale: a balance of 12.5 shows as 12.50, with the
			// locale's decimal separator.
			balanceValue.setText((String.format("%.2f", balance)));
		}
	}
	
}
