package com.zenberel.backgammon.game;

import com.syvavex.base.game.model.Color;
import com.zenberel.backgammon.game.model.Checker;
import com.zenberel.backgammon.game.model.GameState;

import java.util.ArrayList;
import java.util.List;

public class CheckerPosition {

	// представление доски в виде массива из 28 элементов
	// для каждой точки количество шашек, знак показывает цвет (положительное - Color.WHITE, отрицательное - Color.BLACK)
	private final int position[]; 
	
	private final int dice[];

	private final Color myColor;
	
	CheckerPosition(GameState state) {
		this(state.getBoard(), state.getMyColor(), state.getDice().getAvailableMoves());
	}

	/** The position of the board for the moves of the given colour with the given dice. */
	public CheckerPosition(com.zenberel.backgammon.game.model.GameBoard board, Color myColor, List<Integer> dieRolls) {
		this.myColor = myColor;
		
		// Index 0 is white's borne-off pile, 1 to 24 are board points, 25 is black's borne-off
		// pile, 26 is black's bar and 27 is white's bar.
		position = new int[28];
		
		for (int i = 0; i < 28; i++) {
			List<Checker> list = board.getStack(i).getCheckers();
			position[i] = list.size();
			
			// A point holds one colour only, so the first checker decides the sign for the whole
			// stack.
			if (position[i] > 0) {
				if (list.get(0).getColor() == Color.BLACK) {
					position[i] *= -1; 
				}
			}
		}
		
		// Unused dice slots stay 0, which isAvailableMove rejects, so four slots cover both
		// doubles and plain rolls.
		dice = new int[4];
		for (int i = 0; i < 4; i++) {
			if (i < dieRolls.size()) {
				dice[i] = dieRolls.get(i);
			} else {
				dice[i] = 0;
			}
		}
	}
	

	private int countAtHome(int[] game) {
		if (game == null) {
			game = position;
		}

		Color myColor = this.myColor;

		int result = 0;

		// Checks index 0 plus points 1 to 6 for white, and 25 plus 24 to 19 for black, so
		// borne-off checkers count as being home.
		for (int i = 0; i < 7; i++) {
			int index = myColor == Color.WHITE ? i : (25 - i);
			if (game[index] > 0 && myColor == Color.WHITE || game[index] < 0 && myColor == Color.BLACK) {
				result = result + Math.abs(game[index]);
			}
		}

		return result;
	}
	
	boolean isHomeComplete(int[] game) {
		// All 15 checkers at home or borne off opens up bearing off.
		return countAtHome(game) == 15; 
	}
	
	boolean wasDouble() {
		return Math.abs(dice[0]) == Math.abs(dice[1]);
	}

	boolean wasDouble(int[] d) {
		return Math.abs(d[0]) == Math.abs(d[1]);

	}
	
