package com.zenberel.backgammon.game;

import com.syvavex.base.game.model.Color;
import com.zenberel.backgammon.game.model.Checker;
import com.zenberel.backgammon.game.model.GameState;
import com.zenberel.utils.Log;

import java.util.LinkedList;
import java.util.List;

/*
 Move tree built from the board position and the available dice.
*/
public class Position {
	List<Integer> dice = new LinkedList<Integer>(); 	// available dice moves
	/**
	 * Points 1 to 24 are indexed directly; indexes 0 and 25 are read by the move rules but not
	 * written by makeMove.
	 */
	int[] pos = new int[28];	// checkers per point, white positive, black negative; bar: 26 (black), 27 (white)
	
	/**
	 * nodes.get(i)[j] is the subtree after using die i from point j+1, or from the player's bar for
	 * j = 24; maxLength is the longest move chain from here.
	 */
	class MoveTreeNode {
		List<MoveTreeNode[]> nodes;
		int position;
		int maxLength;    	// from current position
		int dice;
		int deep;
		
		public MoveTreeNode(int deep, int dice, int point) // deep = 4 - dice.size();
		{
			// nodes[x][y] - x = dice index, y = point - 1
			nodes = new LinkedList<MoveTreeNode[]>();
			// A node at depth deep has 5 - deep die slots, one more than the dice left, so every
			// index used by makeMoveTree is present.
			for(int j=0;j<=4-deep; j++)
				nodes.add(new MoveTreeNode[25]);
			
			try {
				for(int i=0;i<=4-deep; i++)
					for(int j=0;j<25;j++)
						nodes.get(i)[j]=null;     	// it isn't inspected position
				}
			catch(Exception e)	{
				Log.e("MoveTreeNode ontruction error; params: deep="+Integer.toString(deep)+", dice="+Integer.toString(dice)+", position="+Integer.toString(point));
				}
			
			this.position = point;
			maxLength = 0;
			this.dice = dice;
			this.deep = deep;
			}
		}
		
	MoveTreeNode tree;
	
	GameState state;
	
	Position(GameState state)
	{
		this.state = state;
		refresh();
	}
	
	void refresh()
	{
		for (int i = 0; i < 28; i++) {
			List<Checker> st = state.getBoard().getStack(i).getCheckers(); 
			pos[i] = st.size();	
			if (pos[i] > 0) {
				if (st.get(0).getColor() == Color.BLACK) // black checkers are stored as negative counts
					pos[i] *= -1;
				 }
		}
    	dice = state.getDice().getAvailableMoves();
    	// deep is 4 minus dice left, so the root of a four-die double starts at depth 0.
    	int deep = 4-dice.size();

    	tree = makeMoveTree(pos, dice, -1, new MoveTreeNode(deep, 0, -1));
    	printMovesDebug();
	}
	
	void printMovesDebug() {
		if (tree.position == -1) 
    		for (int i=0; i < dice.size(); i++)
    			for (Integer j=0; j < 24; j++) 
    				if (tree.nodes.get(i)[j] != null && tree.nodes.get(i)[j].maxLength > 0) Log.i("Max Length " + j + "-position is " + tree.nodes.get(i)[j].maxLength);
		}

	
	int countAtHome()
	{
		int count = 0; 
    	// Counts own checkers on indexes 0 to 6 for white, or 25 down to 19 for black.
    	for(int i=0;i<7;i++) {
    		int p; 
    		if (state.getMyColor() == Color.WHITE)
    		p=i;
    		else p = 25-i;
    		if (state.getMyColor() == Color.WHITE ? pos[p]>0 : pos[p]<0) count+=Math.abs(pos[p]);
    		}
    	return count;
    	}
	
	boolean isHomeComplete()
	{
		return (countAtHome() == 15);
	}
	
