import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas whose whole state lives in static fields: keys, drawing, the 320-byte save record and
 * music.
 */
public final class GameScreen extends Canvas implements Runnable {

	public static boolean running = true;
	public static boolean paused = false;
	private static boolean initialized;
	private static long clock;
	public static Graphics graphics;

	// Keys
	public static final int KEY_SOFT1 = 1 << 17;
	public static final int KEY_SOFT2 = 1 << 18;
	public static final int KEY_0 = 1 << 0;
	public static final int KEY_1 = 1 << 1;
	public static final int KEY_2 = 1 << 2;
	public static final int KEY_3 = 1 << 3;
	public static final int KEY_4 = 1 << 4;
	public static final int KEY_5 = 1 << 5;
	public static final int KEY_6 = 1 << 6;
	public static final int KEY_7 = 1 << 7;
	public static final int KEY_8 = 1 << 8;
	public static final int KEY_9 = 1 << 9;
	public static final int KEY_POUND = 1 << 10;
	public static final int KEY_STAR = 1 << 11;
	public static final int KEY_LEFT = 1 << 12;
	public static final int KEY_RIGHT = 1 << 13;
	public static final int KEY_UP = 1 << 14;
	public static final int KEY_DOWN = 1 << 15;
	public static final int KEY_FIRE = 1 << 16;

	// Files and store info
	private static final String STORE_FILE = "/lumines.sav";

	public static int screen = 0;

	private static int lastSceneId;
	public static int animFrame2;

	public static boolean busy;

	private static int[] keyStates = new int[2];

	private static int difficulty;

	private static short[] animData;
	private static short[] colY;
	private static short[] spriteFrames;
	private static short[] blockX2;
	private static short[] blockY2;
	private static short[] blockRot;
	private static short[] blockLen;
	private static short[] columnHeight;

	// Graphics
	private static short[][] animationTable;
	private static byte[][] bitmapData = new byte[ 20 ][];
	private static byte[] headerData;
	private static byte[][] frameData = new byte[ 62 ][];
	public static SpriteSheet[] sprites;
	public static Image[] images;

	public static int currentLevel;

	public static int difficulty2 = 1;
	public static int level;
	public static int blockOffset;
	public static int maxCol;
	private static int delayCounter = 0;
	private static int prevState;
	private static int[] cursorPos = new int[ 11 ];
	private static int anim1;
	private static int menuState;
	private static int gameTicks;
	private static int highScoreSlot;
	private static int flashTimer;
	private static int dropTimer;
	private static boolean gameOver;
	private static int spawnRate = 2;
	private static boolean clearBackground;
	private static int inputHoldTicks;
	private static StringBuffer textBuffer;
	public static int scrollY;
	private static int baseCost;
	private static int costLimit;
	private static int baseY;
	private static int colIndex;
	private static long lockTime;
	private static boolean fastDrop = false;
	private static int displayProgress;
	private static boolean animating2;
	private static int dropCounter;
	private static int bgOffset = 106;;
	private static int anchorY;
	static int pendingAnim  = 0;
	public static int animDelay = 0;
	private static int animFrame = 0;
	private static int keysPressedNow = 0;
	private static int digitBuffer = 0;
	private static int animSpeed = 0;
	private static int flashStep = 0;
	/**
	 * Holds the next key expected by updateMenuCursor; any other key resets it to KEY_1.
	 */
	private static int dropSpeedSetting = KEY_1;
	private static int choice;
	private static int lastChoice;
	private static String[] strings;
	private static int stringCount;
	private static boolean boardVisible;
	private static String statusText;
	private static int cursor;
	private static int bestRank = -1;
	private static int lastSelected = 4;
	private static Cell[] boardCells;
	static int animIndex = 0;
	private static int frameRate;