	private String posToString(int[] p) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p.length; i++) {
			if (p[i] > 0) {
				sb.append(i).append("|W").append(p[i]).append(" ");
			} else if (p[i] < 0) {
				sb.append(i).append("|R").append(p[i]).append(" ");	
			} else {
				sb.append(i).append("|0 ");	
			}
			
		}
		
		return sb.toString();
	}

	/**
	 * A null position works on a clone of the current one; a passed array is changed in place and
	 * also returned.
	 */
	int[] makeMove(int sourcePoint, int dieRoll, int[] currentPosition) {
		
		int[] game = currentPosition == null ? position.clone() : currentPosition;

		Color myColor = this.myColor;
		
		if (myColor == Color.WHITE) {
			// ход из бара: учитываем сдвиг индекса
			int w = sourcePoint == 27 ? -2 : 0;
			if (game[sourcePoint] > 0) {
				int targetPos = sourcePoint - dieRoll + w;
				
				// кид (black) стоит на полученной позиции и его не избить
				if (targetPos >= 0 && game[targetPos] < -1) {
					throw new IllegalStateException("Can't do move W" + Integer.toString(sourcePoint) + "|" + Integer.toString(dieRoll) + " game position: " + posToString(game));
				}
				
				game[sourcePoint] --;
				if (targetPos >= 0 && game[targetPos] == -1) {
					// битие кида
					game [targetPos] = 1;
					game [26] --;
				} else if (targetPos >= 0) {
					game [targetPos] ++;
				} else {
					// ход с позиции на борн-офф
					game [0] ++; 
				}
			} else {
				throw new IllegalStateException("Can't do move W" + Integer.toString(sourcePoint) + "|" + Integer.toString(dieRoll) + " game position: " + posToString(game));
			}
		} else { // BLACK
			// Black enters from bar 26, so the -26 shift makes entering with a 1 land on point 1.
			int w = sourcePoint == 26 ? -26 : 0;
			if (game[sourcePoint] < 0) {
				int targetPos = sourcePoint + dieRoll + w;
				
				// кид стоит на полученной позиции и его не избить
				if (targetPos <= 25 && game[targetPos] > 1) {
					throw new IllegalStateException("Can't do move R" + Integer.toString(sourcePoint) + "|" + Integer.toString(dieRoll) + " game position: " + posToString(game));
				}

				game[sourcePoint] ++;
				if (targetPos <= 25 && game[targetPos] == 1) {
					// бьем кид
					game [targetPos] = -1;
					game [27] ++;
				} else if (targetPos <= 25) {
					game [targetPos] --;
				} else {
					// ход с позиции на борн-офф
					game [25] --; 
				}
			} else {
				throw new IllegalStateException("Can't do move R" + Integer.toString(sourcePoint) + "|" + Integer.toString(dieRoll) + " game position: " + posToString(game));
			}
		}
		
		return game;	
	}
	
	boolean isAvailableMove(int sourcePoint, int dieRoll, int[] currentPosition) {
		if (currentPosition == null) {
			currentPosition = getCurrentPosition();
		}
		
		// An empty board point or an unused die slot (0) can never make a move.
		if ((sourcePoint >= 1 && sourcePoint <= 24) && currentPosition[sourcePoint] == 0 || dieRoll == 0) {
			return false;
		}
		
		// с поинтов борн-офф ходить нельзя
		if (sourcePoint == 0 || sourcePoint == 25) {
			return false;
		}
		
		if (myColor == Color.WHITE) {
			// с бара соперника ты не можешь ходить 
			if (sourcePoint == 26) {
				return false;
			}
			
			// ЕСЛИ есть оффстэк, то больше нельзя ни чем ходить и ходят только из оффстэка!
			if (currentPosition[27] > 0 && sourcePoint != 27) {
				return false;
			}
			
			// уходить из offstack'a нельзя, если он пустой
			if (sourcePoint == 27 && currentPosition[sourcePoint] == 0) {
				return false;
			}
			
			// из оффстэка ходим на позицию
			if (currentPosition[sourcePoint] > 0 && sourcePoint == 27) {
				// если место занято двумя и более вражескими, то нельзя уйти из оффстэка
				if (currentPosition[25 - dieRoll] < -1) {
					return false;
				} else {
					return true;
				}
			}

			// если в позиции находится количество кидов, то так ходить нельзя :)
			if (currentPosition[sourcePoint] < 0) {
				return false;
			}
			
			// ЕСЛИ НЕ все в доме, то все ходится как обычно
			if (!isHomeComplete(currentPosition)) {
				// allowed if target stays on the board and is not blocked by two or more black checkers
				int targetPos = sourcePoint - dieRoll;
				// Without a full home, reaching 0 or beyond is not allowed, so no bearing off.
				if (targetPos <= 0 || (currentPosition[targetPos] < -1)) {
					return false;
				}
				return true;

			} else {
				// ЕСЛИ в доме, то надо смотреть какой поинт находится первым в доме.
				int firstPos = 6;
				for (int i = 6; i >= 1; i--) {
					if (currentPosition[i] > 0) {
						firstPos = i;
						break;
					}
				}
				
				// ЕСЛИ sourcePosition меньше первого занятого поинта, то выбрасывать можно только точным значением
				if (sourcePoint < firstPos) {
					int targetPos = (sourcePoint - dieRoll);
					if (targetPos < 0 || (currentPosition[targetPos] < -1)) {
						return false;
					}
					return true;
				} else {
					// с первого занятого поинта можно выбрасывать и большим значением
					int targetPos = (sourcePoint - dieRoll);
					if (targetPos > 0 && (currentPosition[targetPos] < -1)) {
						return false;
					}
					return true;
				}

			}
		} else { // BLACK
			if (sourcePoint == 27) {
				return false;
			}

			if (currentPosition[26] < 0 && sourcePoint != 26) {
				return false;
			}

			if (currentPosition[sourcePoint] < 0 && sourcePoint == 26) {
				// can't move to destination position if it contains two or more enemy checkers
				if (currentPosition[dieRoll] > 1) {
					return false;
				} else {
					return true;
				}
			}

			if (currentPosition[sourcePoint] > 0) {
				return false;
			}

			// not all in home, black
			if (!isHomeComplete(currentPosition)) {
				// allowed if target stays on the board and is not blocked by two or more white checkers
				int targetPos = sourcePoint + dieRoll;
				if (targetPos >= 25 || (currentPosition[targetPos] > 1)) {
					return false;
				}

				return true;
			} else {
				// check if home sourcePosition
				int firstPos = 19;
				for (int i = 19; i <= 24 ; i++) {
					if (currentPosition[i] < 0) {
						firstPos = i;
						break;
					}
				}

				if (sourcePoint > firstPos) {
					// bearing off is allowed only with the exact value
					int targetPos = (sourcePoint + dieRoll);
					if (targetPos > 25 || currentPosition[targetPos] > 1) {
						return false;
					}
					return true;
				} else {
					// from the first occupied point bearing off is allowed with a bigger value too
					int targetPos = (sourcePoint + dieRoll);
					if (targetPos < 25 && (currentPosition[targetPos] > 1)) {
						return false;
					}
					return true;
				}
			}

		}
	}

	int[] getCurrentPosition() {
		return position.clone();
	}
	
	int getFirstHomeCompletePoint(Color color) {
		int[] current = getCurrentPosition();
		if (color == Color.WHITE) {
			// от 6 к 1
			for (int i = 6; i >= 1; i--) {
				if (current[i] > 0) {
					return i;
				}
			}

			return 6;
		} else {
			// от 19 к 24
			int i;
			for (i = 19; i <= 24 ; i++) {
				if (current[i] < 0) {
					return i;
				}
			}
	
			return 19;
		}
	}
	
	/**
	 * Gives the point a checker lands on, clamped to 0 or 25 for bearing off. Example: white at 3
	 * with a 5 gives 0; from bar 27 with a 1 gives 27 - 1 - 2 = 24.
	 */
	int changeSourcePoint(int sourcePoint, int dieRoll, int[] currentPosition) {
		int result = 25;
		
		if (currentPosition[sourcePoint] > 0) {
			result = sourcePoint - dieRoll;
			if (result < 0) {
				result = 0;
			} 
			
			if (sourcePoint == 27) {
				result -= 2;
			}
		} else {
			result = dieRoll + sourcePoint;
			
			// ход из бара - то в массиве дополнительно прибавилось 26. теперь надо вычесть
			if (sourcePoint == 26) {
				result -= 26;
			}
			
			
			if (result > 25) {
				result = 25;	
			}
		}

		return result;
	}
	
	List<Integer> checkerAvailableMoves(int sourcePoint) {
		List<Integer> result = new ArrayList<Integer>();
		int currentPosition[] = getCurrentPosition();
			if (wasDouble()) {
				for (int j = 0; j < this.dice.length; j++) {
					if (dice[j] > 0) {
						
						if (isAvailableMove(sourcePoint, dice[j], currentPosition)) {
							// For doubles each step is stored as its running total: a 3-3 gives 3,
							// 6, 9, 12.
							result.add(1*(j+1)*dice[j]);
						} else {
							return result;
						}
						
						// Work out the next source point before moving, because makeMove changes
						// currentPosition.
						int position = changeSourcePoint(sourcePoint, dice[j], currentPosition);
						currentPosition = makeMove(sourcePoint, dice[j], currentPosition);
						
						sourcePoint = position;
					}
				}
				return result;
			} else {
				boolean t1possible = false;
				boolean t2possible = false;
				
				for (int j = 0; j < 2; j++) {
					if (isAvailableMove(sourcePoint, dice[j], position)) {
						if (j == 0) {
							t1possible = true;
						} else {
							t2possible = true;
						}
					}
				}
				
				boolean t3possible = true;

				// When only one die can be used from here, check whether some other checker could
				// use both dice; if so, this single die may only be offered when a follow-up move
				// still exists.
				if (t1possible == false && t2possible == true || t2possible == false && t1possible == true) {
					if (canMoveTwice()) {
						// change order of dice
						int d1 = 0;
						int d2 = 0;
						if (t1possible) {
							d1 = dice[0];
							d2 = dice[1];
						} else {
							d1 = dice[1];
							d2 = dice[0];
						}

						int[] currPos = makeMove(sourcePoint, d1, currentPosition);

						boolean t = false;
						for (int k = 0; k < position.length; k++) {
							if (isAvailableMove(k, d2, currPos)) {
								t = true;
							}
						}
						t3possible = t;
					}
				}
				if (!t1possible && t3possible) {
					if (isAvailableMove(sourcePoint,  dice[1], position)) {
						result.add(dice[1]);
					}
				} else if (!t2possible && t3possible) {
					if (isAvailableMove(sourcePoint,  dice[0], position)) {
						result.add(dice[0]);
					}
				} else {
					if (t2possible && t1possible) {
						for (int j = 0; j < 2; j++) {
							
							boolean canMoveTwice = canMoveTwice();
							if (isAvailableMove(sourcePoint,  dice[j], position)) {
								int[] currPos = getCurrentPosition();
								int[] freeMove = makeMove(sourcePoint, dice[j], currPos);
								boolean t3 = false;
								for (int k = 0; k < position.length; k++) {
									if (isAvailableMove(k,  dice[1 - j], freeMove)) {
										t3 = true;
									}
								}
								// With no follow-up and no way to use both dice, only the larger
								// die is offered, except for bar entries.
								if (!t3 && !canMoveTwice) {
									if ((sourcePoint == 26 || sourcePoint == 27)) {
										result.add(dice[j]);
									} else {
										result.add((dice[1] > dice[0]) ? dice[1] : dice[0]);
										break;
									}
								} else if (t3 || !canMoveTwice) {
									result.add(dice[j]);
								}
							}
						}
					}
				}
				
			}
			
			// если сумма очков наголову
			
			if (result.size() > 0) {
				// Does nothing when one die is 0; otherwise offers the sum if one die followed by
				// the other works from this checker, in either order.
				if (dice[0] + dice[1] != dice[0] && dice[0] + dice[1] != dice[1]) {
					int pos1 = 25;	
					int pos2 = 25;	
					
					if (position[sourcePoint] > 0) {
						pos1 = sourcePoint - dice[1];
						pos2 = sourcePoint - dice[0];
						if (pos1 < 0) {
							pos1 = 0;
						} 
						if (pos2 < 0) {
							pos2 = 0;
						}
						
						if (sourcePoint == 27) {
							pos1 -= 2;
							pos2 -= 2;
						}
					} else {
						pos1 = dice[1] + sourcePoint;
						pos2 = dice[0] + sourcePoint;
						
						// ход из бара - то в массиве дополнительно прибавилось 26. теперь надо вычесть
						if (sourcePoint == 26) {
							pos1 -= 26;
							pos2 -= 26;
						}
						
						if (pos1 > 25) {
							pos1 = 25;	
						} 
						if (pos2 > 25) {
							pos2 = 25;
						}
					}

					// makeMove with null works on a clone, so the stored position stays the same.
					int aa[] = isAvailableMove(sourcePoint, dice[1], position) ? makeMove(sourcePoint, dice[1], null) : null;
					int bb[] = isAvailableMove(sourcePoint, dice[0], position) ? makeMove(sourcePoint, dice[0], null) : null;
					
					if ((aa != null && isAvailableMove(pos1, dice[0], aa)) 
							|| (bb != null && isAvailableMove(pos2, dice[1], bb))) {
						
						// добавляем сдмый большой ход! если он доступен
						result.add((dice[0] + dice[1]));
					} 
				}
			}

		return result;
	} 
	
	
	/**
	 * Works like the no-argument version but on a given position and dice, so moves can be tested
	 * before they are made.
	 */
	List<Integer> checkerAvailableMoves(int sourcePoint, int dice[], int position[]) {
		List<Integer> result = new ArrayList<Integer>();
			
		int[] currentPosition = position.clone();
		
			if (wasDouble(dice)) {
				for (int j = 0; j < dice.length; j++) {
					if (dice[j] > 0) {
						
						if (isAvailableMove(sourcePoint, dice[j], currentPosition)) {
							result.add(1*(j+1)*dice[j]);
						} else {
							return result;
						}
						
						int nextPoint = changeSourcePoint(sourcePoint, dice[j], currentPosition);
						currentPosition = makeMove(sourcePoint, dice[j], currentPosition);
						
						sourcePoint = nextPoint;
					}
				}
				return result;
			} else {
				boolean t1possible = false;
				boolean t2possible = false;
				
				for (int j = 0; j < 2; j++) {
					for (int k = 0; k < position.length; k++) {
						if (isAvailableMove(k, dice[j], position)) {
							if (j == 0) {
								t1possible = true;
							} else {
								t2possible = true;
							}
						}
					}
				}
				
				if (!t1possible) {
					if (isAvailableMove(sourcePoint,  dice[1], position)) {
						result.add(dice[1]);
					}
				} else if (!t2possible) {
					if (isAvailableMove(sourcePoint,  dice[0], position)) {
						result.add(dice[0]);
					}
				} else {
					if (t2possible && t1possible) {
						for (int j = 0; j < 2; j++) {
							
							boolean canMoveTwice = canMoveTwice(position, dice);
							if (isAvailableMove(sourcePoint,  dice[j], position)) {
								int[] currPos = currentPosition.clone();
								int[] freeMove = makeMove(sourcePoint, dice[j], currPos);
								boolean t3 = false;
								for (int k = 0; k < position.length; k++) {
									if (isAvailableMove(k,  dice[1 - j], freeMove)) {
										t3 = true;
									}
								}
								if (t3 || !canMoveTwice) {
									result.add(dice[j]);
								}
							}
						}
					}
				}
				
			}
			
			// если сумма очков наголову
			
			if (result.size() > 0) {
				if (dice[0] + dice[1] != dice[0] && dice[0] + dice[1] != dice[1]) {
					int pos1 = 25;	
					int pos2 = 25;	
					
					if (position[sourcePoint] > 0) {
						pos1 = sourcePoint - dice[1];
						pos2 = sourcePoint - dice[0];
						if (pos1 < 0) {
							pos1 = 0;
						} 
						if (pos2 < 0) {
							pos2 = 0;
						}
						
						if (sourcePoint == 27) {
							pos1 -= 2;
							pos2 -= 2;
						}
					} else {
						pos1 = dice[1] + sourcePoint;
						pos2 = dice[0] + sourcePoint;
						
						// ход из бара - то в массиве дополнительно прибавилось 26. теперь надо вычесть
						if (sourcePoint == 26) {
							pos1 -= 26;
							pos2 -= 26;
						}
						
						if (pos1 > 25) {
							pos1 = 25;	
						} 
						if (pos2 > 25) {
							pos2 = 25;
						}
					}

					int aa[] = isAvailableMove(sourcePoint, dice[1], position) ? makeMove(sourcePoint, dice[1], position.clone()) : null;
					int bb[] = isAvailableMove(sourcePoint, dice[0], position) ? makeMove(sourcePoint, dice[0], position.clone()) : null;
					
					if ((aa != null && isAvailableMove(pos1, dice[0], aa)) 
							|| (bb != null && isAvailableMove(pos2, dice[1], bb))) {
						// добавляем сдмый большой ход! если он доступен
						result.add((dice[0] + dice[1]));
					} 
				}
			}

		return result;
	} 
	
	
	/**
	 * Reports whether some checker can play one die and then any checker can play the other.
	 */
	private boolean canMoveTwice() {
		for (int i = 0; i <= 1; i++) {
			for (int j = 0; j < position.length; j++) {
				if (isAvailableMove(j, dice[i], position)) {
					int[] currPos = makeMove(j, dice[i], null);
					boolean t3 = false;
					for (int k = 0; k < position.length; k++) {
						if (isAvailableMove(k,  dice[1 - i], currPos)) {
							t3 = true;
						}
					}
					if (t3) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private boolean canMoveTwice(int[] position, int[] dice) {
		for (int i = 0; i <= 1; i++) {
			for (int j = 0; j < position.length; j++) {
				if (isAvailableMove(j, dice[i], position)) {
					int[] currPos = makeMove(j, dice[i], position.clone());
					boolean t3 = false;
					for (int k = 0; k < position.length; k++) {
						if (isAvailableMove(k,  dice[1 - i], currPos)) {
							t3 = true;
						}
					}
					if (t3) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/** True when some checker can play one of the dice. */
	public boolean hasMove() {
		for (int die : dice) {
			for (int i = 0; i < position.length; i++) {
				if (isAvailableMove(i, die, position)) {
					return true;
				}
			}
		}
		return false;
	}

	boolean checkOffbarPosition(int sourcePoint, int die, int[] position) {
		// True when the move lands on a single opposing checker, so it would be a hit.
		int targetpos = changeSourcePoint(sourcePoint, die, position);
		if ((position[sourcePoint] > 0 && position[targetpos] == -1) 
		||(position[sourcePoint] < 0 && position[targetpos] == 1)) {
			return true;
		}
		return false;
	} 
	
}
