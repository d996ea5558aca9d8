/*
 * Runs a falling-pair match-three game on a MIDP canvas. All game state lives in static fields
 * that the methods share. run() loads texts, saved settings and images, shows the title, builds an
 * off-screen buffer with side panels, then repaints about every 80 ms while exitRequested is
 * false. The first renderFrame call only sizes the layout through initLayout. Each playing frame,
 * updateGame applies key flags from handleKey, lands bricks into board, finds lines of three or
 * more via settleBoard and removeConnected, flashes and scores them, and lets hanging runs fall
 * via dropColumnBlocks before the next pair spawns.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BrickGame extends CanvasScreen implements Runnable {
	// floating score popup
	public static String popupText;
	/**
	 * Popup position in board pixels. popupDx and popupDy are added to it each frame while the
	 * popup is shown.
	 */
	public static int popupX;
	public static int popupY;
	public static int popupDx;
	public static int popupDy;
	/**
	 * Frames left to show the popup. It is set to 24 and decremented on every playing frame, and
	 * the text is drawn while the decremented value is still positive.
	 */
	public static int popupTimer;
	public static int popupColor;
	/**
	 * Number of spark particles, set to 40 in run. Every clear respawns all of them from the
	 * middle recorded cell.
	 */
	public static int particleCount;
	/**
	 * Particle positions and velocities are fixed point with 8 fractional bits, so shifting right
	 * by 8 gives pixels.
	 */
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleDx;
	public static int[] particleDy;
	/**
	 * Grey level of each particle. It starts between 129 and 255, drops by 8 each frame, and a
	 * particle is drawn only while its shade is above 16.
	 */
	public static int[] particleShade;
	/**
	 * Width of the left side image. After setup the buffer's graphics are translated by this
	 * amount, so buffer board coordinates start at column 0.
	 */
	public static int leftWidth;
	/**
	 * Extra space below the board chosen by initLayout, later replaced by the height of the bottom
	 * image in run.
	 */
	public static int bottomHeight;
	/**
	 * Top of the score digits, the level digit and the next-pair preview, in canvas pixels. On
	 * canvases 70 pixels high or less, speedY is placed below the screen, so the level digit is
	 * not visible.
	 */
	public static int scoreY;
	public static int speedY;
	public static int nextY;
	/**
	 * Horizontal centre of the side panel to the right of the board, used to centre the digits and
	 * the preview pair.
	 */
	public static int scoreX;
	public static int sideX;
	/**
	 * Counts painted frames. Its lowest bit makes the popup blink between white and popupColor.
	 */
	public static int frameCounter;
	/**
	 * Slot taken by the latest high score. It equals highScoreCount when no slot was taken, and
	 * this choice picks the menu shown after game over.
	 */
	public static int rankIndex = 5;
	/**
	 * Game-over animation counter. Values 18 down to 1 draw the diagonal wipe, then it jumps to 20
	 * and drives the fade of the game-over image.
	 */
	public static int animStep;
	public static int score;
	public static int level;
	/**
	 * Total cleared cells. level is recomputed as bricksCleared / 50 + 1, so 120 cleared cells
	 * give level 3.
	 */
	public static int bricksCleared;
	/**
	 * Settle passes since the current pair spawned. It multiplies the score of each clear, so a
	 * line made by bricks falling after a first clear scores double.
	 */
	public static int chainCount;
	/// Screen state: 0 - title, 1 - playing, 2 - game over
	public static int state = -1;
	/**
	 * Number of entries recorded in the clear-cell arrays for the current clear. It also feeds the
	 * score and popup formulas.
	 */
	public static int clearCount = 0;
	/**
	 * Frames left in the flash of cleared cells, set to 16 when any line is found. While it is
	 * positive, updateGame does nothing else.
	 */
	public static int clearTimer = 0;
	/**
	 * Types of the preview pair. They always differ, because nextRight is drawn again until it
	 * differs from nextLeft.
	 */
	public static int nextLeft;
	public static int nextRight;
	/**
	 * Popup text colours, indexed by the type of the first recorded cleared cell.
	 */
	public static final int[] popupColors = new int[] {
		15138816, 16242176, 4361463, 5426696, 16223430, 15703287, 16777215
	};
	/**
	 * Strings read from the /hlp resource, with empty ones stored as null. The same array is
	 * handed to MenuScreen as its items.
	 */
	public static String[] texts;
	/**
	 * Saved best scores, highest first. Only the first highScoreCount entries are compared, but
	 * all five are stored.
	 */
	public static int[] highScores = new int[5];
	/** Image strip with digits */
	public static Image digitImage;
	
	/** Pseudorandom generator for game.  */
	public static Random random = new Random(System.currentTimeMillis());
	/** Graphics of the canvas and of the off-screen buffer */
	public static Graphics screenGraphics;
	public static Graphics bufferGraphics;
	// images
	public static Image gameOverImage;
	/**
	 * Holds the title image first, then a brick strip while the tiles are cut from it, and finally
	 * the full-screen off-screen buffer that keeps the landed bricks and the panels.
	 */
	public static Image bufferImage;
	/**
	 * Indexes 0 to 5 are the brick types cut from the strip. Indexes 6 and 7 are the two mask
	 * tiles used by the game-over wipe.
	 */
	public static Image[] brickTiles = new Image[8];
	
	// flags for sound and vibra
	public static boolean soundOn;
	/**
	 * Both flags are stored in the record store together with the high scores.
	 */
	public static boolean vibrateOn;
	/// Does user want to exit 
	public static boolean exitRequested;
	// Does user want to move left
	public static boolean moveLeftRequested;
	// Does user want to do fast drop 
	public static boolean fastDropRequested;
	/// Does user want to move right
	public static boolean moveRightRequested;
	/// Does user want to do rotate
	public static boolean rotateRequested;
	/**
	 * Receives notifyDestroyed when run finishes.
	 */
	public Stack midlet;
	/// Current screen over canvas
	public MenuScreen screen;
	
	/// Coordinate and color cache of cleared bricks 
	public static int[] clearCellX;
	/**
	 * Positions are board pixels, cell index times cellWidth. clearCellBrick keeps each cell's
	 * type so the tile can be redrawn during the flash.
	 */
	public static int[] clearCellY;
	public static int[] clearCellBrick;
	
	/// Cache of board bricks
	public static byte[][] board;
	/// Left brick fall state (1 - falling, 0 - landed, 3 - columns collapsing) 
	public static int fallState;
	// left brick data
	/// X cell coordinate
	public static int leftColumn;
	/// Y cell coordinate
	public static int leftRow;
	/// X screen coordinate
	public static int leftPixelX;
	/**
	 * Y pixel coordinate of the left brick, equal to leftFixedY shifted right by 8.
	 */
	public static int leftPixelY;
	/// Y screen coordinate (fixed point)
	public static int leftFixedY;
	/// Type of brick
	public static int leftBrick;
	/**
	 * Number of falling column runs created by dropColumnBlocks. It is reset to 0 once all of them
	 * have landed.
	 */
	public static int blockCount;
	// right brick data
	public static int rightColumn;
	/// Y cell coordinate
	public static int rightRow;
	/// X screen coordinate
	public static int rightPixelX;
	/// Y screen coordinate
	public static int rightPixelY;
	/// Y screen coordinate (fixed point)
	public static int rightFixedY;
	public static int rightBrick;
	/**
	 * Right brick fall state, 1 while falling and 0 once landed. fallState plays the same role for
	 * the left brick and also marks the collapse phase.
	 */
	public static int rightState;
	/**
	 * Index 0 to 3 into the rotation offset tables. It advances by one per successful rotate and
	 * is reset to 0 for each new pair.
	 */
	public static int rotation;
	/// Fall speed (fixed point)
	public static int fallSpeed;
	
	// Menu dimensions
	/// Top point of menu
	public static int menuY;
	/// Menu height
	public static int menuHeight;
	/// Right X coordinate of menu text
	public static int textRightX;
	/// Count of items in menu
	public static int menuItemCount;
	public static int fontHeight;
	public static int marginX;
	/// Width usable for text, excluding margins
	public static int contentWidth;
	/// Height of text plus spacing
	public static int lineHeight;
	/// Horizontal offset of board (in pixels)
	public static int boardOffsetX;
	/// Width of square
	public static int cellWidth;
	/**
	 * Equal to cellWidth in every layout. Board rows are positioned with cellWidth, while
	 * cellHeight is used for sizing and for speed.
	 */
	public static int cellHeight;
	// Button codes
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int soft3Key;
	public static int clearKey;
	/// Width of canvas in pixels
	public static int canvasWidth;
	/// Height of canvas in pixels
	public static int canvasHeight;
	/// Number of squares in row
	public static int columns = 6;
	/// Number of squares in column
	public static int rows = 8;
	/// Top point of title 
	public static int titleY;
	/**
	 * How many high scores fit on screen, 3 or 5. It bounds saveHighScore and marks "no new slot"
	 * in rankIndex.
	 */
	public static int highScoreCount;
	/** 
	 * Last pressed key, mapped to a menu action code
	 */
	public static int pendingKey;
	/// Reference to Canvas graphics  
	public Graphics clipGraphics;
	public static int layoutHeight;
	/// Is board use small mode
	public static boolean smallBoard;
	// cache currently falling blocks graphics
	public static Image[] blockImages;
	/**
	 * Per falling run: blockY is the pixel row just below its bottom edge, blockHeights its height
	 * in pixels, blockCells its brick types from top to bottom, blockFalling 1 until it lands, and
	 * blockImages a copy of its pixels.
	 */
	public static int[] blockY;
	public static int[] blockColumn;
	public static int[] blockBottomRow;
	public static byte[][] blockCells;
	public static int[] blockFalling;
	public static Graphics[] blockGraphics;
	public static int[] blockHeights;
	/**
	 * Cell offsets applied to the left brick on each rotation step, indexed by rotation; the Other
	 * tables move the right brick. At step 0 of a horizontal pair, the right brick moves one
	 * column left and one row down, ending below the left brick.
	 */
	public static final int[] rotationDx = new int[] {
		0, 1, -1, 0
	};
	public static final int[] rotationDy = new int[] {
		0, 1, 1, 0
	};
	public static final int[] rotationOtherDx = new int[] {
		-1, 0, 0, 1
	};
	public static final int[] rotationOtherDy = new int[] {
		1, 0, 0, 1
	};
	/**
	 * Pixel versions of the offset tables. The literals equal the cell offsets times 12, and
	 * initLayout recomputes them from cellWidth.
	 */
	public static int[] rotationPixelDx = new int[] {
		0, 12, -12, 0
	};
	public static int[] rotationPixelDy = new int[] {
		0, 12, 12, 0
	};
	public static int[] rotationOtherPixelDx = new int[] {
		-12, 0, 0, 12
	};
	public static int[] rotationOtherPixelDy = new int[] {
		12, 0, 0, 12
	};
	/** 
	 * Falling speed
	 */
	public static int fallStepFactor = 256;

	/**
	 * Repaints every board cell into the off-screen buffer. Empty cells (-1) are filled with black
	 * and the others get their tile; cells are square, so cellWidth serves both axes.
	 */
	private static void drawBoard() {
		bufferGraphics.setColor(0);
		for (int col = 0; col < columns; col++) {
			for (int row = 0; row < rows; row++) {
				byte type = board[col][row];

				if (type == -1) 
					bufferGraphics.fillRect(col * cellWidth, 
							row * cellWidth, cellWidth, cellWidth);
				else
					bufferGraphics.drawImage(brickTiles[type],
						col * cellWidth, row * cellWidth, 0);
			}
		}
	}

	/**
	 * Inclusive range test. For example, inRange(100, 90, 120) is true and inRange(121, 90, 120)
	 * is false.
	 */
	private static boolean inRange(int value, int min, int max) {
		return value >= min & value <= max;
	}

	/**
	 * Inits keys and canvas
	 */
	private void initLayout() {
		// Scans key codes -50 to 49 and matches their names. A failing name lookup is skipped by
		// the catch, and a later match for the same role overwrites an earlier one.
		for (int key = -50; key < 50; key++) 
			try {
		String keyName = getKeyName(key).toUpperCase();

				if (keyName != null) {
					if ((keyName.indexOf("SOFT") >= 0) && 
						(keyName.indexOf("LEFT") >= 0 
							|| keyName.indexOf("1") >= 0)) {
						leftSoftKey = key;
						System.out.println("LeftSoft:" + key);
					}

					if ((keyName.indexOf("SOFT") >= 0) && 
						(keyName.indexOf("RIGHT") >= 0 
							|| keyName.indexOf("2") >= 0)) {
						rightSoftKey = key;
						System.out.println("RightSoft:" + key);
					}

					if (keyName.indexOf("CLEAR") >= 0) {
						clearKey = key;
						System.out.println("Clear:" + key);
					}

					if (keyName.indexOf("SOFT3") >= 0) {
						soft3Key = key;
						System.out.println("SOFT3" + key);
					}
				}
			} catch (Exception e) {}

		// These properties and sizes are printed and not used otherwise in this method.
		String platform = System.getProperty("microedition.platform");
		String profiles = System.getProperty("microedition.profiles");
		String configuration = System.getProperty("microedition.configuration");

System.out.println(platform);
System.out.println(profiles);
System.out.println(configuration);
System.out.println("W:" + canvasWidth + " H:" + canvasHeight);
		// When the canvas size is still 0, the clip of the first Graphics passed to renderFrame is
		// taken as the canvas size.
		if (canvasWidth == 0) {
			canvasWidth = clipGraphics.getClipWidth();
			canvasHeight = clipGraphics.getClipHeight();
		}
System.out.println("WC:" + canvasWidth + " HC:" + canvasHeight);
		// Siemens height correction
		try {
			// Class.forName throws ClassNotFoundException when the class is absent, so each probe
			// block adjusts the size only on devices that provide that class.
			Class.forName("com.siemens.mp.media.Player");

			if (canvasWidth == 101)
				canvasHeight = 80;
		} catch (ClassNotFoundException e) {}

		// Nokia height correction and soft keys
		try {
			Class.forName("com.nokia.mid.ui.FullCanvas");

			if (canvasWidth == 176 && canvasHeight == 144)
				canvasHeight = 208;

			// On these devices the soft keys are fixed at -6 and -7, overriding the name scan.
			leftSoftKey = -6;
			rightSoftKey = -7;
		} catch (ClassNotFoundException e) {}

		// Motorola height correction
		try {
			Class.forName("com.motorola.lwt.Button");

			if (canvasWidth == 120)
				canvasHeight = 160;
		} catch (ClassNotFoundException e) {}

		// Samsung height correction
		try {
			Class.forName("com.samsung.util.AudioClip");

			// Heights are rounded up to 128 or 160, or set to 220 for 176-wide screens at least
			// 160 high.
			if (canvasHeight <= 128)
				canvasHeight = 128;
			else if (canvasHeight < 160)
				canvasHeight = 160;
			else if (canvasWidth == 176)
				canvasHeight = 220;
		} catch (ClassNotFoundException e) {}

		// Motorola 3D API probe
		try {
			Class.forName("com.motorola.graphics.j3d.Vector3D");
		} catch (ClassNotFoundException e) {}

		// Chooses the cell size from the screen: 8-pixel cells for small screens, 10 for narrow
		// ones or heights of 90 to 120, 22 above 240 high, and 12 otherwise. For 176x208 the last
		// branch applies, giving 8 columns because the width exceeds 160, 208 / 12 = 17 rows, and
		// bottomHeight 10.
		if (canvasWidth < 102 || canvasHeight < 80) {
			smallBoard = false;
			cellWidth = 8;
			cellHeight = 8;
			columns = 6;
			rows = canvasHeight / 8;

			if (canvasHeight > 65)
				highScoreCount = 5;
			else
				highScoreCount = 3;

			bottomHeight = 0;
		} else if (canvasWidth < 126 && canvasHeight > 79 || 
			inRange(canvasHeight, 90, 120)) {
			smallBoard = false;
			cellWidth = 10;
			cellHeight = 10;
			columns = 6;
			rows = canvasHeight / 10;
			highScoreCount = 5;
			bottomHeight = 0;

			if (canvasHeight > 100)
				bottomHeight = 10;
		} else if (canvasHeight > 240) {
			// This branch leaves columns and smallBoard as they were.
			cellWidth = 22;
			cellHeight = 22;
			// Rows use a 24-pixel pitch here, so a 320-pixel screen gets 320 / 24 = 13 rows of
			// 22-pixel cells.
			rows = canvasHeight / 24;

			if (canvasHeight == rows * 12)
				rows--;

			highScoreCount = 5;
			bottomHeight = 14;
		} else {
			smallBoard = true;
			cellWidth = 12;
			cellHeight = 12;
			columns = 6;

			if (canvasWidth > 160)
				columns = 8;

			rows = canvasHeight / cellHeight;

			// When the height is an exact multiple of 12, one row is dropped. For example, a
			// height of 144 gives 12 rows, reduced to 11.
			if (canvasHeight == rows * 12)
				rows--;

			highScoreCount = 5;

			if (canvasHeight < 240)
				bottomHeight = 10;
			else
				bottomHeight = 2 * cellHeight - 10;
		}

		// rankIndex equal to highScoreCount means no high-score slot has been taken.
		rankIndex = highScoreCount;

		// Scales the rotation tables to the chosen cell size. With 10-pixel cells,
		// rotationOtherPixelDx[0] becomes -10.
		for (int i = 0; i < 4 ; i++) {
			rotationPixelDx[i] = rotationDx[i] * cellWidth;
			rotationPixelDy[i] = rotationDy[i] * cellWidth;
			rotationOtherPixelDx[i] = rotationOtherDx[i] * cellWidth;
			rotationOtherPixelDy[i] = rotationOtherDy[i] * cellWidth;
		}

		// Board, block and clear arrays are sized only after columns and rows are final. A column
		// can hold several floating runs, each with an empty cell below it, and a settle can record
		// a cell once for each of the four directions.
		int maxBlocks = columns * rows / 2;
		board = new byte[columns][rows];
		blockImages = new Image[maxBlocks];
		blockY = new int[maxBlocks];
		blockColumn = new int[maxBlocks];
		blockBottomRow = new int[maxBlocks];
		blockCells = new byte[maxBlocks][rows];
		blockFalling = new int[maxBlocks];
		blockGraphics = new Graphics[maxBlocks];
		blockHeights = new int[maxBlocks];
		clearCellX = new int[4 * columns * rows];
		clearCellY = new int[4 * columns * rows];
		clearCellBrick = new int[4 * columns * rows];

		// Board offset on screen: 10 pixels below 240 high and 16 at 240 or more. The end of the
		// method sets 5 on screens below 81 pixels high.
		if (canvasHeight < 240)
			boardOffsetX = 10;
		else
			boardOffsetX = 16;

		// Visible menu lines grow with height: 4 under 100 pixels, 6 under 130, and 8 otherwise.
		if (canvasHeight < 100)
			menuItemCount = 4;
		else if (canvasHeight < 130)
			menuItemCount = 6;
		else
			menuItemCount = 8;

		layoutHeight = canvasHeight;
		MenuScreen.font = 
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = MenuScreen.font.getHeight();
		// Centres a block of highScoreCount lines, each one pixel taller than the font. menuY
		// centres menuItemCount font lines the same way.
		titleY = (canvasHeight - (fontHeight + 1) * highScoreCount) / 2;
		menuHeight = MenuScreen.font.getHeight() * menuItemCount;
		menuY = (canvasHeight - menuHeight) / 2;
		textRightX = canvasWidth - 8;
		lineHeight = MenuScreen.font.getHeight();
		marginX = 8;
		contentWidth = canvasWidth - marginX * 2;

		if (canvasHeight < 81)
			boardOffsetX = 5;
	}

	/**
	 * Registers this object as the screen of the canvas, which must be a GameDisplay. Layout
	 * itself waits for the first renderFrame call.
	 */
	public BrickGame(Canvas canvas) {
		super(canvas);
		((GameDisplay)canvas).setScreen(this);
	}

	// true when the cell lies outside the board or is occupied
	private static boolean isBlocked(int x, int y) {
		if (x >= 0 && x < columns 
			&& y >= 0 && y < rows 
			&& board[x][y] == -1)
			return false;
		else
			return true;
	}

	public final void run() {
		screen = new MenuScreen();
		repaintCanvas();

		try {
			// Particle arrays are allocated once here and reused by every clear.
			particleCount = 40;
			particleX = new int[particleCount];
			particleY = new int[particleCount];
			particleDx = new int[particleCount];
			particleDy = new int[particleCount];
			particleShade = new int[particleCount];
			loadHelp();
			// Needs at least 37 strings; the app version is appended to string 36.
			texts[36] = 
				texts[36].concat(Stack.instance
					.getAppProperty("MIDlet-Version"));
			// Loads sound, vibration and high scores; on first run this creates the record with
			// defaults.
			accessRecordStore(true);

			try {
				// The title stays up for at most 4.2 seconds, repainted every 100 ms, and ends
				// early once state leaves 0.
				if (canvasHeight < 90)
					bufferImage = Image.createImage("/vendor.png");
				else
					bufferImage = Image.createImage("/title.png");

				state = 0;
				long startTime = System.currentTimeMillis();

				do {
					repaintCanvas();
					Thread.sleep(100L);
				} while (System.currentTimeMillis() - startTime < 4200L 
					&& state == 0);
			} catch (Exception e) {}

			// From here state is playing, but while MenuScreen.busy is set, renderFrame paints
			// only the menu.
			state = 1;
			MenuScreen.setState(0);
			MenuScreen.busy = true;

			try {
				digitImage = Image.createImage("/digit6.png");
				gameOverImage = Image.createImage("/gameover.png");

				if (canvasWidth < 115 || canvasHeight < 90)
					// 8 pixel
					bufferImage = null;
				else if (canvasWidth < 126 && canvasHeight > 79 || 
					inRange(canvasHeight, 90, 120))
					// 10 pixel
					bufferImage = null;
				else if (canvasHeight < 240)
					// 12 pixel
					bufferImage = null;
				else 
					// 22 pixel
					bufferImage = null;

				// The brick strip for the chosen size holds six tiles side by side. Tile i is cut
				// out by drawing the strip shifted left by i cell widths into a cell-sized image.
				if (canvasWidth < 115 || canvasHeight < 90) {
					// 8 pixel
					bufferImage = Image.createImage("/bricks8.png");

					for (int i = 0; i < 6; i++) {
						brickTiles[i] = Image.createImage(cellWidth, cellHeight);
						brickTiles[i].getGraphics().drawImage(bufferImage, 
							-(i * cellWidth), 0, 0);
					}

					brickTiles[6] = Image.createImage("/mask8_1.png");
					brickTiles[7] = Image.createImage("/mask8_2.png");
				} else if (canvasWidth < 126 && canvasHeight > 79 || 
					inRange(canvasHeight, 90, 120)) {
					// 10 pixel
					bufferImage = Image.createImage("/bricks10.png");

					for (int i = 0; i < 6; i++) {
						brickTiles[i] = Image.createImage(cellWidth, cellHeight);
						brickTiles[i].getGraphics().drawImage(bufferImage, 
							-(i * cellWidth), 0, 0);
					}

					brickTiles[6] = Image.createImage("/mask10_1.png");
					brickTiles[7] = Image.createImage("/mask10_2.png");
				} else if (canvasHeight < 240) {
					// 12 pixel
					bufferImage = Image.createImage("/bricks12.png");

					for (int i = 0; i < 6; i++) {
						brickTiles[i] = Image.createImage(cellWidth, cellHeight);
						brickTiles[i].getGraphics().drawImage(bufferImage, 
							-(i * cellWidth), 0, 0);
					}

					brickTiles[6] = Image.createImage("/mask12_1.png");
					brickTiles[7] = Image.createImage("/mask12_2.png");
				} else {
					// 22 pixel
					bufferImage = Image.createImage("/bricks22.png");

					for (int i = 0; i < 6; i++) {
						brickTiles[i] = Image.createImage(cellWidth, cellHeight);
						brickTiles[i].getGraphics().drawImage(bufferImage, 
							-(i * cellWidth), 0, 0);
					}

					brickTiles[6] = Image.createImage("/mask22_1.png");
					brickTiles[7] = Image.createImage("/mask22_2.png");
				}

				// Dropping the strip reference before the gc call lets its memory be reclaimed
				// before the full-screen buffer is allocated.
				bufferImage = null;
				System.gc();
				bufferImage = Image.createImage(canvasWidth, canvasHeight);
				bufferGraphics = bufferImage.getGraphics();
				bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
				{
				Image leftImage;

				if (canvasHeight < 81) {
					leftImage = Image.createImage("/l80.png");
				} else if (canvasHeight < 240) {
					leftImage = Image.createImage("/l220.png");
				} else {
					leftImage = Image.createImage("/l320.png");
				}

				// left part ends at the bottom of the board
				int boardY = rows * cellHeight + bottomHeight;

				bufferGraphics.drawImage(leftImage, 0, 
					boardY - leftImage.getHeight(), 0);
				leftWidth = leftImage.getWidth();

				Image bottomImage;

				if (canvasHeight < 240)
					bottomImage = Image.createImage("/bottom96.png");
				else
					bottomImage = Image.createImage("/bottom240.png");

				bottomHeight = bottomImage.getHeight();
				// The clip keeps the bottom image within the board's width.
				bufferGraphics.setClip(leftWidth, boardY - bottomImage.getHeight(), 
					columns * cellWidth, bottomImage.getHeight());
				bufferGraphics.drawImage(bottomImage, leftWidth, 
					boardY - bottomImage.getHeight(), 0);

				if (canvasHeight < 81) {
					// draw line below board
					bufferGraphics.setColor(194, 222, 249);
					bufferGraphics.fillRect(leftWidth, canvasHeight - 1, 
						columns * cellWidth, 1);
				}

				Image rightImage;

				if (canvasHeight < 81) {
					rightImage = Image.createImage("/r80.png");
				} else if (canvasHeight < 240) {
					rightImage = Image.createImage("/r220.png");
				} else {
					rightImage = Image.createImage("/r320.png");
				}
				
				// right part, clipped to the bottom of the board
				bufferGraphics.setClip(0, 0, canvasWidth, boardY);
				bufferGraphics.drawImage(rightImage, 
					leftWidth + columns * cellWidth, 
					boardY - rightImage.getHeight(), 0);
				// side panel is centered vertically in an 80 pixel area
				int yShift = (canvasHeight - 80) / 2;

				// Canvases shorter than 80 pixels could give a negative shift, so it is clamped to
				// 0.
				if (canvasHeight < 80)
					yShift = 0;

				Image scoreImage = Image.createImage("/score.png");

				// sideX leaves the board plus one more leftWidth margin. With a 10-pixel left
				// image, 8 columns of 12 and a 176-wide canvas, sideX = 116 and scoreX = 116 + 30
				// = 146.
				sideX = leftWidth * 2 + columns * cellWidth;
				scoreX = sideX + (canvasWidth - sideX) / 2;
				bufferGraphics.drawImage(scoreImage, 
					scoreX, yShift, Graphics.TOP | Graphics.HCENTER);
				scoreY = yShift + scoreImage.getHeight() + 2;

				if (canvasHeight > 70) {
					Image speedImage = Image.createImage("/speed.png");

					bufferGraphics.drawImage(speedImage, scoreX, 
						scoreY + 12, Graphics.TOP | Graphics.HCENTER);
					speedY = scoreY + 12 + speedImage.getHeight();

					Image nextImage = Image.createImage("/next.png");

					bufferGraphics.drawImage(nextImage, scoreX, 
						speedY + 12, Graphics.TOP | Graphics.HCENTER);
					nextY = speedY + 12 + nextImage.getHeight() + 1;
				} else {
					// On canvases 70 pixels high or less, the speed label is not drawn and the
					// next label moves up.
					Image.createImage("/speed.png");

					// speed is placed off screen
					speedY = canvasHeight + 10;

					Image nextImage = Image.createImage("/next.png");

					bufferGraphics.drawImage(nextImage, scoreX, 
						scoreY + 20, Graphics.TOP | Graphics.HCENTER);
					nextY = scoreY + 20 + nextImage.getHeight() + 2;
				}
				}
				// From here on, buffer drawing is relative to the board's left edge; spawnPieces
				// subtracts leftWidth when it draws the preview.
				bufferGraphics.translate(leftWidth, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			exitRequested = false;
			startGame();
			int shutdownDelay = 0;

			while (!exitRequested) {
				long startTime = System.currentTimeMillis();

				// menu handles the pending key every frame
				if (MenuScreen.busy && pendingKey != 0)
					MenuScreen.moveSelection(pendingKey);

				repaintCanvas();
				System.gc();
				// Aims for 80 ms per frame: a 30 ms frame sleeps 50 ms, and a frame of 80 ms or
				// more still sleeps 15 ms.
				long frameTime = System.currentTimeMillis() - startTime;

				try {
					if (frameTime < 80)
						Thread.sleep(80 - frameTime);
					else
						Thread.sleep(15);
				} catch (Exception e) {}

				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		midlet.notifyDestroyed();
	}

	/**
	 * Returns 0 to range - 1. The remainder keeps the sign of nextInt and abs makes it
	 * non-negative, so range must be positive.
	 */
	private static int randomInt(int range) {
		return Math.abs(random.nextInt() % range);
	}

	/**
	 * Redraws the score and level digits into the buffer from the 6x9 digit strip, where digit d
	 * starts at (d + 1) * 6 pixels. Each digit is drawn through a 6-pixel clip window; a 3-digit
	 * score such as 120 starts 9 pixels left of scoreX.
	 */
	private static void drawScore() {
		StringBuffer scoreBuffer = new StringBuffer(5);
		scoreBuffer.append(score);
		// Undoes the board offset for side-panel coordinates; the end of the method restores it,
		// so callers keep their translation.
		bufferGraphics.translate(-boardOffsetX, 0);
		bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		bufferGraphics.setColor(0);
		// Clears the old score row first, so a shorter number leaves no stale digits.
		bufferGraphics.fillRect(sideX, scoreY, canvasWidth, 9);
		int x = scoreX - (((scoreBuffer.length()) * 6) >> 1);

		for (int i = 0; i < scoreBuffer.length(); i++) {
			int digit = scoreBuffer.charAt(i) - '0' + 1;
			bufferGraphics.setClip(x, scoreY, 6, 9);
			bufferGraphics.drawImage(digitImage, x - digit * 6, scoreY, Graphics.TOP | Graphics.LEFT);
			x += 6;
		}

		// The level is shown as the single strip cell level + 1, centred on scoreX.
		int levelDigit = level + 1;
		bufferGraphics.setClip(scoreX - 3, speedY, 6, 9);
		bufferGraphics.fillRect(scoreX - 3, speedY, 6, 9);
		bufferGraphics.drawImage(digitImage, scoreX - 3 - levelDigit * 6, speedY, 0);
		bufferGraphics.translate(boardOffsetX, 0);
		bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Resets score, level and board to empty and picks a preview pair. spawnPieces then makes that
	 * pair current and draws a new preview, and drawBoard repaints the buffer.
	 */
	public static void startGame() {
		blockCount = 0;
		state = 1;
		level = 1;
		animStep = 0;
		bricksCleared = 0;
		score = 0;
		drawScore();

		for (int col = 0; col < columns; col++)
			for (int row = 0; row < rows; row++)
				board[col][row] = -1;

		nextLeft = randomInt(6);

		do {
			nextRight = randomInt(6);
		} while (nextRight == nextLeft);

		spawnPieces();
		drawBoard();
	}

	/**
	 * Advances the falling left brick by fallStepFactor in 8-bit fixed point. When the cell below
	 * is blocked, it snaps to the top of its row and is drawn into the buffer and written to
	 * board, so later frames show it through the buffer copy.
	 */
	private static void updateLeftPiece() {
		if (fallState == 1) {
			leftFixedY += fallStepFactor;
			leftPixelY = leftFixedY >> 8;
			// The row is the cell that holds the brick's top edge. With 12-pixel cells, a fixed y
			// of 6400 gives pixel 25 and row 2.
			leftRow = leftPixelY / cellWidth;

			// The brick lands and snaps to its row when the cell below is occupied or past the last
			// row.
			if (isBlocked(leftColumn, leftRow + 1)) {
				fallState = 0;
				leftPixelY = leftRow * cellWidth;
				leftFixedY = leftPixelY << 8;
				bufferGraphics.drawImage(brickTiles[leftBrick],
					leftPixelX, leftPixelY, 0);
				board[leftColumn][leftRow] = (byte)leftBrick;
			}

			// Drawn on the screen on every falling frame, including the landing frame.
			screenGraphics.drawImage(brickTiles[leftBrick],
				leftPixelX, leftPixelY, 0);
		}
	}

	/**
	 * Mirrors updateLeftPiece for the right brick, using rightState.
	 */
	private static void updateRightPiece() {
		if (rightState == 1) {
			rightFixedY += fallStepFactor;
			rightPixelY = rightFixedY >> 8;
			rightRow = rightPixelY / cellWidth;

			if (isBlocked(rightColumn, rightRow + 1)) {
				rightState = 0;
				rightPixelY = rightRow * cellWidth;
				rightFixedY = rightPixelY << 8;
				bufferGraphics.drawImage(brickTiles[rightBrick],
					rightPixelX, rightPixelY, 0);
				board[rightColumn][rightRow] = (byte)rightBrick;
			}

			screenGraphics.drawImage(brickTiles[rightBrick],
				rightPixelX, rightPixelY, 0);
		}
	}

	/**
	 * Starts a new pair in two adjacent columns at the top, takes the preview types and draws a
	 * new preview. If either spawn column has a brick in row 1, the pair is still placed, but
	 * state 2 with animStep 18 starts the game-over animation.
	 */
	private static void spawnPieces() {
		// Repaints the whole board into the buffer first, so it matches board after any clears.
		drawBoard();
		fastDropRequested = false;
		rotation = 0;
		chainCount = 0;
		fallState = 1;
		rightState = 1;
		leftBrick = nextLeft;
		rightBrick = nextRight;
		nextLeft = randomInt(6);

		do {
			nextRight = randomInt(6);
		} while (nextRight == nextLeft);

		// The buffer is translated by leftWidth, so subtracting it places the two preview tiles
		// just left and right of scoreX in canvas coordinates.
		bufferGraphics.drawImage(brickTiles[nextLeft],
			scoreX - cellWidth - leftWidth, nextY, 0);
		bufferGraphics.drawImage(brickTiles[nextRight],
			scoreX - leftWidth, nextY, 0);
		// leftColumn ranges over 0 to columns - 2, so the right brick always fits on the board.
		leftColumn = randomInt(columns - 1);
		rightColumn = leftColumn + 1;

		// if there is no space, finish the game
		if (board[leftColumn][1] != -1 || board[rightColumn][1] != -1) {
			animStep = 18;
			state = 2;
		}

		leftPixelX = leftColumn * cellWidth;
		rightPixelX = leftPixelX + cellWidth;
		leftRow = 0;
		rightRow = 0;
		leftFixedY = 0;
		rightFixedY = 0;
	}

	/**
	 * Runs one frame of play in a fixed order. The clear flash blocks everything else; otherwise
	 * falling runs advance, a landed pair is settled and the next pair spawned, speed is
	 * recomputed, moves are applied, bricks fall, and rotation comes last.
	 */
	private void updateGame() {
		// Flash phase: over 16 frames each cleared cell alternates between a fill and its tile.
		// The fill is white on odd frames and black on the last one, which leaves the cells empty.
		if (clearTimer > 0) {
			bufferGraphics.setColor(16777215);
			// On the last flash frame this blanks any counted falling runs and launches the
			// particles, and sometimes the popup, from the middle recorded cell.
			if (clearTimer == 1) {
				bufferGraphics.setColor(0);
				for (int i = 0; i < blockCount; i++) {
					int blockHeight = blockHeights[i];
					int blockY = 
						BrickGame.blockY[i] - blockHeight;
					int blockX = BrickGame.blockColumn[i]
						 * cellWidth;
					bufferGraphics.fillRect(blockX, blockY,
						cellWidth, blockHeight);
				}
				for (int i = 0; i < particleCount; i++) {
					particleX[i] = clearCellX[clearCount >> 1] << 8;
					particleY[i] = clearCellY[clearCount >> 1] << 8;
					// Horizontal speed is -768 plus the remainder of nextInt by 1536, which can be
					// negative. Vertical speed is always negative, so the sparks start upwards.
					particleDx[i] = -768 + random.nextInt() % 1536;
					particleDy[i] = -(random.nextInt() % 512 + 512);
					particleShade[i] = 192 + random.nextInt() % 64;
				}
				// The popup shows for more than three cells or a chained clear. Otherwise it shows
				// when the low four bits of a random number equal 2, one time in sixteen.
				if (clearCount > 3 || chainCount > 1
					|| (random.nextInt() & 15) == 2) {
					popupX = clearCellX[clearCount >> 1];
					popupY = clearCellY[clearCount >> 1];
					popupDx = random.nextInt() % 3 + 1;
					popupDy = 2;
					popupTimer = 24;
					// The text shows the value before the chain multiplier. For example, 3 cells
					// at level 1 give +6, with x2 appended on a second chain step.
					popupText =
						"+"
							+ (clearCount * (clearCount - 2)
								* (level + 1));
					if (chainCount != 1)
						popupText +=
							"x" + chainCount;
					popupColor = popupColors[clearCellBrick[0]];
				}
			}
			// Walks the recorded cells from last to first. clearCount is at least 1 here, because
			// clearTimer is set only when cells are recorded.
			int i = clearCount;
			do {
				i--;
				if ((clearTimer & 1) == 1)
					bufferGraphics.fillRect(
						clearCellX[i],
						clearCellY[i],
						cellWidth,
						cellWidth);
				else
					bufferGraphics.drawImage(
						brickTiles[clearCellBrick[i]],
						clearCellX[i],
						clearCellY[i],
						0);
			} while (i > 0);
			clearTimer--;
			if (clearTimer == 0) {
				// Adds clearCount * (clearCount - 2) * (level + 1) * chainCount. For example, 4
				// cells at level 2 on a second chain step give 4 * 2 * 3 * 2 = 48.
				score 
					+= clearCount
						* (clearCount - 2)
						* (level + 1) 
						* chainCount;
				bricksCleared += clearCount;
				level = bricksCleared / 50 + 1;
				drawScore();
				clearCount = 0;
				// Every column then releases runs left hanging over empty cells; if any exist,
				// fallState becomes 3.
				for (int col = 0; col < columns; col++)
					dropColumnBlocks(col);
			}
			// Nothing else moves during the flash.
			return;
		} else if (fallState == 3) {
			// remaining counts runs that are still falling at the start of this frame. A run that
			// lands now is counted on the next frame, so the phase ends one frame after the last
			// landing.
			int remaining = BrickGame.blockCount;
			for (int i = 0; i < BrickGame.blockCount; i++) {
				if (BrickGame.blockFalling[i] != 0){
					int blockHeight;
					int blockY;
					int blockX;

					blockY = ++BrickGame.blockY[i];
					blockHeight = BrickGame.blockHeights[i];
					blockY -= blockHeight;
					blockX = BrickGame.blockColumn[i]
						 * cellWidth;
					// This branch keeps falling through empty cells.
					if (!isBlocked(BrickGame.blockColumn[i],
						BrickGame.blockY[i] / cellWidth)){
						blockY++;
						BrickGame.blockY[i]++;
					}else{
						blockY--;
						bufferGraphics.drawImage(
							BrickGame.blockImages[i],
							blockX, blockY, 0);
						BrickGame.blockFalling[i] = 0;

						int row = blockY / cellWidth;
						int col = blockX / cellWidth;
						int height = BrickGame.blockHeights[i];
						int k = 0;
						do{
							board[col][row] = BrickGame.blockCells[i][k];
							row++;
							k++;
							height -= cellWidth;
						} while (height > 0);
					}
					screenGraphics.drawImage(BrickGame.blockImages[i], blockX,
						blockY, 0);
				}else
					remaining--;
				// Once every run has landed, the images are released. Reusing i for that loop ends
				// the outer for, because blockCount is now 0.
				if (remaining == 0){
					BrickGame.blockCount = 0;
					fallState = 0;
					i = blockImages.length - 1;
					do{
						blockImages[i] = null;
						blockGraphics[i] = null;
					} while (--i >= 0);
				}
			}
		}
		// Both bricks have landed, so settleBoard looks for lines, and a new pair spawns only if
		// no clear started. This block also runs when a collapse finishes, which is how chained
		// clears are found.
		if (fallState == 0 && rightState == 0) {
			settleBoard();

			if (fallState == 0 && clearTimer == 0)
				spawnPieces();
		}

		// Base speed per level in 1/256 pixel per frame, rising from 256 at level 1 to 1024 from
		// level 6 onwards.
		switch (level) {
			case 1 :
				fallStepFactor = 256;
				break;
			case 2 :
				fallStepFactor = 384;
				break;
			case 3 :
				fallStepFactor = 512;
				break;
			case 4 :
				fallStepFactor = 640;
				break;
			case 5 :
				fallStepFactor = 896;
				break;
			default :
				fallStepFactor = 1024;
				break;
		}

		// Scales speed to the board height and the cell size. An 8-pixel board of 10 rows gives
		// 256 * 80 / 118 = 173, times 16 / 3 = 5, so 865, about 3.4 pixels a frame.
		fallStepFactor = (fallStepFactor * (rows * cellHeight)) / 118;
		fallStepFactor *= cellHeight * 2 / 3;

		if (fastDropRequested)
			fallStepFactor *= 3;

		// Capping the step at one cell per frame keeps the landing test, which only looks one row
		// below, from skipping a cell.
		if (fallStepFactor > cellHeight << 8)
			fallStepFactor = cellHeight << 8;

		// A move is applied only when no still-falling brick would hit a blocked cell in its
		// current row or the row below; landed bricks stay put.
		if (moveLeftRequested) {
			boolean leftBlocked = false;
			boolean rightBlocked = false;

			if (fallState == 1)
				leftBlocked = 
					isBlocked(leftColumn - 1, leftRow) || 
						isBlocked(leftColumn - 1, leftRow + 1);

			if (rightState == 1)
				rightBlocked = 
					isBlocked(rightColumn - 1, rightRow) || 
						isBlocked(rightColumn - 1, rightRow + 1);
			if (!(leftBlocked || rightBlocked)) {
				if (fallState == 1) {
					leftPixelX -= cellWidth;
					leftColumn--;
				}
				if (rightState == 1) {
					rightPixelX -= cellWidth;
					rightColumn--;
				}
			}
			moveLeftRequested = false;
		}
		if (moveRightRequested) {
			boolean leftBlocked = false;
			boolean rightBlocked = false;
			if (fallState == 1)
				leftBlocked = 
					isBlocked(leftColumn + 1, leftRow) || 
						isBlocked(leftColumn + 1, leftRow + 1);
			if (rightState == 1)
				rightBlocked =
					isBlocked(rightColumn + 1, rightRow) || 
						isBlocked(rightColumn + 1, rightRow + 1);
			if (!(leftBlocked || rightBlocked)) {
				if (fallState == 1) {
					leftPixelX += cellWidth;
					leftColumn++;
				}
				if (rightState == 1) {
					rightPixelX += cellWidth;
					rightColumn++;
				}
			}
			moveRightRequested = false;
		}

		// The lower brick updates first, so in a vertical pair it is on board before the upper
		// brick tests the cell below.
		if (leftFixedY > rightFixedY) {
			updateLeftPiece();
			updateRightPiece();
		} else {
			updateRightPiece();
			updateLeftPiece();
		}

		// Rotation needs both bricks falling, and each target is tested one row below its
		// destination. A refused rotate is dropped, not retried.
		if (rotateRequested && fallState == 1 && rightState == 1) {
			if (isBlocked(leftColumn + rotationDx[rotation],
				leftRow + rotationDy[rotation] + 1) || 
					isBlocked(rightColumn + rotationOtherDx[rotation],
						rightRow + rotationOtherDy[rotation] + 1)) {
				rotateRequested = false;
			} else {
				// Y offsets are added to the fixed-point positions, hence the shift by 8.
				leftFixedY += rotationPixelDy[rotation] << 8;
				leftPixelX += rotationPixelDx[rotation];
				leftColumn += rotationDx[rotation];
				leftRow += rotationDy[rotation];
				rightFixedY += rotationOtherPixelDy[rotation] << 8;
				rightPixelX += rotationOtherPixelDx[rotation];
				rightColumn += rotationOtherDx[rotation];
				rightRow += rotationOtherDy[rotation];
				// Cycles through 0, 1, 2, 3 and back to 0.
				rotation = (rotation + 1) & 3;
				rotateRequested = false;
			}
		}
	}

	/**
	 * Paints one frame; the first call with a Graphics only stores it and runs initLayout, drawing
	 * nothing. After that, a busy menu replaces everything, and otherwise the screen is drawn by
	 * state. It is synchronized with handleKey, so key flags cannot change in the middle of
	 * updateGame.
	 */
	public final synchronized void renderFrame(Graphics graphics) {
		if (graphics == null) {
			return;
		} else if (clipGraphics == null) {
			clipGraphics = graphics;
			initLayout();
			return;
		}
		screenGraphics = graphics;
		frameCounter++;

		// menu over the game
		if (MenuScreen.busy) {
			MenuScreen.paint(screenGraphics);
			return;
		}

		switch (state) {
			default :
				break;

			case 1 : // normal playing
				screenGraphics.drawImage(bufferImage, 0, 0, 0);
				// Board coordinates start boardOffsetX pixels in on screen; the translation is
				// undone after the popup.
				screenGraphics.translate(boardOffsetX, 0);
				updateGame();

				if (particleCount > 0)
					for (int i = 0; i < particleCount; i++) {
						int shade = particleShade[i];
						if (shade > 16) {
							particleX[i] += particleDx[i];
							particleY[i] += particleDy[i];
							// Gravity adds 64/256 pixel per frame each frame.
							particleDy[i] += 64;
							screenGraphics.setColor(shade, shade, shade);
							particleShade[i] = shade - 8;
							// Particles 0 to 24 are 1 pixel, 25 to 34 are 2 pixels and 35 to 39
							// are 3 pixels.
							if (i < 25)
								screenGraphics.fillRect(
									particleX[i] >> 8,
									particleY[i] >> 8,
									1,
									1);
							else if (i < 35)
								screenGraphics.fillRect(
									particleX[i] >> 8,
									particleY[i] >> 8,
									2,
									2);
							else
								screenGraphics.fillRect(
									particleX[i] >> 8,
									particleY[i] >> 8,
									3,
									3);
						}
					}

				// Draws two black copies shifted one pixel right and one pixel up or down as a
				// shadow, then the text itself in white or, on even frames, in popupColor.
				if (--popupTimer > 0) {
					screenGraphics.setColor(0);
					screenGraphics.drawString(
						popupText,
						popupX + 1,
						popupY - 1,
						0);
					screenGraphics.drawString(
						popupText,
						popupX + 1,
						popupY + 1,
						0);
					screenGraphics.setColor(16777215);
					if ((frameCounter & 1) == 0)
						screenGraphics.setColor(popupColor);
					screenGraphics.drawString(
						popupText,
						popupX,
						popupY,
						0);
					popupX += popupDx;
					popupY += popupDy;
					// popupDy starts at 2 and drops by one per frame to -6, so the text dips first
					// and then rises.
					if (popupDy > -6)
						popupDy--;
				}

				screenGraphics.translate(-boardOffsetX, 0);
				break;

			case 0 : // initial screen	
				// Title screen: bufferImage still holds the title image at this point and is
				// centred on black.
				int y = (canvasHeight - bufferImage.getHeight()) / 2;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
				screenGraphics.drawImage(
					bufferImage,
					canvasWidth / 2,
					y,
					Graphics.TOP | Graphics.HCENTER);
				break;

			case 2 : // game over
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);

				// First part, animStep 18 down to 1: draws into the buffer one diagonal of
				// brickTiles[6] rising from row 18 - animStep at column 0, and one of
				// brickTiles[7] falling from column 5 at row animStep - 9. Cells outside the board
				// are skipped, and the screen shows the buffer as it was before this frame's
				// tiles.
				if (animStep <= 18) {
					bufferGraphics.setClip(0, 0, columns * cellWidth, rows * cellHeight);
					screenGraphics.drawImage(bufferImage, 0, 0, 0);
					int col = 0;
					int row = 18 - animStep;
					do {
						if (col >= 0 && row <= rows - 1)
							bufferGraphics.drawImage(
								brickTiles[6],
								col * cellWidth,
								row * cellWidth,
								0);
						col++;
						row--;
					} while (col < columns && row >= 0);
					row = animStep - 9;
					col = 5;
					do {
						if (col >= 0 && row >= 0)
							bufferGraphics.drawImage(
								brickTiles[7],
								col * cellWidth,
								row * cellWidth,
								0);
						row++;
						col--;
					} while (row < rows);
					animStep--;
					// Reaching 0 jumps to 20, which starts the fade part.
					if (animStep == 0)
						animStep = 20;
				} else {
					// Fade part: 20 is subtracted here and 28 added at the end, so the working
					// value climbs by 8 per frame from 0. The box behind the image brightens up to
					// 255, stays white above that, and darkens after 330; past 540 the score is
					// saved and the menu returns.
					animStep -= 20;
					if (animStep > 330) {
						screenGraphics.setColor(255 - (animStep - 330),
								255 - (animStep - 330),
								255 - (animStep - 330));
						if (animStep > 540) {
							saveHighScore();
							state = 1;

							// A new high-score slot chooses menu state 2; otherwise menu state 0
							// is used.
							if (rankIndex != highScoreCount)
								MenuScreen.setState(2);
							else
								MenuScreen.setState(0);
						}
					} else if (animStep > 255)
						screenGraphics.setColor(16777215);
					else
						screenGraphics.setColor(animStep,
							animStep, animStep);
					y = (canvasHeight - gameOverImage.getHeight()) / 2;
					int x = (canvasWidth - gameOverImage.getWidth()) / 2;
					screenGraphics.fillRect(x, y, 
						gameOverImage.getWidth(),
						gameOverImage.getHeight());
					screenGraphics.drawImage(
						gameOverImage, x, y, 0);
					screenGraphics.setColor(0);
					animStep += 28;
				}
				break;
		}
	}

	// keys are mapped to action codes: -21 left soft, -22 right soft,
	// -1 up, -2 down, -3 left, -4 right, -5 fire
	public final synchronized void handleKey(int key) {
		pendingKey = key;

		if (screen == null || MenuScreen.busy 
			|| (state != 1 || !(key == leftSoftKey 
				|| key == rightSoftKey || key == clearKey || key == soft3Key))
			|| state == 2)
			if (key == leftSoftKey)
				pendingKey = -21;
			else if (key == rightSoftKey)
				pendingKey = -22;
			else if (MenuScreen.busy && key == Canvas.KEY_NUM3)
				pendingKey = -22;
			else if (MenuScreen.busy && key == Canvas.KEY_NUM1)
				pendingKey = -21;
			else if (key == -8)
				pendingKey = -22;
			else
				switch (gameActionOf(key)) {
					// Fast drop stays on until spawnPieces clears it for the next pair.
					case Canvas.DOWN :
						fastDropRequested = true;
						pendingKey = -2;
						break;
					case Canvas.RIGHT :
						moveRightRequested = true;
						pendingKey = -4;
						break;
					case Canvas.LEFT :
						moveLeftRequested = true;
						pendingKey = -3;
						break;
					case Canvas.UP :
						pendingKey = -1;
						break;
					case Canvas.FIRE :
						rotateRequested = true;
						pendingKey = -5;
						break;
				}
		else {
			pendingKey = 0;
			MenuScreen.setState(5);
			MenuScreen.busy = true;
			return;
		}
	}

	/**
	 * Checks every cell in all four directions for lines, then counts one more chain step. The
	 * count restarts at 0 for each pair, so the first settle uses multiplier 1.
	 */
	private void settleBoard() {
		for (int i = 0; i < columns; i++)
			for (int j = 0; j < rows; j++)
				removeConnected(i, j, 0);

		chainCount++;
	}

	/**
	 * Scans one column top to bottom and lifts each run of bricks that has an empty cell below it
	 * into a falling run. For a column of empty, A, empty, B, C with C on the last row, A becomes
	 * a falling run and the scan stops at B and C.
	 */
	private static void dropColumnBlocks(int col) {
		int k;

		for (int row = 0; row < rows; row++)
			if (board[col][row] != -1) {
				int startRow = row;
				k = 0;

				int maxBlockHeight = 0;

				while (board[col][row] != -1) {
					blockCells[blockCount][k++] = board[col][row];
					maxBlockHeight += cellWidth;
					if (++row >= rows)
						break;
				}

				// A run that reaches the last row rests on the floor with nothing below it, so the
				// column is done.
				if (row == rows)
					return;

				for (k = startRow; k < row; k++)
					board[col][k] = -1;

				fallState = 3;
				blockColumn[blockCount] = col;
				blockBottomRow[blockCount] = row - 1;
				// blockY is the top of the empty cell under the run, which is the run's bottom
				// edge in pixels.
				blockY[blockCount] = row * cellWidth;
				blockHeights[blockCount] = maxBlockHeight;
				blockFalling[blockCount] = 1;
				blockImages[blockCount] = null;
				blockImages[blockCount] = 
					Image.createImage(
						cellWidth,
						maxBlockHeight);
				blockGraphics[blockCount] = 
					blockImages[blockCount].getGraphics();
				// Copies the run's pixels out of the buffer before the fill below blanks them; in
				// the other order the copy would be empty.
				blockGraphics[blockCount].drawImage(bufferImage, 
					-(col * cellWidth + boardOffsetX), 
						-(row * cellWidth - maxBlockHeight),
							0);
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(
					col * cellWidth,
					startRow * cellWidth,
					cellWidth,
					maxBlockHeight);
				blockCount++;
			}

	}

	/**
	 * Clears every line of three or more same-type bricks through (col, row) in four directions,
	 * skipping any whose bit 1, 2, 4 or 8 is set in directions. Each cell of a found line is first
	 * checked recursively with that line's bit set, before it is emptied, so crossing lines are
	 * found too. Cleared cells are recorded for the flash, and clearTimer is set to 16.
	 */
	private void removeConnected(int col, int row, int directions) {
		byte type;

		if ((type = board[col][row]) == -1)
			return;

		// check horizontal
		if ((directions & 1) == 0) {
			// Walks left while the type matches; at column 0 it steps to -1 and breaks, so the
			// increment after the loop gives 0. With A at columns 0 to 2 and the scan starting at
			// 1, startCol ends at 0.
			int startCol = col;
			do {
				if (startCol == 0) {
					startCol--;
					break;
				}
			} while (board[--startCol][row] == type);
			startCol++;

			int endCol = col;
			do {
				if (endCol == columns - 1) {
					endCol++;
					break;
				}
			} while (board[++endCol][row] == type);
			endCol--;

			// A gap of 2 between the ends means at least three bricks. For example, columns 1 to 3
			// give 3 - 1 = 2, which is greater than 1, so they are cleared; columns 1 to 2 are
			// not.
			if (endCol - startCol > 1) {
				for (int clearCol = startCol; clearCol <= endCol; clearCol++) {
					// The recursive call needs the type still in the cell, so the cell is emptied
					// only afterwards.
					removeConnected(clearCol, row, directions | 1);
					board[clearCol][row] = -1;
					clearCellX[clearCount] = clearCol * cellWidth;
					clearCellY[clearCount] = row * cellWidth;
					clearCellBrick[clearCount] = type;
					clearCount++;
					clearTimer = 16;
				}
			}
		}

		// check vertical
		if ((directions & 2) == 0) {
			// The same scan runs vertically, leaving topRow and bottomRow at the first and last
			// matching rows.
			int topRow = row;
			do {
				if (topRow == 0) {
					topRow--;
					break;
				}
			} while (board[col][--topRow] == type);
			topRow++;

			int bottomRow = row;
			do {
				if (bottomRow == rows - 1) {
					bottomRow++;
					break;
				}
			} while (board[col][++bottomRow] == type);
			bottomRow--;

			if (bottomRow - topRow > 1) {
				for (int clearRow = topRow; clearRow <= bottomRow; clearRow++) {
					removeConnected(col, clearRow, directions | 2);
					board[col][clearRow] = -1;
					clearCellX[clearCount] = col * cellWidth;
					clearCellY[clearCount] = clearRow * cellWidth;
					clearCellBrick[clearCount] = type;
					clearCount++;
				}
				clearTimer = 16;
			}
		}

		// check diagonal
		if ((directions & 4) == 0) {
			// Rising diagonal: the start walks down and left and the end walks up and right.
			// Afterwards (startCol, startRow) is the lower-left matching cell, and only endCol
			// bounds the line.
			int startCol = col;
			int startRow = row;

			do {
				if (startRow == rows - 1 || startCol == 0) {
					startRow++;
					startCol--;
					break;
				} else {
					startCol--;
				}
			} while (board[startCol][++startRow] == type);
			startCol++;
			startRow--;

			int endCol = col;
			int endRow = row;

			do {
				if (endRow == 0 || endCol == columns - 1) {
					endCol++;
					break;
				} else {
					endCol++;
				}
			} while (board[endCol][--endRow] == type);
			endCol--;

			// Clears from the lower-left end, stepping one column right and one row up.
			if (endCol - startCol > 1) {
				bufferGraphics.setColor(0);
				clearTimer = 16;
				int clearCol = startCol;
				int clearRow = startRow;

				while (clearCol <= endCol) {
					removeConnected(clearCol, clearRow, directions | 4);
					board[clearCol][clearRow] = -1;
					clearCellX[clearCount] = clearCol * cellWidth;
					clearCellY[clearCount] = clearRow * cellWidth;
					clearCellBrick[clearCount] = type;
					clearCount++;
					clearCol++;
					clearRow--;
				}
			}
		}

		// check direct diagonal
		if ((directions & 8) == 0) {
			// Falling diagonal: the start walks up and left, the end walks down and right, and
			// clearing runs from the upper-left end.
			int startCol = col;
			int startRow = row;

			do {
				if (startRow == 0 || startCol == 0) {
					startCol--;
					startRow--;
					break;
				} else {
					startCol--;
				}
			} while (board[startCol][--startRow] == type);
			startCol++;
			startRow++;

			int endCol = col;
			int endRow = row;

			do {
				if (endRow == rows - 1 || endCol == columns - 1) {
					endCol++;
					break;
				} else {
					endCol++;
				}
			} while (board[endCol][++endRow] == type);
			endCol--;

			if (endCol - startCol > 1) {
				bufferGraphics.setColor(0);
				clearTimer = 16;
				int clearCol = startCol;
				int clearRow = startRow;

				while (clearCol <= endCol) {
					removeConnected(clearCol, clearRow, directions | 8);
					board[clearCol][clearRow] = -1;
					clearCellX[clearCount] = clearCol * cellWidth;
					clearCellY[clearCount] = clearRow * cellWidth;
					clearCellBrick[clearCount] = type;
					clearCount++;
					clearCol++;
					clearRow++;
				}
			}
		}
	}

	/**
	 * Inserts score into the shown part of highScores, shifting lower entries down, then saves.
	 * With 50, 40, 30, 20, 10 and a score of 35, the loop stops at slot 2, giving 50, 40, 35, 30,
	 * 20 and rankIndex 2. A score below the last shown entry changes nothing, while an equal score
	 * is still inserted.
	 */
	private static void saveHighScore() {
		if (score < highScores[highScoreCount - 1])
			return;

		rankIndex = highScoreCount - 1;

		do {
			// Each entry is copied down before the comparison. The loop stops at slot 0 when the
			// score beats every entry.
			highScores[rankIndex] = highScores[rankIndex - 1];
		} while (score > highScores[rankIndex] && --rankIndex > 0);

		// assign new one
		highScores[rankIndex] = score;
		accessRecordStore(false);
	}

	/**
	 * Loads or saves settings and scores in record 1 of the STACK record store as two booleans and
	 * five ints, 22 bytes. Loading from an empty store writes defaults instead: sound on,
	 * vibration off and zero scores. Exceptions end the call quietly, leaving the fields as they
	 * were.
	 */
	public static void accessRecordStore(boolean loading) {
		System.gc();

		try {
			RecordStore recordStore = RecordStore.openRecordStore("STACK", true);
			int numRecords = recordStore.getNumRecords();

			if (loading) {
				if (numRecords == 0) {
					recordStore.closeRecordStore();
					accessRecordStore(false);
					return;
				}

				DataInputStream dataInputStream =
					new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
				soundOn = dataInputStream.readBoolean();
				vibrateOn = dataInputStream.readBoolean();
				highScores[0] = dataInputStream.readInt();
				highScores[1] = dataInputStream.readInt();
				highScores[2] = dataInputStream.readInt();
				highScores[3] = dataInputStream.readInt();
				highScores[4] = dataInputStream.readInt();
			} else {
				if (numRecords == 0) {
					soundOn = true;
					vibrateOn = false;
					highScores[0] = highScores[1] = highScores[2] = highScores[3] = highScores[4] = 0;
				}

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeBoolean(soundOn);
				dataOutputStream.writeBoolean(vibrateOn);
				dataOutputStream.writeInt(highScores[0]);
				dataOutputStream.writeInt(highScores[1]);
				dataOutputStream.writeInt(highScores[2]);
				dataOutputStream.writeInt(highScores[3]);
				dataOutputStream.writeInt(highScores[4]);
				byte[] recordData = byteArrayOutputStream.toByteArray();

				if (numRecords == 0)
					recordStore.addRecord(recordData, 0, recordData.length);
				else
					recordStore.setRecord(1, recordData, 0, recordData.length);
			}

			recordStore.closeRecordStore();
			return;
		} catch (Exception exception) {
			return;
		}
	}
	
	/**
	 * Reads /hlp as a signed byte count followed by that many UTF strings, storing empty strings
	 * as null. A read failure is ignored, and texts is handed to MenuScreen either way.
	 */
	private void loadHelp() {
		try {
			DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/hlp"));
			texts = new String[inputStream.readByte()];

			int index = 0;

			do {
				texts[index] = inputStream.readUTF();

				if (texts[index].length() == 0)
					texts[index] = null;
					 
			} while (++index < texts.length);

			inputStream.close();
		} catch (Exception e) {}

		MenuScreen.items = texts;
	}
}