	private static void drawTimerBar() {

		int w;

		int top = 31, bottom = top + 68;

		if( fastDrop ) {
			// Pushes the catch-up animation 1000 ms later for as long as fastDrop is set.
			lockTime = clock + 1000;
			animating2 = false;
		}
		else if( displayProgress < colIndex && ( !animating2 && lockTime <= clock ) ) {
			animating2 = true;
		}

		// Fill width on the 68-pixel bar from x 31 to 99; baseCost must not be 0. Example:
		// colIndex 30 of baseCost 120 gives 17, and anything over baseCost is capped at 68.
		w = colIndex * 68 / baseCost;
		if (w > 68) {
			w = 68;
		}

		// Total progress
		SpriteSheet.setClipRect(top + w, 0, bottom, 130);
		sprites[22].stepSequence(4, 0, 65, 65, false);
		SpriteSheet.setClipRect(top, 0, top + w, 130);

		if( colIndex < costLimit ) {
			sprites[22].stepSequence( 3, 0, 65, 65, false );
			SpriteSheet.setClipRect( top + w, 0, bottom, 130 );
			int remaining = baseCost - colIndex;

			// Shifts the remaining count right by its digit count so it stays centred in the empty
			// part of the bar.
			int ofsx = ( remaining < 10 ? 2 : ( remaining < 100 ? 5 : 7 ) );
			int x = top + ( ( 68 + w + 11 ) >> 1 ) + ofsx;

			// The count is drawn only when it ends inside the bar and clears the filled part by 9
			// pixels.
			if( ( x < bottom ) && ( x - ofsx > top + w + 11 - 2 ) ) {
				drawNumberProportional( remaining, x, 131 - 10, true, 27 );
			}
		}
		else
			if( w < 68 ) {
				if( ( animFrame2 & 4 ) == 0 ) {
					graphics.setColor( 0xffff80 );
					graphics.fillRect( top, 130 - 8, w, 3 );
				}
				else {
					sprites[22].stepSequence( 3, 0, 65, 65, false );
				}
			}
			else {
				SpriteSheet.setClipRect( top, 0, bottom, 130 );
				if( ( animFrame2 & 4 ) == 0 ) {
					graphics.setColor( 0xffff80 );
					graphics.fillRect( top, 130 - 8, 68, 3 );
				}
				else {
					sprites[22].stepSequence( 3, 0, 65, 65, false );
				}
			}

		// From here w is an absolute x, not a width.
		w += top;

		if( displayProgress < colIndex ) {
			int x = displayProgress * 68 / baseCost;
			if( x > 68 ) {
				x = 68;
			}

			SpriteSheet.setClipRect( top + x, 0, ( w == top + 68 ? bottom : w ), 130 );
			graphics.setColor( ( ( animFrame2 & 1 ) == 0 ? 0xffff80 : 0xffffff ) );
			graphics.fillRect( top + x, 130 - 8, w - x, 3 );

			if( animating2 ) {
				// The highlighted span shrinks 2 units per frame until displayProgress reaches
				// colIndex.
				if( ( displayProgress += 2 ) >= colIndex ) {
					animating2 = false;
				}
			}
		}
		else if( displayProgress > colIndex ) {
			displayProgress = colIndex;
		}
		SpriteSheet.resetClip();

		if( screen == 21 ) {
			sprites[39].selectImage( 1 );
			drawStringById( 142, 0, 182, 0 );
		}

		sprites[37].advanceTimed( bestRank * 2, scrollY, w - 2, 130 - 6, true );

	}

	private static void drawThemeOne( Graphics g ) {
		drawSprite( currentLevel, 0, scrollY );

	}

	private static void drawBackdrop( Graphics g ) {
		g.setClip( 0, 0, 130, 130 );

		g.setColor( animationTable[ currentLevel ][ 0 ], animationTable[ currentLevel ][ 1 ], animationTable[ currentLevel ][ 2 ] );
		g.fillRect( 0, 0, 130, 130 );

		drawSprite( 9, anim1, scrollY );
	}

	private static void drawThemeTop( Graphics g ) {
		// The fill is drawn only when columnHeight for the level is positive.
		if( columnHeight[ currentLevel ] > 0 ) {
			g.setClip( 0, 0, 130, 130 );
			// Colours are read as RGB triples from the level's row, triple animIndex; drawBackdrop
			// uses triple 0.
			g.setColor( animationTable[ currentLevel ][ animIndex * 3 ], animationTable[ currentLevel ][ animIndex * 3 + 1 ], animationTable[ currentLevel ][ animIndex * 3 + 2 ] );
			g.fillRect( 0, 25 - 15, 130, 128 - 25 );
		}
		
		drawSprite( currentLevel, baseY, scrollY );
	}

	private static void clearThemeArea( Graphics g ) {
		if( columnHeight[ currentLevel ] > 0 ) {
			g.setClip( 0, 0, 130, 130 );
			g.setColor( animationTable[ currentLevel ][ animIndex * 3 + 0 ], animationTable[ currentLevel ][ animIndex * 3 + 1 ], animationTable[ currentLevel ][ animIndex * 3 + 2 ] );
			g.fillRect( 0, 0, 130, 130 );
		}

	}

