/*
 * Runs a tile-linking puzzle game on a MIDP canvas. A background thread asks for a repaint about
 * every 10 ms, and paint and keyPressed dispatch on the screen state; setState calls the old
 * state's exit routine and then the new state's init routine. Inside the game state, boardState
 * picks the layer: play, tips, the pause menu, the level tally, name entry or the end screen. In
 * play, the player picks cells of one group, searchPath finds routes with at most two turns
 * through emptied cells, and commitMove clears the chain, scores it and pushes it onto an undo
 * stack. Score tables, options and a snapshot of an unfinished game go to one record store, and
 * strings, credits and levels are read from entries of one packed resource file.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{ 
	// screen states
	public static final int STATE_GAME = 1;
	private static final int STATE_RECORDS = 2;
	private static final int STATE_MAIN_MENU = 3;
	private static final int STATE_OPTIONS = 4;
	public static final int STATE_SPLASH = 5;
	private static final int STATE_CREDITS = 6;
	private static final int STATE_HELP = 7;
	/**
	 * STATE_NONE is only the constructor's starting value; setState tests for it so the first
	 * transition runs no exit routine.
	 */
	private static final int STATE_NONE = 8;

	// cell contents besides the symbol groups 0..9
	private static final int CELL_BLOCKED = 10;
	private static final int CELL_JOKER = 11;
	private static final int CELL_WILD = 12;
	/**
	 * CELL_EMPTY is the only content searchPath may route through, and these values double as tile
	 * indices in the cell and mark sprite sheets.
	 */
	private static final int CELL_EMPTY = 13;

	// how a cell is drawn
	private static final int DRAW_SYMBOL = 0;
	private static final int DRAW_EMPTY = 1;
	private static final int DRAW_WAYPOINT = 2;
	/**
	 * DRAW_WAYPOINT and DRAW_PATH take their tile from the cell's pathTile, set by animateMove,
	 * while DRAW_SYMBOL and DRAW_EMPTY need only the symbol.
	 */
	private static final int DRAW_PATH = 3;

	/**
	 * One of the STATE_ values; after construction it is changed only by setState, so the matching
	 * exit and init routines always run around a change.
	 */
	private int state;

	private boolean initialized = false;
	public final int ALIGN_LEFT = 0;
	public final int ALIGN_CENTER = 1;
	public final int ALIGN_RIGHT = 2;
	/**
	 * Target frame period in milliseconds for run; a frame that already took this long is followed
	 * by a yield instead of a wait.
	 */
	private final int FRAME_DELAY = 10;
	
	private Thread thread;
	private LinkItMIDlet midlet;

	private int width;
	private int height;

	/**
	 * setState removes all three soft-key commands, and each init routine adds back only those its
	 * screen uses; commandAction turns them into EVENT_SELECT or EVENT_BACK.
	 */
	private Command selectCommand = new Command("Select", Command.SCREEN, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
	
	/**
	 * Synthetic key codes passed to keyPressed by commandAction; at 100 and 101 they are distinct
	 * from the MIDP digit and game-action values tested in the same switches.
	 */
	private final int EVENT_SELECT = 100;
	private final int EVENT_BACK = 101;
	
	/**
	 * Each sheet is loaded from a numbered resource entry in initSprites and released in
	 * releaseResources.
	 */
	private SpriteSheet cellSprites;
	private SpriteSheet markSprites;
	private SpriteSheet flagSprites;
	private SpriteSheet pathSprites;
	private SpriteSheet cursorSprites;
	
	/**
	 * Three frame pieces drawn at the matching UI_TL positions around the board; dirtyFlags holds
	 * one redraw flag per piece.
	 */
	private Image[] uiImages;
	
	private Image timeBarImage;
	
	private Image menuBackground;
	private Image endgameImage;

	/**
	 * localeIndex ranges over these values and is used as an index into localeCodes, as an offset
	 * from STR_ENGLISH and as an offset into the string-table resource entries.
	 */
	private final int MAX_LOCALES = 4;
	private final int LOCALE_EN = 0;
	private final int LOCALE_FR = 1;
	private final int LOCALE_IT = 2;
	private final int LOCALE_ES = 3;

	// string table indices
	private final int STR_PRESS_KEY = 0;
	private final int STR_MAIN_MENU = 1;
	private final int STR_GAME_CLASSIC = 2;
	private final int STR_GAME_RANDOM = 3;
	private final int STR_CONTINUE = 4;
	private final int STR_RECORDS = 5;
	private final int STR_OPTIONS = 6;
	private final int STR_HELP = 7;
	private final int STR_CREDITS = 8;
	private final int STR_NAME_HEADER = 9;
	private final int STR_SCORE_HEADER = 10;
	private final int STR_LEVEL_HEADER = 11;
	private final int STR_POINTS_SUFFIX = 12;
	private final int STR_LEVEL_LABEL = 13;
	private final int STR_START = 14;
	private final int STR_GAME_OVER = 15;
	private final int STR_PAUSED = 16;
	private final int STR_NEW_RECORD = 17;
	private final int STR_ENTER_NAME = 18;
	private final int STR_CONFIRM_NAME = 19;
	private final int STR_EXIT = 20;
	/**
	 * STR_EASY to STR_HARD and STR_ENGLISH to STR_SPANISH must stay consecutive, because
	 * initOptionItems adds difficulty or localeIndex to the first entry of each run.
	 */
	private final int STR_DIFFICULTY = 21;
	private final int STR_EASY = 22;
	private final int STR_MEDIUM = 23;
	private final int STR_HARD = 24;
	private final int STR_MUSIC = 25;
	private final int STR_ON = 26;
	private final int STR_OFF = 27;
	private final int STR_RESERVED = 28;
	private final int STR_LANGUAGE = 29;
	private final int STR_ENGLISH = 30;
	private final int STR_FRENCH = 31;
	private final int STR_ITALIAN = 32;
	private final int STR_SPANISH = 33;
	private final int STR_LEVEL_COMPLETE = 34;
	private final int STR_STATS = 35;
	private final int STR_AVERAGE = 36;
	private final int STR_LONGEST_CHAIN = 37;
	private final int STR_MOVES = 38;
	private final int STR_TIME_LEFT = 39;
	private final int STR_TIME_SUFFIX = 40;
	private final int STR_POINTS = 41;
	private final int STR_BONUS = 42;
	private final int STR_ENDGAME_TITLE = 43;
	private final int STR_ENDGAME_LINE1 = 44;
	private final int STR_ENDGAME_LINE2 = 45;
	private final int STR_ENDGAME_LINE3 = 46;
	private final int STR_PRESS_CONTINUE = 47;
	private final int STR_PAGE = 48;
	/**
	 * Help pages take consecutive entries from STR_HELP_TEXT and from STR_HELP_TITLE, indexed by
	 * pageIndex; with nine pages the texts use 49 to 57 and the titles 58 to 66.
	 */
	private final int STR_HELP_TEXT = 49;
	private final int STR_HELP_TITLE = 58;
	
	/**
	 * Table for the current locale, replaced whole by loadStrings; getString returns these buffers
	 * themselves, not copies.
	 */
	private StringBuffer[] strings;
	private int localeIndex;
	/**
	 * loadDefaults compares each code with the whole microedition.locale property, so a value
	 * carrying a region suffix matches none and English stays.
	 */
	private String[] localeCodes = { "en", "fr", "it", "es" };
	
	private TextRenderer titleFont;
	private TextRenderer tipFont; 
	private TextRenderer bodyFont;

	/**
	 * The track constants below index musicFiles, so their order must follow that array.
	 */
	private final int MUSIC_COUNT = 9;
	private final int NEW_LEVEL = 0;
	private final int ADD_CELL = 1;
	private final int ADD_CHAIN = 2;
	private final int ERROR = 3;
	private final int MENU = 4;
	private final int GAMEOVER = 5;
	private final int RECORD = 6;
	private final int ENDGAME = 7;
	private final int ENDLEVEL = 8;

	/**
	 * At most one Player is kept; playMusic closes the previous one before creating the next.
	 */
	private Player player;
	private static final String[] musicFiles = { "/newlevel.mid", "/addcell.mid", "/chain.mid", "/error.mid", "/menu.mid", "/gameover.mid", "/record.mid", "/endgame.mid", "/endlevel.mid" };
	
	private final String recordStoreName = "LinkIt";
	/**
	 * Rows per score table; loadRecords and saveRecords read and write exactly this many rows for
	 * each table.
	 */
	private final int MAX_RECORDS = 8;
	/**
	 * Name length; each stored row holds exactly this many chars.
	 */
	private final int MAX_CHARS = 3;
	private final int DIFFICULTY_COUNT = 3;
	private final int MAX_PATHS = 6;
	private final int LEVEL_SET_COUNT = 2;
	
	/**
	 * Table for level set 0 (PAGE_1), kept in descending score order by insertRecord; index i of
	 * the three arrays forms one row.
	 */
	private int[] bestScores, bestLevels;
	private char[][] bestNames;

	/**
	 * Same layout for level set 1 (PAGE_2).
	 */
	private int[] secondScores, secondLevels;
	private char[][] secondNames;
	
	// record data
	private int difficulty;
	private boolean soundOn;
	/**
	 * True while a game can be continued: initBoard sets it, the game-over and name-entry paths
	 * clear it, and it gates the Continue menu item, goBack's snapshot and whether saveRecords
	 * writes the snapshot fields.
	 */
	private boolean hasSave;
	/**
	 * Eight rows of eight ints, each holding a cell's symbol in the low 16 bits and its
	 * clearedSymbol in the high 16 bits, as packed by saveSnapshot; initGameData fills them with
	 * -1.
	 */
	private int[][] savedCells;
	private int savedLevelIndex;
	private int savedScore;
	private int savedSet;
	private int savedClears;
	private int savedMoves;
	private int savedTileTotal;
	private int savedMaxChain;
	/**
	 * Total time taken from the curtain when the snapshot is made, given back to it on restore.
	 */
	private long savedTime;
	private int savedHidden;
	/**
	 * Copy of undoStack, so a continued game can still undo chains cleared before the save.
	 */
	private IntList savedUndoStack;

	/**
	 * Set by setState so the next paint fills the whole screen with BG_COLOR once before the new
	 * screen draws.
	 */
	private boolean needsClear;
	/**
	 * Created by the records, help and board init routines and dropped by their exit routines; the
	 * board reuses one frame for its panels by changing its bounds before each draw.
	 */
	private Frame frame;
	private TextMenu menu;
	/**
	 * Scratch buffer for composed strings; records, options, help and board allocate their own in
	 * init and drop it on exit, so the main menu, splash and credits screens may find it null.
	 */
	private StringBuffer textBuf;
	
	private Random random;

	/**
	 * Full-repaint flag for the records, options, splash and help screens; each paint routine
	 * clears it after drawing.
	 */
	private boolean needsRedraw;
	
	private final int PAGE_1 = 0;
	private final int PAGE_2 = 1;

	/**
	 * PAGE_1 or PAGE_2; indexes the row tables and offsets the table title strings.
	 */
	private int recordsPage;

	// records screen layout
	private final int RECORDS_TOP = 9;
	private final int HEADER_GAP = 2;
	/**
	 * Negative, so table rows sit two pixels closer than the font's line height.
	 */
	private final int LINE_GAP = -2;
	private final int NAME_HEADER_X = 29;
	private final int SCORE_HEADER_X = 76;
	private final int LEVEL_HEADER_X = 113;
	private final int NAME_X = 24;
	private final int SCORE_X = 70;
	private final int LEVEL_X = 112;
	
	/**
	 * Text for both tables, formatted once in initRecords so paintRecords only draws; first index
	 * is the page, second the row.
	 */
	private StringBuffer[][] rowNames = null;
	private StringBuffer[][] rowScores = null;
	private StringBuffer[][] rowLevels = null;

	// main menu items
	private final int MENU_CLASSIC = 0;
	private final int MENU_RANDOM = 1;
	/**
	 * MENU_CLASSIC, MENU_RANDOM and MENU_CONTINUE map to setLevelSet arguments 0, 1 and 2 in
	 * confirmMainMenu.
	 */
	private final int MENU_CONTINUE = 2;
	private final int MENU_RECORDS = 3;
	private final int MENU_HELP = 4;
	private final int MENU_OPTIONS = 5;
	private final int MENU_CREDITS = 6;
	private final int MENU_EXIT = 7;

	private final int MENU_IMAGE_X = 5;
	private final int MENU_IMAGE_Y = 32;
	private final int PRESS_KEY_X = 64;
	private final int PRESS_KEY_Y = 105;
	
	/**
	 * Six top-left positions where paintMainMenu draws a random symbol each time it repaints the
	 * backdrop.
	 */
	private final int[][] COUNTER_POSITIONS = new int[][]{ { 2, 46 }, { 20, 29 }, { 95, 29 }, { 113, 46 }, { 2, 81 }, { 113, 81 } };
	
	/**
	 * False until the first key on the main menu; until then the press-key prompt shows, and that
	 * first key only reveals the menu without acting on it.
	 */
	private boolean menuShown;
	private boolean needsBackdrop = false;

	// options menu items
	private final int OPTION_DIFFICULTY = 0;
	private final int OPTION_MUSIC = 1;
	private final int OPTION_LANGUAGE = 2;
	private final int OPTION_BACK = 3;
	
	/**
	 * Milliseconds each logo stays on the splash screen when no key is pressed.
	 */
	private final int LOGO_TIME = 4000;
	
	private final int BG_COLOR = 0xFFFFFF;
	
	private Image[] logoImages = null;
	private String[] logoPaths = { "/iwlogo.png", "/ribeslogo.png" };
	
	private long logoStartTime;
	private int logoIndex;
	
	private int bgColor = BG_COLOR;

	private StringBuffer[] creditLines;
	private int[] creditColors;
	private int[] creditGaps;
	private int creditCount;
	/**
	 * Screen y of the first credit line; paintCredits moves it up one pixel per frame and wraps it
	 * below the screen once the whole list has passed.
	 */
	private int creditScrollY;
	/**
	 * Sum of line height plus gap over all credit lines, computed in initCredits.
	 */
	private int creditTotalH;
	private int creditItemH;
	
	private int pageCount = 9;
	private int pageIndex;

	/**
	 * Level count per set, indexed by levelSet; nextLevel ends the game after index count - 1. In
	 * set 0 each level is resource entry 14 + index, so 31 levels use entries 14 to 44.
	 */
	public static final int[] levelsPerSet = { 31, 51 };
	
	/**
	 * How far the cursor sprite can reach past its cell's centre; requestRedraw uses these to
	 * decide when the cursor overlaps the right or bottom frame pieces.
	 */
	private final int CURSOR_MARGIN_X = 14;
	private final int CURSOR_MARGIN_Y = 14;

	/**
	 * Eight rows of eight cells indexed [row][col]; each keeps its symbol, the symbol before its
	 * last clear, a draw mode, a path tile, a pending-draw flag, a visited flag and its pixel
	 * offset inside the board.
	 */
	private Selection[][] cells;
	/**
	 * Tiles still to place per group while generateLevel or loadLevel fills the board.
	 */
	private int[] groupCounts;
	/**
	 * Cell size in pixels taken from the cell sprite sheet; cursorX and cursorY move in steps of
	 * these.
	 */
	private int cellW;
	private int cellH;
	private int boardW;
	private int boardH;
	private int tipX;
	private int tipY;
	/**
	 * Waypoint codes of every chain committed this level, in commit order; each code's group field
	 * holds the clearCount at commit time, which is how undoMove finds the last chain's cells.
	 */
	private IntList undoStack;
	
	private final int CELL_TL_x = 7;
	private final int CELL_TL_y = 0;
	private final int BOARD_PIXEL_W = 112;
	private final int BOARD_PIXEL_H = 112;

	/**
	 * Zero-based level within the set; setLevelSet starts it at -1 so the first nextLevel makes it
	 * 0.
	 */
	private int levelIndex;
	private int score;
	private int levelSet;
	/**
	 * Chains committed this level; undoMove lowers it again.
	 */
	private int clearCount;
	/**
	 * Counts commits and undos alike, shown on the level-complete panel.
	 */
	private int moveCount;
	/**
	 * Tiles in the level as laid out, used for the average chain length on the level-complete
	 * panel.
	 */
	private int tileCount;
	private int maxChain;
	/**
	 * Milliseconds given to the curtain when a level starts.
	 */
	private long levelTime;
	/**
	 * Cursor position in pixels inside the board, from 0 to boardW - cellW and boardH - cellH.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Pixel position of the last cell linked into the current path; the next route search starts
	 * from its cell.
	 */
	private int dragX;
	private int dragY;
	/**
	 * True between the first selected cell and a commit or cancel.
	 */
	private boolean pathStarted;

	private final int UI_IMAGES = 3;
	private final int [][] UI_TL = { { 0, 0 }, { 119, 0 }, { 0, 112 } };

	private final int TIMEBAR_X = 7;
	private final int TIMEBAR_Y = 0;
	private final int TIMEBAR_LENGTH = 122;
	private final int TIMEBAR_STEP = 3;
	
	private final int INFO_POINTS_POS_X = 50;
	private final int INFO_POINTS_POS_Y = 116;
	private final int INFO_LEVEL_POS_X = 100;
	private final int INFO_LEVEL_POS_Y = 116;

	private final int PANEL_X = 7;
	private final int PANEL_Y = 0;
	private final int PANEL_W = 112;
	private final int PANEL_H = 112;
	
	// redraw request bits
	private final int REDRAW_ALL = -1;
	private final int REDRAW_BOARD = 0xf0000000;
	private final int REDRAW_CURSOR = 0x0f000000;
	private final int REDRAW_OVERLAYS = 0x00f00000;
	private final int REDRAW_HUD = 0x000f0000;
	private final int REDRAW_TIMEBAR = 0x0000f000;
	private final int REDRAW_TOOLTIP = 0x00000f00;
	private final int REDRAW_DRAG_CELL = 0x000000f0;
	private final int REDRAW_PATH = 0x0000000f;
	
	/* Neighbour tiles touched by the cursor */
	private final int[][] NEIGHBOURS = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };

	/**
	 * One flag per frame piece in uiImages; paint draws a piece only while its flag is set, then
	 * clears it.
	 */
	private boolean[] dirtyFlags;
	private boolean dirtyHud;
	/**
	 * Set when a modal panel (level complete, new record, game completed) must be drawn in full;
	 * its paint routine clears it after one full draw.
	 */
	private boolean redrawPanel;
	
	/**
	 * Tooltip display times in milliseconds for the level label, the start prompt and the
	 * game-over message.
	 */
	private final int RESUME_TIME = 3500;
	private final int START_TIP_TIME = 1000;
	private final int GAME_OVER_TIP_TIME = 3000;

	/**
	 * Level timer: its isFinished ends the game during play, and its hidden-row count becomes the
	 * time bonus at the end of a level.
	 */
	private SlideCurtain curtain;
	private Tooltip tooltip;

	/**
	 * Milliseconds for a random level by difficulty, less LEVEL_TIME_DECREMENT per level index and
	 * never below LEVEL_MIN_TIME; hard at level 40 gives 120000 - 80000 = 40000, raised to 50000.
	 */
	private final int[] LEVEL_TIMES = { 180000, 150000, 120000 };
	private final int LEVEL_TIME_DECREMENT = 2000;
	private final int LEVEL_MIN_TIME = 50000;
	/**
	 * A chain of n waypoints scores n * n * 25 * (1 + difficulty); four waypoints on medium give
	 * 16 * 25 * 2 = 800.
	 */
	private final int CHAIN_POINTS = 25;
	/**
	 * Bonus per hidden time-bar row, multiplied by (1 + difficulty).
	 */
	private final int TIME_BONUS_POINTS = 15;
	
	/**
	 * Bonus total for the finished level and the amount counted so far; the count climbs one row's
	 * worth per frame.
	 */
	private int tallyTarget;
	private int tallyCount;
	
	/**
	 * Sub-states of STATE_GAME held in boardState; paint and keyPressed switch on them.
	 */
	private final int BOARD_PLAY = 0;
	private final int BOARD_LEVEL_TIP = 1;
	private final int BOARD_START_TIP = 2;
	private final int LEVEL_SCREEN = 3;
	private final int BOARD_MENU = 4;
	private final int GAME_OVER_TIP = 5;
	private final int NEW_HIGHEST_SCORE = 6;
	private final int GAME_COMPLETED = 7;
	
	private TextMenu gameMenu;
	private int boardState;

	/**
	 * At most six routes are kept for each link, shortest first; the star key cycles through them.
	 */
	private final int CANDIDATE_SLOTS = 6;
	private final int GAME_MENU_ITEMS = 2;
	
	/**
	 * Direction values index STEPS and BACK_DIR and fit the two-bit direction field of a cell
	 * code; DIR_NONE (4) does not fit there and only comes back from findDirection.
	 */
	private final int DIR_UP = 0;
	private final int DIR_DOWN = 1;
	private final int DIR_LEFT = 2;
	private final int DIR_RIGHT = 3;
	private final int DIR_NONE = 4;

	/**
	 * Opposite of each direction, used to point the end cap of a route's last cell back along its
	 * last step.
	 */
	private final int[] BACK_DIR = { DIR_DOWN, DIR_UP, DIR_RIGHT, DIR_LEFT };

	/**
	 * Covers the x and y fields, so a masked search finds a cell by position alone.
	 */
	private final int CELL_POS_MASK = 0xff000000;
	/**
	 * Covers the waypoint flag and index, so a masked search for packOwner(0, k) finds the cell
	 * that is waypoint k.
	 */
	private final int OWNER_MASK = 0x003f8000;
	
	/**
	 * Waypoints the player picked, in order; entry 0 is the start cell, each later entry the last
	 * cell of the route to it.
	 */
	private IntList currentPath;
	/**
	 * Every cell of the linked routes, waypoints included, in drawing order; animateMove lays
	 * their tiles.
	 */
	private IntList pathCells;
	/**
	 * Route under construction in searchPath, one entry per recursion depth.
	 */
	private IntList searchPath;
	/**
	 * Candidate routes for the newest link, sorted by length, shortest first.
	 */
	private IntList[] candidatePaths;

	private int candidateCount;
	private int candidateIndex;

	private int animStep;
	/**
	 * Size of pathCells before the newest link was added, so applyPath can swap in another
	 * candidate.
	 */
	private int pathMark;
	/**
	 * Group the chain must match; CELL_JOKER or CELL_WILD while a special cell leaves the group
	 * open.
	 */
	private int pathGroup;
	
	/**
	 * Column and row step for each direction, in DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT order.
	 */
	private int[][] STEPS = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };

	// path tiles
	private final int PATH_HORIZONTAL = 0;
	private final int PATH_VERTICAL = 1;
	private final int PATH_BOTTOM_RIGHT = 2;
	private final int PATH_BOTTOM_LEFT = 3;
	private final int PATH_TOP_RIGHT = 4;
	private final int PATH_TOP_LEFT = 5;
	/**
	 * End caps use PATH_END plus a direction, so tiles 6 to 9 of the path sheet must follow the
	 * DIR_ order.
	 */
	private final int PATH_END = 6;
	
	// incoming direction, outgoing direction, path tile
	private int[][] linkRules = { { DIR_UP, DIR_UP, PATH_VERTICAL },
			{ DIR_UP, DIR_LEFT, PATH_BOTTOM_LEFT },
			{ DIR_UP, DIR_RIGHT, PATH_BOTTOM_RIGHT },
			{ DIR_DOWN, DIR_DOWN, PATH_VERTICAL },
			{ DIR_DOWN, DIR_LEFT, PATH_TOP_LEFT },
			{ DIR_DOWN, DIR_RIGHT, PATH_TOP_RIGHT },
			{ DIR_LEFT, DIR_UP, PATH_TOP_RIGHT },
			{ DIR_LEFT, DIR_DOWN, PATH_BOTTOM_RIGHT },
			{ DIR_LEFT, DIR_LEFT, PATH_HORIZONTAL },
			{ DIR_RIGHT, DIR_UP, PATH_TOP_LEFT },
			{ DIR_RIGHT, DIR_DOWN, PATH_BOTTOM_LEFT },
			{ DIR_RIGHT, DIR_RIGHT, PATH_HORIZONTAL } };
	
	/**
	 * Set by beginMove so each paint lays one more path cell; cancelMove clears it.
	 */
	private boolean animating;

	// new record screen layout
	private final int RECORD_PANEL_X = 7;
	private final int RECORD_PANEL_Y = 0;
	private final int RECORD_PANEL_W = 112;
	private final int RECORD_PANEL_H = 112;
	private final int NAME_BOX_X = 29;
	private final int NAME_BOX_Y = 76;
	private final int NAME_BOX_W = 68;
	private final int NAME_BOX_H = 24;

	/**
	 * Name being entered on the new-record screen; initialIndex is the letter being edited.
	 */
	private char[] initials;
	private int initialIndex;

	/**
	 * Reads the screen size, loads fonts, stored data, strings and sprites, then starts the
	 * repaint thread; the state stays STATE_NONE until a caller sets one.
	 */
	public GameCanvas(LinkItMIDlet midlet)
	{
		width = getWidth(); 
		height = getHeight();
	
		this.midlet = midlet;

		state = STATE_NONE;

		setCommandListener(this);
		
		if (!initialized)
		{
			titleFont = new TextRenderer(2, true, width, height);
			tipFont = new TextRenderer(3, false, width, height); 
			bodyFont = new TextRenderer(4, false, width, height);
			
			// initGameData must run before any screen draws, since it loads the string table used
			// by every screen.
			initGameData();
			initSprites();

			System.gc();

			initialized = true;
		}
		
		try
		{
			// The thread runs run() for the canvas's lifetime; its loop never ends.
			thread = new Thread(this);
			thread.start();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Runs the old state's exit routine, then removes all commands so the new state's init adds
	 * only its own. For the game state, initBoard only builds an empty board; confirmMainMenu
	 * calls setLevelSet afterwards to fill it.
	 */
	public void setState(int state)
	{
		// No exit routine runs when leaving the initial STATE_NONE.
		if (this.state != STATE_NONE)
			leaveState(); // last state

		this.state = state; // set the current state
		needsClear = true;
		
		removeCommand(backCommand);
		removeCommand(selectCommand);
		removeCommand(pauseCommand);
				
		switch (this.state)
		{
			case STATE_GAME:
			{
				initBoard();
				break;
			}
			
			case STATE_RECORDS:
			{
				initRecords();
				break;
			}
			
			case STATE_MAIN_MENU:
			{
				initMainMenu();
				break;
			}
			
			case STATE_OPTIONS:
			{
				initOptions();
				break;
			}
			
			case STATE_SPLASH:
			{
				initSplash();
				break;
			}

			case STATE_CREDITS:
			{
				initCredits();
				break;
			}
			
			case STATE_HELP:
			{
				initHelp();
				break;
			}
		}
	}

	public int getState()
	{
		return state;
	}
	
	/**
	 * Repaint loop: paint does all per-frame work, so the credits scroll, the path animation and
	 * the bonus tally each advance once per repaint.
	 */
	public void run()
	{		
		while (true)
		{
			long startTime = System.currentTimeMillis();
			
			if (isShown())	
				repaint();

			long elapsedTime = System.currentTimeMillis() - startTime;

			// if the frame has taken less than the frame delay wait for the rest
			if (elapsedTime < FRAME_DELAY)
			{
				// wait needs the object's monitor, hence the synchronized block.
				synchronized (this)
				{
					try { wait(FRAME_DELAY - elapsedTime); }
					catch (Exception ex) { }
				}
			}
			else
				Thread.yield();
		}
	}
	
	/**
	 * Stops music and drops images, sprites, fonts, commands and record arrays; nothing that draws
	 * or saves may run after it.
	 */
	public void releaseResources()
	{
		stopMusic();

		uiImages = null;
		timeBarImage = null;
		menuBackground = null;
		endgameImage = null;
		
		if (cursorSprites != null)
		{ cursorSprites.release();
			cursorSprites = null;
		}
		
		if (cellSprites != null)
		{ cellSprites.release(); 
			cellSprites = null;
		}
		
		if (markSprites != null)
		{ markSprites.release();
			markSprites = null;
		}
		
		if (flagSprites != null)
		{ flagSprites.release(); 
			flagSprites = null;
		}
		
		if (pathSprites != null)
		{ pathSprites.release(); 
			pathSprites = null;
		}
		
		selectCommand = null;
		backCommand = null;
		pauseCommand = null;
		
	    if (titleFont != null)
	    {
	    		titleFont.release();
	    		titleFont = null;
	    }
	    
	    if (tipFont != null)
	    {
	    		tipFont.release();
	    		tipFont = null;
	    }

	    if (bodyFont != null)
	    {
	    		bodyFont.release();
	    		bodyFont = null;
	    }

	    bestScores = null;
	    bestLevels = null;
	    bestNames = null;
	    
	    secondScores = null;
	    secondLevels = null;
	    secondNames = null;
	    	    
	    savedCells = null;
	    
	    if (savedUndoStack != null)
	    {	savedUndoStack.releaseItems();
	    		savedUndoStack = null;
	    }
	    
	    System.gc();
	}
	
	/**
	 * Loads the five sprite sheets from resource entries 5 to 9, then the PNG images; an
	 * IOException stops at the failing image and leaves the later ones null.
	 */
	private void initSprites()
	{
		try
		{
			cellSprites = new SpriteSheet();
			cellSprites.load(7, width, height);
			
			markSprites = new SpriteSheet();
			markSprites.load(8, width, height); 
			
			flagSprites = new SpriteSheet();
			flagSprites.load(5, width, height);
			
			pathSprites = new SpriteSheet();
			pathSprites.load(6, width, height);
			
			cursorSprites = new SpriteSheet();
			cursorSprites.load(9, width, height);
			
			uiImages = new Image[UI_IMAGES];
			uiImages[0] = Image.createImage("/ui0.png");
			uiImages[1] = Image.createImage("/ui1.png");
			uiImages[2] = Image.createImage("/ui2.png");
			
			timeBarImage = Image.createImage("/timebar.png");
			
			menuBackground = Image.createImage("/menu_screen.png");
			endgameImage = Image.createImage("/endgame.png");
		}
		catch (IOException ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Reads the table for a locale from resource entry 10 + localeIndex (10 to 13): an int count,
	 * then each string in readString's length-prefixed format. An exception leaves the table
	 * partly read.
	 */
	private void loadStrings(int localeIndex)
	{
		try
		{
			// the string tables follow the first ten resources
			DataInputStream dis = openResource(10 + localeIndex, this);
			StringBuffer buffer = new StringBuffer(15);
			
			strings = new StringBuffer[dis.readInt()];
							
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = new StringBuffer();
				readString(dis, strings[i]);
			}
	
			dis.close();
		}
		 catch (IOException ex) { ex.printStackTrace(); }
		  catch (ArrayIndexOutOfBoundsException ex) { ex.printStackTrace(); }
	}

  /**
   * Returns the buffer itself, or null for an index outside the table.
   */
  public StringBuffer getString(int index)
	{
		if (index >= 0 && index < strings.length)
			return strings[index];

		return null;
	}
  
  /**
   * Plays one track once when sound is on, closing any previous player first; failures are printed
   * and otherwise ignored.
   */
  private void playMusic(int trackIndex)
  {
  	if (soundOn)
  	{
	  	try
	  	{ 			   			
	  		if (player != null)
	  		{	        	
	  			if (player.getState() == Player.STARTED)
	        		player.stop();
	        		
	        	player.close();
	  		}
	  		
	  		player = Manager.createPlayer(getClass().getResourceAsStream(musicFiles[trackIndex]), "audio/midi");        		
	  		player.realize();
	  		
	  		// getControl returns null when the device offers no volume control, hence the check.
	  		VolumeControl volumeControl = (VolumeControl)player.getControl("javax.microedition.media.control.VolumeControl");
	  		
	  		if (volumeControl != null)
	  		{
	  			volumeControl.setLevel(100);
	  		}
	  		
	  		// A loop count of 1 plays the track once.
	  		player.setLoopCount(1);
	  		player.prefetch();
	  		player.start();
	  	}
	    catch (Exception ex) { ex.printStackTrace(); }
  	}
  }
	
   public void stopMusic()
  {
    	if (player != null)
    	{
       	player.close();
      	player = null;		
    	}
  }
	
  /**
   * Allocates both score tables and the snapshot buffers, then fills them from the record store
   * or, when none is read, from defaults; strings load last because either path sets localeIndex.
   */
  private void initGameData()
  {
		int i, j;

		bestScores = new int[MAX_RECORDS];
	  bestLevels = new int[MAX_RECORDS];
		bestNames = new char[MAX_RECORDS][];
		
		secondScores = new int[MAX_RECORDS];
	  secondLevels = new int[MAX_RECORDS];
		secondNames = new char[MAX_RECORDS][];
		
		for (i = 0; i < MAX_RECORDS; i++)
		{
			bestNames[i] = new char[MAX_CHARS];
			secondNames[i] = new char[MAX_CHARS];
		}
		
		savedUndoStack = new IntList(32);
		
		// saves
		savedCells = new int[8][];
		
		for (i = 0; i < 8; i++)
		{
			savedCells[i] = new int[8];

			for (j = 0; j < 8; j++)
			{
				// -1 fills every cell until a snapshot is loaded or saved.
				savedCells[i][j] = -1;
			}
		}
		
		if (!loadRecords())
			loadDefaults();

		loadStrings(localeIndex);
	}
	
  /**
   * First-run defaults: the phone's locale when it is one of localeCodes, medium difficulty, sound
   * on, no saved game, and zeroed score tables with a fixed three-letter name.
   */
  private void loadDefaults()
  {
  	int i;
  	boolean done = false;
  	
		localeIndex = LOCALE_EN;
		
		// if the phone locale is supported by the game then use that
		String defaultLocale = System.getProperty("microedition.locale");
		
		if (defaultLocale != null)
		{		
			for (i = 0; i < localeCodes.length && !done; i++)
			{
				if (defaultLocale.compareTo(localeCodes[i]) == 0)
				{
					// Entry i of localeCodes is locale value LOCALE_EN + i, so i = 2 gives
					// LOCALE_IT.
					localeIndex = LOCALE_EN + i;
					done = true;
				}
			}
			
			defaultLocale = null;
		}
		
		// 1 is medium, since STR_EASY + 1 is STR_MEDIUM.
		difficulty = 1;
		soundOn = true;
		hasSave = false;
		
		savedLevelIndex = 0;
		savedScore = 0;
		savedSet = 0;
		savedClears = 0;
		savedMoves = 0;
		savedTileTotal = 0;
		savedMaxChain = 0;
		savedTime = 0L;
		savedHidden = 0;
					
		for (i = 0; i < MAX_RECORDS; i++)
		{
			bestScores[i] = 0;
			bestLevels[i] = 0;
			bestNames[i][0] = 'r';
			bestNames[i][1] = '3';
			bestNames[i][2] = 'd';
			
			secondScores[i] = 0;
			secondLevels[i] = 0;
			secondNames[i][0] = 'r';
			secondNames[i][1] = '3';
			secondNames[i][2] = 'd';
		}
	}
  
  /**
   * Reads the newest record in exactly saveRecords' field order and returns true only when it was
   * read through. A missing store returns false; a short record raises IOException, which also
   * returns false but keeps the fields read so far.
   */
  public boolean loadRecords()
	{         
	  boolean found = false;
	  RecordStore recordStore = null;
	  
	  try
	  {
	      recordStore = RecordStore.openRecordStore(recordStoreName, false);
        // saveRecords deletes and recreates the store with a single record, so the last issued ID
        // is that record.
        int recordId = recordStore.getNextRecordID() - 1;
        ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recordId));
        DataInputStream data = new DataInputStream(bais);
        int i, j;
        
        for (i = 0; i < MAX_RECORDS; i++)
        {
        	for (j = 0; j < MAX_CHARS; j++)
        		bestNames[i][j] = data.readChar();	            		
        	
        	bestScores[i] = data.readInt();
        	bestLevels[i] = data.readInt();
        }					            	
            	
        for (i = 0; i < MAX_RECORDS; i++)
        {
        	for (j = 0; j < MAX_CHARS; j++)
        		secondNames[i][j] = data.readChar();	            		
        	
        	secondScores[i] = data.readInt();
        	secondLevels[i] = data.readInt();
        }
	    
	    localeIndex = data.readInt();
	    difficulty = data.readInt();
  	    soundOn = data.readBoolean();
  	    hasSave = data.readBoolean();
  	    
  	    // The snapshot fields are present only when hasSave was written as true.
  	    if (hasSave)
  	    {
  	    	for (i = 0; i < 8; i++)
  	    	{
  	    		for (j = 0; j < 8; j++)
  	    		{
  	    			savedCells[i][j] = data.readInt();
  	    		}
  	    	}

  	  	  savedLevelIndex = data.readInt();
  	  	  savedScore = data.readInt();
  	  	  savedSet = data.readInt();
  	  	  savedClears = data.readInt();
  	  	  savedMoves = data.readInt();
  	  	  savedTileTotal = data.readInt();
  	  	  savedMaxChain = data.readInt();
  	  	  savedTime = data.readLong();
  	  	  savedHidden = data.readInt();
  	  	  
  	    	 savedUndoStack.readFrom(data);	  	  	  
  	    }
  	    
	      found = true;
	      
	      data.close();
	      bais.close();
	  }
	  catch (IOException ex) { ex.printStackTrace(); }
	  catch (RecordStoreNotFoundException ex) { found = false; } 
	  catch (RecordStoreException ex) { ex.printStackTrace(); }
	  finally
	  {
	      // Closed on every path, as a store left open makes the delete in saveRecords fail.
	      try { if (recordStore != null) recordStore.closeRecordStore(); }
	      catch (RecordStoreException ex) { ex.printStackTrace(); }
	  }
		  
		return found;    
	}
	
	/**
	 * Replaces the store with one record holding both tables, the options, hasSave and, when
	 * hasSave is set, the snapshot; the field order must match loadRecords.
	 */
	public void saveRecords()
	{
	   RecordStore recordStore = null;
	   
	   try
	    {
	       try
	       {
	           // Deleting first leaves only the newest record in the store; on a first save there
	           // is nothing to delete and the not-found exception is ignored.
	           RecordStore.deleteRecordStore(recordStoreName);
	       }
	       catch (RecordStoreNotFoundException ex) {}
	
	       recordStore = RecordStore.openRecordStore(recordStoreName, true);
	           ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           DataOutputStream dos = new DataOutputStream(baos);
	           int i, j;
	           
	           for (i = 0; i < MAX_RECORDS; i++)
	           {
	           	for (j = 0; j < MAX_CHARS; j++)
	           		dos.writeChar(bestNames[i][j]);	            		
	           	
	           	dos.writeInt(bestScores[i]);
	           	dos.writeInt(bestLevels[i]);
	           }					            	
	            	
	           	for (i = 0; i < MAX_RECORDS; i++)
	           	{
	           		for (j = 0; j < MAX_CHARS; j++)
	           			dos.writeChar(secondNames[i][j]);	            		
	           	
	            	dos.writeInt(secondScores[i]);
	            	dos.writeInt(secondLevels[i]);
	           	}
	            
	            dos.writeInt(localeIndex);
	            dos.writeInt(difficulty);
	            dos.writeBoolean(soundOn);
	            dos.writeBoolean(hasSave);
	            
	            if (hasSave)
	            {
	            	for (i = 0; i < 8; i++)
	            	{
	            		for (j = 0; j < 8; j++)
	            			dos.writeInt(savedCells[i][j]);
	            	}
	            	
	            	dos.writeInt(savedLevelIndex);
	            	dos.writeInt(savedScore);
	            	dos.writeInt(savedSet);
	            	dos.writeInt(savedClears);
	            	dos.writeInt(savedMoves);
	            	dos.writeInt(savedTileTotal);
	            	dos.writeInt(savedMaxChain);
	            	dos.writeLong(savedTime);
	            	dos.writeInt(savedHidden);
	            	 
	            	savedUndoStack.writeTo(dos);
	            }
	            
	            byte[] bytes = baos.toByteArray();
	            recordStore.addRecord(bytes, 0, bytes.length);
	        
	        dos.close();
	        baos.close();
	    }
	    catch (IOException ex) { ex.printStackTrace(); } 
	    catch (RecordStoreException ex) { ex.printStackTrace(); }
	    finally
	    {
	        // Closed on every path, as a store left open makes the next delete fail.
	        try { if (recordStore != null) recordStore.closeRecordStore(); }
	        catch (RecordStoreException ex) { ex.printStackTrace(); }
	    }
	}	
	
  /**
   * Finds the first row whose score is strictly lower than score in the table for levelSet. With
   * isNewRecord false it only reports whether the score qualifies; with true it shifts lower rows
   * down one, dropping the last, and writes the new row. Scores 900, 500, 0 and a score of 600
   * land at row 1, moving 500 to row 2. A score equal to every row, such as 0 into an all-zero
   * table, doesn't qualify.
   */
  private boolean insertRecord(int score, int level, char[] initials, int levelSet, boolean isNewRecord) 
  {
    int i;
    int[] scores = null;
    int[] levels = null;
    char[][] names = null;
    boolean done = false;
    
    // PAGE_1 and PAGE_2 are 0 and 1, the same values as levelSet.
    switch (levelSet)
    { case PAGE_1:
    				scores = bestScores;
    				levels = bestLevels;
	    			names = bestNames;
	    			break;
	    			
	    	 case PAGE_2:
	    			scores = secondScores;
	    			levels = secondLevels;
	    			names = secondNames;	    			
	    			break;
    }
    		
    for (i = 0; i < scores.length && !done; i++)
    {
      if (score > scores[i])
      {
      	int j;
      	
        if (isNewRecord)
        {
          for (j = scores.length - 1; j > i; j--)
          {
            scores[j] = scores[j - 1];
            levels[j] = levels[j - 1];
            
            // Chars are copied into each row's existing array, so rows never share one array.
            System.arraycopy(names[j - 1], 0, names[j], 0, names[j].length);
          }
            
          scores[i] = score;
          levels[i] = level;
          
          System.arraycopy(initials, 0, names[i], 0, names[i].length);
        }
        
        done = true; 
      }
    }
    
    return done;
  }
 	
	/**
	 * Dispatches on state. In the game state, only cells with pending set are redrawn, then the
	 * time bar, the frame pieces, the HUD and the boardState layer, so each frame redraws only
	 * what requestRedraw marked.
	 */
	public void paint(Graphics g)
	{
		if (needsClear)
		{
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, width, height);

			needsClear = false;
		}

		switch (this.state)
		{
			case STATE_GAME:
			{		
				int y = CELL_TL_y;

				for (int row = 0; row < 8; row++)
				{
					int x = CELL_TL_x;

					for (int col = 0; col < 8; col++)
					{
						// pending is cleared after drawing, so a cell is redrawn only when
						// something marks it again.
						if (cells[row][col].pending)
						{
							switch (cells[row][col].drawMode)
							{
								case DRAW_SYMBOL:
								{
									cellSprites.drawTile(g, cells[row][col].symbol, x, y);
									break;
								}
								
								case DRAW_EMPTY:
								{
									cellSprites.drawTile(g, CELL_EMPTY, x, y);
									break;
								}
								
								// A waypoint draws the empty background, then its path tile, then
								// its symbol mark on top.
								case DRAW_WAYPOINT:
								{
									cellSprites.drawTile(g, CELL_EMPTY, x, y); 
									pathSprites.drawTile(g, cells[row][col].pathTile, x, y);
									markSprites.drawTile(g, cells[row][col].symbol, x, y);
									break; 
								}
								
								case DRAW_PATH:
								{
									flagSprites.drawTile(g, cells[row][col].pathTile, x, y);
									break;
								}																
							}
							
							cells[row][col].pending = false;
						} 
						
						x += cellW;
					}
					
					y += cellH;
				}
								
				// The curtain and frame pieces are drawn after the cells so they sit over any cell
				// drawn beneath them.
				curtain.draw(g);

				if (dirtyFlags[0])
				{
					g.drawImage(uiImages[0], UI_TL[0][0], UI_TL[0][1], (Graphics.TOP | Graphics.LEFT));
					dirtyFlags[0] = false;
				}

				if (dirtyFlags[1])
				{
					g.drawImage(uiImages[1], UI_TL[1][0], UI_TL[1][1], (Graphics.TOP | Graphics.LEFT));
					dirtyFlags[1] = false;
				}

				if (dirtyFlags[2])
				{
					g.drawImage(uiImages[2], UI_TL[2][0], UI_TL[2][1], (Graphics.TOP | Graphics.LEFT));
					dirtyFlags[2] = false;
				}

				if (dirtyHud)
				{
					textBuf.setLength(0);
					textBuf.append(score);
					textBuf.append(getString(STR_POINTS_SUFFIX));
					
					bodyFont.drawAligned(g, textBuf, INFO_POINTS_POS_X, INFO_POINTS_POS_Y, ALIGN_CENTER); // score
					
					textBuf.setLength(0);
					textBuf.append(getString(STR_LEVEL_HEADER)); 
					textBuf.append(levelIndex);
					
					bodyFont.drawAligned(g, textBuf, INFO_LEVEL_POS_X, INFO_LEVEL_POS_Y, ALIGN_CENTER); // level

					dirtyHud = false; 
				}

				switch (boardState)
				{
					case BOARD_PLAY:
					{						
						if (pathStarted)
						{
							// Marker on the last linked cell; the second marker below shows the
							// start cell once the path has a second waypoint.
							cursorSprites.drawTile(g, 1, dragX + CELL_TL_x, dragY + CELL_TL_y);
							 
							if (currentPath.getSize() > 1)
							{
								int first = currentPath.get(0);
								// pixelX and pixelY are the cell's offset inside the board, set in
								// createCells.
								int xDraw = cells[cellY(first)][cellX(first)].pixelX + CELL_TL_x;
								int yDraw = cells[cellY(first)][cellX(first)].pixelY + CELL_TL_y;

								cursorSprites.drawTile(g, 2, xDraw, yDraw);
							}
						}

						// The cursor sprite is drawn at its cell's centre, which is why
						// requestRedraw marks the neighbouring cells as well.
						cursorSprites.drawTile(g, 0, cursorX + CELL_TL_x + (cellW >> 1), cursorY + CELL_TL_y + (cellH >> 1));
												
						// While animating, each frame lays one more path cell.
						if (animating)
							animateMove();
							
						// When time runs out during play, the score is checked against the table
						// without inserting it; a qualifying score opens name entry, any other
						// shows the game-over tip.
						if (curtain.isFinished())
						{
							if (insertRecord(score, levelIndex, null, levelSet, false))
							{
								redrawPanel = true;
								
								boardState = NEW_HIGHEST_SCORE;
								playMusic(RECORD);
							}
							else
							{
								textBuf.setLength(0);
								textBuf.append(getString(STR_GAME_OVER));
								tooltip.setText(textBuf, tipFont, tipX, tipY);
								tooltip.setStartTime(GAME_OVER_TIP_TIME);

								boardState = GAME_OVER_TIP;
								requestRedraw(REDRAW_TOOLTIP);

								playMusic(GAMEOVER);
							}
						}
						
						break;
					}

					// Level tip, then start tip, then play; the curtain resumes only when play
					// begins, so the tips take no level time.
					case BOARD_LEVEL_TIP:
					{
						tooltip.drawTooltip(g);

						if (tooltip.isExpired())
						{
							textBuf.setLength(0);
							textBuf.append(getString(STR_START));
							tooltip.setText(textBuf, tipFont, tipX, tipY);
							tooltip.setStartTime(START_TIP_TIME);

							boardState = BOARD_START_TIP;
							requestRedraw(REDRAW_ALL);
						}				

						break;
					}
					
					case BOARD_START_TIP:
					{
						tooltip.drawTooltip(g);
						
						if (tooltip.isExpired())
						{
							boardState = BOARD_PLAY;
							
							addCommand(pauseCommand);						
							requestRedraw(REDRAW_ALL);
							
							curtain.resume();
						}
						
						break;
					}
					
					case LEVEL_SCREEN:
					{
						paintLevelComplete(g);
											
						// count the remaining time into bonus points
						if (tallyCount < tallyTarget)
						{
							tallyCount += TIME_BONUS_POINTS * (1 + difficulty);
							curtain.setHiddenRows(curtain.getHiddenRows() - 1);
							
							requestRedraw(REDRAW_TIMEBAR);
						}
						
						break;
					}
										
					case BOARD_MENU:
					{						
						gameMenu.drawMenu(g);
						break;
					}
					
					case GAME_OVER_TIP:
					{
						tooltip.drawTooltip(g);
						
						// hasSave is cleared first so goBack saves no snapshot of a finished game.
						if (tooltip.isExpired())
						{
							hasSave = false;	// clear any previous game state
							goBack();
						}
						
						break;
					}
					
					case NEW_HIGHEST_SCORE:
					{	
						paintNewRecord(g);						
						break;
					}
					
					case GAME_COMPLETED:
					{
						paintGameCompleted(g);
						break;
					}
				}
				
				break;
			}
			
			case STATE_RECORDS:
			{
				paintRecords(g);
				break;
			}
			
			case STATE_MAIN_MENU:
			{
				paintMainMenu(g);
				break;
			}
			
			case STATE_OPTIONS:
			{
				paintOptions(g);
				break;
			}
			
			case STATE_SPLASH:
			{
				paintSplash(g);
				break;
			}
			
			case STATE_CREDITS:
			{
				paintCredits(g);
				break;
			}
			
			case STATE_HELP:
			{
				paintHelp(g);
				break;
			}
		}
	}

	/**
	 * Pause and Back both map to EVENT_BACK: during play that pauses the game, on other screens it
	 * goes back.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		if (command == selectCommand)
			keyPressed(EVENT_SELECT);		
		else if (command == backCommand)
			keyPressed(EVENT_BACK);	
		else if (command == pauseCommand)
	  	keyPressed(EVENT_BACK);
	}

	/**
	 * Negative codes are device keys turned into game actions by getGameAction; positive codes
	 * such as the digit keys pass unchanged, so both kinds arrive in the same switches.
	 */
	public void keyPressed(int keyCode)
	{
		if (keyCode < 0)
			keyCode = getGameAction(keyCode);

		switch (this.state)
		{
			case STATE_GAME:
			{			
				switch (boardState)
				{
					case BOARD_PLAY:
					{
						// Requested before the cursor moves, so the cells under the old position
						// are repainted and the old cursor sprite is erased.
						requestRedraw(REDRAW_CURSOR);
						
						switch (keyCode)
						{
							case UP:
							case KEY_NUM2:
							{
								if (cursorY > 0)
									cursorY -= cellH;
								break;
							}
								
							case LEFT:
							case KEY_NUM4:
							{
								if (cursorX > 0)
									cursorX -= cellW;
								break;
							}
								
							case RIGHT:
							case KEY_NUM6:
							{
								if (cursorX < boardW - cellW)
									cursorX += cellW;
								break;
							}
								
							case DOWN:
							case KEY_NUM8:
							{
								if (cursorY < boardH - cellH)
									cursorY += cellH;
								break;
							}
									
							case FIRE:
							case KEY_NUM5:
							case EVENT_SELECT:
							{
								selectCell();
								break;
							}
							
							case KEY_POUND:
							{
								undoMove();
								break;
							}
							
							case KEY_STAR:
							{
								// cycle through the alternative paths
								if (candidateCount > 1)
								{
									candidateIndex++;
									
									if (candidateIndex == candidateCount)
										candidateIndex = 0;
										
									// Marking the path before applyPath repaints the old route's
									// cells; applyPath then marks the new route's, and redrawPath
									// lays all its tiles at once instead of animating.
									requestRedraw(REDRAW_PATH);
									applyPath(candidateIndex);
									redrawPath();
								}
								break;
							}
								
							case KEY_NUM0:
							case EVENT_BACK:
							{
								pauseGame();								
								break;
							}
							
							case KEY_NUM1:
							{
								if (cursorY > 0 && cursorX > 0)	// up left diagonal
								{
									cursorY -= cellH;
									cursorX -= cellW;
								}
								break;
							}
							
							case KEY_NUM3:
							{
								if (cursorY > 0 && cursorX < boardW - cellW)	// up right diagonal
								{
									cursorY -= cellH;
									cursorX += cellW;
								}
								break;
							}
							
							case KEY_NUM7:
							{
								if (cursorY < boardH - cellH && cursorX > 0)	// down left diagonal
								{
									cursorY += cellH;
									cursorX -= cellW;
								}
								break;
							}
							
							case KEY_NUM9:
							{
								if (cursorY < boardH - cellH && cursorX < boardW - cellW)	// down right diagonal
								{
									cursorY += cellH;
									cursorX += cellW;
								}
								break;
							}
						}
						
						break;
					}
					
					case LEVEL_SCREEN:
					{							
						// The first key during the tally skips to the end; only the Select
						// command, not FIRE, then adds the bonus and moves to the next level.
						if (tallyCount < tallyTarget)
						{
							tallyCount = tallyTarget;	// fast forward
							curtain.setHiddenRows(0);
							break;
						}

						if (keyCode == EVENT_SELECT)
						{
							score += tallyTarget;
							
							nextLevel();
							requestRedraw(REDRAW_ALL);
						}						
						break;
					}
					
					case BOARD_MENU:
					{
						handleGameMenuKey(keyCode);					
						break;
					}
					
					case GAME_OVER_TIP:
					{
						if (keyCode == EVENT_SELECT)
						{
							hasSave = false;
							goBack();
						}
						
						break;
					}
					
					case NEW_HIGHEST_SCORE:
					{
						handleNameEntryKey(keyCode);
						break;
					}
					
					case GAME_COMPLETED:
					{
						if (keyCode == EVENT_SELECT)
						{
							// Same check as when time runs out: a qualifying score goes to name
							// entry, otherwise the game ends without a snapshot.
							if (insertRecord(score, levelIndex, null, levelSet, false))
							{
								addCommand(selectCommand);
								
								redrawPanel = true;
								boardState = NEW_HIGHEST_SCORE;
								
								playMusic(RECORD);
							}
							else
							{							
								hasSave = false;
								goBack();
							}
						}
						
						break;
					}
				}
				
				break;
			}
			
			case STATE_RECORDS:
			{
				handleRecordsKey(keyCode);				
				break;
			}
			
			case STATE_MAIN_MENU:
			{
				handleMainMenuKey(keyCode);				
				break;
			}
			
			case STATE_OPTIONS:
			{
				handleOptionsKey(keyCode);				
				break;
			}
			
			case STATE_SPLASH:
			{
				handleSplashKey(keyCode);
				break;
			}
			
			case STATE_CREDITS:
			{
				handleCreditsKey(keyCode);
				break;
			}
						
			case STATE_HELP:
			{
				handleHelpKey(keyCode);
				break;
			}
		}
	}

	/**
	 * Runs the exit routine for the current state, which frees that screen's objects.
	 */
	public void leaveState()
	{
		switch (this.state)
		{
			case STATE_GAME:
			{
				exitBoard();		
				break;
			}
			
			case STATE_RECORDS:
			{
				exitRecords();
				break;
			}
			
			case STATE_MAIN_MENU:
			{
				exitMainMenu();
				break;
			}
			
			case STATE_OPTIONS:
			{
				exitOptions();
				break;
			}
			
			case STATE_SPLASH:
			{
				clearSplash();
				break;
			}
			
			case STATE_CREDITS:
			{
				exitCredits();
				break;
			}
			
			case STATE_HELP:
			{
				exitHelp();
				break;
			}
		}
	}

	/**
	 * From any screen but the main menu returns to it, saving a snapshot first when leaving an
	 * unfinished game; on the main menu it exits the MIDlet.
	 */
	private void goBack()
	{
		if (state != STATE_MAIN_MENU)
		{
	  		if (state == STATE_GAME && hasSave)
	  			saveSnapshot();
	  			
			setState(STATE_MAIN_MENU);
		}
		else
			midlet.exit();
	}

	/**
	 * Formats both tables into row buffers and sets up the frame; page 1 shows first.
	 */
	private void initRecords()
	{
		int i;
		
		addCommand(backCommand);
		
		textBuf = new StringBuffer(15);

		rowNames = new StringBuffer[2][];	
		rowScores = new StringBuffer[2][];
		rowLevels = new StringBuffer[2][];
			
		rowNames[0] = new StringBuffer[MAX_RECORDS];
		rowNames[1] = new StringBuffer[MAX_RECORDS];
		
		rowScores[0] = new StringBuffer[MAX_RECORDS];
		rowScores[1] = new StringBuffer[MAX_RECORDS];

		rowLevels[0] = new StringBuffer[MAX_RECORDS];
		rowLevels[1] = new StringBuffer[MAX_RECORDS];
					
		for (i = 0; i < MAX_RECORDS; i++)
		{
			rowNames[0][i] = new StringBuffer(MAX_CHARS);
			rowNames[0][i].append(bestNames[i]);
			
			rowScores[0][i] = new StringBuffer(7);
			// Scores are zero-padded to seven digits, so 800 becomes 0000800; levels to two.
			padNumber(rowScores[0][i], bestScores[i], 7);
			
			rowLevels[0][i] = new StringBuffer(2);
			padNumber(rowLevels[0][i], bestLevels[i], 2);
			
			rowNames[1][i] = new StringBuffer(MAX_CHARS);
			rowNames[1][i].append(secondNames[i]);
			
			rowScores[1][i] = new StringBuffer(7);
			padNumber(rowScores[1][i], secondScores[i], 7);

			rowLevels[1][i] = new StringBuffer(2);
			padNumber(rowLevels[1][i], secondLevels[i], 2);
		}
		
		frame = new Frame(0, width, height);
		frame.setBounds(2, 2, 124, 112);
			
		recordsPage = PAGE_1;
		needsRedraw = true;
		
		System.gc();
	}

  /**
   * Marks the frame dirty as well, since paintRecords redraws everything when needsRedraw is set.
   */
  private void toggleRecordsPage()
  {
    if (recordsPage == PAGE_1)
      recordsPage = PAGE_2;
    else
      recordsPage = PAGE_1;

    frame.markDirty();
    needsRedraw = true;
  }
  
	private void paintRecords(Graphics g)
	{
		int i;
		int y;

		if (needsRedraw)
		{
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, width, height);
		
			frame.draw(g);
			y = RECORDS_TOP;
		
			titleFont.setHighlightColor(0xFF0000);
			titleFont.drawAligned(g, getString(STR_RECORDS), width >> 1, y, ALIGN_CENTER); // title

			y += (titleFont.getLineHeight() + LINE_GAP);
		
			// recordsPage 0 or 1 picks the classic or random title and table.
			titleFont.setHighlightColor(0xFF0000);
			// recordsPage 0 or 1 picks the classic or random title and table.
			titleFont.drawAligned(g, getString(STR_GAME_CLASSIC + recordsPage), width >> 1, y, ALIGN_CENTER); // table title
		
			y += (titleFont.getLineHeight() + HEADER_GAP);
	
			titleFont.setHighlightColor(0xC0);
			titleFont.drawAligned(g, getString(STR_NAME_HEADER), NAME_HEADER_X, y, ALIGN_CENTER);
			titleFont.drawAligned(g, getString(STR_SCORE_HEADER), SCORE_HEADER_X, y, ALIGN_CENTER);
			titleFont.drawAligned(g, getString(STR_LEVEL_HEADER), LEVEL_HEADER_X, y, ALIGN_CENTER);
					
			titleFont.setHighlightColor(0x8000);
				
			y += (titleFont.getLineHeight() + LINE_GAP);
	
			for (i = 0; i < MAX_RECORDS; i++)
			{					
				titleFont.drawAligned(g, rowNames[recordsPage][i], NAME_X, y, ALIGN_CENTER);
				titleFont.drawAligned(g, rowScores[recordsPage][i], SCORE_X, y, ALIGN_CENTER);
				titleFont.drawAligned(g, rowLevels[recordsPage][i], LEVEL_X, y, ALIGN_CENTER);
				
				y += (titleFont.getLineHeight() + LINE_GAP);
			}
			
			// name of the other table as the page key
			textBuf.setLength(0);
			// STR_GAME_RANDOM - recordsPage gives 3 on page 0 and 2 on page 1, which relies on the
			// two strings being adjacent.
			textBuf.append(getString(STR_GAME_RANDOM - recordsPage));
			textBuf.append(' ');
			textBuf.append('>');
			textBuf.append('>');
			
			// Right-aligned: x is the frame's right edge minus the text width, the border tile
			// size and a 4-pixel margin.
			bodyFont.drawAligned(g, textBuf, frame.getLeft() + frame.getWidth() - bodyFont.measure(textBuf) - frame.getTileSize() - 4, frame.getTop() + frame.getHeight() - bodyFont.getLineHeight() - frame.getTileSize() - 1, ALIGN_LEFT);
			needsRedraw = false;
		}
	}

	private void handleRecordsKey(int keyCode)
	{
		switch (keyCode)
		{
			case LEFT:
			case RIGHT:
			case KEY_NUM4:
			case KEY_NUM6:
			{
				playMusic(MENU);
				toggleRecordsPage();
				break;
			}

			case EVENT_BACK:
			{
				goBack();
				break;
			}
		}
	}
	
	/**
	 * Drops every row buffer and the frame so the records screen holds no memory after it closes.
	 */
	private void exitRecords()
	{
		int i;
			
		for (i = 0; i < MAX_RECORDS; i++)
		{
			rowNames[PAGE_1][i] = null;
			rowNames[PAGE_2][i] = null;
			
			rowScores[PAGE_1][i] = null;
			rowScores[PAGE_2][i] = null;

			rowLevels[PAGE_1][i] = null;
			rowLevels[PAGE_2][i] = null;
		}
		
		rowNames[PAGE_1] = null;
		rowNames[PAGE_2] = null;
		
		rowScores[PAGE_1] = null;
		rowScores[PAGE_2] = null;
			
		rowLevels[PAGE_1] = null;
		rowLevels[PAGE_2] = null;
	
		textBuf = null;
		
		if (frame != null)
		{
			frame.release();
			frame = null;
		}
		
		System.gc();
	}

	/**
	 * Seeds a fresh Random for the backdrop symbols and builds the eight-item menu.
	 */
	private void initMainMenu()
	{
		addCommand(selectCommand);

		needsBackdrop = true;
		
		random = new Random(System.currentTimeMillis());

		menu = new TextMenu(titleFont, 8, width, height);
		
		initMainMenuItems();

		System.gc();
	}
	
	private void initMainMenuItems()
	{
		menu.setHeader(getString(STR_MAIN_MENU));
		
		menu.setItem(MENU_CLASSIC, getString(STR_GAME_CLASSIC), false);
		menu.setItem(MENU_RANDOM, getString(STR_GAME_RANDOM), false);
		menu.setItem(MENU_CONTINUE, getString(STR_CONTINUE), false);
		menu.setItem(MENU_RECORDS, getString(STR_RECORDS), false);
		menu.setItem(MENU_HELP, getString(STR_HELP), false);
		menu.setItem(MENU_OPTIONS, getString(STR_OPTIONS), false);
		menu.setItem(MENU_CREDITS, getString(STR_CREDITS), false);
		menu.setItem(MENU_EXIT, getString(STR_EXIT), false);
		
		// Continue stays disabled unless a saved game exists.
		menu.setEnabled(MENU_CONTINUE, hasSave);
		
		menu.layout();
	}
	
	private void paintMainMenu(Graphics g)
	{
		int i;

		if (needsBackdrop)
		{
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, width, height);

			g.drawImage(menuBackground, MENU_IMAGE_X, MENU_IMAGE_Y, (Graphics.TOP | Graphics.LEFT));
			
			// random symbols around the menu picture
			for (i = 0; i < COUNTER_POSITIONS.length; i++) 
				markSprites.drawTile(g, (random.nextInt() >>> 1) % 10, COUNTER_POSITIONS[i][0], COUNTER_POSITIONS[i][1]);
				
			needsBackdrop = false;
		}

		if (!menuShown)
			bodyFont.drawAligned(g, getString(STR_PRESS_KEY), PRESS_KEY_X, PRESS_KEY_Y, ALIGN_CENTER);
		else 
		{
			menu.drawMenu(g);
		}
	}

	private void handleMainMenuKey(int keyCode)
	{
		if (!menuShown)
		{
			menuShown = true;			
			menu.markDirty();
		}
		else
		{
			switch (keyCode)
			{
				case UP:
				case KEY_NUM2:
				{
					playMusic(MENU);
					menu.selectPrevious();
					break;
				}
	
				case DOWN:
				case KEY_NUM8:
				{
					playMusic(MENU);
					menu.selectNext();
					break;
				}
	
				case FIRE:
				case KEY_NUM5:
				case EVENT_SELECT:
				// Back confirms the selected item just as Select does.
				case EVENT_BACK:
				{
					playMusic(MENU);
					confirmMainMenu();							
					break;
				}
			}
		}
	}

	/**
	 * setState runs first, so initBoard has built the board before setLevelSet fills it.
	 */
	private void confirmMainMenu()
	{
		int selected = menu.getSelected();
		
		switch (selected)
		{
			case MENU_CLASSIC:
			case MENU_RANDOM:
			case MENU_CONTINUE:
			{
				setState(STATE_GAME);
				break;
			}
				
			case MENU_RECORDS:
			{
				setState(STATE_RECORDS);
				break;
			}
			
			case MENU_HELP:
			{
				setState(STATE_HELP);
				break;
			}
				
			case MENU_OPTIONS:
			{
				setState(STATE_OPTIONS);
				break;
			}
			
			case MENU_CREDITS:
			{
				setState(STATE_CREDITS);
				break;
			}
			
			case MENU_EXIT:
			{
				goBack();
				break;
			}
		}
		
		switch (selected)
		{
			case MENU_CLASSIC:
  			setLevelSet(0);
  			break;
  			
  		case MENU_RANDOM:
  			setLevelSet(1);
  			break;
  			
  		case MENU_CONTINUE:
  			setLevelSet(2);
  			break;
		}
	}

	private void exitMainMenu()
	{
		random = null;
		
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		
		System.gc();
	}

	/**
	 * Builds the four-item options menu with its own scratch buffer.
	 */
	private void initOptions()
	{
		addCommand(selectCommand);

		textBuf = new StringBuffer(20);
		menu = new TextMenu(titleFont, 4, width, height);

		initOptionItems();
		System.gc();
	}

	/**
	 * Rebuilds every item text from the current settings and strings, so it runs again after each
	 * change.
	 */
	private void initOptionItems()
	{
		menu.setHeader(getString(STR_OPTIONS));

		// difficulty
		textBuf.setLength(0);
		textBuf.append(getString(STR_DIFFICULTY));
		textBuf.append(getString(STR_EASY + difficulty));

		menu.setItem(OPTION_DIFFICULTY, textBuf, false);

		// music
		textBuf.setLength(0);
		textBuf.append(getString(STR_MUSIC));

		if (soundOn)
			textBuf.append(getString(STR_ON));
		else
			textBuf.append(getString(STR_OFF));

		menu.setItem(OPTION_MUSIC, textBuf, false);

		// locale
		textBuf.setLength(0);
		textBuf.append(getString(STR_LANGUAGE));
		textBuf.append(getString(STR_ENGLISH + localeIndex));

		menu.setItem(OPTION_LANGUAGE, textBuf, false);
		menu.setItem(OPTION_BACK, getString(STR_EXIT), false);
		menu.layout();

		needsRedraw = true;
	}

	private void paintOptions(Graphics g)
	{
		if (needsRedraw)
		{
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, width, height);
		
			needsRedraw = false;
		}

		menu.drawMenu(g);
  }

	/**
	 * Left and right cycle the selected option with wraparound, so difficulty 2 plus right becomes
	 * 0; Select steps like right. A language change reloads the string table at once so the
	 * rebuilt items show the new language.
	 */
	private void handleOptionsKey(int keyCode)
	{
		switch (keyCode)
		{
			case UP:
			case KEY_NUM2:
			{
				playMusic(MENU);
				menu.selectPrevious();
				break;
			}

			case DOWN:
			case KEY_NUM8:
			{
				playMusic(MENU);
				menu.selectNext();
				break;
			}

			default:
			{
				boolean changed = true;

				switch (menu.getSelected())
				{
					case OPTION_DIFFICULTY:
					{							
						if (keyCode == KEY_NUM6 || keyCode == RIGHT || keyCode == EVENT_SELECT)
						{
							if (difficulty < 2)
								difficulty++;
							else
								difficulty = 0;
						}
						else if (keyCode == KEY_NUM4 || keyCode == LEFT)
						{
							if (difficulty > 0)
								difficulty--;
							else
								difficulty = 2;
						}
						else
							changed = false;

						break;
					}

					case OPTION_MUSIC:
					{
						if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == LEFT || keyCode == RIGHT || keyCode == EVENT_SELECT)
							soundOn = !soundOn;
						else
							changed = false;

						break;
					}

					case OPTION_LANGUAGE:
					{
						if (keyCode == KEY_NUM6 || keyCode == RIGHT || keyCode == EVENT_SELECT)
						{
							if (localeIndex < MAX_LOCALES - 1)
								localeIndex++;
							else
								localeIndex = LOCALE_EN;

							loadStrings(localeIndex);
						}
						else if (keyCode == KEY_NUM4 || keyCode == LEFT)
						{
							if (localeIndex > LOCALE_EN)
								localeIndex--;
							else
								localeIndex = MAX_LOCALES - 1;

							loadStrings(localeIndex);
						}
						else
							changed = false;

						break;
					}

					case OPTION_BACK:
					{
						// changed is cleared because goBack has already run exitOptions, which
						// drops the menu and buffer that initOptionItems would use.
						if (keyCode == EVENT_SELECT || keyCode == KEY_NUM5)
						{
							goBack();
							changed = false;
						}

						break;
					}
				}

				if (changed)
				{
					initOptionItems();

					playMusic(MENU);
				}

				break;
			}
		}
	}

	private void exitOptions()
	{
		textBuf = null;

		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		
		System.gc();
	}

	/**
	 * Loads every logo up front and starts the first one's timer.
	 */
	private void initSplash()
	{
		try
		{
			int i;
			
			// all logos are cached until the next state change
			logoImages = new Image[logoPaths.length];

			for (i = 0; i < logoPaths.length; i++)
				logoImages[i] = Image.createImage(logoPaths[i]);

			System.gc();
		}
		catch (IOException ex) { ex.printStackTrace(); }

		logoStartTime = System.currentTimeMillis();

		logoIndex = 0;
		needsRedraw = true;
	}

	private void paintSplash(Graphics g)
	{
		// Each logo stays LOGO_TIME ms; after the last one the main menu opens.
		if (System.currentTimeMillis() - logoStartTime > LOGO_TIME)
		{
			logoStartTime = System.currentTimeMillis();

			if (logoIndex >= logoPaths.length - 1)
			{
				setState(STATE_MAIN_MENU);
				return;
			}

			logoIndex++;
			needsRedraw = true;
		}

		if (needsRedraw)
		{
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, width, height);

			// The subtraction binds tighter than the shift, so (width - imageWidth) >> 1 centres
			// the logo.
			g.drawImage(logoImages[logoIndex], width - logoImages[logoIndex].getWidth() >> 1, height - logoImages[logoIndex].getHeight() >> 1, (Graphics.TOP | Graphics.LEFT));

			needsRedraw = false;
		}
	}

	private void clearSplash()
	{
		logoImages = null;		
		System.gc();
	}	
	
	/**
	 * A key skips to the next logo, or from the last one to the main menu.
	 */
	private void handleSplashKey(int keyCode)
	{
		if (logoIndex < logoPaths.length - 1)
		{
			logoIndex++;
			needsRedraw = true;
		}
		else // any key
		{		
			setState(STATE_MAIN_MENU);
			needsRedraw = false;
		}
	}

	/**
	 * Starts the scroll just below the screen and sums the height of the whole list so
	 * paintCredits knows when to wrap.
	 */
	private void initCredits()
	{
		creditScrollY = height;
		creditItemH = titleFont.getLineHeight();
		
		loadCredits();

		int i;
		creditTotalH = 0;
		
		for (i = 0; i < creditCount; i++)
			creditTotalH += (creditItemH + creditGaps[i]);
		
		addCommand(backCommand);
		System.gc();		
	}
	
	/**
	 * Resource entry 1 holds an int count, then for each line a readString string, a colour int
	 * and a gap int.
	 */
	private void loadCredits()
	{
	  try
		{
		  DataInputStream dis = openResource(1, this);
		  int i;
		  
		  creditCount = dis.readInt();
		  
	    creditLines = new StringBuffer[creditCount];
	    creditColors = new int[creditCount];
	    creditGaps = new int[creditCount];
	    
	    for (i = 0; i < creditCount; i++)
	    {
	    	creditLines[i] = new StringBuffer();
	    	readString(dis, creditLines[i]);
	    	
	    	creditColors[i] = dis.readInt();
	    	creditGaps[i] = dis.readInt();
	    }
			
			dis.close();
		}
		catch (IOException ex) { ex.printStackTrace(); }
	}
	
	private void paintCredits(Graphics g)
	{
		int i;
		int y;
		
		g.setColor(bgColor);
		g.fillRect(0, 0, width, height);
		
		y = creditScrollY;
		
		for (i = 0; i < creditCount; i++)
		{
			// Only lines within one line height of the screen are drawn.
			if (y + creditItemH >= 0 && y - creditItemH < height)
			{
				titleFont.setHighlightColor(creditColors[i]);
				titleFont.drawAligned(g, creditLines[i], width >> 1, y, ALIGN_CENTER);
			}
				
			y += (creditGaps[i] + creditItemH);
		}

		creditScrollY--;

		// Once the list has scrolled above the top by its full height, it restarts five pixels
		// below the bottom.
		if (creditScrollY < -creditTotalH)
			creditScrollY = height + 5;
	}

	private void handleCreditsKey(int keyCode)
	{
		if (keyCode == EVENT_BACK)
			goBack();
	}
	
	private void exitCredits()
	{
  	int i;
  	
	  	for (i = 0; i < creditCount; i++)
	  		creditLines[i] = null;
	  	
  	creditLines = null;
  	creditColors = null;
  	creditGaps = null;
  	
  	System.gc();
	 }

	/**
	 * Sizes the scratch buffer from the first help page's length and sets up the frame.
	 */
	private void initHelp()
	{
		addCommand(backCommand);
		
		textBuf = new StringBuffer(getString(STR_HELP_TEXT).length() + 10);
	
		frame = new Frame(0, width, height);
		frame.setBounds(2, 2, 124, 112);

		pageIndex = 0;
		needsRedraw = true;
		
		System.gc();
	}

	private void paintHelp(Graphics g)
	{
		if (needsRedraw)
		{
			g.setColor(BG_COLOR);
			g.fillRect(0, 0, width, height);
				
			frame.markDirty();
			frame.draw(g);
			
			titleFont.setHighlightColor(0xFF0000);				
			titleFont.drawAligned(g, getString(STR_HELP_TITLE + pageIndex), width >> 1, 9, ALIGN_CENTER);
								
			bodyFont.drawAligned(g, getString(STR_HELP_TEXT + pageIndex), 8, 22, ALIGN_LEFT); // text
			
			// On page index 3, shown as page 4, the two links carry the numbers 3 and 5.
			if (pageIndex > 0)
			{
				textBuf.setLength(0);	// previous page
				textBuf.append('<');
				textBuf.append('<');
				textBuf.append(' ');
				textBuf.append(getString(STR_PAGE));
				textBuf.append(pageIndex);
				
				bodyFont.drawAligned(g, textBuf, frame.getLeft() + frame.getTileSize() + 4, frame.getTop() + frame.getHeight() - bodyFont.getLineHeight() - frame.getTileSize() - 1, ALIGN_LEFT);
			}
			
			if (pageIndex < pageCount - 1)
			{
				textBuf.setLength(0); // next page
				textBuf.append(getString(STR_PAGE));
				textBuf.append(pageIndex + 2);
				textBuf.append(' ');
				textBuf.append('>');
				textBuf.append('>');
			
				bodyFont.drawAligned(g, textBuf, frame.getLeft() + frame.getWidth() - bodyFont.measure(textBuf) - frame.getTileSize() - 4, frame.getTop() + frame.getHeight() - bodyFont.getLineHeight() - frame.getTileSize() - 1, ALIGN_LEFT);
			}
			
			// pages that show special symbols
			switch (pageIndex)
			{
				case 6:
					markSprites.drawTile(g, CELL_JOKER, 9, 65);
					break;
					
				case 7:
					markSprites.drawTile(g, CELL_WILD, 9, 25);
					markSprites.drawTile(g, CELL_BLOCKED, 9, 71);
					break;
			}
		}
	}

	private void handleHelpKey(int keyCode)
	{
		switch (keyCode)
		{
			case LEFT:
			case KEY_NUM4:
			{
				if (pageIndex > 0)
				{
					playMusic(MENU);
					
					pageIndex--;
					needsRedraw = true;
				}
				
				break;
			}
			
			case RIGHT:
			case KEY_NUM6:
			{
				if (pageIndex < pageCount - 1)
				{
					playMusic(MENU);
					
					pageIndex++;
					needsRedraw = true;
				}
				
				break;
			}
			
			case EVENT_BACK:
			{
				goBack();				
				break;
			}
		}
	}
	
	private void exitHelp()
	{
		frame = null;
		textBuf = null;
		
		System.gc();
 	}
	
	/**
	 * Allocates the board, path lists, curtain, tooltip and pause menu for one game. Cell size
	 * comes from the cell sprite sheet, and the tooltip is centred on the board. hasSave is set at
	 * once, so leaving the game from here on saves a snapshot.
	 */
	private void initBoard()
	{
		addCommand(selectCommand);		
		addCommand(pauseCommand);
		
		random = new Random();
		textBuf = new StringBuffer(15);
		
		groupCounts = new int[10];
		
		cellW = cellSprites.getAdvance(0);
		cellH = cellSprites.getTileHeight();
		boardW = cellW * 8;
		boardH = cellH * 8;
		
		tipX = (boardW >> 1) + CELL_TL_x;
		tipY = (boardH >> 1) + CELL_TL_y;
				
		pathStarted = false;
		
		createCells();
		
		undoStack = new IntList(32);
		
		currentPath = new IntList();
		pathCells = new IntList(24);
		searchPath = new IntList(24);
		
		candidatePaths = new IntList[CANDIDATE_SLOTS];
			
		for (int i = 0; i < CANDIDATE_SLOTS; i++)
			candidatePaths[i] = new IntList(24);
				
		curtain = new SlideCurtain(timeBarImage, 0L, TIMEBAR_LENGTH, TIMEBAR_STEP, width, height);
		
		textBuf.setLength(0);
		tooltip = new Tooltip(tipFont, textBuf, RESUME_TIME, tipX, tipY, width, height);
		
		frame = new Frame(0, width, height);
		gameMenu = new TextMenu(titleFont, GAME_MENU_ITEMS, width, height);
		
		gameMenu.setHeader(getString(STR_PAUSED));
		
		gameMenu.setItem(0, getString(STR_CONTINUE), false);
		gameMenu.setItem(1, getString(STR_EXIT), false);
		gameMenu.layout();
		
		dirtyFlags = new boolean[UI_IMAGES];
		
		for (int i = 0; i < UI_IMAGES; i++)
			dirtyFlags[i] = true;
					
		requestRedraw(REDRAW_ALL);
		
		initials = new char[MAX_CHARS];		
		
		for (int i = 0; i < MAX_CHARS; i++)
			initials[i] = 'a';
			
		initialIndex = 0;
		hasSave = true;
		
		System.gc();
	}
	
	/**
	 * 0 or 1 starts a new game in that set at level 0 (levelIndex -1, then nextLevel); 2 restores
	 * the snapshot, which brings its own set.
	 */
	private void setLevelSet(int levelSet)
	{
		switch (levelSet)
		{
			case 0:
			case 1:
			{
				this.levelSet = levelSet;
				score = 0;
				levelIndex = -1;
				
				nextLevel();
				break;
			}
						
			case 2:
			{
				restoreSnapshot();				
				break;
			}
		}
	}
	
	/**
	 * In the pause menu, item 0 resumes and the other item leaves the game through goBack, which
	 * saves a snapshot.
	 */
	private void handleGameMenuKey(int keyCode)
	{
		switch (keyCode)
		{
			case UP:
			case KEY_NUM2:
			{
				gameMenu.selectPrevious();
				playMusic(MENU);
				break;
			}
				
			case DOWN:
			case KEY_NUM8:
			{
				gameMenu.selectNext();
				playMusic(MENU);
				break;
			}
				
			case FIRE:
			case KEY_NUM5:
			case EVENT_SELECT:
			{
				if (gameMenu.getSelected() == 0)
					resumeGame();
				else
					goBack();
				
				break;
			}
		}
	}
	
	/**
	 * Pausing stops the time bar; in BOARD_MENU the Back key reaches handleGameMenuKey, which
	 * ignores it.
	 */
	public void pauseGame()
	{
		removeCommand(pauseCommand);
		boardState = BOARD_MENU;
		
		curtain.pause();
		gameMenu.markDirty();
	}
	
	public void resumeGame()
	{
		addCommand(pauseCommand);
		boardState = BOARD_PLAY;
		
		requestRedraw(REDRAW_ALL);
		
		curtain.resume();
	}
	
	/**
	 * Packs each cell as symbol | clearedSymbol << 16, so symbol 13 with cleared symbol 3 becomes
	 * 13 + 196608 = 196621. Then it copies the counters, timer and undo stack and writes the
	 * store. After game over it does nothing.
	 */
	private void saveSnapshot()
	{	
		if (boardState != GAME_OVER_TIP)
		{
			int x, y;
			
			for (y = 0; y < 8; y++)
			{
				for (x = 0; x < 8; x++)
				{
					savedCells[y][x] = cells[y][x].symbol;
					savedCells[y][x] |= cells[y][x].clearedSymbol << 16;
				}
			}
			
			hasSave = true;
			savedLevelIndex = levelIndex;
	 		savedScore = score;
	 		savedSet = levelSet;
	 		savedClears = clearCount;
	 		savedMoves = moveCount;
	 		savedTileTotal = tileCount;
	 		savedMaxChain = maxChain;
	 		savedTime = curtain.getTotalTime();
	 		savedHidden = curtain.getHiddenRows();
	 				
	 		undoStack.copyTo(savedUndoStack);
	 				
	 		saveRecords();
		}
	}
	
	/**
	 * Unpacks the snapshot into the board, counters, timer and undo stack, then shows the level
	 * tip exactly as startLevel does, with the curtain paused until play begins.
	 */
	private void restoreSnapshot()
	{
		if (hasSave)
		{
			for (int y = 0; y < 8; y++)
			{
				for (int x = 0; x < 8; x++)
				{
					cells[y][x].pending = true;
					cells[y][x].visited = false;
					
					// The low and high halves give back the symbol and cleared symbol that
					// saveSnapshot packed.
					cells[y][x].symbol = savedCells[y][x] & 0xffff; 
					cells[y][x].clearedSymbol = (savedCells[y][x] >> 16) & 0xffff; 
				}
			}
			
			levelIndex = savedLevelIndex;
	 		score = savedScore;
	 		levelSet = savedSet;
	 		clearCount = savedClears;
	 		moveCount = savedMoves;
	 		tileCount = savedTileTotal;
	 		maxChain = savedMaxChain;
	 		
	 		savedUndoStack.copyTo(undoStack);
	 		
	 		textBuf.setLength(0);
			textBuf.append(getString(STR_LEVEL_LABEL));
			textBuf.append(levelIndex);
			
			tooltip.setText(textBuf, tipFont, tipX, tipY);
			tooltip.setStartTime(RESUME_TIME);
	 		
	 		curtain.setTotalTime(savedTime);
	 		curtain.setHiddenRows(savedHidden);
	 		curtain.pause();
	 		
			// Cursor starts at cell (4, 4) near the board centre.
			cursorX = cellW * 4;
			cursorY = cellH * 4;
			
			boardState = BOARD_LEVEL_TIP;
			requestRedraw(REDRAW_TOOLTIP);
					
			updateCellFlags();
	 		playMusic(NEW_LEVEL);
		}
	}
	
	/**
	 * Releases the board and every path list so nothing of the game survives a state change.
	 */
	private void exitBoard()
	{
		if (cells != null)
		{
			for (int y = 0; y < 8; y++)
				cells[y] = null;
			
			cells = null;
		}
		
		random = null;
		
		groupCounts = null;
		
		textBuf = null;
		curtain = null;
		tooltip = null;
		
		dirtyFlags = null;
		initials = null;
		
		if (frame != null)
		{
			frame.release();
			frame = null;
		}

		if (undoStack != null)
		{
			undoStack.releaseItems();
			undoStack = null;
		}
		
		if (gameMenu != null)
		{
			gameMenu.release();
			gameMenu = null;
		}
								
		if (currentPath != null)
		{			
			currentPath.releaseItems();
			currentPath = null;
		}
		
		if (pathCells != null)
		{
			pathCells.releaseItems();
			pathCells = null;
		}
		
		if (searchPath != null)
		{
			searchPath.releaseItems();
			searchPath = null;
		}
		
		if (candidatePaths != null)
		{
			for (int i = 0; i < candidatePaths.length; i++)
			{
				if (candidatePaths[i] != null)
				{
					candidatePaths[i].releaseItems();
					candidatePaths[i] = null;
				}
			}
			
			candidatePaths = null;
		}
			
		System.gc();
	}
	
	/**
	 * Each cell records its pixel offset inside the board so paint can place the path markers.
	 */
	private void createCells()
	{
		cells = new Selection[8][];
			
		for (int yIndex = 0; yIndex < 8; yIndex++)
		{
			cells[yIndex] = new Selection[8];
				
			for (int xIndex = 0; xIndex < 8; xIndex++)
			{
				cells[yIndex][xIndex] = new Selection();
					
				cells[yIndex][xIndex].pixelX = xIndex * cellW;
				cells[yIndex][xIndex].pixelY = yIndex * cellH;
			}
		}
	}
	
	/**
	 * The first selectable cell starts a path. A new cell links if its group fits; the start cell
	 * cancels; the last waypoint commits; any other waypoint cuts the path back to it. Empty or
	 * blocked cells cancel.
	 */
	private void selectCell()
	{
		int x = cursorX / cellW; 
		int y = cursorY / cellH;

		if (cells[y][x].symbol != CELL_EMPTY && cells[y][x].symbol != CELL_BLOCKED)
		{
			if (!pathStarted)
			{
				dragX = cursorX;
				dragY = cursorY;
				pathStarted = true;
					
				beginMove(x, y);
				playMusic(ADD_CELL);
			}
			else
			{
				// The search is by position only: CELL_POS_MASK ignores every other field of the
				// stored codes.
				int code = packCell(x, y, 0);
				int found = currentPath.indexOfMasked(code, CELL_POS_MASK);

				if (found == -1) // a new cell
				{						
					// Rejected only when the two groups differ and neither the cell nor the
					// current group is a joker or wild.
					if (cells[y][x].symbol != pathGroup && cells[y][x].symbol != CELL_JOKER && cells[y][x].symbol != CELL_WILD && pathGroup != CELL_WILD && pathGroup != CELL_JOKER)
					{
						playMusic(ERROR);
						cancelMove();
						
						dragX = cursorX;
						dragY = cursorY;
					}
					else
					{
						// A joker at the start takes the group of the next cell. A joker later in
						// the path matches any group and leaves the group as it is. A wild cell
						// sets the group to wild, so the cell after it may be any group and then
						// sets the group again. A cell that can't be linked gives the group back.
						int oldGroup = pathGroup;
						if (pathGroup == CELL_JOKER)
							pathGroup = cells[y][x].symbol;
						
						if (cells[y][x].symbol == CELL_WILD)
							pathGroup = CELL_WILD;
						
						if (pathGroup == CELL_WILD)
							pathGroup = cells[y][x].symbol;			
										
						// Routes from the last linked cell, found from dragX and dragY, to the
						// selected cell.
						if (extendPath(dragX / cellW, dragY / cellH, x, y))
						{
							dragX = cursorX;
							dragY = cursorY;
						}	
						else
						{	
							playMusic(ERROR);
							// extendPath emptied the candidate lists when it failed, so
							// undoToIndex on the last waypoint searches its route again and
							// restores the choice in use; a path of only the start cell has
							// nothing to restore.
							pathGroup = oldGroup;
							
							if (currentPath.getSize() > 1)
								undoToIndex(currentPath.getSize() - 1);
						}
							
						requestRedraw(REDRAW_PATH);
					}
				}
				else if (found == 0) // cancel if revisiting the first cell
					cancelMove();
				else if (found == currentPath.getSize() - 1) // submit
				{
					commitMove();				
					requestRedraw(REDRAW_HUD | REDRAW_PATH);				
				}
				else // revisit any other cell
				{
					requestRedraw(REDRAW_PATH);
					undoToIndex(found);
					
					redrawPath();
					requestRedraw(REDRAW_PATH);
					
					dragX = cursorX;
					dragY = cursorY;
				}
			}
		}
		else
			cancelMove();	
	}

	/**
	 * Resets every cell to its plain drawing without marking it pending; callers request the
	 * redraw themselves.
	 */
	private void updateCellFlags()
	{
		for (int yIndex = 0; yIndex < 8; yIndex++)
		{
			for (int xIndex = 0; xIndex < 8; xIndex++)
			{
				if (cells[yIndex][xIndex].symbol == CELL_EMPTY)
					cells[yIndex][xIndex].drawMode = DRAW_EMPTY;
				else
					cells[yIndex][xIndex].drawMode = DRAW_SYMBOL;
			}
		}
	}

	// lays one more cell of the path tiles per call
	private void animateMove()
	{
		if (animStep < pathCells.getSize())
		{
			int index;
			int row = 0;
			int col = 0;
				
			if (animStep == 0)	// starting cell
			{
				index = pathCells.get(0);
				int currentDir = cellDir(index);
				
				row = cellY(index);
				col = cellX(index);

				cells[row][col].drawMode = DRAW_WAYPOINT;
				cells[row][col].pathTile = PATH_END + currentDir;
			}
			else if (animStep < pathCells.getSize() - 1)	// path cells
			{
				index = pathCells.get(animStep);
				int currentDir = cellDir(index);
				int prevDir = cellDir(pathCells.get(animStep - 1));
				boolean done = false;
				
				for (int i = 0; i < linkRules.length && !done; i++)
				{
					if (prevDir == linkRules[i][0] && currentDir == linkRules[i][1])
					{
						row = cellY(index);
						col = cellX(index);
						
						// Middle waypoints keep their symbol visible over the tile; plain route
						// cells show only the path tile.
						if (isWaypoint(index))
							cells[row][col].drawMode = DRAW_WAYPOINT;
						else
							cells[row][col].drawMode = DRAW_PATH;
							
						cells[row][col].pathTile = linkRules[i][2];
						done = true;
					}
				}
			}
			else	// the ending cell
			{
				index = pathCells.get(pathCells.getSize() - 2);
				// A route whose last step moves right gets a cap facing left, tile PATH_END +
				// DIR_LEFT = 8.
				int backDir = BACK_DIR[cellDir(index)];
				
				index = pathCells.get(pathCells.getSize() - 1);
				
				row = cellY(index);
				col = cellX(index);
					
				cells[row][col].drawMode = DRAW_WAYPOINT;
				cells[row][col].pathTile = PATH_END + backDir;
			
				playMusic(ADD_CELL);
			}
				
			cells[row][col].pending = true;
			animStep++;
		}
	}
	
	/**
	 * Replays the whole animation in one call, so the full route appears in the next frame.
	 */
	private void redrawPath()
	{
		animStep = 0;
		
		updateCellFlags();
		
		while (animStep < pathCells.getSize())
			animateMove();
	}
	
	/**
	 * Marks cells and overlay pieces for repaint according to which nibbles of flags are set.
	 */
	private void requestRedraw(int flags)
	{
		if ((flags & REDRAW_BOARD) == REDRAW_BOARD)	// entire board
		{		
			for (int yIndex = 0; yIndex < 8; yIndex++)
				for (int xIndex = 0; xIndex < 8; xIndex++)
					cells[yIndex][xIndex].pending = true;
		}
		
		if ((flags & REDRAW_PATH) == REDRAW_PATH)	// all path cells
		{
			for (int cell = 0; cell < pathCells.getSize(); cell++)
			{
				int index = pathCells.get(cell);
				cells[cellY(index)][cellX(index)].pending = true;
			}
		}
		
		if ((flags & REDRAW_OVERLAYS) == REDRAW_OVERLAYS)	// game board overlays
		{
			for (int i = 0; i < UI_IMAGES; i++)
				dirtyFlags[i] = true;
				
			dirtyHud = true;
			curtain.invalidate();
		}
		
		if ((flags & REDRAW_CURSOR) == REDRAW_CURSOR)	// cells under the cursor
		{
			int xStart = cursorX / cellW; 
			int yStart = cursorY / cellH;
	
			for (int i = 0; i < NEIGHBOURS.length; i++)
			{
				int y = yStart + NEIGHBOURS[i][1];
				int x = xStart + NEIGHBOURS[i][0];
				
				if (y >= 0 && y < 8 && x >= 0 && x < 8)
					cells[y][x].pending = true;
			}
			
			// Near the right or bottom edge the cursor sprite overlaps the frame piece there,
			// which must then be redrawn over it.
			if (cursorX + (cellW >> 1) + CURSOR_MARGIN_X > boardW)
			{	
				dirtyFlags[1] = true;
				curtain.invalidate();
			}
			
			if (cursorY + (cellH >> 1) + CURSOR_MARGIN_Y > boardH)
			{
				dirtyFlags[2] = true;
				dirtyHud = true;
			}
		}
		
		if ((flags & REDRAW_DRAG_CELL) == REDRAW_DRAG_CELL) // last linked cell
		{
			cells[dragY / cellH][dragX / cellW].pending = true;
		}

		if ((flags & REDRAW_HUD) == REDRAW_HUD)
		{
			dirtyHud = true;
			dirtyFlags[2] = true;
		}
		
		if ((flags & REDRAW_TIMEBAR) == REDRAW_TIMEBAR)
		{
			curtain.invalidate();
		}
		
		if ((flags & REDRAW_TOOLTIP) == REDRAW_TOOLTIP)
		{
			tooltip.markDirty();
		}
	}	
	
	/**
	 * Undoes the latest chain: walks undoStack from the top while codes carry group clearCount -
	 * 1, restores each cell's clearedSymbol, takes back the points and truncates the stack. With
	 * chain 0 of three cells and chain 1 of four, the walk stops at index 2, size is 7 - 1 - 2 =
	 * 4, and 4 * 4 * 25 * (1 + difficulty) is subtracted. With no chain this level it plays the
	 * error sound.
	 */
	private void undoMove()
	{
		if (clearCount > 0)
		{	
			moveCount++;
			
			boolean done = false;
			int i = undoStack.getSize() - 1;
			
			// restore every cell cleared by the last move
			do
			{
				int index = undoStack.get(i);

				if (cellGroup(index) == clearCount - 1)
				{
					int row = cellY(index);
					int col = cellX(index);
								
					cells[row][col].symbol = cells[row][col].clearedSymbol;
					i--;
				}
				else
					done = true;
			}
			while (!done && i >= 0);
			
			// The chain's points are taken back, as commitMove gave them.
			int size = undoStack.getSize() - 1 - i;
			score -= size * size * CHAIN_POINTS * (1 + difficulty);
			
			undoStack.truncate(i + 1);
			clearCount--;
			
			cancelMove();
			
			requestRedraw(REDRAW_BOARD | REDRAW_HUD);
			
			pathStarted = false;
			return;
		}

		playMusic(ERROR);
	}
	
	/**
	 * Uses 4 + levelIndex / 2 groups, at most 10, and a random count of specials from 0 to
	 * levelIndex / 6, then spreads the other tiles evenly with the remainder going to the first
	 * groups. At level 12 with two specials, 62 tiles give 6 per group and groups 0 and 1 get 7.
	 */
	private void generateLevel()
	{
		random.setSeed(System.currentTimeMillis());
		
		int groupCount = 4 + (levelIndex >> 1);
		
		if (groupCount > 10)
			groupCount = 10;
		
		int extra = (random.nextInt() >>> 1) % (1 + levelIndex / 6);
		
		tileCount = 64;
		
		for (int i = 0; i < groupCount; i++)
			groupCounts[i] = (tileCount - extra) / groupCount;
		
		for (int i = 0; i < (tileCount - extra) % groupCount; i++)
			groupCounts[i]++;
		
		for (int y = 0; y < 8; y++)
		{
			for (int x = 0; x < 8; x++)
				cells[y][x].symbol = -1;
		}
		
		// scatter the special cells
		for (int i = 0; i < extra; i++)
		{
			boolean done = false;

			do
			{
				int y = (random.nextInt() >>> 1) % 8;
				int x = (random.nextInt() >>> 1) % 8;
							
				if (cells[y][x].symbol == -1)
				{
					// About seven specials in ten become jokers, the rest wild cells.
					if ((random.nextInt() >>> 1) % 10 < 7)
						cells[y][x].symbol = CELL_JOKER;
					else
						cells[y][x].symbol = CELL_WILD;
					
					done = true;
				}
			}
			while (!done);
		}
		
		for (int yIndex = 0; yIndex < 8; yIndex++)
		{
			for (int xIndex = 0; xIndex < 8; xIndex++)
			{
				if (cells[yIndex][xIndex].symbol == -1)
				{
					boolean done = false;
					
					do
					{
						// Draws groups until one with tiles left comes up, so the board uses each
						// group's exact count.
						int index = (random.nextInt() >>> 1) % groupCount;
						
						if (groupCounts[index] > 0)
						{
							groupCounts[index]--;
							cells[yIndex][xIndex].symbol = index;
							
							done = true;
						}
					}
					while (!done);
				}
			}						
		}

		levelTime = LEVEL_TIMES[difficulty] - levelIndex * LEVEL_TIME_DECREMENT;
		
		if (levelTime < LEVEL_MIN_TIME)
			levelTime = LEVEL_MIN_TIME;
	}
	
	/**
	 * The entry holds three int times by difficulty, ten int group counts, then one byte per cell:
	 * 0 empty, 1 a random group, 2 blocked, 3 joker, 4 wild. Any other byte leaves that cell's
	 * symbol as it was.
	 */
	private void loadLevel(int index)
	{
	  try
		{
		  DataInputStream dis = openResource(index, this);
		  int i;
		  
		  random.setSeed(System.currentTimeMillis());		  
		  
		  int[] times = new int[DIFFICULTY_COUNT];
		  
		  for (i = 0; i < DIFFICULTY_COUNT; i++)
		  	times[i] = dis.readInt();

		  levelTime = times[difficulty];

		  tileCount = 0;

		  for (i = 0; i < 10; i++)
		  {
		  	groupCounts[i] = dis.readInt();
		  	tileCount += groupCounts[i];
		  }
		  
		  for (int y = 0; y < 8; y++) 
		  {
		    for (int x = 0; x < 8; x++) 
		    {
		      switch (dis.read())
		      { case '0':
		          cells[y][x].symbol = CELL_EMPTY;
		          break;

		        case '1': // random piece
		        {
		        	boolean done = false;

		        	do
		        	{ int group = (random.nextInt() >>> 1) % 10;

			          if (groupCounts[group] > 0)
			          { cells[y][x].symbol = group;
			            groupCounts[group]--;
			            
			            done = true;
			          }
		        	}
		        	while (!done);
		          
		          break;
		        }
		          
		        case '2':
		          cells[y][x].symbol = CELL_BLOCKED;
		          break;
		          
		        case '3':
		        	cells[y][x].symbol = CELL_JOKER;
		          break;
		          
		        case '4':
		        	cells[y][x].symbol = CELL_WILD;
		          break;
		      }
		    }
		  }
		  
		  dis.close();
		  dis = null;
		  
		  System.gc();
		}
		catch (IOException ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Moves to the next level, or after the set's last level pauses the timer and shows the end
	 * screen.
	 */
	private void nextLevel()
	{
		if (levelIndex < levelsPerSet[levelSet] - 1)
		{
			levelIndex++;
			startLevel(levelIndex);
		}
		else
		{
			curtain.pause();
			playMusic(ENDGAME);
	
			boardState = GAME_COMPLETED;
			redrawPanel = true;
		}
	}
	
	/**
	 * Resets the level counters, fills the board from resource entry 14 + index or by generation,
	 * and shows the level tip with the timer paused until play begins.
	 */
	private void startLevel(int index)
	{	
		levelIndex = index;
		clearCount = 0;
		moveCount = 0;
		maxChain = 0;
		// Only this level's chains can be undone.
		undoStack.truncate(0);
		
		switch (levelSet)
		{
			case 0:
			{
				// the designed levels follow the string tables
				loadLevel(14 + levelIndex);
				break;				
			}
			
			case 1:
			{
				generateLevel();
				break;
			}
		}
	
		textBuf.setLength(0);
		textBuf.append(getString(STR_LEVEL_LABEL));
		textBuf.append(levelIndex);
		
		tooltip.setText(textBuf, tipFont, tipX, tipY);
		tooltip.setStartTime(RESUME_TIME);
		
		curtain.setTotalTime(levelTime);
		
		curtain.pause();
		cursorX = cellW * 4;
		cursorY = cellH * 4;
		
		boardState = BOARD_LEVEL_TIP;
		requestRedraw(REDRAW_TOOLTIP);
				
		updateCellFlags();
 		playMusic(NEW_LEVEL);
	}
	
	/**
	 * Freezes the timer and computes the bonus from the rows still hidden, so ten hidden rows on
	 * hard give 10 * 15 * 3 = 450.
	 */
	private void beginClear()
	{
		removeCommand(pauseCommand);
		
		boardState = LEVEL_SCREEN;
		redrawPanel = true;
		
		tallyTarget = curtain.getHiddenRows() * (TIME_BONUS_POINTS * (1 + difficulty));
		tallyCount = 0;
		
		curtain.pause();
		playMusic(ENDLEVEL);
	}
	
	/**
	 * True when only empty and blocked cells remain; jokers and wild cells must be cleared too.
	 */
	private boolean isBoardCleared()
	{
		boolean done = false;
		
		for (int yIndex = 0; yIndex < 8 && !done; yIndex++)
		{
			for (int xIndex = 0; xIndex < 8 && !done; xIndex++)
			{
				if (cells[yIndex][xIndex].symbol != CELL_EMPTY && cells[yIndex][xIndex].symbol != CELL_BLOCKED)
					done = true;
			}
		}
		
		return !done;
	}
	
	private void paintLevelComplete(Graphics g)
	{
		if (redrawPanel)
		{
			frame.setBounds(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
				
			frame.markDirty();
			frame.draw(g);		

			textBuf.setLength(0);
			textBuf.append(getString(STR_LEVEL_LABEL));
			textBuf.append(levelIndex);

			titleFont.setHighlightColor(0xFF0000);
			titleFont.drawAligned(g, textBuf, 64, 7, ALIGN_CENTER);

			titleFont.setHighlightColor(0x8000);
			titleFont.drawAligned(g, getString(STR_LEVEL_COMPLETE), 64, 16, ALIGN_CENTER);

			bodyFont.drawAligned(g, getString(STR_STATS), 14, 30, ALIGN_LEFT);
			
			textBuf.setLength(0);
			textBuf.append(getString(STR_AVERAGE));
			// Integer average of tiles per chain, so 64 tiles in 9 chains shows 7.
			textBuf.append(tileCount / clearCount);
			
			bodyFont.drawAligned(g, textBuf, 14, 40, ALIGN_LEFT);
			
			textBuf.setLength(0);
			textBuf.append(getString(STR_LONGEST_CHAIN));
			textBuf.append(maxChain);
			
			bodyFont.drawAligned(g, textBuf, 14, 50, ALIGN_LEFT);
			
			textBuf.setLength(0);
			textBuf.append(getString(STR_MOVES));
			textBuf.append(moveCount);
			
			bodyFont.drawAligned(g, textBuf, 14, 60, ALIGN_LEFT);
			
			textBuf.setLength(0);
			textBuf.append(getString(STR_TIME_LEFT));
			textBuf.append(curtain.getRemainingTime());
			textBuf.append(getString(STR_TIME_SUFFIX));
			
			bodyFont.drawAligned(g, textBuf, 14, 70, ALIGN_LEFT);
			
			redrawPanel = false;
		}
		
		// The continue prompt appears only once the tally has finished.
		if (tallyCount == tallyTarget)
		{
			textBuf.setLength(0);
			textBuf.append(getString(STR_PRESS_CONTINUE));
			
			bodyFont.drawAligned(g, textBuf, 119 - bodyFont.measure(textBuf) - frame.getTileSize(), 112 - bodyFont.getLineHeight() - frame.getTileSize(), ALIGN_LEFT);
		}
		
		// bonus tally
		textBuf.setLength(0);
		textBuf.append(getString(STR_BONUS));
		textBuf.append(tallyCount);
		textBuf.append(getString(STR_POINTS_SUFFIX));
		
		// The bonus line is redrawn every frame over a cleared strip, since its number changes
		// while the tally runs.
		g.setColor(BG_COLOR);
		g.fillRect(11, 84, 104, 15);
		
		titleFont.setHighlightColor(0x8000);
		titleFont.drawAligned(g, textBuf, 64, 86, ALIGN_CENTER);
	}

	/**
	 * Draws both frames, the score details and the three initials, underlining the one being
	 * edited.
	 */
	private void paintNewRecord(Graphics g)
	{
		if (redrawPanel)
		{
			frame.setBounds(RECORD_PANEL_X, RECORD_PANEL_Y, RECORD_PANEL_W, RECORD_PANEL_H);
				
			frame.markDirty();
			frame.draw(g);		
			
			frame.setBounds(NAME_BOX_X, NAME_BOX_Y, NAME_BOX_W, NAME_BOX_H);
			
			frame.markDirty();
			frame.draw(g);		

			int y = 6;
					
			titleFont.setHighlightColor(0xFF0000);
			titleFont.drawAligned(g, getString(STR_NEW_RECORD), width >> 1, y, ALIGN_CENTER);
			
			y += titleFont.getLineHeight();
			
			titleFont.setHighlightColor(0xFF0000);
			
			if (levelSet == 0)
				titleFont.drawAligned(g, getString(STR_GAME_CLASSIC), width >> 1, y, ALIGN_CENTER);
			else
				titleFont.drawAligned(g, getString(STR_GAME_RANDOM), width >> 1, y, ALIGN_CENTER);
	
			y += titleFont.getLineHeight() + 5;
			
			textBuf.setLength(0);
			textBuf.append(score);
			textBuf.append(getString(STR_POINTS));
			
			titleFont.setHighlightColor(0xC0);
			titleFont.drawAligned(g, textBuf, width >> 1, y, ALIGN_CENTER);
						
			y += titleFont.getLineHeight() - 1;
				
			textBuf.setLength(0);
			textBuf.append(getString(STR_LEVEL_LABEL));
			textBuf.append(levelIndex);

			titleFont.drawAligned(g, textBuf, width >> 1, y, ALIGN_CENTER);
		
	    y += titleFont.getLineHeight() + 5;

			textBuf.setLength(0);
			textBuf.append(getString(STR_ENTER_NAME));
			
			titleFont.setHighlightColor(0x8000);
			titleFont.drawAligned(g, textBuf, width >> 1, y, ALIGN_CENTER);
			
			y += titleFont.getLineHeight() - 1;
				
			textBuf.setLength(0);
			textBuf.append(getString(STR_CONFIRM_NAME));
			
			titleFont.drawAligned(g, textBuf, width >> 1, y, ALIGN_CENTER);
												
			textBuf.setLength(0);
			textBuf.append(getString(STR_PRESS_CONTINUE));
			
			bodyFont.drawAligned(g, textBuf, 119 - bodyFont.measure(textBuf) - frame.getTileSize() - 4, 112 - bodyFont.getLineHeight() - frame.getTileSize() - 1, ALIGN_LEFT);

			// the initials, the selected one underlined
			int nameY = NAME_BOX_Y + frame.getTileSize() + 2;
			int nameX = NAME_BOX_X + frame.getTileSize() + 11;
			
			for (int i = 0; i < MAX_CHARS; i++)
			{
				textBuf.setLength(0);
				textBuf.append(initials[i]);
					
				if (i == initialIndex)
				{
					g.setColor(0x000000);
					g.fillRect(nameX - 6, nameY + titleFont.getLineHeight(), 14, 2);
					
					titleFont.setHighlightColor(0xFF0000);
					titleFont.drawAligned(g, textBuf, nameX, nameY, ALIGN_CENTER);
				}
				else
				{
					titleFont.setHighlightColor(0x8000);
					titleFont.drawAligned(g, textBuf, nameX, nameY, ALIGN_CENTER);
				}
					
				// Letters are placed 18 pixels apart.
				nameX += 18;
			}
				
			redrawPanel = false;
	  }
	}

	/**
	 * Up and down cycle the current letter with the font's nextChar and prevChar, left and right
	 * pick the letter, and Select inserts the row and returns to the menu without a snapshot.
	 */
	private void handleNameEntryKey(int keyCode)
	{
		redrawPanel = true;
		
		switch (keyCode)
		{
			case UP:
			case KEY_NUM2:
			{
				initials[initialIndex] = titleFont.nextChar(initials[initialIndex]);
				playMusic(MENU);
				
				break;
			}
			
			case LEFT:
			case KEY_NUM4:
			{
				if (initialIndex > 0)
				{
					initialIndex--;
					playMusic(MENU);
				}
				
				break;
			}
			
			case RIGHT:
			case KEY_NUM6:
			{
				if (initialIndex < initials.length - 1)
				{
					initialIndex++;
					playMusic(MENU);
				}
				
				break;
			}
			
			case DOWN:
			case KEY_NUM8:
			{
				initials[initialIndex] = titleFont.prevChar(initials[initialIndex]);
				playMusic(MENU);
				
				break;
			}

			case FIRE:
			case EVENT_SELECT:
			{
				insertRecord(score, levelIndex, initials, levelSet, true);
				
				hasSave = false;
				goBack();
				
				break;
			}
		}
	}
	 
  /**
   * Draws the end panel once per redrawPanel request; the next Select decides between name entry
   * and the menu.
   */
  private void paintGameCompleted(Graphics g)
  {
  	if (redrawPanel)
  	{
	  	frame.setBounds(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
  		
	  	frame.markDirty();
			frame.draw(g);		
	
	  	g.drawImage(endgameImage, 44, 48, Graphics.TOP | Graphics.LEFT);

			titleFont.setHighlightColor(0xFF0000);
			titleFont.drawAligned(g, getString(STR_ENDGAME_TITLE), 64, 5, ALIGN_CENTER);
								
			titleFont.setHighlightColor(0x8000);				
			titleFont.drawAligned(g, getString(STR_ENDGAME_LINE1), 64, 13, ALIGN_CENTER);
			titleFont.drawAligned(g, getString(STR_ENDGAME_LINE2), 64, 21, ALIGN_CENTER);
			titleFont.drawAligned(g, getString(STR_ENDGAME_LINE3), 64, 29, ALIGN_CENTER);

			titleFont.setHighlightColor(0xC0);
			titleFont.drawAligned(g, getString(STR_GAME_CLASSIC + levelSet), 64, 37, ALIGN_CENTER);
			
			textBuf.setLength(0);
			textBuf.append(getString(STR_PRESS_CONTINUE));
			
			bodyFont.drawAligned(g, textBuf, 119 - bodyFont.measure(textBuf) - frame.getTileSize(), 112 - bodyFont.getLineHeight() - frame.getTileSize(), ALIGN_LEFT);

			redrawPanel = false;
		}
  }
  	
	/**
	 * Clears old path state and makes the selected cell waypoint 0, tagged with its position and
	 * with clearCount as its group.
	 */
	private void beginMove(int x, int y)
	{
		updateCellFlags();
		
		setAllVisited(false);

		animStep = 0;
		candidateCount = 0;
		candidateIndex = 0;
		
		pathCells.truncate(0);
		currentPath.truncate(0);
				
		pathGroup = cells[y][x].symbol;
					
		int code = packGroup(packOwner(packCell(x, y, 0), 0), clearCount);
		currentPath.add(code);

		animating = true;
	}

	/**
	 * Searches routes from the last linked cell to (x, y) and keeps up to six of the shortest.
	 * Each candidate's first cell is tagged as waypoint currentPath.size - 1 and its last as
	 * waypoint currentPath.size with group clearCount, and every cell gets its candidate index.
	 * Returns false, with currentPath unchanged, when no route exists.
	 */
	private boolean extendPath(int prevX, int prevY, int x, int y)
	{
		candidateCount = 0;
		
		pathMark = pathCells.getSize();
		
		searchPath.truncate(0);
		
		for (int i = 0; i < CANDIDATE_SLOTS; i++)
	 		candidatePaths[i].truncate(0);
		
		// Depth 0 puts the previous waypoint itself into the route, so every candidate starts with
		// it.
		searchPath(prevX, prevY, x, y, 0);
		
		if (candidateCount > 0)
		{
			for (int i = 0; i < candidateCount; i++)
			{
				int code = packOwner(candidatePaths[i].get(0), currentPath.getSize() - 1);
				candidatePaths[i].set(code, 0);

				code = packGroup(packOwner(candidatePaths[i].get(candidatePaths[i].getSize() - 1), currentPath.getSize()), clearCount);
				candidatePaths[i].set(code, candidatePaths[i].getSize() - 1);
				
				/* Mark the candidate index on each cell */
				for (int j = 0; j < candidatePaths[i].getSize(); j++)
				{
					code = packCandidate(candidatePaths[i].get(j), i);
					candidatePaths[i].set(code, j);
				}				
			}
			
			// start with the first candidate
			candidateIndex = 0;
			// Placeholder waypoint, replaced in applyPath by the chosen route's last cell.
			currentPath.add(0);

			applyPath(0);
			return true;
		}
		
		return false;
	}

	/**
	 * Rebuilds pathCells as the cells before the newest link plus the chosen candidate. The
	 * candidate's first cell is the previous waypoint, already the last entry, so that entry is
	 * dropped first. animStep restarts at the shared cell so its end cap is redrawn as a link
	 * tile.
	 */
	private void applyPath(int pathIndex)
	{
		pathCells.truncate(pathMark);
		
		if (pathMark > 0)
			animStep = pathMark - 1;
		else
			animStep = 0;
		
		if (pathCells.getSize() > 0)
			pathCells.truncate(pathCells.getSize() - 1);
	
		int code = packGroup(packOwner(candidatePaths[pathIndex].get(candidatePaths[pathIndex].getSize() - 1), currentPath.getSize()), clearCount);
		
		currentPath.set(code, currentPath.getSize() - 1);
		pathCells.addAll(candidatePaths[pathIndex]);
		
		// rebuild visited flags
		setAllVisited(false);
		
		// Cells on the path are marked visited so later searches can't route through them.
		for (int i = 0; i < pathCells.getSize(); i++)
		{
			int index = pathCells.get(i);
			pathCells.set(index, i);
			
			cells[cellY(index)][cellX(index)].visited = true;
		}
	
		requestRedraw(REDRAW_PATH);
	}

	/**
	 * Marks the old path cells for repaint before the lists are emptied, since afterwards they
	 * can't be found.
	 */
	private void cancelMove() 
	{	
		requestRedraw(REDRAW_DRAG_CELL | REDRAW_PATH);
		
		updateCellFlags();
		setAllVisited(false);
		
		pathStarted = false; 
		animating = false;
		animStep = 0;
		
		candidateCount = 0;
		candidateIndex = 0;
		
		searchPath.truncate(0);
		pathCells.truncate(0);
		
		currentPath.truncate(0);
		
		for (int i = 0; i < CANDIDATE_SLOTS; i++)
	 		candidatePaths[i].truncate(0);
	}

	// cuts the path back to the given waypoint and links it again from the waypoint before
	private void undoToIndex(int index)
	{
		int ownerCode = packOwner(0, index);
		int position = pathCells.indexOfMasked(ownerCode, OWNER_MASK);
		int code = pathCells.get(position);
		int toX = cellX(code);
		int toY = cellY(code);

		int prevOwnerCode = packOwner(0, index - 1);
		int prevPosition = pathCells.indexOfMasked(prevOwnerCode, OWNER_MASK);
		int prevCode = pathCells.get(prevPosition);
		int candidate = cellCandidate(prevCode);
		int fromX = cellX(prevCode);
		int fromY = cellY(prevCode);

		for (int i = prevPosition + 1; i < pathCells.getSize(); i++)
		{
			int cell = pathCells.get(i);
			cells[cellY(cell)][cellX(cell)].visited = false;
		}

		pathCells.truncate(prevPosition + 1);
		currentPath.truncate(index);

		extendPath(fromX, fromY, toX, toY);
		applyPath(candidate);

		candidateIndex = candidate;
		// animStep points at the last cell, so the next animation step redraws only its end cap.
		animStep = pathCells.getSize() - 1;
	}
	
	/**
	 * Needs at least two waypoints. Only the waypoints go onto undoStack, since the routes run
	 * through cells that were already empty. cancelMove then resets the path state whether or not
	 * a chain was cleared.
	 */
	private void commitMove()
	{
		if (currentPath.getSize() > 1)
		{ 
			undoStack.addAll(currentPath);
			
			clearCount++;
			moveCount++;
			
			if (currentPath.getSize() > maxChain)
				maxChain = currentPath.getSize();
			
			score += currentPath.getSize() * currentPath.getSize() * CHAIN_POINTS * (1 + difficulty);
				
			for (int i = 0; i < currentPath.getSize(); i++)
			{
				int index = currentPath.get(i);
				int row = cellY(index);
				int col = cellX(index);
				
				// The old symbol is kept in clearedSymbol so undoMove can put it back.
				cells[row][col].clearedSymbol = cells[row][col].symbol;
				cells[row][col].symbol = CELL_EMPTY;
			}
		
			if (isBoardCleared())
				beginClear();
			else
				playMusic(ADD_CHAIN);
		}
		
		cancelMove();
	}

	// depth first search over empty cells, keeping the shortest paths with at most two turns
	private void searchPath(int x, int y, int destX, int destY, int depth)
	{
		// Truncating to the depth discards whatever sibling branches left deeper in the list.
		searchPath.truncate(depth);
		searchPath.add(packCell(x, y, 0));

		// Checked at every depth, so a branch is cut as soon as it has more than two turns.
		if (!pathValid())
			return;

		int dir = findDirection(x, y, destX, destY);

		// Not yet beside the target, so each empty, unvisited neighbour is tried. The cell is
		// marked visited only while its branches run: a route can't loop through itself, but
		// sibling branches may reuse the cell.
		if (dir == DIR_NONE)
		{
			cells[y][x].visited = true;

			for (int i = 0; i < 4; i++)
			{
				int newX = x + STEPS[i][0];
				int newY = y + STEPS[i][1];

				if (canStep(newX, newY))
				{
					int code = searchPath.get(depth);
					// The current cell's direction field records the step taken from it, which
					// pathValid and animateMove read later.
					searchPath.set(withDirection(code, i), depth);
					searchPath(newX, newY, destX, destY, depth + 1);
				}
			}

			cells[y][x].visited = false;
			return;
		}

		// The target is adjacent: the last cell gets the direction toward it, the target is
		// appended, and a route with at most two turns is inserted by length, shifting longer ones
		// down and dropping the sixth. A route equal in length to one already kept goes after it.
		int last = searchPath.get(searchPath.getSize() - 1);
		searchPath.set(withDirection(last, dir), searchPath.getSize() - 1);

		searchPath.add(packCell(destX, destY, 0));

		if (pathValid())
		{
			boolean done = false;

			for (int i = 0; i < CANDIDATE_SLOTS && !done; i++)
			{
				if (searchPath.getSize() < candidatePaths[i].getSize() || candidatePaths[i].getSize() == 0)
				{
					for (int j = CANDIDATE_SLOTS - 1; j > i; j--)
						candidatePaths[j - 1].copyTo(candidatePaths[j]);

					searchPath.copyTo(candidatePaths[i]);
					done = true;
				}
			}

			if (candidateCount < CANDIDATE_SLOTS)
				candidateCount++;
		}
	}

	private void setAllVisited(boolean visited)
	{
		for (int yIndex = 0; yIndex < 8; yIndex++)
		{
			for (int xIndex = 0; xIndex < 8; xIndex++)
				cells[yIndex][xIndex].visited = visited;
		}
	}

	/**
	 * A route may step only onto in-board cells that are empty and not yet visited.
	 */
	private boolean canStep(int x, int y)
	{
		boolean valid = false;
		
		if (x >= 0 && x < 8 && y >= 0 && y < 8 && cells[y][x].symbol == CELL_EMPTY && !cells[y][x].visited)
			valid = true;

		return valid;
	}

	/**
	 * Returns the STEPS index that reaches the target when it is adjacent, otherwise DIR_NONE.
	 */
	private int findDirection(int x, int y, int destX, int destY)
	{
		int dir = DIR_NONE;
		int newX, newY;

		for (int i = 0; i < 4 && dir == DIR_NONE; i++)
		{
			newX = x + STEPS[i][0];
			newY = y + STEPS[i][1];

			if (newX == destX && newY == destY)
				dir = i;
		}
		
		return dir;
	}

	/**
	 * Counts direction changes along the route, skipping the last entry, whose direction field is
	 * not set yet. Directions right, right, down, down, left have two turns and pass; one more
	 * change fails.
	 */
	private boolean pathValid()
	{
		int dir;
		int prevDir;
		
		prevDir = cellDir(searchPath.get(0));
		int turns = 0;

		for (int i = 1; i < searchPath.getSize() - 1 && turns <= 2; i++)
		{
			dir = cellDir(searchPath.get(i));

			if (prevDir != dir)
				turns++;
				
			prevDir = dir;
		}

		return (turns <= 2);
	}

	// cell code layout: bits 28-31 x, 24-27 y, 22-23 direction, 21 waypoint flag,
	// 15-20 waypoint index, 10-14 move group, 5-9 candidate index
	private int packCell(int x, int y, int dir)
	{
		// x stays below 8, so bit 31 is never set and cellX's signed shift can't turn negative.
		return (x << 28) | (y << 24) | (dir << 22);
	}

	private int withDirection(int code, int dir) 
	{
		// 0xc00000 covers bits 22 and 23, the direction field.
		return (code & ~0xc00000) | (dir << 22);
	}

	private int packOwner(int code, int mark)
	{
		// Clears bits 15 to 21, sets the waypoint flag and stores mark, so packOwner(0, 2) is
		// 0x200000 | 0x10000 = 0x210000; mark must fit in six bits.
		return (code & ~0x3f8000) | 0x200000 | (mark << 15);
	}

	private int packGroup(int code, int group)
	{
		// 0x7c00 covers bits 10 to 14; group must fit in five bits (0 to 31).
		return (code & ~0x7c00) | (group << 10);
	}

	private int packCandidate(int code, int candidate)
	{
		// 0x3e0 covers bits 5 to 9; candidate indices 0 to 5 fit.
		return (code & ~0x3e0) | (candidate << 5);
	}

	private int cellX(int code)
	{
		return (code >> 28);
	}

	private int cellY(int code)
	{
		return ((code >> 24) & 0xf);
	}
	
	private int cellDir(int code)
	{
		return ((code >> 22) & 3);
	}
	
	private boolean isWaypoint(int code)
	{
		boolean waypoint = false;
		
		if (((code >> 21) & 1) == 1)
			waypoint = true;
			
		return waypoint;
	}
	
	private int cellGroup(int code)
	{
		return (code >> 10) & 0x1f;
	}
	
	private int cellCandidate(int code)
	{
		return (code >> 5) & 0x1f;
	}
	
	/**
	 * Left-pads with zeros to length, so 42 with length 7 becomes 0000042; longer values stay as
	 * they are.
	 */
	public static void padNumber(StringBuffer string, int value, int length)
  	{
  		string.setLength(0);
  		string.append(value);
  		
  		if (string.length() < length)
  		{
  			int pads = length - string.length();
  			
  			for (int i = 0; i < pads; i++)
  				string.insert(0, '0');
  		}
  	}
	
  /**
   * Reads an int length, then that many bytes, each taken as one char from 0 to 255 with no
   * multibyte decoding; returns false when the stream ends early.
   */
  public static boolean readString(DataInputStream dis, StringBuffer string)
	{
	  boolean found = true;
	  int i;
	  
		try
		{
			int length;
			int value;

			string.setLength(0);
			length = dis.readInt();
			
			for (i = 0; i < length && found; i++)
			{
				value = dis.read();
				
				if (value == -1)
				 found = false;
				else
					string.append((char)value);
			}
		}
		catch (IOException ex) { ex.printStackTrace(); }
		
		return found;
	}

	// positions the stream at the start of the given entry of the resource pack
	public static DataInputStream openResource(int index, Object instance)
	{
		DataInputStream dis = null;
		
		try
		{
			int count;
			int offset;
			
			dis = new DataInputStream(instance.getClass().getResourceAsStream("/resources.dat"));
			count = dis.readInt();
			
			// The pack starts with an int count and a table of count int offsets, each measured
			// from the end of the table. For count 20 and index 3 it skips 12 bytes, reads the
			// offset, skips (20 - 3 - 1) * 4 = 64 bytes to the table's end, then skips the offset.
			// An index outside the table leaves the stream just after the count.
			if (index >= 0 && index < count)
			{
				dis.skipBytes(index << 2);
				offset = dis.readInt();
				
				// The subtraction binds tighter than the shift, so this is (count - index - 1) <<
				// 2.
				dis.skipBytes(count - index - 1 << 2);
				
				dis.skipBytes(offset);
			}
		}
		catch (IOException ex) { ex.printStackTrace(); }
		catch (ArrayIndexOutOfBoundsException ex) { ex.printStackTrace(); }
		
		return dis;
	}
	
}
