/*
 * An image button showing the doubling cube. It follows a GameState and a DoubleCube through
 * listeners while attached to a window. setDataSource stops listening first, so the old sources
 * drop this view, then swaps sources, refreshes, and listens again. The image comes from the
 * cube's holder and value. The button is enabled only for a playing participant on their turn in a
 * game in progress, and only when the cube allows doubling.
 */
package com.zenberel.backgammon.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.zenberel.backgammon.game.model.DoubleCube;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.backgammon.game.model.OnDoubleCubeListener;

public class DoubleCubeView extends ImageButton implements OnDoubleCubeListener, OnGameStateChangedListener
{
	private GameState state;
	private DoubleCube cube;
	private boolean isListeningToState;
	
	public DoubleCubeView(Context context)
	{
		super(context, null);
		initialize();
	}

	public DoubleCubeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	private void initialize()
	{
		setBackgroundDrawable(null);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
        setPadding(0, 0, 0, 0);
        
        refreshImage();
	}
	
	private void startListening()
	{
		// The flag tracks attachment and is set even with no sources yet. A later setDataSource
		// then re-registers with the new sources.
		if(isListeningToState)
			return;
		
		isListeningToState = true;
		
		if(state != null)
		{
			state.addOnGameStateChangedListener(this);
			// cube is registered under the state check, so it is expected to be non-null whenever
			// state is.
			cube.addOnDoubleCubeListener(this);
		}
	}
	
	private void stopListening()
	{
		if(!isListeningToState)
			return;
		
		isListeningToState = false;
		
		if(state != null)
		{
			state.removeOnGameStateChangedListener(this);
			cube.removeOnDoubleCubeListener(this);
		}
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		startListening();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		stopListening();
	}
	
	void setDataSource(GameState state, DoubleCube cube)
	{
		stopListening();
		this.state = state;
		this.cube = cube;
		refreshImage();
		refreshEnabled();
		startListening();
	}
	
	private void refreshImage()
	{
		// With no cube or no holder, the neutral cube image is shown.
		if(cube == null|| cube.getCubeHolder() == null)
		{
			setImageResource(R.drawable.cube_3_64);
			return;
		}
		
		// Builds a resource name such as "drawable/cube_0_4" for a white holder with value 4, then
		// resolves it in the app package.
		StringBuilder str = new StringBuilder();
		str.append("drawable/cube_");
		if(cube.getCubeHolder() == Color.WHITE)
			str.append("0_");
		else
			str.append("1_");

		str.append(cube.getCubeValue());
		setImageResource(getResources().getIdentifier(str.toString(), null, getContext().getPackageName()));
	}
	
	private void refreshEnabled()
	{
		// Reads state and cube with no null checks, so it runs only after both are set.
		if (state.imWatching() || !state.isGameInProgress() || !state.isMyTurn())
			setEnabled(false);
		else
			setEnabled(cube.isDoubleEnabled());
	}
	
	public void onGameStarted()
	{
		refreshImage();
		refreshEnabled();
	}
	
	public void onGameFinished()
	{
		refreshImage();
		refreshEnabled();
	}
	
	public void onRoundStarted()
	{
		refreshImage();
		refreshEnabled();
	}
	
	public void onRoundFinished()
	{
		refreshImage();
		refreshEnabled();
	}
	
	public void onTurnChanged(Color playerTurn)
	{
		refreshImage();
		refreshEnabled();
	}
	
	public void onPhaseChanged()
	{
	}
	
	public void onDoubleCubeRulesChanged()
	{
		refreshImage();
		refreshEnabled();
	}

	/**
	 * Only the image changes here; whether the button is enabled follows the turn and rules
	 * events.
	 */
	public void onDoubleCubeChanged(Color newOwner, int newValue)
	{
		refreshImage();
	}
	
	public void onReject()
	{
	}
	
	public void onScoreChanged()
	{
	}

	@Override
	public void onConnectionProblemsEnd() {

	}

	@Override
	public void onConnectionProblemsStart() {

	}

	@Override
	public void onOpponentLostConnection() {

	}

	@Override
	public void onOpponentReconnected() {

	}
}