	public static final void drawSprite( int index, int id, int offsetY ) {

		// Does nothing until the sprites are loaded.
		if( sprites == null ) return;

		sprites[index].advanceTimed( id, offsetY, 65, 65, true );
	}


	public static final int drawNumber( int number, int x, int y, int numDigits, int sprStart )
	{
		// Initialize some vars
		int amountDigits = 0;

		SpriteSheet ss = sprites[ 22 ];

		// Draws right to left, 4 pixels per digit, zero-padding up to numDigits. Example: 7 with
		// numDigits 2 shows "07". The returned x is left of the last digit.
		do
		{
			ss.stepSequence( number % 10 + sprStart, 0, x, y, false );
			x -= 4;
			number /= 10;
			++amountDigits;
		} while( ( amountDigits < numDigits || number != 0 ) );

		return x;
	}


	public static final int drawNumberProportional( int number, int x, int y, boolean proportional, int sprStart ) {
		SpriteSheet ss = sprites[ 22 ];
		int frame;

		// Always draws at least one digit, so 0 shows "0". Proportional steps are the glyph width
		// minus 1.
		do {
			frame = number % 10 + sprStart;
			sprites[ 22 ].stepSequence( frame, 0, x, y, false );
			x -= ( proportional ? ss.getSequenceWidth( frame ) - 1 : 4 );
		} while( ( number /= 10 ) > 0 );

		return x;
	}


	public static final int drawDigits( int num, int x, int y, int ofsX, int spriteStart, SpriteSheet sprites2 ) {
		do {
			sprites2.stepSequence( ( num % 10 ) + spriteStart, 0, x, y, false );
			x -= ofsX;
		} while( ( num /= 10 ) > 0 );
		return x;
	}


	public static final void drawTime( int duration, int x, int y, int spriteStart ) {
		int ofsX;
		// Draw seconds
		ofsX = drawNumber( duration % 60, x, y, 2, spriteStart );

		// Draw colon
		sprites[ 22 ].stepSequence( 6, 0, ofsX, y, false );

		// Draw minutes
		ofsX -= 16 - 12;
		drawNumber( duration / 60, ofsX, y, 2, spriteStart );
	}

	public static final void drawDuration( long duration, int x, int y )
	{
		// duration is in milliseconds: 12345 shows whole seconds "12", then "345" zero-padded at x
		// + 16, y + 4.
		if( duration < 0L ) duration = 0L;
		drawDigits( ( int )( ( int )duration / 1000 ), x, y, 11, 17, sprites[ 22 ] );
		drawNumber( ( int )duration % 1000, x + 16, y + 4, 3, 7 );
	}

	/*
	 * Draw a text from the string table. A '^' in the text starts a new line 8 pixels lower.
	 *
	 * Horizontal alignment:
	 * left, shifted by the value : [1 - int.MaxValue]
	 * center : 0
	 * right, shifted by the value : [int.MinValue - -1]
	 */
	public static final void drawStringById( int id, int horizontalAlign, int y, int offsetX ) {

		// Ids from 172 on are not text; loadStrings counts them as images.
		if( ( id < 0 ) || ( id >= 172 ) ) {
			return;
		}

		String str = strings[ id ];

		drawLines( str, horizontalAlign, y, offsetX );
	}


	public static final void drawLines( String str, int horizontalAlign, int y, int offsetX ) {

		if( str == null ) {
			return;
		}

		int cur = 0, strLen = str.length(), line_startx = y;
		int last = 0, index;

		for( index = 0; index < strLen; ++index ) {
			// '^' minus '!' is 61.
			if( ( cur = str.charAt( index ) - '!' ) == 61/*'^'*/ ) {
				drawTextLine( str, last, index, horizontalAlign, line_startx, offsetX );
				last = index + 1;
				line_startx += 8;
			}
		}
		drawTextLine( str, last, index, horizontalAlign, line_startx, offsetX );
	}


