/*
 * Lays out the checker views of one board point as a column that starts at a fixed left/top and
 * steps each checker by one offset, which shrinks when the column would overflow its height. draw
 * places the current checkers. drawToNext places them as if one more checker were there and
 * returns the y where that extra checker would go. inversion sets the direction the column grows.
 */
package com.zenberel.backgammon.game;

import com.syvavex.base.game.model.Color;

import java.util.LinkedList;

public class CheckerViewStack {
	LinkedList<CheckerView> stack;
	boolean inversion;

	private int top, height, left;

	private int position;

	CheckerViewStack(int position, int height, int top, int left, boolean inverse) {
		this.stack = new LinkedList<CheckerView>();
		this.height = height;
		this.top = top;
		this.left = left;
		this.position = position;
		this.inversion = inverse;
	}

	public int getPosition() {
		return position;
	}

	public int getLeft() {
		return left;
	}
	
	public int getTop() {
		return top;
	}

	public void draw() {

		if (stack.isEmpty())
			return;
				
		// Spacing starts at the first checker's size. When the column would be too tall, checkers
		// are squeezed: height 300 with 8 checkers of 50 gives 400 > 300, so delta = 300 / 8 = 37
		// (integer division, so the round has nothing to round). Otherwise checkers overlap by two
		// density units.
		int delta = stack.peek().checkerSize;
		if (delta*stack.size() > height)
		{
			delta = Math.round(height / stack.size());
		}
		else
		{
			delta -= 2 * GameBoard.density;
		}
		
    	float top = this.top;
    	// Without inversion the column grows upward: the step turns negative and the first checker
    	// starts one density unit below top.
    	if (!inversion)
    	{
    		delta *= -1;
    		top += 1 * GameBoard.density;
    	}
    	else
    	{
    		top -= 1 * GameBoard.density;
    	}

        int topInt = (int)top;

    	for(CheckerView c : stack)
    	{
    		c.setPoint(new CheckerView.Point(left, topInt));
    		topInt = topInt + delta;
    	}
    }
	
	public int drawToNext(Color color) {
		// An empty point, or a top checker of another color, means the next checker starts the
		// column. A null color skips the color test.
		if ((stack.peek() == null) || ((color != null) && (stack.peek().getColor() != color)))
			return (int) (inversion ? top - 1 * GameBoard.density : top + 1 * GameBoard.density);

		// Spaces for size + 1 checkers using the board-wide checker size, and raises each image so
		// later checkers draw over earlier ones.
		int delta = GameBoard.checkerSize; 
    	if ((stack.size()+1)*delta > height)
    	{
    		delta = Math.round(height / (stack.size()+1));
    	}
    	else
    	{
    		delta -= 2 * GameBoard.density;
    	}

    	float top = this.top;
    	if (!inversion)
    	{
    		delta *= -1;
    		top += 1 * GameBoard.density;
    	}
    	else
    	{
    		top -= 1 * GameBoard.density;
    	}

    	int topInt = (int)top;

    	for(CheckerView c : stack)
    	{
    		c.setPoint(new CheckerView.Point(left, topInt));
    		(c.getImageView().getParent()).bringChildToFront(c.getImageView());
    		
    		topInt = topInt + delta;
    	}
    	
    	// This is one step past the last checker, which is where the next one lands.
    	return topInt;
	}
}