	/**
	 * Tries every die on every point recursively; each node's maxLength becomes one more than its
	 * deepest child, so a leaf returns 0 and its parent edge counts 1.
	 */
	MoveTreeNode makeMoveTree(int[] pos, List<Integer> dice, int prev_point, MoveTreeNode t)
	{
		if (dice.size() == 0)
		{
			t.nodes = null;
			t.maxLength=0;
			t.position=prev_point;
			t.dice=0;
			return t;
		}
		
		for (int i=0; i<dice.size(); i++) {  // for each dice step
       		for (int j=0; j<25; j++) {
       			int point = j < 24 ? j+1 : (state.getMyColor() == Color.WHITE ? 27 : 26);
       			if (isAvailableMove(point, dice.get(i), pos)) 
       			{
       				List<Integer> d = new LinkedList<Integer>();
       				// The dice list is copied because removing the used die must not alter the
       				// caller's list while the loop is still indexing it.
       				for (Integer el : dice) d.add(el);        //  dice.copy()
       				int[] p = makeMove(point, d.get(i), pos);
       				
       				MoveTreeNode dm = new MoveTreeNode(t.deep + 1, d.get(i), point);
       				d.remove(i);
       				MoveTreeNode tree = makeMoveTree(p, d, point, dm);
       				t.nodes.get(i)[j] = tree;
       				t.nodes.get(i)[j].maxLength++;
       				}
       			}
       		}
		t.maxLength = maxMoveLength(t.nodes);
		return t;
		}
	
	private int maxMoveLength(List<MoveTreeNode[]> nodes)
	{
		int maxLength = 0;
   		for (int i = 0; i < nodes.size(); i++) 
			for (int j = 0; j < 25; j++)
				if (nodes.get(i)[j] != null)
					if (nodes.get(i)[j].maxLength > maxLength)
						maxLength=nodes.get(i)[j].maxLength;
		return maxLength;
		}
	
	private String posToString(int[] pos)
	{
        StringBuilder s = new StringBuilder();
        
		for (int i = 0; i < pos.length; i++) {
			if (pos[i] > 0) {
				s.append(i);
				s.append("|W");
				s.append(pos[i]);
				s.append(" ");
			}
			else if (pos[i] < 0) {
				s.append(i);
				s.append("|R");
				s.append(pos[i]);
				s.append(" ");
			}
			else {
				s.append(i);
				s.append("|0 ");
			}			
		}
		
		return s.toString(); 
	}
	
	private int[] makeMove(int point, int dice, int[] pos)
	{
		int[] p = new int[28];
		for (int i = 0; i < 28; i++) p[i]=pos[i]; 
        if (state.getMyColor() == Color.WHITE)
        {
        	// White moves toward lower indexes and enters from bar 27 on 25 - dice; a target holding
        	// one black checker is a hit and that checker goes to bar index 26 as a negative count.
        	int to = point == 27 ? 25 - dice : point - dice;
        	if ((p[point] > 0) && (p[to] >= -1)) {
        		p[point]--;
        		if (p[to] == -1) // hit: player - black
        	    {
        			p[to] = 1; 
        			p[26]--;
        	    } else 
        	    	p[to]++;
        		return p;
        		}
        }
        else
        {
        	// Black moves toward higher indexes and enters from bar 26 on dice; a hit sends the white
        	// checker to bar index 27.
        	int to = point == 26 ? dice : point + dice;
        	if ((p[point] < 0) && (p[to] <= 1)) {
        		p[point]++;
        		if (p[to] == 1) // hit: player - white
        	    {
        			p[to] = -1; 
        			p[27]++;
        	    } else 
        	    	p[to]--;
        		return p;	
                }
        }

        throw new IllegalStateException("Can't do move " + (state.getMyColor() == Color.WHITE? "W": "R") +Integer.toString(point)+ "|"
        	     + Integer.toString(dice)+ " game position: "+posToString(pos));

        }
	
	
	/**
	 * Empty points are rejected before color checks, so only occupied points or out-of-range bar
	 * indexes reach the rules; an empty bar is refused there.
	 */
	private boolean isAvailableMove(int point, int dice, int[] pos)
	{
        if (((point < 1) || (point > 24)) || pos[point] != 0) 
        {

        	if (state.getMyColor() == Color.WHITE)
        	{
                // While white has checkers on the bar, no other point may move.
                if ((pos[27] > 0) && (point != 27)) return false;
                if (point == 27) {
                	if (pos[27] == 0 || pos[25 - dice] < -1)
                		return false;
                }
            	else {
            		if (pos[point] < 0) return false;
            		// Bearing off is refused here, so it never appears in the tree.
            		if (point - dice <= 0)	return false;
            		if (pos[point-dice] < -1) return false;
            	    }

            	return true;
            
        	}
        	else
        	{
                if ((pos[26] < 0) && (point != 26)) return false;
                if (point == 26) {
                	if (pos[26] == 0 || pos[dice] > 1)
                		return false;
                }
            	else {
            		if (pos[point] > 0) return false;
            		if (point + dice >= 25)	return false;
            		if (pos[point + dice] > 1) return false;
            	    }
            	return true;
        	}
          }
        return false;
      }	
}