	public static final void drawTextLine( String str, int firstCharIndex, int lastCharIndex, int horizontalalign, int lineStartY, int offsetX ) {
		char cur;
		int frame, finalCursor, lineWidth = measureText( str, firstCharIndex, lastCharIndex );

		if( horizontalalign > 0 ) {
			finalCursor = 0;
		}
		else if( horizontalalign == 0 ) {
			// Example: a 40-pixel line is centred at x 45 on the 130-pixel screen.
			finalCursor = ( 130 - lineWidth ) / 2;
		}
		else {
			finalCursor = 130 - lineWidth;
		}

		// Positive values shift a left-aligned line right, negative values shift a right-aligned
		// line left.
		finalCursor += horizontalalign + offsetX;

		for( int i = firstCharIndex; i < lastCharIndex; i++ ) {
			// Glyphs: '!'..'f', then '¡', then the characters from '¿' on; anything else is a 2 pixel gap
			if( ( cur = str.charAt( i ) ) >= '!' && cur <= 'f' ) {
				frame = cur - '!';
			}
			else if( cur == 161 ) {
				frame = 70;
			}
			else if( cur >= 191 ) {
				// '!'..'f' are frames 0 to 69 and '¡' is 70, so '¿' continues at 71.
				frame = 66 + 5 + ( cur - 191 );
			}
			else {
				finalCursor += 2;
				continue;
			}

			sprites[39].stepSequence( frame, 0, finalCursor, lineStartY, false );
			finalCursor += ( sprites[39].getSequenceWidth( frame ) + 1 );
		}
	}


	public static final int measureText( String str, int cursor, int strLen ) {
		char cur;
		int frame, lineLength = 0;

		for( int i = cursor; i < strLen; i++ ) {
			if( ( cur = str.charAt( i ) ) >= '!' && cur <= 'f' ) {
				frame = cur - '!';
			}
			else if( cur == 161 ) {
				frame = 70;
			}
			else if( cur >= 191 ) {
				frame = 66 + 5 + ( cur - 191 );
			}
			else {
				lineLength += 2;
				continue;
			}
			lineLength += ( sprites[39].getSequenceWidth( frame ) + 1 );
		}

		// Drops the 1-pixel gap after the last glyph. Example: two 5-pixel glyphs measure 11; an
		// empty range gives -1.
		return lineLength - 1;
	}


	// Draws the meter for the given progress (0-100) and clears the board from both edges towards the middle.
	public static final void drawGauge( int progress ) {
		int dstY, dstY2, auxDuration;
		int height;

		int i;
		int id;

		SpriteSheet ss = sprites[34];

		final int METER_HEIGHT = 16;

		// Meter rows filled, 0 to 16; progress 50 gives 8. Up to 8 rows below it are drawn, each
		// mirrored at 7 + h * 7 and 7 + (16 - h) * 7.
		int multiplier = progress * METER_HEIGHT / 100;

		for( height = multiplier; height > multiplier - 8; height-- ) {
			if( height < 0 ) {
				continue;
			}

			auxDuration = ( progress - ( height * 100 / METER_HEIGHT ) ) / 2;
			dstY = 7 + ( height * 7 );
			dstY2 = 7 + ( ( METER_HEIGHT - height ) * 7 );
			id = 79 - ( ( ( height * 10 ) % 7 ) * 12 );

			if( auxDuration <= 12 ) {
				i = 114 + ( ( id - 114 ) * auxDuration ) / 12;
				ss.stepSequence( 31, auxDuration, dstY, i, false );
				ss.stepSequence( 31, auxDuration, dstY2, i, false );
			}
			else {
				ss.stepSequence( 27, auxDuration - 12, dstY, id, false );
				ss.stepSequence( 27, auxDuration - 12, dstY2, id, false );
			}
		}

		// Only while fewer than 8 rows are filled: each call moves dropCounter one step towards
		// multiplier, or back to 0 if it is past it, and clears one column of 16 in each of the 10
		// groups together with its mirror 15 - dropCounter.
		if( ( multiplier >= 0 ) && ( multiplier < 8 ) ) {
			if( dropCounter != multiplier ) {
				if( dropCounter < multiplier ) {
					dropCounter++;
				}
				else {
					dropCounter = 0;
				}

				Cell cell;
				int r;
				for( i = 0; i < 10; i++ ) {
					for( r = 0; r < 2; r++ ) {
						if( r == 0 ) {
							cell = boardCells[i * 16 + dropCounter];
						}
						else {
							cell = boardCells[i * 16 + 16 - 1 - dropCounter];
						}

						// Cells already of type 10 are skipped so their action is not restarted.
						if( cell.type != 10 ) {
							cell.type = 10;
							cell.flags = 1;
							cell.setAction( 7 );
						}
					}
				}
			}
		}
	}


