/*
 * Draws and drives the menus, all through static state. setState rebuilds an off-screen image
 * holding the title, the soft-key labels and any fixed content of the chosen state. paint copies
 * that image to the screen, then adds the moving parts (a flashing high-score row or a
 * pixel-scrolling text window) and the highlighted option list. Key input enters through
 * moveSelection, which moves the highlight and hands the same action to handleAction. handleAction
 * changes state, toggles settings or starts the game. paint draws nothing until setState has run,
 * and font must be non-null before setState is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Holds the array that BrickGame.texts refers to when this class initialises, so a later
	 * reassignment of BrickGame.texts is not seen here.
	 */
	public static String[] items = BrickGame.texts;
	/**
	 * Set by every setState; handleAction clears it when the game starts or when state 5 is left.
	 */
	public static boolean busy;
	public static int state;
	/**
	 * The state being left at the last setState; back actions in states 1, 3 and 4 return to it.
	 * For example, going from 0 to 3 stores 0, and going back calls setState(0), which then stores
	 * 3.
	 */
	private static int prevState;
	/**
	 * Holds the static part of the screen; it is recreated and cleared to black on each setState,
	 * and paint copies it before drawing anything else.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	/**
	 * Only the first optionCount labels are drawn or selectable.
	 */
	private static String[] options = new String[8];
	private static int optionCount;
	private static int optionsTop;
	private static int selected;
	private static String softLeft;
	private static String softRight;
	/**
	 * Set only by paint, so drawOptions, drawSelection and drawScroller work only when called from
	 * paint.
	 */
	private static Graphics targetGraphics;
	public static Font font;
	/**
	 * Scroller strips: the three arrays are parallel, each with menuItemCount + 1 entries.
	 * rowIndex is the next text line to load, and rowStart is the line the text wraps back to.
	 */
	public static Image[] rowImages;
	public static Graphics[] rowGraphics;
	public static int[] rowY;
	public static int rowIndex;
	public static int rowStart;

	/**
	 * Labels go into the buffer at the bottom of layoutHeight, the left one at x 4 and the right
	 * one flush with the right edge.
	 */
	private static void drawSoftKeys() {
		if (softLeft != null) {
			drawOutlinedText(softLeft, 4, BrickGame.layoutHeight - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT,
					0xffffff);
		}

		if (softRight != null) {
			drawOutlinedText(softRight, BrickGame.canvasWidth - font.stringWidth(softRight), BrickGame.layoutHeight - font.getHeight() - 1, Graphics.TOP
					| Graphics.LEFT, 0xffffff);
		}
	}

	private static void drawOptions() {
		// Centres the list vertically with rows font height + 1 apart. For example, with
		// canvasHeight 208, font height 15 and 4 options, the top is (208 - 64) / 2 = 72 and rows
		// start at 72, 88, 104 and 120.
		optionsTop = (BrickGame.canvasHeight - (font.getHeight() + 1) * optionCount) / 2;

		for (int i = 0; i < optionCount; i++) {
			if (i != selected) {
				targetGraphics.setColor(0xffffff);
			} else {
				targetGraphics.setColor(0x2da8ff);
			}

			targetGraphics.drawString(options[i], BrickGame.canvasWidth / 2, optionsTop + (font.getHeight() + 1) * i,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawSelection() {
		// Recomputed with the same formula so the bar lines up with the row drawOptions places.
		optionsTop = (BrickGame.canvasHeight - (font.getHeight() + 1) * optionCount) / 2;
		if (optionCount != 0) {
			targetGraphics.setColor(0x3f697f);
			// The bar spans contentWidth from marginX, and its height is lineHeight rather than
			// the font-based row pitch.
			targetGraphics.fillRoundRect(BrickGame.marginX, optionsTop + selected * (font.getHeight() + 1), BrickGame.contentWidth,
					BrickGame.lineHeight, 4, 4);
			targetGraphics.setColor(0x000000);
		}
	}

	// Draws text with a one-pixel black outline into the off-screen buffer.
	private static void drawOutlinedText(String text, int x, int y, int anchor,
			int color) {
		// Four black copies offset one pixel left, right, down and up are drawn before the
		// coloured copy on top, which gives the outline.
		bufferGraphics.setFont(font);
		bufferGraphics.setColor(0x000000);
		bufferGraphics.drawString(text, x + 1, y, anchor);
		bufferGraphics.drawString(text, x - 1, y, anchor);
		bufferGraphics.drawString(text, x, y + 1, anchor);
		bufferGraphics.drawString(text, x, y - 1, anchor);
		bufferGraphics.setColor(color);
		bufferGraphics.drawString(text, x, y, anchor);
	}

	/**
	 * The highlight bar and the option labels are drawn after the per-state extras, so they lie on
	 * top of them.
	 */
	public static void paint(Graphics g) {
		if (g == null || buffer == null) {
			return;
		}

		targetGraphics = g;
		g.setFont(font);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		switch (state) {
			case 2:
				// rankIndex equal to highScoreCount means there is no row to flash; handleAction
				// resets it to that value when leaving state 2.
				if (BrickGame.rankIndex != BrickGame.highScoreCount) {
					int color = 0xffffff;
					// Even frames use red and odd frames use white, so the row blinks.
					if ((BrickGame.frameCounter & 1) == 0) {
						color = 0xff0000;
					}

					// This draws into the buffer rather than g, overwriting the row setState drew,
					// so the new colour shows from the next frame's copy.
					drawOutlinedText(BrickGame.texts[BrickGame.rankIndex]
							+ "  "
							+ BrickGame.highScores[BrickGame.rankIndex], BrickGame.canvasWidth / 2, BrickGame.titleY
							+ (BrickGame.fontHeight + 1) * BrickGame.rankIndex,
							Graphics.TOP | Graphics.HCENTER, color);
				}
				break;
			case 3:
				drawScroller();
				break;
			case 4:
				drawScroller();
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				break;
			default:
				break;
		}

		// The bar is drawn first so the option text lands over it.
		drawSelection();
		drawOptions();
	}

	/**
	 * firstLine is the index of the text's first line; it is then reused as the running row y.
	 */
	private static void initScroll(int firstLine) {
		// Each strip is textRightX wide and fontHeight tall and starts filled with black.
		rowImages = new Image[BrickGame.menuItemCount + 1];
		rowGraphics = new Graphics[BrickGame.menuItemCount + 1];
		rowY = new int[BrickGame.menuItemCount + 1];
		rowIndex = firstLine;
		rowStart = firstLine;
		int i = BrickGame.menuItemCount;
		// The highest-index strip starts one line above menuY, and each lower index sits one
		// fontHeight further down. For example, with menuY 40, fontHeight 12 and menuItemCount 3,
		// strips 3, 2, 1 and 0 start at y 28, 40, 52 and 64.
		firstLine = BrickGame.menuY - BrickGame.fontHeight;

		do {
			rowY[i] = firstLine;
			rowImages[i] = Image.createImage(BrickGame.textRightX, BrickGame.fontHeight);
			rowGraphics[i] = rowImages[i].getGraphics();
			rowGraphics[i].setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			rowGraphics[i].setColor(0);
			rowGraphics[i].fillRect(0, 0, BrickGame.textRightX, BrickGame.fontHeight);
			firstLine += BrickGame.fontHeight;
		} while (--i >= 0);
	}

	// Scrolls the text rows up one pixel; a row leaving the top is refilled with the next line and moved to the bottom.
	private static void drawScroller() {
		int i = BrickGame.menuItemCount;
		// Clips to the text window so strips above menuY or below its bottom edge stay hidden.
		targetGraphics.setClip(4, BrickGame.menuY, BrickGame.textRightX, BrickGame.menuHeight);

		do {
			// A strip whose bottom has reached menuY is recycled. On the first call, the strip
			// that initScroll placed one line above the window qualifies at once, so the first
			// text line enters from the bottom.
			if (rowY[i] <= BrickGame.menuY - BrickGame.fontHeight) {
				// Placed just below the window, then it rises one pixel per call.
				rowY[i] = BrickGame.menuY + BrickGame.menuHeight;
				rowGraphics[i].setColor(0);
				rowGraphics[i].fillRect(0, 0, BrickGame.textRightX, BrickGame.fontHeight);
				rowGraphics[i].setColor(0xffffff);
				// A null entry leaves the strip blank, but rowIndex still advances.
				if (items[rowIndex] != null) {
					// A "$" entry marks the end of the text: the index goes back to rowStart, and
					// that first line is drawn in place of the "$" entry, so the text loops.
					if (items[rowIndex].compareTo("$") == 0) {
						rowIndex = rowStart;
					}

					// The first character of each line is a digit that picks the colour from
					// popupColors, and the rest of the line is drawn centred. For example, "1abc"
					// draws "abc" in popupColors[1].
					rowGraphics[i].setColor(BrickGame.popupColors[items[rowIndex].charAt(0) - '0']);
					rowGraphics[i].drawString(items[rowIndex].substring(1, items[rowIndex].length()),
							BrickGame.textRightX / 2, 0, Graphics.TOP | Graphics.HCENTER);
				}

				rowIndex++;
			}

			// Every strip moves up one pixel per paint, so scroll speed follows the paint rate.
			rowY[i]--;
			targetGraphics.drawImage(rowImages[i], 4, rowY[i], Graphics.TOP | Graphics.LEFT);
		} while (--i >= 0);

		// Restores the full clip so the bar and options drawn next are not cut to the window.
		targetGraphics.setClip(0, 0, BrickGame.canvasWidth, BrickGame.canvasHeight);
	}

	public static void setState(int s) {
		busy = true;
		// A key pressed before the menu opened, during play or the splash, must not act on it.
		BrickGame.pendingKey = 0;

		// The old image is released before the new one is allocated. Any failure here is
		// swallowed.
		try {
			bufferGraphics = null;
			buffer = null;
			buffer = Image.createImage(BrickGame.canvasWidth, BrickGame.canvasHeight);
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, BrickGame.canvasWidth, BrickGame.canvasHeight);
		} catch (Exception ex) {
		}

		prevState = state;
		state = s;
		// Soft keys and options start empty for each state. selected is not reset here, so it
		// carries over unless the case or caller sets it.
		softLeft = null;
		softRight = null;
		optionCount = 0;
		switch (s) {
			// The four entries map, in handleAction, to starting the game and to states 2, 3 and
			// 4.
			case 0:
				softRight = items[20];
				softLeft = items[21];
				drawOutlinedText(items[22], BrickGame.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xff0000);
				if (BrickGame.smallBoard) {
					options[0] = BrickGame.texts[5];
					options[1] = BrickGame.texts[6];
					options[2] = BrickGame.texts[8];
					options[3] = BrickGame.texts[9];
					optionCount = 4;
					break;
				}
				options[0] = BrickGame.texts[5];
				options[1] = BrickGame.texts[6];
				options[2] = BrickGame.texts[8];
				options[3] = BrickGame.texts[9];
				optionCount = 4;
				break;
			case 1:
				optionsTop = 40;
				selected = 0;
				softRight = items[10];
				softLeft = items[11];
				drawOutlinedText(items[7], BrickGame.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xff0000);
				// Each option shows whichever label of its on/off pair matches the current flag.
				if (BrickGame.soundOn) {
					options[0] = items[12];
				} else {
					options[0] = items[13];
				}

				if (BrickGame.vibrateOn) {
					options[1] = items[14];
				} else {
					options[1] = items[15];
				}

				optionCount = 2;
				break;
			case 2:
				softRight = items[10];
				drawOutlinedText(items[17], BrickGame.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xff0000);
				// Row j is drawn at titleY + (fontHeight + 1) * j, the same position paint uses
				// for the flashing row.
				for (int j = 0; j < BrickGame.highScoreCount; j++) {
					drawOutlinedText(BrickGame.texts[j]
							+ "  "
							+ BrickGame.highScores[j], BrickGame.canvasWidth / 2, BrickGame.titleY + (BrickGame.fontHeight + 1) * j, Graphics.TOP
							| Graphics.HCENTER, 0xffffff);
				}
				break;
			case 3:
				// The text starts at items[77] and loops back there; the rectangle drawn below
				// frames the window one pixel outside it.
				initScroll(77);
				softRight = items[10];
				drawOutlinedText(items[18], BrickGame.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xff0000);
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawRect(3, BrickGame.menuY - 1, BrickGame.textRightX + 2, BrickGame.menuHeight + 1);
				break;
			case 4:
				// Same window as state 3, but the text starts and loops at items[34].
				initScroll(34);
				softRight = items[10];
				drawOutlinedText(items[19], BrickGame.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xff0000);
				bufferGraphics.setColor(0xffffff);
				bufferGraphics.drawRect(3, BrickGame.menuY - 1, BrickGame.textRightX + 2, BrickGame.menuHeight + 1);
				break;
			case 5:
				optionsTop = 32;
				optionCount = 3;
				options[0] = items[32];
				options[1] = items[8];
				options[2] = items[33];
				softLeft = items[21];
				softRight = items[32];
				drawOutlinedText(items[31], BrickGame.canvasWidth / 2, 1, Graphics.TOP | Graphics.HCENTER, 0xff0000);

		}

		// The soft-key labels go into the buffer after the state's content.
		drawSoftKeys();
	}

	private static void handleAction(int action) {
		switch (state) {
			case 0:
				if (action == -22) {
					BrickGame.exitRequested = true;
				}

				// The confirm actions act on the highlighted entry.
				if (action == -21 || action == -5 || action == Canvas.KEY_NUM5 || action == Canvas.KEY_NUM1) {
					switch (selected) {
						case 0:
							// Clears any leftover input before the game starts.
							BrickGame.pendingKey = 0;
							BrickGame.rotateRequested = false;
							BrickGame.startGame();
							busy = false;
							break;
						case 1:
							setState(2);
							break;
						case 2:
							setState(3);
							break;
						case 3:
							setState(4);
					}
				}
				break;
			case 1:
				if (action == -21 || action == -5 || action == Canvas.KEY_NUM5) {
					if (selected == 0) {
						BrickGame.soundOn = !BrickGame.soundOn;
					}

					if (selected == 1) {
						BrickGame.vibrateOn = !BrickGame.vibrateOn;
					}

					if (BrickGame.soundOn) {
						options[0] = items[12];
					} else {
						options[0] = items[13];
					}

					if (BrickGame.vibrateOn) {
						options[1] = items[14];
					} else {
						options[1] = items[15];
					}
				}

				// The back actions set selected to 2, return to the previous state and then call
				// accessRecordStore(false).
				if (action == -22 || action == -8 || action == Canvas.KEY_NUM3) {
					selected = 2;
					setState(prevState);
					BrickGame.accessRecordStore(false);
				}
				break;
			case 2:
				if (action == -22 || action == -5 || action == Canvas.KEY_NUM3) {
					selected = 1;
					// Puts the highlight on the second entry and stops the flashing row.
					BrickGame.rankIndex = BrickGame.highScoreCount;
					setState(0);
				}
				break;
			case 3:
				if (action == -22 || action == -5 || action == Canvas.KEY_NUM3) {
					// On a small board the highlight returns to entry 2 when the previous state is
					// 0 and to entry 1 otherwise; in other cases selected is left unchanged.
					if (BrickGame.smallBoard) {
						if (prevState == 0) {
							selected = 2;
						} else {
							selected = 1;
						}
					}

					setState(prevState);
					// action is reused as a loop counter to drop the strips after leaving;
					// initScroll recreates them on the next entry.
					action = BrickGame.menuItemCount;

					do {
						rowGraphics[action] = null;
						rowImages[action] = null;
					} while (--action >= 0);
				}
				break;
			case 4:
				if (action == -22 || action == -5 || action == Canvas.KEY_NUM3) {
					selected = 3;
					setState(prevState);
					action = BrickGame.menuItemCount;

					do {
						rowGraphics[action] = null;
						rowImages[action] = null;
					} while (--action >= 0);
				}
				break;
			case 5:
				if (action == -21 || action == -5 || action == Canvas.KEY_NUM5 || action == Canvas.KEY_NUM1) {
					if (selected == 0) {
						// Dropping the buffer makes paint draw nothing until the next setState.
						buffer = null;
						busy = false;
					}

					if (selected == 1) {
						setState(3);
					}

					if (selected == 2) {
						selected = 0;
						setState(0);
					}
				}

				if (action == -22) {
					busy = false;
					buffer = null;
				}

				// State 5 also clears rotateRequested after any action.
				BrickGame.pendingKey = 0;
				BrickGame.rotateRequested = false;
		}

		// The pending key is cleared after every action in every state.
		BrickGame.pendingKey = 0;
	}

	public static void moveSelection(int action) {
		// Up is -1 or the 2 key, down is -2 or the 8 key; selection stays within
		// 0..optionCount-1.
		switch (action) {
			case -1:
			case Canvas.KEY_NUM2:
				if (selected > 0) {
					selected--;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				if (selected < optionCount - 1) {
					selected++;
				}
		}

		// Up and down actions also reach handleAction, but they match none of its branches, so
		// they only clear the pending key (and, in state 5, rotateRequested).
		handleAction(action);
	}
}
