/*
 * Enums for scroll direction, start page side and binding side; ScrollDirection converts to and
 * from the numeric codes 0–4 described in its comment.
 */
package jp.co.telteno.android.bsreader.mode3.constant;

public final class CommonConstant {
	
	public static enum ScrollDirection {	
		//コード値0:綴じ方向で判断、1:上から下、2:下から上、3:左から右、4:右から左
		
		UP_TO_DOWN,
		DOWN_TO_UP,
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT;
		
		/**
		 * Maps the four directions to codes 1–4. A null argument makes the enum switch throw
		 * NullPointerException, so the -1 result is never returned.
		 */
		public static byte getScrollCode(ScrollDirection direction){
			
			int scrollCode = -1;
			
			switch(direction){
			
			case UP_TO_DOWN:
				
				scrollCode = 1;
				break;
			
			case DOWN_TO_UP :
				
				scrollCode = 2;
				break;
				
			case LEFT_TO_RIGHT:
				
				scrollCode = 3;
				break;
				
			case RIGHT_TO_LEFT:
				
				scrollCode = 4;
				break;
				
			default:
				
				// Do Nothing
			}
			
			return (byte)scrollCode;
		}
		
		/**
		 * Reverses getScrollCode for codes 1–4. Code 0 takes the direction from the binding side:
		 * LEFT gives LEFT_TO_RIGHT and RIGHT gives RIGHT_TO_LEFT. A null side, or any other code,
		 * returns null.
		 */
		public static ScrollDirection get(int scrollCode,BoundDirection direction){
			
			ScrollDirection scrollDirection = null;
			
			switch(scrollCode){
			
			case 1:
				
				scrollDirection = UP_TO_DOWN;
				break;
				
			case 2:
				
				scrollDirection = DOWN_TO_UP;
				break;
				
			case 3:
				
				scrollDirection = LEFT_TO_RIGHT;
				break;
				
			case 4:
				
				scrollDirection = RIGHT_TO_LEFT;
				break;
				
			case 0:
				
				if(direction == BoundDirection.LEFT){
					
					scrollDirection = LEFT_TO_RIGHT;
				} else if(direction == BoundDirection.RIGHT){
					
					scrollDirection = RIGHT_TO_LEFT;
				}
			}
			
			return scrollDirection;
		}
	};
	
	/** 開始ページの場所  */
	public static enum StartPagePosition{
		
		LEFT,
		RIGHT;
	};
	
	public static enum BoundDirection {
		
		LEFT,
		RIGHT;
	};
	
 
}