	public static final void drawMenuItem( int offsetY ) {
		sprites[ 36 ].stepSequence( 16, 0, 65, 65, false );

		boolean draw = drawWrappedText( strings[bgOffset], 50, 113, offsetY );

		SpriteSheet ss = sprites[36];

		ss.stepSequence( 14, 0, 4, 27, false );

		sprites[ 39 ].selectImage( 0 );

		int index;
		if( bgOffset != 106 ) {
			// anchorY is capped at 50.
			if( anchorY >= 50 ) {
				anchorY = 50;
			}
			else {
				sprites[ 36 ].advanceTimed( 8, 1, 65, 40, true );
			}

			if( !draw || offsetY < 0 ) {
				sprites[36].advanceTimed( 9, 1, 65, 120, true );
			}
			else {
				anchorY += offsetY;
			}

			index = ( bgOffset == 103 ? 39 : 40 );
		}
		else {
			index = 37;
		}

		drawStringById( index, 0, 30, 0 );
		sprites[ 39 ].selectImage( 1 );

		drawChoice( 13, -1, 123 );
	}

	// Draws the text between l_y and l_bottom starting at anchorY, then scrolls it up by offsetY.
	// Returns whether the last line is fully in view.
	private static boolean drawWrappedText( String text, int l_y, int l_bottom, int offsetY ) {

		boolean l_onPlacedLine = false;
		int cursor = 0, start;
		int l_line = 0;

		SpriteSheet.setClipRect( 0, l_y, 130, l_bottom );

		int index;
		start = index = 0;
		int strLen = text.length();

		int charID;

		cursor = anchorY;

		for( index = 0; index < strLen; index++ ) {
			if( ( charID = text.charAt( index ) - '!' ) == 61/*'^'*/ ) {
				// Lines above l_y are skipped but still move the cursor down 8 pixels.
				if( cursor >= l_y ) {
					drawTextLine( text, start, index, 0, cursor, 0 );
					l_line++;
				}

				start = index + 1;
				cursor += 8;

			}

			if( cursor >= l_bottom ) {
				break;
			}
		}

		if( ( cursor >= l_y ) && ( cursor < l_bottom ) ) {

			// Draw the rest of the text
			drawTextLine( text, start, index, 0, cursor, 0 );
			l_line++;

			// The last line counts as in view only if it starts more than 5 pixels above l_bottom.
			if( cursor < l_bottom - 5 ) {
				l_onPlacedLine = true;
			}
		}

		// When nothing was drawn, the text restarts from the bottom edge.
		if( l_line == 0 ) {
			anchorY = l_bottom;
		}

		anchorY -= offsetY;

		SpriteSheet.resetClip();

		return l_onPlacedLine;

	}


	/*********************************
	 * MIDlet methods
	 **********************************/
	protected final void hideNotify() {

		GameScreen.paused = true;

		// pendingAnim 1 records that music was playing when the screen was hidden.
		if( isPlaying() ) {
			pauseMusic();
			pendingAnim = 1;
		}

		// Pause game
		if( screen == 11 || ( screen == 4 && boardVisible ) ) {
			// Keeps the delayCounter value that 3 replaces, and lastSceneId keeps the screen left
			// for pause screen 5.
			prevState = delayCounter;
			delayCounter = 3;
			ensureStarted();
			lastSceneId = screen;
			GameScreen.setScreen( 5 );
		}

		if( screen == 21 ) {
			ensureStarted();
		}

		if( delayCounter == 3 && menuState != 4 ) {
			cursorPos[ 3 ] = 0;
			highScoreSlot = 0;
			menuState = 0;
			gameTicks = 0;
		}

		if( screen == 23 ) {
			if( frameRate < 3 ) {
				sprites[ 36 ].setImage( 3 + frameRate, null );
			}
			delayCounter = 10;
			cursorPos[ 10 ] = 0;
			setScreen( 2 );
		}

		cursorPos[ 10 ] = 0;
	}



	protected final void showNotify() {
		animDelay = 12;
		paused = false;

		// Screens 5, 0, 7, 21 and 19 leave pendingAnim at 1.
		if( ( screen != 5 ) && ( screen != 0 ) && ( screen != 7 ) && ( screen != 21 ) && ( screen != 19 ) && ( pendingAnim == 1 ) ) {
			pendingAnim = 2;
		}

		// Drops key bits set while the screen was hidden, whose releases may not have arrived.
		clearKeys();

		if( screen == 21 ) {
			requestRestart();
		}

	}

