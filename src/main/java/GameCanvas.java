/*
 * Runs the game as a numbered state machine on a Nokia FullCanvas. Each pass of run enters any
 * requested state, sleeps 100 ms, runs the current state's per-frame logic and then releases the
 * old state's resources. Key events are turned into small action codes in the static fields action
 * and repeatAction, which each state's handler reads. The states are 0 intro, 1 loading, 2 splash,
 * 3 main menu, 4 ranking, 5 game, 6 panel screen, 7 options and 9 exit. Settings and the ten-entry
 * high-score table are kept together in record 1 of one RecordStore.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	private Main midlet;
	public boolean running;
	/**
	 * Counts ticks from 0 to 256 and then wraps to 0. It is reset whenever a state is entered, and
	 * painting uses it for timing and blinking.
	 */
	public static int frameCounter;
	public static int screenWidth;
	public static int screenHeight;
	public static int charWidth;
	public static int lineSpacing;
	/**
	 * Horizontal offset of the options screen. While it is negative the screen slides in by 4
	 * pixels a tick, and any key sets it to 0.
	 */
	public static int scrollX;
	/**
	 * Options row under the cursor: 0 difficulty, 1 auto-fire, 2 music.
	 */
	public static int selectedRow;
	public static int difficulty;
	public static int musicOn;
	public static int autoFire;
	/**
	 * nextState is the requested state and currentState the active one. Any difference between
	 * them triggers leaveState and then updateState on the next pass.
	 */
	private int nextState;
	private int currentState;
	public static int score;
	public boolean keyHeld;
	public int holdTicks;
	/**
	 * Action code of the key now down: 1 fire, 2 up, 4 left, 6 right, 8 down, 3 and 10 the soft
	 * keys, 5 and 7 the extra keys, 0 none.
	 */
	public static int action;
	public static int repeatAction;
	public static Image[] images;
	public static ItemList[] menus;
	public static ScrollMenu[] panels;
	public static SoundPlayer[] tracks;
	public GameScreen scene;
	private static RecordStore recordStore;
	private static String storeName;
	public static int page;
	public static int pageCount;
	public static int rowsPerPage;
	public static int[] scores;
	public static String[] names;
	/**
	 * True while the player types a name for a new high-score entry. newEntryIndex is that row and
	 * cursorPos is the character being edited, from 0 to 3.
	 */
	public static boolean editingName;
	public static int newEntryIndex;
	public static int cursorPos;
	public static byte[] nameBuffer;
	public int loadTotal;
	public int loadCounter;
	public int loadProgress;
	/**
	 * True while a game scene is kept alive behind the menu or options. In that case the scene is
	 * not released and the screens paint it underneath.
	 */
	public static boolean paused;
	public static boolean replayRequested;
	public Image sloganImage;
	public Image logoImage;
	public int sloganX;
	public int introStep;
	
	
	public GameCanvas(Main midlet, Display display) {
		this.midlet = midlet;
		screenWidth  = getWidth();
		screenHeight = getHeight();
		charWidth  = 6;
		lineSpacing = 10;
		// -1 differs from the initial nextState of 0, so the first updateState enters the intro.
		currentState = -1;
		nextState = 0;
		keyHeld = false;
		holdTicks = 0;
		action = 0;
		repeatAction = 0;
		images = new Image[40];
		menus = new ItemList[2];
		panels = new ScrollMenu[3];
		tracks = new SoundPlayer[4];
		page = 0;
		pageCount = 0;
		rowsPerPage = 0;
		scores = new int[10];
		names = new String[10];
		editingName = false;
		newEntryIndex = 0;
		cursorPos = 0;
		nameBuffer = new byte[4];
		// The store name must be set before loadScores, because readRecord opens the store by this
		// name.
		storeName = "GunBirdARMS";
		loadScores();
		paused = false;
		replayRequested = false;
		start();
	}
	
	public final void releaseGame() {
		if (paused == true) {
			return;
		} else {
			if (scene != null) {
				scene = null;
			}
			return;
		}
	}
	
	public final void start() {
		running = true;
	}
	
	public final void stop() {
		running = false;
	}
	
	/**
	 * Order matters here. updateFrame may request a state, leaveState then releases the old
	 * state's resources while currentState still names it, and the next updateState enters the new
	 * state. At 100 ms of sleep a tick, frame counts are roughly tenths of a second.
	 */
	public final void run() {
		while (running == true) {
			updateState();
			sleep(100);
			updateFrame();
			leaveState();
		}
	}
	
	// Enters the requested state when it differs from the current one.
	public final void updateState() {
		// The game scene gets this call on every tick, before any transition check.
		if (currentState == 5 && scene != null) {
			scene.enterPendingScene();
		}
		if (nextState == currentState) {
			return;
		}
		// Counters and key state are reset, so the key press that caused the transition is not
		// read again by the new state.
		frameCounter = 0;
		holdTicks = 0;
		action = 0;
		repeatAction = 0;
		switch (nextState) {
			case 6:
				initPanels();
				break;
			case 5:
				startGame();
				break;
			case 1:
				initLoading();
				break;
			case 4:
				initRanking();
				break;
			case 3:
				updateMenu();
				break;
			case 0:
				initIntro();
				break;
			case 7:
				resetMenuCursor();
				break;
			default:
				break;
		}
		currentState = nextState;
	}
	
	public final void leaveState() {
		if (nextState == currentState) {
			return;
		}
		// currentState still holds the state being left, because updateState switches it only on
		// the next pass.
		switch (currentState) {
			case 5:
				releaseScene();
				break;
			case 0:
				releaseIntro();
				break;
			default:
				break;
		}
		releaseGame();
	}
	
	public final void updateFrame() {
		// This local shadows the field. -1 means stay in the current state.
		int nextState = -1;
		if (frameCounter < 256) {
			frameCounter++;
		} else {
			frameCounter = 0;
		}
		// While a key stays down, repeatAction takes the value of action every sixth tick, giving
		// auto-repeat. It is cleared after one frame, so each repeat counts once.
		if (keyHeld == true) {
			holdTicks++;
			if (holdTicks > 5) {
				repeatAction = action;
				holdTicks = 0;
			}
		}
		switch (currentState) {
			case 3:
				nextState = selectMenuOutcome();
				break;
			case 6:
				nextState = updatePanels();
				break;
			case 5:
				nextState = updateScene();
				break;
			case 9:
				nextState = exitGame();
				break;
			case 4:
				nextState = rankingDone();
				break;
			case 0:
				nextState = checkIntroDone();
				break;
			case 1:
				nextState = loadResources();
				break;
			case 2:
				nextState = proceedToMenu();
				break;
			case 7:
				nextState = updateOptions();
				break;
		}
		repeatAction = 0;
		// A tick that requests a transition does not repaint, so the old state paints nothing
		// more.
		if (nextState != -1) {
			this.nextState = nextState;
		} else {
			repaint();
		}
	}
	
	public final void paint(Graphics g) {
		switch (currentState) {
			case 5:
				paintScene(g);
				break;
			case 6:
				paintPanels(g);
				break;
			case 3:
				paintMenu(g);
				break;
			case 4:
				paintRanking(g, 128);
				break;
			case 0:
				paintIntro(g);
				break;
			case 1:
				paintLoading(g);
				break;
			case 2:
				paintSplash(g);
				break;
			case 7:
				// While paused, the game scene is drawn behind the options instead of the
				// background image.
				if (paused == false) {
					g.setColor(191, 191, 255);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
					// The subtraction happens before the shift, so this centres the image.
					g.drawImage(images[4], screenWidth - images[4].getWidth() >> 1, 15, Graphics.TOP | Graphics.LEFT);
				} else {
					paintScene(g);
					g.drawImage(images[4], screenWidth - images[4].getWidth() >> 1, 15, Graphics.TOP | Graphics.LEFT);
				}
				paintOptions(g, 65535, 255);
				break;
			case 9:
				break;
		}
	}
	
	public final void keyPressed(int keyCode) {
		// Only the first press of a hold records the raw code and restarts the hold count. The
		// mappings below then replace the raw code with an action code.
		if (keyHeld == false) {
			holdTicks = 0;
			keyHeld = true;
			action = keyCode;
			repeatAction = 0;
		}
		switch (super.getGameAction(keyCode)) {
			case UP :
			case KEY_NUM2 :
				action = 2;
				break;
			case FIRE :
			case KEY_NUM5 :
				action = 1;
				break;
			case LEFT :
			case KEY_NUM4 :
				action = 4;
				break;
			case RIGHT :
			case KEY_NUM6 :
				action = 6;
				break;
			case DOWN :
			case KEY_NUM8 :
				action = 8;
				break;
			case GAME_C :
			case KEY_STAR :
				action = 7;
				break;
			case GAME_D :
			case KEY_POUND :
				action = 5;
				break;
		}
		// This switch runs after the game-action switch, so arrow and soft-key codes override
		// whatever that switch set. For example, the right soft key always ends up as action 3.
		switch (keyCode) {
			case KEY_UP_ARROW :
				action = 2;
				break;
			case KEY_DOWN_ARROW :
				action = 8;
				break;
			case KEY_LEFT_ARROW :
				action = 4;
				break;
			case KEY_RIGHT_ARROW :
				action = 6;
				break;
			case KEY_SOFTKEY2 :
				action = 3;
				break;
			case KEY_SOFTKEY1 :
				action = 10;
				break;
		}
		// The per-state handler sees the freshly mapped action. Loading and splash ignore keys.
		switch (currentState) {
			case 3:
				menuKey();
				break;
			case 6:
				panelKey();
				break;
			case 5:
				sceneKey();
				break;
			case 4:
				rankingKey();
				break;
			case 0:
				titleInput();
				break;
			case 1:
				break;
			case 7:
				handleOptionInput(3);
				break;
			case 2:
				break;
		}
	}
	
	public final void keyReleased(int keyCode) {
		int gameAction = super.getGameAction(keyCode);
		switch (keyCode) {
			case KEY_UP_ARROW :
				action = 2;
				break;
			case KEY_DOWN_ARROW :
				action = 8;
				break;
			case KEY_LEFT_ARROW :
				action = 4;
				break;
			case KEY_RIGHT_ARROW :
				action = 6;
				break;
			case KEY_SOFTKEY2 :
				action = 3;
				break;
			case KEY_SOFTKEY1 :
				action = 10;
				break;
		}
		switch (gameAction) {
			case UP :
			case KEY_NUM2 :
				action = 2;
				break;
			case FIRE :
			case KEY_NUM5 :
				action = 1;
				break;
			case LEFT :
			case KEY_NUM4 :
				action = 4;
				break;
			case RIGHT :
			case KEY_NUM6 :
				action = 6;
				break;
			case DOWN :
			case KEY_NUM8 :
				action = 8;
				break;
			case GAME_D :
			case KEY_POUND :
				action = 5;
				break;
		}
		// Releasing clears the action and stops auto-repeat, so handlers reading action on later
		// ticks see no key.
		if (keyHeld == true) {
			keyHeld = false;
			holdTicks = 0;
			action = 0;
			repeatAction = 0;
		}
	}
	
	private final void initIntro() {
		// Image 0 is loaded here, before the loading step, because paintLoading draws it.
		images[0] = ResourceReader.loadImage(0);
		try {
			sloganImage = Image.createImage("/slogan.png");
			logoImage = Image.createImage("/monternet.png");
		} catch (IOException e) {
		}
		sloganX = 0;
		introStep = 1;
	}
	
	private final void releaseIntro() {
		sloganImage = null;
		logoImage = null;
	}
	
	/**
	 * The intro advances inside paintIntro, not here. This only watches for introStep reaching 5
	 * and then requests loading.
	 */
	private final int checkIntroDone() {
		if (introStep != 5) {
			return -1;
		} else {
			return 1;
		}
	}
	
	private final void paintIntro(Graphics g) {
		// Each paint advances the intro. Step 1 reveals the slogan 10 pixels at a time, step 2
		// shows the logo until frameCounter reaches 20, and steps 3 and 4 each last one paint. A
		// 120-pixel slogan needs 12 growing paints plus one more to advance.
		switch (introStep) {
			case 2:
				// The logo and slogan are centred vertically as one block, with the logo on top.
				g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1, screenHeight - sloganImage.getHeight() - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				if (frameCounter >= 20) {
					frameCounter = 0;
					introStep++;
				}
				break;
			case 1:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The origin moves to the slogan's top-left corner, 4 pixels below the logo.
				g.translate(screenWidth - sloganImage.getWidth() >> 1, (screenHeight - sloganImage.getHeight() - logoImage.getHeight() >> 1) + logoImage.getHeight() + 4);
				// reveal the slogan from left to right
				g.setClip(0, 0, sloganX, sloganImage.getHeight());
				g.drawImage(sloganImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (sloganX < sloganImage.getWidth()) {
					sloganX += 10;
				} else {
					introStep++;
					frameCounter = 0;
				}
				break;
			case 3:
				introStep++;
				break;
			case 4:
				introStep++;
				frameCounter = 0;
				break;
		}
	}
	
	private final void titleInput() {
		// Any key skips the rest of the intro and goes straight to loading.
		if (action != 0) {
			nextState = 1;
		}
	}
	
	private final void initLoading() {
		// loadAllResources calls advanceLoading 47 times (1 menu, 3 panels, 39 images, 4 tracks),
		// so the bar ends at 47/48 of its width.
		loadTotal = 48;
		loadCounter = 0;
		loadProgress = 0;
	}
	
	private final int loadResources() {
		// All loading happens inside this one tick. The state then moves on to the splash (2).
		loadAllResources();
		return 2;
	}
	
	private final void paintLoading(Graphics g) {
		int i = 0;
		int r = 255;
		int b = 0;
		int g2 = 0;
		// v is the colour step per bar pixel. 1536 is six ramps of 256, so the bar sweeps the
		// whole colour wheel across its width. For a width of 128, v = 1536/118 = 13, and pixel 20
		// (260) falls in the ramp where red falls.
		int v = 1536 / (screenWidth - 10);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(images[0], screenWidth - images[0].getWidth() >> 1, screenHeight - images[0].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 255);
		g.drawRect(4, screenHeight - 14, screenWidth - 8, 11);
		// progress bar cycles through the colour wheel
		for (i = 0; i < loadProgress; i++) {
			if (i * v > 0 && i * v < 256) {
				g2 += v;
			} else if (i * v >= 256 && i * v < 512) {
				r -= v;
			} else if (i * v >= 512 && i * v < 768) {
				b += v;
			} else if (i * v >= 768 && i * v < 1024) {
				g2 -= v;
			} else if (i * v >= 1024 && i * v < 1280) {
				r += v;
			} else if (i * v >= 1280 && i * v < 1536) {
				b -= v;
			}
			if (r > 255) {
				r = 255;
			}
			if (g2 > 255) {
				g2 = 255;
			}
			if (b > 255) {
				b = 255;
			}
			if (r < 0) {
				r = 0;
			}
			if (g2 < 0) {
				g2 = 0;
			}
			g.setColor(r, g2, b);
			g.fillRect(6 + i, screenHeight - 12, 1, 8);
		}
	}
	
	public final void advanceLoading() {
		loadCounter++;
		// Multiplying before dividing keeps the precision. With a width of 128 and counter 24,
		// progress is 24 * 118 / 48 = 59 pixels.
		loadProgress = loadCounter * (screenWidth - 10) / loadTotal;
		repaint();
	}
	
	public final void loadAllResources() {
		int i = 0;
		for (i = 0; i < 1; i++) {
			advanceLoading();
			menus[i] = new ItemList(this, i);
		}
		for (i = 0; i < 3; i++) {
			advanceLoading();
			panels[i] = new ScrollMenu(this, i);
		}
		// Image 0 is skipped because initIntro already loaded it.
		for (i = 1; i < 40; i++) {
			advanceLoading();
			images[i] = ResourceReader.loadImage(i);
		}
		for (i = 0; i < 4; i++) {
			advanceLoading();
			tracks[i] = new SoundPlayer(i);
		}
	}
	
	private final int proceedToMenu() {
		return 3;
	}
	
	private final void paintSplash(Graphics g) {
		g.setColor(191, 191, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (frameCounter < 35) {
			g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
			// The clip is (frameCounter - 9) * 4 pixels wide and centred, so the title widens from
			// the middle. At frameCounter 20 it is 44 pixels wide, and before frameCounter 10
			// nothing shows.
			g.setClip((screenWidth >> 1) - (frameCounter - 9 << 1), 15, frameCounter - 9 << 2, images[4].getHeight());
			g.drawImage(images[4], screenWidth - images[4].getWidth() >> 1, 15, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	
	private final void updateMenu() {
		// Exactly one of menu items 0 and 1 is enabled: item 1 while a game is paused, item 0
		// otherwise.
		if (paused == true) {
			menus[0].enable(1);
			menus[0].disable(0);
		} else {
			menus[0].enable(0);
			menus[0].disable(1);
		}
	}
	
	private final int selectMenuOutcome() {
		int nextState = -1;
		// Maps the menu result to a state. Results 1 and 2 both lead to state 5, and startGame
		// then picks resume or new game from paused. 99 returns to the paused game or to the
		// splash.
		switch (menus[0].update()) {
			case 1:
				nextState = 5;
				break;
			case 4:
				nextState = 7;
				break;
			case 5:
				nextState = 4;
				break;
			case 2:
				nextState = 5;
				break;
			case 3:
				nextState = 6;
				break;
			case 6:
				if (paused == true) {
					// Ending from a paused game hands scene number 59 to the scene and resumes it,
					// instead of exiting.
					scene.nextScene = 59;
					nextState = 5;
				} else {
					nextState = 9;
				}
				break;
			case 99:
				if (paused == true) {
					nextState = 5;
				} else {
					nextState = 2;
				}
				break;
			case 7:
				replayRequested = true;
				nextState = 5;
				break;
		}
		return nextState;
	}
	
	private final void paintMenu(Graphics g) {
		g.setColor(191, 191, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (paused == false) {
			g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[4], screenWidth - images[4].getWidth() >> 1, 15, Graphics.TOP | Graphics.LEFT);
		} else {
			// While paused, the frozen game scene is the backdrop.
			paintScene(g);
			g.drawImage(images[4], screenWidth - images[4].getWidth() >> 1, 15, Graphics.TOP | Graphics.LEFT);
		}
		menus[0].paint(g);
	}
	
	private final void menuKey() {
		menus[0].handleKey();
	}
	
	private static final void initRanking() {
		page = 0;
		// Rows are 12 pixels apart with a cap of 10, and pageCount rounds up. For a height of 80:
		// 80/12 = 6 rows and 10/6 + 1 = 2 pages.
		rowsPerPage = screenHeight / (lineSpacing + 2);
		if (rowsPerPage > 10) {
			rowsPerPage = 10;
		}
		if (10 % rowsPerPage == 0) {
			pageCount = 10 / rowsPerPage;
		} else {
			pageCount = 10 / rowsPerPage + 1;
		}
		// A qualifying score opens name editing on the page holding the new row.
		newEntryIndex = insertScore();
		if (newEntryIndex != -1) {
			editingName = true;
		}
		if (editingName == true) {
			page = newEntryIndex / rowsPerPage;
			cursorPos = 0;
			// The new row starts with a fixed 4-byte default name, which the player then edits.
			nameBuffer[0] = 87;
			nameBuffer[1] = 105;
			nameBuffer[2] = 87;
			nameBuffer[3] = 105;
			names[newEntryIndex] = new String(nameBuffer);
		}
		// The score is cleared, so re-entering the ranking does not insert it again.
		score = 0;
	}
	
	private static final int rankingDone() {
		// Only actions 1, 3 and 10 leave the ranking. rankingKey clears action after a confirm
		// press, so confirming a name takes one press and leaving takes another.
		if (action != 10 && action != 1 && action != 3) {
			return -1;
		}
		// Leaving while a name is being edited keeps it, as confirming does.
		if (editingName == true) {
			editingName = false;
			saveScores();
		}
		return 3;
	}
	
	private static final void paintRanking(Graphics g, int color) {
		int i = 0;
		int y = 0;
		int y2 = 0;
		g.setColor(191, 191, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		for (i = rowsPerPage * page; i < rowsPerPage * (page + 1) && i < 10; i++) {
			// Rows are spread evenly over the screen height, offset by 6 pixels. With a height of
			// 80 and 6 rows, row 2 of the page sits at 13 * 2 + 6 = 32.
			y = screenHeight / rowsPerPage * (i - rowsPerPage * page) + (lineSpacing + 2 >> 1);
			String rankText = "" + (i + 1);
			g.setColor(color);
			// The rank is right-aligned in a 3-character field, so "10" starts at one character
			// width.
			g.drawString(rankText, (3 - rankText.length()) * charWidth, y, Graphics.TOP | Graphics.LEFT);
			String scoreText = "" + scores[i];
			// The score column is a centred 12-character block, with the score right-aligned in
			// its first 6 characters.
			g.drawString(scoreText, (screenWidth - (charWidth << 3) - (charWidth << 2) >> 1) + (6 - scoreText.length()) * charWidth, y, Graphics.TOP | Graphics.LEFT);
			// The row being edited is drawn character by character below instead.
			if (!(editingName == true && i == newEntryIndex)) {
				g.drawString(names[i], screenWidth - (charWidth << 2) - charWidth, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (editingName == true) {
			y2 = screenHeight / rowsPerPage * (newEntryIndex - rowsPerPage * page) + (lineSpacing + 2 >> 1);
			g.setColor(color);
			// the character under the cursor blinks
			for (i = 0; i < 4; i++) {
				if (i == cursorPos) {
					// A character is drawn on two ticks out of four, so it blinks.
					if (frameCounter % 4 == 0 || frameCounter % 4 == 1) {
						g.drawChar(names[newEntryIndex].charAt(i), screenWidth - (charWidth << 2) - charWidth + i * charWidth, y2, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.drawChar(names[newEntryIndex].charAt(i), screenWidth - (charWidth << 2) - charWidth + i * charWidth, y2, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// The page arrows blink too, and show only where a previous or next page exists.
			if (pageCount > 1) {
				if (frameCounter % 4 == 0 || frameCounter % 4 == 1) {
					if (page > 0) {
						g.drawString("<", 0, screenHeight - lineSpacing >> 1, Graphics.TOP | Graphics.LEFT);
					}
					if (page < pageCount - 1) {
						g.drawString(">", screenWidth - charWidth, screenHeight - lineSpacing >> 1, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}
	
	private static final void rankingKey() {
		switch (action) {
			case 1:
			case 10:
				if (editingName == true) {
					editingName = false;
					action = 0;
					saveScores();
				}
				break;
			case 2:
				if (editingName == true) {
					// Up raises the character code by one up to 126, and down lowers it to 32, so
					// an edited byte stays between 32 and 126.
					byte[] temp = names[newEntryIndex].getBytes();
					if (temp[cursorPos] < 126) {
						temp[cursorPos]++;
					}
					names[newEntryIndex] = new String(temp);
					action = 0;
				}
				break;
			case 4:
				if (editingName == true) {
					// Left and right move the cursor within 0 to 3 while editing, and turn pages
					// otherwise.
					if (cursorPos > 0) {
						cursorPos--;
					}
					action = 0;
				} else {
					if (page > 0) {
						page--;
						action = 0;
					}
				}
				break;
			case 6:
				if (editingName == true) {
					if (cursorPos < 3) {
						cursorPos++;
					}
					action = 0;
				} else {
					if (page < pageCount - 1) {
						page++;
						action = 0;
					}
				}
				break;
			case 8:
				if (editingName == true) {
					byte[] temp = names[newEntryIndex].getBytes();
					if (temp[cursorPos] > 32) {
						temp[cursorPos]--;
					}
					names[newEntryIndex] = new String(temp);
					action = 0;
				}
				break;
		}
	}
	
	private final void releaseScene() {
		// The scene survives while paused so that the menu and options can paint it and the game
		// can resume.
		if (paused == true) {
			return;
		} else {
			scene = null;
			return;
		}
	}
	
	private final void startGame() {
		// Resuming clears paused and restarts the stage only if a replay was chosen. Otherwise a
		// new scene starts with the score reset.
		if (paused == true) {
			paused = false;
			if (replayRequested == true) {
				scene.startStage();
			}
		} else {
			score = 0;
			scene = new GameScreen(this);
		}
	}
	
	private final int updateScene() {
		// The scene's tick returns the next state, or -1 to stay.
		return scene.tickScene();
	}
	
	private final void paintScene(Graphics g) {
		scene.paintScene(g);
	}
	
	private final void sceneKey() {
		scene.handleCommandKeys();
	}
	
	private final void initPanels() {
		// Only panels[2] backs state 6.
		panels[2].setBounds(0, 0, screenWidth, screenHeight);
		panels[2].setFlags(21);
		panels[2].setSelection(3, 3);
		panels[2].setColor(128);
	}
	
	private final int updatePanels() {
		// The panel's selection is used directly as the next state, so it must return -1 to stay
		// on this screen.
		return panels[2].getSelection();
	}
	
	private final void paintPanels(Graphics g) {
		g.setColor(191, 191, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		panels[2].paint(g);
	}
	
	private final void panelKey() {
		panels[2].handleKey();
	}
	
	public static final void resetMenuCursor() {
		scrollX = 0;
		// While paused, the difficulty row is hidden, so the cursor starts on auto-fire.
		if (paused == false) {
			selectedRow = 0;
		} else {
			selectedRow = 1;
		}
	}
	
	public static final int updateOptions() {
		int nextState = -1;
		if (scrollX < 0) {
			// The slide-in moves 4 pixels a tick, so from -20 it takes 5 ticks. Any key jumps to
			// the end.
			scrollX += 4;
			if (action != 0) {
				scrollX = 0;
			}
		} else {
			// repeatAction is checked too, so a repeating held key also closes the screen. Settings
			// are saved into the same record as the scores.
			if (action == 3 || repeatAction == 3 || action == 10 || repeatAction == 10 || action == 1 || repeatAction == 1) {
				nextState = 3;
				saveScores();
				// Only during a paused game is musicOn applied at once to track
				// GameScreen.soundIndex: 1 loops it and 0 stops it.
				if (paused == true) {
					if (musicOn == 1) {
						tracks[GameScreen.soundIndex].setLooping(true);
						tracks[GameScreen.soundIndex].play();
					} else {
						if (musicOn == 0) {
							tracks[GameScreen.soundIndex].setLooping(false);
							tracks[GameScreen.soundIndex].stop();
						}
					}
				}
			}
		}
		return nextState;
	}
	
	public static final void paintOptions(Graphics g, int bodyColor, int textColor) {
		// Texts are read in sequence from the rewound reader, so their order fixes which string is
		// which.
		panels[0].rewind();
		String txs = "";
		// the first two texts of this panel are not shown on the options screen
		panels[0].getReader().readChars();
		panels[0].getReader().readChars();
		String txsValue1 = new String(panels[0].getReader().readChars());
		String txsValue0 = new String(panels[0].getReader().readChars());
		String txsTitle = new String(panels[0].getReader().readChars());
		String txsDifficulty = new String(panels[0].getReader().readChars());
		String txsAutoFire = new String(panels[0].getReader().readChars());
		String txsMusic = new String(panels[0].getReader().readChars());
		int y1 = 0;
		int y2 = 0;
		int y3 = 0;
		// Labels are laid out assuming 12 pixels per character. b2X centres label plus values, and
		// b1X is where the value column starts.
		int b2X = screenWidth - (txsDifficulty.length() + txsValue1.length() + txsValue0.length()) * 12 >> 1;
		int b1X = b2X + txsDifficulty.length() * 12;
		// The top 2/5 of the screen is left for the header. The rest is split into five blocks:
		// the title takes block 1 and the rows blocks 2 to 4. For a height of 160: initY is 64,
		// blocks are 19, the title is at 77 and the rows at 96, 115 and 134.
		int initY = screenHeight * 2 / 5;
		int blockHeight = (screenHeight - initY) / 5;
		int ytitle = initY + blockHeight - 6;
		// the difficulty row is only shown outside a running game
		if (paused == false) {
			y1 = initY + blockHeight * 2 - 6;
			y2 = initY + blockHeight * 3 - 6;
			y3 = initY + blockHeight * 4 - 6;
		} else {
			y2 = initY + blockHeight * 2 - 6;
			y3 = initY + blockHeight * 3 - 6;
		}
		g.setColor(textColor);
		g.drawRect(scrollX, 0, screenWidth - 2, screenHeight - 2);
		g.drawRect(scrollX + 1, 1, screenWidth - 4, screenHeight - 4);
		g.drawString(txsTitle, scrollX + (screenWidth - txsTitle.length() * 12 >> 1), ytitle, Graphics.TOP | Graphics.LEFT);
		if (difficulty == 0) {
			// A difficulty label is chosen for each of the values 0, 1 and 2.
			txs = "\u7b80\u5355";
		} else {
			if (difficulty == 1) {
				txs = "\u666e\u901a";
			} else {
				if (difficulty == 2) {
					txs = "\u4e13\u5bb6";
				}
			}
		}
		// The selected row is filled with textColor and its text is drawn in bodyColor, which
		// inverts it.
		if (selectedRow == 0) {
			g.setColor(textColor);
			g.fillRect(scrollX + 5, y1 - 2, screenWidth - 10, 16);
			if (difficulty > 0) {
				// The clip shows only the left half of image 6, just before the value, when the
				// value can still go down. The next block shows the right half, just after the
				// value, when it can go up.
				g.setClip(scrollX + b1X - (images[6].getWidth() >> 1), y1 - 2, images[6].getWidth() >> 1, images[6].getHeight());
				g.drawImage(images[6], scrollX + b1X - (images[6].getWidth() >> 1), y1 - 2, Graphics.TOP | Graphics.LEFT);
			}
			if (difficulty < 2) {
				g.setClip(scrollX + b1X + txs.length() * 12, y1 - 2, images[6].getWidth() >> 1, images[6].getHeight());
				g.drawImage(images[6], scrollX + b1X + txs.length() * 12 - (images[6].getWidth() >> 1), y1 - 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(bodyColor);
		} else {
			g.setColor(textColor);
		}
		if (paused == false) {
			g.drawString(txsDifficulty, scrollX + b2X, y1, Graphics.TOP | Graphics.LEFT);
			g.drawString(txs, scrollX + b1X, y1, Graphics.TOP | Graphics.LEFT);
			if (difficulty == 0) {
				// A line describing the current difficulty is centred near the bottom using the
				// real font width. It appears only when not paused.
				txs = "\u70b8\u5f39\u53ef\u65e0\u9650\u4f7f\u7528";
			} else {
				if (difficulty == 1) {
					txs = "\u4e00\u822c\u6a21\u5f0f";
				} else {
					if (difficulty == 2) {
						txs = "\u654c\u4eba\u591a\u7684\u6a21\u5f0f";
					}
				}
			}
			g.setColor(textColor);
			g.drawString(txs, screenWidth - Font.getDefaultFont().stringWidth(txs) >> 1, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
		}
		String autoFireText = "";
		if (autoFire == 0) {
			autoFireText = txsValue0;
		} else {
			autoFireText = txsValue1;
		}
		if (selectedRow == 1) {
			g.setColor(textColor);
			g.fillRect(scrollX + 5, y2 - 2, screenWidth - 10, 16);
			if (autoFire == 0) {
				g.setClip(scrollX + b1X - (images[6].getWidth() >> 1), y2 - 2, images[6].getWidth() >> 1, images[6].getHeight());
				g.drawImage(images[6], scrollX + b1X - (images[6].getWidth() >> 1), y2 - 2, Graphics.TOP | Graphics.LEFT);
			}
			if (autoFire == 1) {
				g.setClip(scrollX + b1X + autoFireText.length() * 12, y2 - 2, images[6].getWidth() >> 1, images[6].getHeight());
				g.drawImage(images[6], scrollX + b1X + autoFireText.length() * 12 - (images[6].getWidth() >> 1), y2 - 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(bodyColor);
		} else {
			g.setColor(textColor);
		}
		g.drawString(txsAutoFire, scrollX + b2X, y2, Graphics.TOP | Graphics.LEFT);
		g.drawString(autoFireText, scrollX + b1X, y2, Graphics.TOP | Graphics.LEFT);
		String musicText = "";
		if (musicOn == 0) {
			musicText = txsValue0;
		} else {
			musicText = txsValue1;
		}
		if (selectedRow == 2) {
			g.setColor(textColor);
			g.fillRect(scrollX + 5, y3 - 2, screenWidth - 10, 16);
			if (musicOn == 0) {
				g.setClip(scrollX + b1X - (images[6].getWidth() >> 1), y3 - 2, images[6].getWidth() >> 1, images[6].getHeight());
				g.drawImage(images[6], scrollX + b1X - (images[6].getWidth() >> 1), y3 - 2, Graphics.TOP | Graphics.LEFT);
			}
			if (musicOn == 1) {
				g.setClip(scrollX + b1X + musicText.length() * 12, y3 - 2, images[6].getWidth() >> 1, images[6].getHeight());
				g.drawImage(images[6], scrollX + b1X + musicText.length() * 12 - (images[6].getWidth() >> 1), y3 - 2, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(bodyColor);
		} else {
			g.setColor(textColor);
		}
		g.drawString(txsMusic, scrollX + b2X, y3, Graphics.TOP | Graphics.LEFT);
		g.drawString(musicText, scrollX + b1X, y3, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void handleOptionInput(int rowCount) {
		if (scrollX < 0) {
			if (action != 0) {
				scrollX = 0;
			}
		} else {
			// While paused, row 0 is unreachable. rowCount is the number of rows.
			if (action == 2) {
				if (paused == false) {
					if (selectedRow > 0) {
						selectedRow--;
					}
				} else {
					if (selectedRow > 1) {
						selectedRow--;
					}
				}
			}
			if (action == 8) {
				if (selectedRow < rowCount - 1) {
					selectedRow++;
				}
			}
			// Each row then reacts to left and right. Difficulty stays within 0 to 2. Auto-fire
			// and music become 1 on left and 0 on right. A row move and a change in the same call
			// act on the new row.
			switch (selectedRow) {
				case 0:
					if (action == 4 && difficulty > 0) {
						difficulty--;
					}
					if (action == 6 && difficulty < 2) {
						difficulty++;
					}
					break;
				case 1:
					if (action == 4 && autoFire == 0) {
						autoFire = 1;
					}
					if (action == 6 && autoFire == 1) {
						autoFire = 0;
					}
					break;
				case 2:
					if (action == 4 && musicOn == 0) {
						musicOn = 1;
					}
					if (action == 6 && musicOn == 1) {
						musicOn = 0;
					}
					break;
			}
		}
	}
	
	private final int exitGame() {
		// The loop ends after this tick because running is false. The -1 keeps the state unchanged
		// meanwhile.
		stop();
		this.midlet.destroyApp(true);
		return -1;
	}
	
	public static final void sleep(long millis) {
		try {
			// An interrupt is ignored and just shortens the tick.
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
		}
	}
	
	/**
	 * Only a strictly greater score enters, so a tie ranks below the existing entry. Entries below
	 * shift down and the tenth drops off. names[index] still holds the displaced name here;
	 * initRanking then sets it to the default name in nameBuffer for editing.
	 */
	public static final int insertScore() {
		int i = 0;
		int index = -1;
		// Example: with scores from 100000 down to 10000, a score of 55000 lands at index 5.
		// Entries 5 to 8 shift down one row and 10000 drops off.
		for (i = 0; i < 10; i++) {
			if (score > scores[i]) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			for (i = 9; i > index; i--) {
				scores[i] = scores[i - 1];
				names[i] = names[i - 1];
			}
			scores[index] = score;
		}
		return index;
	}
	
	public static final void loadScores() {
		int i = 0;
		byte[] buf;
		buf = readRecord(1);
		// If record 1 is missing, the defaults are used and written at once. The default scores
		// run from 100000 down to 10000.
		if (buf == null) {
			difficulty = 1;
			autoFire = 0;
			musicOn = 0;
			GameScreen.unlockedLevels = 0;
			for (i = 0; i < 10; i++) {
				scores[i] = 10000 * (10 - i);
				names[i] = "Joy ";
			}
			saveScores();
		} else {
			difficulty = buf[0];
			autoFire = buf[1];
			musicOn = buf[2];
			GameScreen.unlockedLevels = buf[3];
			for (i = 0; i < 10; i++) {
				// Scores are read big-endian. Masking with 0xff stops sign extension, so bytes 0,
				// 0, 0x27, 0x10 give 10000.
				scores[i]  = ((buf[4 + (i << 3) + 0]&0xff) << 24);
				scores[i] += ((buf[4 + (i << 3) + 1]&0xff) << 16);
				scores[i] += ((buf[4 + (i << 3) + 2]&0xff) << 8);
				scores[i] += ((buf[4 + (i << 3) + 3]&0xff) << 0);
				// Each name is the 4 bytes after its score, decoded with the platform default
				// encoding.
				names[i] = new String(buf, 4 + (i << 3) + 4, 4);
			}
		}
	}
	
	// Record layout: 4 settings bytes, then 10 entries of a 4-byte score and a 4-byte name.
	public static final void saveScores() {
		int i = 0;
		// 4 + 80 = 84 bytes, matching the offsets loadScores reads.
		byte[] buf = new byte[4 + (10 << 3)];
		buf[0] = (byte)(difficulty & 0xff);
		buf[1] = (byte)(autoFire & 0xff);
		buf[2] = (byte)(musicOn & 0xff);
		buf[3] = (byte)(GameScreen.unlockedLevels & 0xff);
		for (i = 0; i < 10; i++) {
			buf[4 + (i << 3)] = (byte)((scores[i] >> 24) & 0xff);
			buf[4 + (i << 3) + 1] = (byte)((scores[i] >> 16) & 0xff);
			buf[4 + (i << 3) + 2] = (byte)((scores[i] >> 8) & 0xff);
			buf[4 + (i << 3) + 3] = (byte)((scores[i]) & 0xff);
			// Each name must encode to at least 4 bytes. The default and edited names are exactly
			// 4.
			byte[] tmp = names[i].getBytes();
			buf[4 + (i << 3) + 4] = tmp[0];
			buf[4 + (i << 3) + 5] = tmp[1];
			buf[4 + (i << 3) + 6] = tmp[2];
			buf[4 + (i << 3) + 7] = tmp[3];
		}
		writeRecord(1, buf);
	}
	
	public static final int writeRecord(int recordID, byte[] data) {
		try  {
			// The store is created if needed. getRecord probes whether the id exists, and a
			// missing id makes addRecord create it and return its real id.
			recordStore = RecordStore.openRecordStore(storeName, true);
			try {
				recordStore.getRecord(recordID);
				recordStore.setRecord(recordID, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				recordID = recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return recordID;
	}
	
	public static final byte[] readRecord(int recordID) {
		try {
			// Opening without create throws when the store is absent. That and any other failure
			// return null, which loadScores treats as a first run.
			recordStore = RecordStore.openRecordStore(storeName, false);
			byte[] data = recordStore.getRecord(recordID);
			recordStore.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