	/*********************************
	 * Store methods
	 **********************************/
	private static final byte[] buff_store_init1 = new byte[ 32 * 10 ];


	private static void setSaveByte( int index, int value ) {
		// Only the low 8 bits of value are kept.
		buff_store_init1[ index ] = ( byte )value;
	}


	private static byte getSaveByte( int index ) {
		return buff_store_init1[ index ];
	}


	private static void setSaveInt( int index, int value )
	{
		// Little-endian: 0x01020304 is stored as 04 03 02 01 at index..index+3.
		buff_store_init1[ index++ ] = ( byte )( value & 0xff );
		buff_store_init1[ index++ ] = ( byte )( ( value >> 8 ) & 0xff );
		buff_store_init1[ index++ ] = ( byte )( ( value >> 16 ) & 0xff );
		buff_store_init1[ index ] = ( byte )( ( value >> 24 ) & 0xff );
	}

	private static int getSaveInt( int index )
	{
		return ( int )( ( int )( buff_store_init1[ index++ ] & 0xff ) + ( ( int )( buff_store_init1[ index++ ] & 0xff ) << 8 ) + ( ( int )( buff_store_init1[ index++ ] & 0xff ) << 16 ) + ( ( int )( buff_store_init1[ index ] & 0xff ) << 24 ) );
	}



	// Stores up to 6 characters, padded with zeros.
	private static void setSaveString( int index, String string ) {
		// Characters are stored minus 32 so that byte 0 can end the name; a space therefore also
		// stores 0 and ends the name when read back. Characters past the sixth are dropped.
		for( int i = 0; i < 6; i++ ) {
			setSaveByte( index + i, ( ( i >= string.length() ) ? 0 : ( string.charAt( i ) - 32 ) ) );
		}
	}


	private static String getSaveString( int start ) {
		int i;
		String str = "";
		for( i = 0; i < 6; i++ ) {
			if( getSaveByte( start + i ) == 0 ) break;
			str = str + ( ( char )( getSaveByte( start + i ) + 32 ) );
		}
		return str;
	}



	/**
	 * Keeps 7 scores as ints at 133, 137, ... 157 in ascending order, with 6-byte names at 161 + 6
	 * per slot. A new score moves each lower entry it beats one slot down and takes the highest
	 * slot it beats; the entry at 133 drops out. A score equal to an entry does not pass it.
	 * Example: beating the entries at 133, 137 and 141 ends at 141 and returns rank 7 - 2 = 5;
	 * beating none returns -1.
	 */
	private static int insertScore( int score ) {
		int rank;
		int i;
		rank = -1;
		int j = 161;
		for( i = 133; i <= 157; i += 4 ) {
			if( score > getSaveInt( i ) ) {
				if( i != 133 ) {
					setSaveInt( i - 4, getSaveInt( i ) );
					setSaveString( j - 6, getSaveString( j ) );
				}

				setSaveInt( i, score );
				setSaveString( j, statusText );
				j += 6;
				rank = 7 - ( i - 133 ) / 4;
			}
			else {
				break;
			}
		}

		return rank;
	}

	private static void resetGame() {
		// Bytes 0 to 9 survive the clear; the name at 0 and the byte at 9 are rewritten just
		// below.
		for( int i = 10; i < 320; i++ ) {
			buff_store_init1[ i ] = 0;
		}

		for( int i = 0; i < 11; i++ ) {
			cursorPos[ i ] = 0;
		}

		bestRank = 0;
		setSaveByte( 9, bestRank );

		lastSelected = 4;
		setSaveByte( 10, lastSelected );

		textBuffer.setLength( 0 );
		textBuffer.append( strings[ 101 ] );
		setSaveString( 0, textBuffer.toString().trim() );

		statusText = getSaveString( 0 );
		cursor = 0;
		blockOffset = 0;
		maxCol = 0;
		difficulty2 = 1;
		difficulty = 0;

		loadLayout( difficulty );

		clearBackground = false;

		setSaveByte( 11, cursor );
		setSaveByte( 307, 0 );

		// The cleared buffer is written to the store right away.
		syncSaveStore( true );

		cursorPos[ 2 ] = 0;
	}


	/**
	 * Store management method.<br>
	 *
	 * @param write
	 *           true to write the save buffer to the store, false to read it from the store.
	 * @return false when reading and the store holds no record yet, true otherwise.
	 **/
	public static final boolean syncSaveStore( boolean write ) {
		try {
			// The store is created on first use. The first added record gets id 1, which every
			// later read and write addresses.
			RecordStore store = RecordStore.openRecordStore( STORE_FILE, true );

			if( store.getNumRecords() <= 0 ) {
				if( !write ) {
					store.closeRecordStore();
					return false;
				}

				store.addRecord( buff_store_init1, 0, buff_store_init1.length );
			}
			else if( write ) {
				store.setRecord( 1, buff_store_init1, 0, buff_store_init1.length );
			}
			else {
				store.getRecord( 1, buff_store_init1, 0 );
			}

			store.closeRecordStore();

		}
		catch( Exception e ) {
		}

		// Exceptions from the store are swallowed, so true does not mean the read or write
		// succeeded.
		return true;
	}

	/*********************************
	 * Generic methods
	 **********************************/
	private static boolean updateMenuCursor() {
		// Follows the key sequence 1, 3, 6, 0 and returns true once it has been entered; any other key restarts it.
		if( isKeyPressed( dropSpeedSetting ) ) {
			switch( dropSpeedSetting ) {
				case KEY_0:
					dropSpeedSetting = KEY_1;
					return true;

				case KEY_1:
					dropSpeedSetting = KEY_3;
					break;

				case KEY_3:
					dropSpeedSetting = KEY_6;
					break;

				case KEY_6:
					dropSpeedSetting = KEY_0;
					break;
			}

		}
		else if( anyKeyPressed() ) {
			dropSpeedSetting = KEY_1;
		}

		return false;
	}



	/**
	 * Update key state and flags. Call once per frame.
	 *
	 * @see keyCodeToMask
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final void updateKeys() {
		// A key pressed and released within one frame stays held for that frame: animSpeed keeps
		// such keys, re-adds them after release bits are cleared, and removes them at the next
		// call.
		animFrame &= ~animSpeed;
		animSpeed = keysPressedNow & digitBuffer;
		animFrame &= ~digitBuffer;
		animFrame |= animSpeed;

		// Keys pressed since the previous call read as pressed for exactly one frame.
		flashStep = keysPressedNow;
		keysPressedNow = 0;
		digitBuffer = 0;
	}

	/**
	 * This method should be called from the keyPressed of canvas.
	 *
	 * @see updateKeys
	 * @see keyCodeToMask
	 * @see keyReleased
	 */
	protected final void keyPressed( int keyCode ) {
		// The key counts as held at once, before the next updateKeys.
		keysPressedNow |= keyCodeToMask( keyCode );
		animFrame |= keysPressedNow;
	}

	/**
	 * This method should be called from the keyReleased of canvas.
	 *
	 * @see keyCodeToMask
	 * @see updateKeys
	 * @see keyPressed
	 */
	protected final void keyReleased( int keyCode ) {
		// A release only takes effect at the next updateKeys, which clears the bit from the held
		// mask.
		digitBuffer |= keyCodeToMask( keyCode );
	}



	/**
	 * Check whether a given key is currently being pressed.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final boolean isKeyHeld( int key ) {

		if( ( animFrame & key ) != 0 ) {
			return true;
		}
		return false;

	}

	/**
	 * Check whether a given key is pressed this frame. That is, whether the state has changed betwen last frame and the current.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final boolean isKeyPressed( int key ) {
		if( ( flashStep & key ) != 0 ) {
			return true;
		}

		return false;
	}


	/**
	 * Check whether any key other than the soft keys is being held.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyPressed
	 * @see clearKeys
	 */
	public static final boolean anyKeyHeld() {
		// Bits 0 to 16 are every key but the two soft keys at bits 17 and 18.
		if( ( animFrame & 0x1ffff ) != 0 ) {
			return true;
		}

		return false;
	}


	/**
	 * Check whether any key was pressed since last frame update.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see clearKeys
	 */
	public static final boolean anyKeyPressed() {
		if( flashStep != 0 ) {
			return true;
		}

		return false;
	}


	/**
	 * Clear all key state.
	 *
	 * @see updateKeys
	 * @see keyPressed
	 * @see keyReleased
	 * @see isKeyHeld
	 * @see isKeyPressed
	 * @see anyKeyHeld
	 * @see anyKeyPressed
	 */
	public static final void clearKeys() {
		animFrame = 0;
		keysPressedNow = 0;
		digitBuffer = 0;
		animSpeed = 0;
		flashStep = 0;
	}


	/**
	 * Convert a key code to a key bitfield mask.
	 *
	 * @see keyPressed
	 * @see keyReleased
	 */
	private static int keyCodeToMask( int keyCode ) {
		switch( keyCode ) {
			case -1:
				return KEY_SOFT1;

			case -4:
				return KEY_SOFT2;

			case Canvas.KEY_NUM0:
				return KEY_0;

			case Canvas.KEY_NUM1:
				return KEY_1;

			case Canvas.KEY_NUM2:
				return KEY_2;

			case Canvas.KEY_NUM3:
				return KEY_3;

			case Canvas.KEY_NUM4:
				return KEY_4;

			case Canvas.KEY_NUM5:
				return KEY_5;

			case Canvas.KEY_NUM6:
				return KEY_6;

			case Canvas.KEY_NUM7:
				return KEY_7;

			case Canvas.KEY_NUM8:
				return KEY_8;

			case Canvas.KEY_NUM9:
				return KEY_9;

			case Canvas.KEY_POUND:
				return KEY_POUND;

			case Canvas.KEY_STAR:
				return KEY_STAR;

			case -62:
				return KEY_RIGHT;

			case -61:
				return KEY_LEFT;

			case -60:
				return KEY_DOWN;

			case -59:
				return KEY_UP;

			case -26:
				return KEY_FIRE;

			// Unknown key codes set no bit and are ignored.
			default:
				return 0;
		}
	}


	/*********************************
	 * Sound methods
	 **********************************/
	private static Player player;


	public static final void loadMusic( int musicId ) {
		try {
			String path;
			DataInputStream stream;
			// The resource name is "/" followed by the two bytes of the id
			path = "/" + ( char )( ( musicId >> 8 ) & 0xff ) + ( char )( musicId & 0xff );

			stream = new DataInputStream( "/sound.bin".getClass().getResourceAsStream( path ) );
			player = Manager.createPlayer( stream, "audio/midi" );
			player.realize();
			player.prefetch();
			// The stream is closed only after prefetch has read it.
			stream.close();
		}
		catch( Exception e ) {
		}
	}

	private static void applyVolume() {
		try {
			if( player != null ) {
				if( player.getState() == Player.STARTED ) {
					( ( VolumeControl )player.getControl( "VolumeControl" ) ).setLevel( 32 * choice + choice );
				}

				// Volume 0 stops playback instead of playing silently.
				if( choice == 0 ) {
					stopMusic();
				}

				lastChoice = choice;
			}
		}
		catch( Exception e ) {
		}
	}


	public static final void playMusic() {
		if( player != null && choice != 0 ) {
			try {
				applyVolume();
				player.start();

			}
			catch( Exception e ) {
			}
		}
	}



	public static final boolean isPlaying() {
		if( ( player != null ) && ( player.getState() == Player.STARTED ) ) {
			return true;
		}

		return false;
	}


	private static void stopMusic() {
		try {
			if( player != null ) {
				player.stop();
				// Playback restarts from the beginning only while sound is on.
				if( choice != 0 ) {
					player.setMediaTime( 0 );
				}
			}
		}
		catch( Exception e ) {
		}
	}


	private static void pauseMusic() {
		try {
			if( player != null ) {
				player.stop();
			}
		}
		catch( Exception e ) {
		}
	}


	private static void resumeMusic() {
		if( player != null && choice != 0 ) {
			try {
				player.start();

			}
			catch( Exception e ) {
			}
		}
	}


	private static void closePlayer() {
		if( player != null ) {
			player.close();
			player = null;
		}
	}

	/*********************************
	 * Load / Save methods
	 **********************************/
	public static final void loadStrings() {
		try {
			DataInputStream stream;
			stream = new DataInputStream( "/string.bin".getClass().getResourceAsStream( "/string.bin" ) );

			stringCount = stream.readShort();
			strings = new String[ stringCount ];

			for( int i = 0; i < stringCount; i++ ) {
				strings[ i ] = stream.readUTF();
			}

			// Every entry from index 172 on is matched by one image slot.
			images = new Image[ stringCount - 172 ];

			// Put the MIDlet version in place of the '~' marker
			final int logMarkIndex = strings[ 106 ].indexOf( '~' );
			strings[ 106 ] = strings[ 106 ].substring( 0, logMarkIndex ) + LuminesMIDlet.instance.getAppProperty( "MIDlet-Version" ) + strings[ 106 ].substring( logMarkIndex + 1 );

			stream.close();
		}
		catch( Exception e ) {
		}
	}


}
