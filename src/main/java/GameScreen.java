/*
 * Runs a full-screen quiz game on a GameCanvas. A single game thread executes run(): it loads
 * packed tables from resources, then loops reading buffered key events and advancing either the
 * menu screens or the in-game state machine (states 5 to 10). After each pass it asks the canvas
 * to repaint and waits until paint() has drawn. Images are built at load time by turning raw
 * palette or RGBA pixel data into in-memory PNG files made of stored deflate blocks, including
 * flipped and transposed variants; sounds become Players or byte arrays played by slot. Nearly all
 * state is static and is shared between the game thread and the platform's paint, key and
 * visibility callbacks: keys cross threads through a small buffer guarded by keyLock, and painting
 * is handed over through repaintPending and paintDone. Options, high scores, names, trophies and a
 * saved game are kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;

public final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * Lookup table for the PNG chunk CRC, built on the first call to updateCrc and kept for later
     * chunks.
     */
    private static int[] crcTable;
    /**
     * Running CRC shared by writeChunk and updateCrc; writeChunk presets it to -1 before each
     * chunk and inverts it when the chunk is finished.
     */
    private static int crc;
    /**
     * Next write index in imageBuffer while writePng assembles a file; pngLength receives its
     * final value so createImage knows how many bytes to decode.
     */
    private static int pngWritePos;
    private static int pngLength;
    /**
     * Set by writePng when the palette index is 255, meaning four bytes per pixel; copyFlipped and
     * copyTransposed read it to step four bytes per pixel.
     */
    private static boolean alphaEnabled;
    /**
     * Chunk type names as ASCII bytes, filled in by the static initializer; writeChunk writes them
     * to the file and feeds them into the CRC.
     */
    private static byte[] ihdrTag;
    private static byte[] plteTag;
    private static byte[] trnsTag;
    private static byte[] iendTag;
    private static byte[] idatTag;
    /**
     * One array per palette of RGB565 colours; element 0 is never read from the stream, because
     * the loading loop starts at index 1.
     */
    private static short[][] palettes;
    private static boolean palettesLoaded;
    /**
     * Scratch payload of the chunk being written; writePng caps each stored deflate block so that
     * the block plus its 5 header bytes fits in 4096 bytes.
     */
    private static byte[] chunkBuffer;
    /**
     * Holds the PNG being written from index 0 and the raw pixels that loadFrame reads into its
     * tail, so the output written from the front has to stay below the pixels that are still
     * unread.
     */
    private static byte[] imageBuffer;
    /**
     * 255 means the frame carries RGBA pixels; any other value selects an entry of palettes for an
     * indexed image.
     */
    private static int paletteIndex;
    /**
     * When true, writePng swaps width and height, because copyTransposed has turned each source
     * row into a destination column.
     */
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Untouched copy of the current frame's pixels, so every transformed variant starts from the
     * original rather than from the previous variant.
     */
    private static byte[] savedPixels;
    /**
     * Offset in imageBuffer where the current frame's raw pixels begin; the copy routines write
     * their transformed pixels back to this offset.
     */
    private static int pixelStart;
    /**
     * One decoded Image per slot. A frame occupies its base slot followed by one slot for each
     * transformed variant.
     */
    private static Image[] frameImages;
    /**
     * For slot s of a frame, the transform code of the image stored in slot s+1; the value 15
     * marks the slot of the last variant.
     */
    private static int[] frameFlags;
    /**
     * Set by writePng to the distance between the pixel position it was given and pixelStart;
     * copyFlipped and copyTransposed add it to both their source and destination starts.
     */
    private static int rowStride;
    /**
     * elapsedTime until which the last non-type-3 sound occupies the channel; stopSound resets it
     * so that the next sound can start at once.
     */
    private static int soundBusyUntil;
    private static int soundPriority;
    /**
     * Load state of the single sound group: 0 not requested, 1 requested (playQueuedSounds then
     * loads it), 2 loaded (stopAllSounds only acts in this state).
     */
    private static byte[] soundLoadState;
    /**
     * One Player rebuilt from bytes each time a sound stored as a byte array plays; closing it
     * stops whichever such sound is currently playing.
     */
    private static Player musicPlayer;
    /**
     * Level from 0 to 100 applied to every VolumeControl, both for the prefetched Players and for
     * musicPlayer.
     */
    private static int volume;
    /**
     * Seventeen sound slots addressed through indexTable: a prefetched Player for type 3 sounds,
     * raw bytes for the other types, null when empty.
     */
    private static Object[] sounds;
    private static boolean soundInitialized;
    private static Font boldSmallFont;
    private static Font boldMediumFont;
    private static Font boldLargeFont;
    private static Font plainSmallFont;
    /**
     * Cache key for Graphics.setFont: drawText only calls setFont again when the Graphics, the
     * frame number or the font id changes; paint resets it to -1.
     */
    private static int lastFontId;
    private static int lastFontFrame;
    private static Graphics lastGraphics;
    /**
     * Mirror of the last clip applied through setClipRect, so that saveClip and setClipRegion can
     * work with the current clip without asking Graphics for it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Counts tickTimer calls; it forms part of the font cache key, so every frame starts with a
     * fresh setFont.
     */
    private static int frameCount;
    /**
     * Smoothed milliseconds since clockBase; this is the time base for animations, repeats,
     * blinking and most timeouts.
     */
    private static int elapsedTime;
    /**
     * Sum of timeStep values taken only while inGame, so it stands still during the pause menu;
     * the picture countdown of state 6 runs on it.
     */
    private static int accumulatedTime;
    /**
     * Milliseconds the smoothed clock moved in the last tick; it is never negative and becomes 10
     * after a real clock jump of more than a second.
     */
    private static int timeStep;
    /**
     * Cursor blink phase, flipped every 300 ms by tickTimer; blinkTime records the moment of the
     * last flip, and key handlers reset both to restart the phase.
     */
    private static boolean cursorBlinkOn;
    private static int blinkTime;
    private static boolean gameOver2;
    /**
     * Raw milliseconds since clockBase, read once per tick.
     */
    private static int clockNow;
    private static int previousTime;
    private static int sampleCount;
    /**
     * Mean interval between the recorded tick times, over up to four samples.
     */
    private static int averageDelta;
    /**
     * System time captured at start-up; subtracting it keeps the int timers small.
     */
    private static int clockBase;
    /**
     * The last four raw tick times, oldest first, used for averageDelta.
     */
    private static int[] frameTimes;
    /**
     * Seven-byte options record "ropt": [0] sound on, [1] volume 0 to 64 in steps of 8, [3]
     * correct answers in mode 3 (up to 100), [4] bitmask of players with custom names, [5] and [6]
     * set while a saved game exists, with [6] making the menu resume it on start.
     */
    private static byte[] settings;
    /**
     * Packed data read from resource "i" in this order: 3894 bytes, 4189 shorts, 111 ints. Offsets
     * into these three tables locate fonts, frames, menus, sounds and key groups.
     */
    private static byte[] byteTable;
    private static short[] indexTable;
    private static int[] intTable;
    /**
     * tickAndRefresh does nothing until this is set, so the loading display is only refreshed
     * after the strings have been read.
     */
    private static boolean tablesLoaded;
    /**
     * Set once the first sprite sheet has loaded; soft key icons and the framed loading screen
     * need frames, so they wait for it.
     */
    private static boolean initDone;
    /**
     * Volume from the stored options, kept aside because run() starts with sound off; the id 9
     * branch of handleMenuAction restores it.
     */
    private static byte savedVolume;
    /**
     * True while a long text layout is running; paint then draws the small loading box with dots,
     * and soft keys and arrows are not drawn.
     */
    private static boolean refreshing;
    private static int dotCount;
    /**
     * The single open resource stream; openResource closes any previous one first, so only one
     * resource is read at a time.
     */
    private static DataInputStream resourceStream;
    /**
     * All 2595 strings, read in one go by loadStringTable; menus, dialogs and questions address it
     * by index.
     */
    private static String[] stringTable;
    /**
     * Key events queued by the platform thread; each code is stored plus 50 so that it can index
     * keyHeld, and keyBufferPressed tells a press from a release.
     */
    private static int[] keyBuffer;
    /**
     * Pressed state of each buffered key code from 0 to 110, updated by dispatchKeys and read by
     * isKeyInGroup for held-key scrolling and repeat.
     */
    private static boolean[] keyHeld;
    private static boolean[] keyBufferPressed;
    private static int keyCount;
    /**
     * Set by the key callbacks so that the wait-for-paint loops keep yielding while input is still
     * arriving.
     */
    private static boolean keyArrived;
    private static Graphics graphics;
    /**
     * paint only draws when this is set, so repaints the platform starts on its own leave the
     * screen untouched.
     */
    private static boolean repaintPending;
    /**
     * Cleared by requestRedraw and set at the end of paint; the game thread spins on it to know
     * that a frame has been drawn.
     */
    private static boolean paintDone;
    /**
     * Shared streams used to serialise records; each user sets them to null after use.
     */
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    /**
     * A game exists and may be paused; inGame means the game screen, not the menu, is active.
     */
    private static boolean gameStarted;
    private static boolean inGame;
    /**
     * Tells paint to draw a loading display instead of the current screen; pauseAndWait sets it
     * around its forced redraw.
     */
    private static boolean loadingScreen;
    /**
     * Set by hideNotify and cleared by showNotify; the main loop and showDialog sleep in 100 ms
     * steps while it is set.
     */
    public static boolean hidden;
    /**
     * The screen has changed this pass and has to be redrawn.
     */
    private static boolean dirty;
    private static GameMidlet app;
    /**
     * Clearing it (stopGame) makes every loop of run() and showDialog return at its next check.
     */
    public static Thread gameThread;
    private static GameScreen instance;
    /**
     * Time of the last key press; after 10 idle seconds in the menu the loop waits on keyLock
     * until a key arrives.
     */
    private static int lastKeyTime;
    /**
     * Guards keyBuffer, keyCount and keyHeld across the platform and game threads; keyPressed also
     * uses it to wake the idle wait.
     */
    private static Object keyLock;
    /**
     * Set by drawScreen when a menu screen was really drawn, so the idle wait only starts on a
     * visible menu.
     */
    private static boolean menuDrawn;
    /**
     * Set by menu commands to leave the menu: updateMenu then returns false and handleKey ignores
     * further keys.
     */
    private static boolean startRequested;
    /**
     * True during the first screens: the sound question dialog, then the splash animation.
     */
    private static boolean inSplash;
    /**
     * A yes/no confirmation is showing; confirmItem is the menu item that runs if it is accepted.
     */
    private static boolean confirmActive;
    private static boolean splashStarted;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    /**
     * Up to six nested menu screens; screenDepth is the index of the top screen and -1 when the
     * stack is empty.
     */
    private static int[] screenStack;
    /**
     * Selected row of each stacked screen, saved by pushScreen and restored by popScreen.
     */
    private static int[] selectionStack;
    /**
     * Item record numbers of the current list screen, at most nine, filled by layoutScreen.
     */
    private static int[] menuItemIds;
    /**
     * Index of the top entry of screenStack; showMenuScreen resets it to -1 before rebuilding the
     * stack.
     */
    private static int screenDepth;
    private static int selectedItem;
    private static int menuItemCount;
    /**
     * Layout of the current screen: 0 plain list, 5 list with tall rows, 1 scrolling text, 2
     * screens drawn by their own code.
     */
    private static int screenType;
    private static int titleId;
    /**
     * First list row shown; visibleRows rows fit under the title, and updateMenu keeps
     * selectedItem inside that window.
     */
    private static int firstVisible;
    private static int mainSubScreen;
    private static int pauseSubScreen;
    private static int visibleRows;
    private static int confirmPage;
    /**
     * Lets handleItemKeys move focus between list items; cleared while the name dialog runs.
     */
    private static boolean itemInputEnabled;
    private static Sprite[] sprites;
    private static int pageStart;
    /**
     * How far fixed items lie outside the content on each side, measured in handleItemKeys and
     * used by getAdjustedX and getAdjustedY.
     */
    private static int fixedGapLeft;
    private static int fixedGapRight;
    private static int fixedGapBottom;
    private static int fixedGapTop;
    /**
     * Key being auto-repeated while held, with the count and time of the last repeat.
     */
    private static int repeatKey;
    private static int repeatCount;
    private static int repeatTime;
    /**
     * Set by handleItemEvent when an item reacts to a key, so that dispatchKeys skips the screen's
     * own handling of that key.
     */
    private static boolean keyConsumed;
    /**
     * Bounding box of the list items in screen coordinates; reset to the integer extremes so that
     * the first item sets it.
     */
    private static int contentMinX;
    private static int contentMaxX;
    private static int contentMinY;
    private static int contentMaxY;
    private static int listItemCount;
    /**
     * Up to 20 focusable items; drawOrder is the painting order, and its last entry is painted on
     * top.
     */
    private static ListItem[] listItems;
    private static int[] drawOrder;
    /**
     * Set by the first call to updateFocus and not cleared anywhere in this class, so later calls
     * return at once.
     */
    private static boolean inUpdate;
    /**
     * Index of the focused list item, -1 when none.
     */
    private static int focusIndex;
    /**
     * Blocks all item input and drawing while set.
     */
    private static boolean itemsLocked;
    private static boolean hasFocus;
    /**
     * Allows left and right focus moves; setFlatMode clears it together with setting flatMode,
     * which makes focus search compare vertical distance only.
     */
    private static boolean horizontalScroll;
    private static boolean flatMode;
    private static boolean focusSoundEnabled;
    private static boolean changed;
    private static boolean editingName;
    /**
     * Lets setSelection(-1) clear the focus; set by resetItems.
     */
    private static boolean forceRefresh;
    /**
     * Item to receive event 9 on the next updateFocus, -1 when none.
     */
    private static int pendingRefreshItem;
    /**
     * Keeps drawItems to a single run per paint.
     */
    private static boolean itemsDrawn;
    /**
     * Scroll animation: offsets ease from the start values to the target values over
     * scrollDuration ms starting at scrollStartTime.
     */
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int scrollStartTime;
    /**
     * Visible window for scrolled list items; setViewport always spans the full width.
     */
    private static int viewportX;
    private static int viewportY;
    private static int viewportWidth;
    private static int viewportHeight;
    private static boolean animating;
    /**
     * When set, the main loop scrolls so that the focused item stays inside the viewport.
     */
    private static boolean followFocus;
    /**
     * Gap kept between the content or the focused item and the viewport edges.
     */
    private static int scrollMargin;
    private static int scrollDuration;
    /**
     * Table whose scores are in highScores, -1 when none; saveHighScores refuses to write without
     * one.
     */
    private static int loadedScoreTable;
    /**
     * Ten rows in five columns of ten: [0..9] score, [10..19] place shown, [20..29] and [40..49]
     * zero, [30..39] time in seconds. Stored as record "420" followed by the table number.
     */
    private static int[] highScores;
    /**
     * Ten names in [0..9] and ten empty strings in [10..19], stored after the scores.
     */
    private static String[] highNames;
    /**
     * Text scroll position in 1/1024 pixel units; callers shift it right by 10 to get pixels.
     */
    private static int textScroll;
    private static int textScrollStart;
    /**
     * Length of the eased text scroll animation; 0 means no animation is running.
     */
    private static int textScrollDuration;
    private static int textScrollStartTime;
    private static int textScrollDistance;
    /**
     * Text scroll speed in 1/1024 pixels per 10 ms step, added by held keys and decaying in
     * updateListScroll.
     */
    private static int textScrollVelocity;
    /**
     * Milliseconds not yet spent on velocity steps, so scrolling advances in fixed 10 ms steps
     * whatever the frame rate.
     */
    private static int textScrollClock;
    /**
     * 0 gives no text scrolling; an odd value (for example -1) lets the scroll key groups move
     * text; 2 leaves those keys to the answer screen.
     */
    private static int textKeyMode;
    private static int confirmSavedKeyMode;
    /**
     * Key mode recorded by setTextKeyMode with remember set, restored when a paused game resumes.
     */
    private static int savedTextKeyMode;
    /**
     * String currently laid out; updateListScroll does nothing while it is null.
     */
    private static String currentText;
    /**
     * Layout of currentText: six shorts per text run (start, length, x, y, width, line height) or
     * one negative short for a font or colour change.
     */
    private static short[] textItems;
    /**
     * Top y of each laid-out line; the last used entry is the total height.
     */
    private static short[] lineOffsets;
    /**
     * Four shorts per inline image: id, x, y and height.
     */
    private static short[] iconItems;
    /**
     * Three shorts per range marked by character 24: start line index, start y and height.
     */
    private static short[] highlightRanges;
    private static int textItemCount;
    private static int iconItemCount;
    /**
     * Number of possible top lines; lineOffsets[pageCount - 1] is the deepest scroll position that
     * still shows the end of the text.
     */
    private static int pageCount;
    private static int highlightCount;
    private static int lineOffsetCount;
    private static int viewHeight;
    private static int contentHeight;
    private static int style;
    /**
     * Arguments of the last layoutText call with storeBounds set, so that run() can redo that
     * layout when a paused game resumes.
     */
    private static int messageX;
    /**
     * Lines per page and page count computed by setTextArea; lastPage bounds confirmPage, and
     * maxLine bounds currentLine in scrollByKey.
     */
    private static int linesPerPage;
    private static int lastPage;
    private static int maxLine;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static boolean messageCentered;
    /**
     * Panel rectangle around the laid-out text after alignment, padding included.
     */
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    /**
     * Point where text drawing starts; it can sit lower than textBoxY when short text is centred
     * vertically.
     */
    private static int textOriginX;
    private static int textOriginY;
    private static int maxLineWidth;
    private static int textFont;
    /**
     * Index of the line at the top of the text view, derived from textScroll.
     */
    private static int currentLine;
    private static boolean laidOut;
    /**
     * Text being typed in the name dialog, at most maxNameLength characters.
     */
    private static String message;
    private static boolean inTextEntry;
    private static int maxNameLength;
    /**
     * Multi-tap state: the last digit key used, when it was pressed and which of its characters is
     * showing.
     */
    private static int lastTapKey;
    private static int lastTapTime;
    private static int tapIndex;
    /**
     * Per digit key, the start index of its characters in keyChars; the next entry ends the range,
     * so 11 starts cover 10 keys.
     */
    private static byte[] keyCharStarts;
    private static byte[] keyChars;
    private static boolean textEntryDone;
    private static Random random;
    private static String roundText;
    /**
     * Scoreboard layout flags from computeLayout: narrow when two names do not fit side by side,
     * compact when one name alone is wider than half the screen.
     */
    private static boolean layoutNarrow;
    private static boolean layoutWide;
    private static boolean layoutCompact;
    private static boolean showingPicture;
    /**
     * Highlighted answer, 0 to 3.
     */
    private static int answerCursor;
    /**
     * elapsedTime at which the lost-life animation starts, 500 ms after the wrong answer.
     */
    private static int lifeLostTime;
    private static int answerAreaHeight;
    /**
     * Lines of the highlighted answer still below the visible area; while any remain, the down key
     * scrolls instead of moving the cursor.
     */
    private static int hiddenAnswerLines;
    /**
     * Player indices sorted by score, highest first.
     */
    private static int[] ranking;
    private static String roundsPlayedText;
    /**
     * Rank position whose score is currently counting up; positions after it already show final
     * scores.
     */
    private static int countingRank;
    private static boolean gameOverShown;
    private static boolean pendingRetry;
    private static boolean trophyShown;
    /**
     * Time left when the answer was given, shown frozen on the result screen.
     */
    private static int answerTimeLeft;
    private static boolean rightAnswerShown;
    private static boolean timeRanOut;
    private static boolean countSoundPlayed;
    /**
     * Bonus points still counting into the shown score on the result screen.
     */
    private static int countdown;
    /**
     * Character and name of each of the four player slots, saved in record "names".
     */
    private static int[] characterIds;
    private static String[] playerNames;
    /**
     * 0, 1 and 2 are matches of 5, 10 and 20 rounds; 3 is the single-player mode with lives. It
     * also selects the high score table.
     */
    private static int gameMode;
    private static int playerCount;
    private static int activePlayer;
    private static int roundNumber;
    /**
     * Number of rounds in the match; -1 in mode 3, where the game ends when the lives run out.
     */
    private static int roundCount;
    private static boolean answeredRight;
    /**
     * Stops takeTurn from scoring one question twice.
     */
    private static boolean turnAnswered;
    private static String questionText;
    private static String[] answerTexts;
    /**
     * Position of the correct answer after the answers are shuffled.
     */
    private static int rightAnswer;
    /**
     * Milliseconds left to answer, starting at 25000 and counted down by timeStep; negative means
     * time is up.
     */
    private static int timeLeft;
    /**
     * Trophies ever earned (saved in record "trophies"); trophyPending marks those earned in this
     * game and not yet shown.
     */
    private static boolean[] trophyEarned;
    private static boolean[] trophyPending;
    private static int trophyIndex;
    private static int maxScrollY;
    private static boolean answersStale;
    private static boolean nameDialogShown;
    private static String editedNameText;
    private static int nameClipLeft;
    private static int nameClipRight;
    /**
     * Character frame shown on the splash, cycling 1183, 1182, 1180, 1181.
     */
    private static int splashFrame;
    /**
     * Splash sprite offset in 16.16 fixed point; 11534336 is 176 << 16, one screen width to the
     * right.
     */
    private static int splashX;
    private static int splashPhase;
    private static int splashPhaseStart;
    private static int splashStart;
    private static int splashVelocity;
    private static boolean splashHintShown;
    /**
     * The four player records of the current game.
     */
    private static SaveSlot[] players;
    private static boolean gameOver;
    private static int hintLeftX;
    private static int hintLeftY;
    private static int hintRightX;
    private static int hintRightY;
    /**
     * Current in-game state; nextGameState is the state to enter on the next pass, -1 when none is
     * pending.
     */
    private static int gameState;
    private static int nextGameState;
    private static int stateStartTime;
    /**
     * Set when the game is being restored from the saved record, so resetGame keeps the loaded
     * scores.
     */
    private static boolean resumingGame;
    private static int backgroundIndex;
    /**
     * Random order of the ten backgrounds, walked by nextBackground.
     */
    private static int[] backgroundOrder;
    private static int lastRefreshTime;
    /**
     * Answers given over all games; trophy 6 unlocks at 50.
     */
    private static int answerCount;
    /**
     * Music slot playing and the time its length runs out, after which nextTrack picks the next
     * one.
     */
    private static int currentTrack;
    private static int trackEndTime;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    /**
     * Question number; its strings are at 120 + questionCode * 5, the question text followed by
     * four answers.
     */
    private static int questionCode;
    /**
     * Shuffled question numbers 0 to 494; deckPos counts down through it.
     */
    private static int[] questionDeck;
    private static int deckPos;
    /**
     * Question groups (questionCode / 10) most recently loaded, oldest first.
     */
    private static int[] loadedCategories;
    private static int pictureIndex;
    /**
     * Picture sheets most recently loaded, oldest first.
     */
    private static int[] loadedPictureSheets;
    /**
     * Picture number for each question from 394 upwards, read from resource "b0" at offset 62.
     */
    private static byte[] pictureIds;
    /**
     * State of the deck's shift-register generator.
     */
    private static int deckSeed;
    /**
     * Generator state just before the last shuffle; saveGame stores it so that the same deck can
     * be rebuilt later.
     */
    private static int deckSeedAtShuffle;
    /**
     * Ticks kept in frameTimes; LAST_FRAME_TIME is the index of the newest.
     */
    private static final int FRAME_TIME_SAMPLES = 4;
    private static final int LAST_FRAME_TIME = 3;
    private static final int STRING_TABLE_SIZE = 2595;
    /**
     * Events the key buffer can hold before it is cleared.
     */
    private static final int KEY_BUFFER_SIZE = 20;
    /**
     * Number of keyHeld entries; platform codes from -50 to 60 map to 0 to 110 after adding 50.
     */
    private static final int KEY_CODE_COUNT = 111;
    private static final int CLR_RED = 0x00ff0000;
    private static final int STR_ON = 9;
    private static final int STR_OFF = 10;
    private static final int MENU_MUSIC = 4;


    /**
     * Feeds length bytes of data into the running crc; callers preset crc to -1 and invert the
     * final value, as writeChunk does.
     */
    private static void updateCrc(byte[] data, int length) {
        // The 256-entry table is built only once, on first use, and shared by every later chunk.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int j = 0; j < 256; ++j) {
                int k = j;
                for (int l = 0; l < 8; ++l) {
                    if ((k & 1) != 0) {
                        // 0xEDB88320 is the reflected CRC-32 polynomial that PNG uses, processed
                        // least significant bit first.
                        k = 0xEDB88320 ^ k >>> 1;
                        continue;
                    }
                    k >>>= 1;
                }
                crcTable[j] = k;
            }
        }
        for (int i = 0; i < length; ++i) {
            // Table-driven step: the low byte of crc XOR the data byte selects an entry, which is
            // combined with crc shifted right by 8.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
    }

    /**
     * Writes a big-endian int into chunkBuffer, the byte order PNG uses for sizes and checksums.
     */
    private static void putIntAt(int offset, int value) {
        chunkBuffer[offset] = (byte)(value >> 24);
        chunkBuffer[offset + 1] = (byte)(value >>> 16);
        chunkBuffer[offset + 2] = (byte)(value >>> 8);
        chunkBuffer[offset + 3] = (byte)value;
    }

    /**
     * Copies length bytes into imageBuffer at pngWritePos and advances it.
     */
    private static void appendBytes(byte[] data, int length) {
        for (int j = 0; j < length; ++j) {
            imageBuffer[pngWritePos++] = data[j];
        }
    }

    /**
     * Appends a big-endian int to the output, used for chunk lengths and CRCs.
     */
    private static void appendInt(int value) {
        imageBuffer[pngWritePos++] = (byte)(value >> 24);
        imageBuffer[pngWritePos++] = (byte)(value >>> 16);
        imageBuffer[pngWritePos++] = (byte)(value >>> 8);
        imageBuffer[pngWritePos++] = (byte)value;
    }

    // Appends a PNG chunk (length, type, payload from chunkBuffer, CRC).
    private static void writeChunk(byte[] type, int length) {
        // The CRC starts from all ones for each chunk and covers the type and payload only, so the
        // length written next is outside it.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        // The final inversion completes the standard CRC-32 value that ends every chunk.
        appendInt(crc ^ 0xFFFFFFFF);
    }

    // Builds a PNG in imageBuffer from raw pixels starting at pixelPos, using uncompressed deflate blocks.
    private static int writePng(int pixelPos) {
        // The output restarts at index 0 for every image, so the previous PNG must already have
        // been decoded by createImage.
        pngWritePos = 0;
        // The fixed eight-byte PNG file signature.
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // Transposed variants have their width and height swapped.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putIntAt(0, width);
        putIntAt(4, height);
        // Bit depth 8; colour type 6 (RGBA) when pixels carry alpha, otherwise 3 (indexed).
        chunkBuffer[8] = 8;
        alphaEnabled = palette == 255;
        if (alphaEnabled) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        // Compression, filter and interlace methods all 0, as PNG requires for non-interlaced
        // images.
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrTag, 13);
        // Indexed images need a PLTE chunk, and a one-byte tRNS chunk gives alpha to palette entry
        // 0 only.
        if (palette != 255) {
            // Expand RGB565 palette entries to 8 bits per channel
            for (int j = 1; j < palettes[palette].length; ++j) {
                // RGB565 channels are widened by repeating their top bits; for example red 31
                // gives (31 << 3) + (31 >> 2) = 248 + 7 = 255, and red 16 gives 128 + 4 = 132.
                int rgb565 = palettes[palette][j];
                int red = rgb565 >> 11 & 0x1F;
                chunkBuffer[j * 3] = (byte)((red << 3) + (red >> 2));
                int green = rgb565 >> 5 & 0x3F;
                chunkBuffer[j * 3 + 1] = (byte)((green << 2) + (green >> 4));
                int blue = rgb565 & 0x1F;
                chunkBuffer[j * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
            }
            // The chunk length is three bytes per palette slot plus three more; entry 0 is not
            // written by the loop above.
            writeChunk(plteTag, palettes[palette].length * 3 + 3);
            writeChunk(trnsTag, 1);
        }
        // With the pixel position equal to pixelStart, as loadFrame passes it, this is 0.
        rowStride = pixelPos - pixelStart;
        // Bytes 0x78 0xDA form the zlib header in an IDAT chunk of their own; PNG decoders join
        // all IDAT payloads into one zlib stream, so each stored block can become its own chunk.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // Adler-32 starts with a = 1 and b = 0 and is updated for every byte of uncompressed data,
        // filter bytes included.
        int adlerA = 1;
        int adlerB = 0;
        // Each row adds one filter byte; a 10 by 4 indexed image gives 44 stream entries.
        int remaining = (width + 1) * height;
        int streamPos = 0;
        do {
            // Caps keep a block inside chunkBuffer: an RGBA entry may expand to 4 bytes, so 1015 *
            // 4 + 5 = 4065, while indexed blocks take 4087 + 5 = 4092 bytes.
            int blockLength = remaining;
            if (palette == 255 && blockLength > 1015) {
                blockLength = 1015;
            } else if (blockLength > 4087) {
                blockLength = 4087;
            }
            // The entry count is taken before filling, so the last block is the one that drops
            // remaining to 0.
            remaining -= blockLength;
            if (palette == 255) {
                int blockPos = 0;
                int entry = 0;
                while (entry < blockLength) {
                    int alpha = 0;
                    // Entry 0 of each row is the filter byte: it stays 0 (no filter) and consumes
                    // no pixel.
                    if (streamPos++ % (width + 1) != 0) {
                        // Source pixels are stored as B, G, R, A, and PNG wants R, G, B, A, so the
                        // channels are reordered.
                        int blueValue = imageBuffer[pixelPos++];
                        int greenValue = imageBuffer[pixelPos++];
                        int redValue = imageBuffer[pixelPos++];
                        alpha = imageBuffer[pixelPos++];
                        // Java bytes are signed; adding 256 turns them into 0 to 255 before they
                        // enter the checksum.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (redValue < 0) {
                            redValue += 256;
                        }
                        if (greenValue < 0) {
                            greenValue += 256;
                        }
                        if (blueValue < 0) {
                            blueValue += 256;
                        }
                        chunkBuffer[5 + blockPos++] = (byte)redValue;
                        // Reducing modulo 65521 after every byte keeps both sums far from int
                        // overflow.
                        adlerA += redValue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        chunkBuffer[5 + blockPos++] = (byte)greenValue;
                        adlerA += greenValue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        chunkBuffer[5 + blockPos++] = (byte)blueValue;
                        adlerA += blueValue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                    }
                    // The alpha byte and the filter byte share this write; for the filter entry
                    // alpha is still 0.
                    chunkBuffer[5 + blockPos++] = (byte)alpha;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    adlerA += alpha;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    ++entry;
                }
                // RGBA entries vary in size, so the stored block length becomes the byte count
                // actually written.
                blockLength = blockPos;
            } else {
                // Indexed images copy one palette index per pixel.
                for (int j = 0; j < blockLength; ++j) {
                    int value = 0;
                    if (streamPos++ % (width + 1) != 0) {
                        value = imageBuffer[pixelPos++];
                    }
                    chunkBuffer[5 + j] = (byte)value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }
            // A set first bit marks the final block; the zero type bits mean a stored,
            // uncompressed block.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN is little-endian, followed by NLEN, its ones' complement; for 4087 (0x0FF7),
            // NLEN is 0xF008.
            chunkBuffer[1] = (byte)blockLength;
            chunkBuffer[2] = (byte)(blockLength >>> 8);
            chunkBuffer[3] = (byte)('\uffff' - blockLength);
            chunkBuffer[4] = (byte)('\uffff' - blockLength >>> 8);
            writeChunk(idatTag, blockLength + 5);
        } while (remaining > 0);
        // Adler-32 checksum of the zlib stream
        putIntAt(0, (adlerB << 16) + adlerA);
        // The Adler-32 value goes into a final four-byte IDAT chunk, big-endian as zlib expects.
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // pngLength tells createImage how many bytes form the finished file.
        pngLength = pngWritePos;
        // Returns the position just past the pixels consumed.
        return pixelPos;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        // Decodes the first length bytes of data as an image file; the offset argument does not
        // take part.
        return Image.createImage(data, 0, length);
    }

    // Copies the saved pixels back into imageBuffer, flipped horizontally and/or vertically.
    private static void copyFlipped(boolean horizontal, boolean vertical) {
        // Flipped variants keep the original width and height.
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        // Source and destination both start after rowStride bytes; destination offsets are in
        // pixels and are shifted left by 2 in RGBA mode.
        int dst = pixelStart + rowStride;
        int src = rowStride;
        // Horizontal flip: start at the end of the first row and step backwards, skipping two row
        // widths at each row end. For width 3, height 2 the writes go 2,1,0 then 5,4,3.
        if (horizontal) {
            step = -1;
            dst += (alphaEnabled ? imageWidth - 1 << 2 : imageWidth - 1);
            if (!vertical) {
                rowSkip = imageWidth << 1;
            }
        }
        // Vertical flip: start at the last row and step forwards, jumping back two rows at each
        // row end. For 3 by 2 the writes go 3,4,5 then 0,1,2.
        if (vertical) {
            dst += (alphaEnabled ? imageWidth * (imageHeight - 1) << 2 : imageWidth * (imageHeight - 1));
            if (!horizontal) {
                rowSkip = -imageWidth << 1;
            }
        }
        // With both flips there is no row skip and the start is the last pixel, so 3 by 2 writes
        // 5,4,3,2,1,0, a half turn.
        for (int row = 0; row < imageHeight; ++row) {
            for (int col = 0; col < imageWidth; ++col) {
                imageBuffer[dst] = savedPixels[src];
                // RGBA pixels move as four bytes, so the step and the skip are multiplied by 4.
                if (alphaEnabled) {
                    imageBuffer[dst + 1] = savedPixels[src + 1];
                    imageBuffer[dst + 2] = savedPixels[src + 2];
                    imageBuffer[dst + 3] = savedPixels[src + 3];
                    dst += step << 2;
                    src += 4;
                    continue;
                }
                dst += step;
                ++src;
            }
            dst += (alphaEnabled ? rowSkip << 2 : rowSkip);
        }
    }

    // Copies the saved pixels back into imageBuffer transposed, so width and height swap.
    private static void copyTransposed(boolean horizontal, boolean vertical) {
        // Transposed variants swap width and height, which writePng reads through the transposed
        // flag.
        transposed = true;
        // Each source row becomes a destination column: for width 3, height 2 the first row goes
        // to 0,2,4 and the second to 1,3,5, the row skip taking the write back up to the next
        // column.
        int step = imageHeight;
        int rowSkip = -imageWidth * imageHeight + 1;
        int dst = pixelStart + rowStride;
        int src = rowStride;
        // With flips the walk starts at another corner and its direction reverses; drawFrame swaps
        // the size for these transposed codes.
        if (horizontal && vertical) {
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            dst += (alphaEnabled ? imageWidth * imageHeight - 1 << 2 : imageWidth * imageHeight - 1);
        } else if (horizontal) {
            rowSkip = -imageHeight * imageWidth - 1;
            dst += (alphaEnabled ? imageHeight - 1 << 2 : imageHeight - 1);
        } else if (vertical) {
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            dst += (alphaEnabled ? imageHeight * (imageWidth - 1) << 2 : imageHeight * (imageWidth - 1));
        }
        for (int row = 0; row < imageHeight; ++row) {
            for (int col = 0; col < imageWidth; ++col) {
                imageBuffer[dst] = savedPixels[src];
                if (alphaEnabled) {
                    imageBuffer[dst + 1] = savedPixels[src + 1];
                    imageBuffer[dst + 2] = savedPixels[src + 2];
                    imageBuffer[dst + 3] = savedPixels[src + 3];
                    dst += step << 2;
                    src += 4;
                    continue;
                }
                dst += step;
                ++src;
            }
            dst += (alphaEnabled ? rowSkip << 2 : rowSkip);
        }
    }

    // Finds the image slot of a frame with the given transform; 15 marks the end of the variants.
    private static int findFrame(int frame, int transform) {
        // indexTable[1421 + frame] gives the frame's base slot; transform 0 is the base image
        // itself.
        int slot = indexTable[1421 + frame];
        // Variant search walks the slots until frameFlags names the wanted transform; a slot
        // holding 15 is returned as found, which is the frame's last variant image.
        if (transform != 0) {
            int flags;
            do {
                if ((flags = frameFlags[slot]) == 15) {
                    return slot;
                }
                ++slot;
            } while (flags != transform);
            return slot;
        }
        return slot;
    }

    /**
     * Sizes come from the untransformed base image; drawFrame swaps them for transposed variants.
     */
    private static int getFrameHeight(int frame) {
        int slot = findFrame(frame, 0);
        return frameImages[slot].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int slot = findFrame(frame, 0);
        return frameImages[slot].getWidth();
    }

    private static void loadSheet(int sheet) {
        // A sheet's frames run from its first slot up to the first slot of the next sheet.
        int slot = indexTable[1397 + sheet];
        // Palettes are loaded once from resource "p": a count byte, then per palette a size byte
        // and size - 1 big-endian shorts.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // Counts are stored as unsigned bytes, so negative values are corrected to 0 to
                // 255.
                if ((paletteCount = resourceStream.readByte()) < 0) {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int j = 0; j < paletteCount; ++j) {
                    int paletteSize;
                    if ((paletteSize = resourceStream.readByte()) < 0) {
                        paletteSize += 256;
                    }
                    palettes[j] = new short[paletteSize];
                    for (int k = 1; k < paletteSize; ++k) {
                        palettes[j][k] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            }
            catch (Exception exception) {}
        }
        // A sheet whose first slot already holds an image counts as loaded, so each sheet is read
        // only once.
        if (frameImages[slot] != null) {
            return;
        }
        try {
            // Each sheet's data sits in its own resource, "g" followed by the sheet number.
            openResource(new StringBuffer("g").append(sheet).toString(), 0L);
            while (slot < indexTable[1397 + (sheet + 1)]) {
                // tickAndRefresh between frames keeps the loading display moving during long
                // sheets.
                tickAndRefresh(2, slot);
                // loadFrame returns the slot after the frame's base image and its variants.
                slot = loadFrame(slot);
            }
            closeResource();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    // Reads one frame, builds its image and any transformed variants; returns the next free slot.
    private static int loadFrame(int slot) {
        try {
            int size;
            int start;
            int transformCount;
            // Frame header: width and height as unsigned shorts, then the palette index.
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();
            // Four bytes per pixel for RGBA (palette 255), one for indexed; a 20 by 10 RGBA frame
            // needs 800 bytes.
            size = paletteIndex == 255 ? imageWidth << 2 : imageWidth;
            size *= imageHeight;
            // Pixels are read into the tail of imageBuffer, leaving the front free for the PNG
            // that writePng builds.
            readResource(74223 - size - 1, size, imageBuffer);
            transposed = false;
            start = 74223 - size - 1;
            pixelStart = start;
            // The original pixels are copied aside because the transforms overwrite the tail.
            for (int i = 0; i < size; ++i) {
                savedPixels[i] = imageBuffer[i + start];
            }
            // The base image is built before any variant, so it takes the frame's first slot.
            writePng(start);
            frameImages[slot] = createImage(imageBuffer, 0, pngLength);
            // The low four bits of the next byte give the number of transformed variants, and one
            // code byte per variant follows.
            if ((transformCount = resourceStream.readByte() & 0xF) > 0) {
                int[] transforms = new int[transformCount];
                for (int t = 0; t < transformCount; ++t) {
                    transforms[t] = resourceStream.readByte();
                }
                for (int t = 0; t < transformCount; ++t) {
                    for (int i = 0; i < rowStride; ++i) {
                        imageBuffer[i + pixelStart] = savedPixels[i];
                    }
                    // Codes 1, 3, 6 and 7 produce transposed images, matching the codes for which
                    // drawFrame swaps width and height; 2, 4 and 5 are flips.
                    switch (transforms[t]) {
                        case 1: {
                            copyTransposed(true, false);
                            break;
                        }
                        case 2: {
                            copyFlipped(true, true);
                            break;
                        }
                        case 4: {
                            copyFlipped(true, false);
                            break;
                        }
                        case 6: {
                            copyTransposed(false, false);
                            break;
                        }
                        case 7: {
                            copyTransposed(true, true);
                            break;
                        }
                        case 5: {
                            copyFlipped(false, true);
                            break;
                        }
                        case 3: {
                            copyTransposed(false, true);
                        }
                    }
                    writePng(pixelStart);
                    frameImages[slot + 1] = createImage(imageBuffer, 0, pngLength);
                    // The transform code is stored on the preceding slot, which is how findFrame
                    // locates the variant.
                    frameFlags[slot] = transforms[t];
                    ++slot;
                }
                // 15 on the last variant's slot ends findFrame's search for this frame.
                frameFlags[slot] = 15;
            }
        }
        catch (Exception exception) {
        }
        // Returns one past the last image written; after a read error the slot still advances by
        // one.
        return slot + 1;
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        // Positions use the untransformed size, swapped below when the variant is transposed.
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        // These four transform codes are the transposed ones from loadFrame, so their images are
        // height wide.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        // The anchor is applied here with alignOffsetX and alignOffsetY, so the image is drawn
        // with anchor 0, which Graphics treats as top left.
        int left = x - alignOffsetX(anchor, width);
        int top = y - alignOffsetY(anchor, height);
        int slot = findFrame(frame, transform);
        graphics.drawImage(frameImages[slot], left, top, 0);
    }

    private static String mimeType(int n) {
        // Maps sound type codes to MIME types for Manager.createPlayer; other codes give null.
        switch (n) {
            case 1: {
                return "audio/midi";
            }
            case 9: {
                return "audio/mpeg";
            }
            case 3: {
                return "audio/x-wav";
            }
            case 4: {
                return "audio/amr";
            }
            case 15: {
                return "audio/aac";
            }
            case 16: {
                return "audio/mp4";
            }
        }
        return null;
    }

    static {
        // The chunk type bytes written into every PNG.
        ihdrTag = "IHDR".getBytes();
        plteTag = "PLTE".getBytes();
        trnsTag = "tRNS".getBytes();
        iendTag = "IEND".getBytes();
        idatTag = "IDAT".getBytes();
        palettesLoaded = false;
        chunkBuffer = new byte[4096];
        // Large enough for the biggest raw frame at the tail together with the PNG built at the
        // front.
        imageBuffer = new byte[74223];
        savedPixels = new byte[74223];
        // Room for 1256 image slots across all sheets, variants included.
        frameImages = new Image[1256];
        frameFlags = new int[1256];
        soundBusyUntil = 0;
        soundPriority = 0;
        // Full volume until setVolume is called.
        volume = 100;
        soundInitialized = false;
        boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldMediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // -1 forces drawText to call setFont on its first use.
        lastFontId = -1;
        lastFontFrame = -1;
        lastGraphics = null;
        frameTimes = new int[FRAME_TIME_SAMPLES];
        stringTable = new String[STRING_TABLE_SIZE];
        keyBuffer = new int[KEY_BUFFER_SIZE];
        keyHeld = new boolean[KEY_CODE_COUNT];
        keyBufferPressed = new boolean[KEY_BUFFER_SIZE];
        keyCount = 0;
        repaintPending = false;
        keyLock = new Object();
        screenStack = new int[6];
        selectionStack = new int[6];
        menuItemIds = new int[9];
        textItems = new short[2400];
        lineOffsets = new short[400];
        iconItems = new short[80];
        highlightRanges = new short[400];
    }


	private static void setVolume(int level)
	{

		if (!soundInitialized)
		{
			initSound();
		}

		// Maps the stored volume 0 to 64 onto 0 to 100: 64 gives (6400 >> 6) = 100, 32 gives 50
		// and 8 gives 12.
		level = (level * 100 >> 6) * 256 >> 8;
		if (level > 100)
		{
			level = 100;
		}
		else if (level < 0)
		{
			level = 0;
		}

		volume = level;

		// Only slots holding Players are adjusted; byte-array sounds take the volume when
		// musicPlayer is built for them.
		for (int i = 0; i < 17; i++)
		{
			if (sounds[i] instanceof Player)
			{
				try
				{
					((VolumeControl) ((Player) sounds[i]).getControl("VolumeControl"))
							.setLevel(volume);
				}
				catch (Exception ex)
				{
				}
			}
		}

		// The shared player for byte-array sounds is updated separately.
		if (musicPlayer instanceof Player)
		{
			try
			{
				((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
			}
			catch (Exception ex1)
			{
			}
		}
	}

	private static void initSound()
	{
		// One sound group with 17 slots; the group starts in state 0, not requested.
		soundLoadState = new byte[1];
		sounds = new Object[17];

		for (int i = 0; i < 1; i++)
		{
			soundLoadState[0] = 0;
		}

		soundInitialized = true;
	}

	private static void playQueuedSounds()
	{
		int i;
		short first;
		short count;

		if (!soundInitialized)
		{
			initSound();
		}

		// Runs once for the single group and only when it is in state 1, so sounds are loaded
		// once.
		for (i = 0; i < 1; i++)
		{
			if (soundLoadState[0] != 1)
			{
				continue;
			}

			// indexTable[2670] is the first sound index of the group and indexTable[2669] the
			// number of sounds.
			first = indexTable[2670];
			count = indexTable[2669];

			// Resource "s" is opened at the group's byte offset from intTable, and the sounds are
			// read one after another.
			openResource("s", intTable[first + 54]);
			// Collecting garbage before the per-sound buffers are allocated frees memory first.
			System.gc();

			for (int j = first; j < count + first; j++)
			{
				// Keeps the loading display alive while sounds are read.
				tickAndRefresh(3, j);

				byte soundType = byteTable[3875 + j];
				int size = intTable[j + 92];
				short soundId = indexTable[j + 2671];

				// A sound of a known type whose slot is already filled is not read again; others
				// are read in full.
				if (!(soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15)
						|| sounds[soundId] == null)
				{
					try
					{
						byte[] playerStreamBuffer = new byte[size];
						readResource(0, size, playerStreamBuffer);

						try
						{
							// Type 0 leaves the slot empty, type 3 becomes a prefetched Player
							// ready to restart, and the other types are kept as bytes and get a
							// Player when played.
							if (soundType == 0)
							{
								sounds[soundId] = null;
							}
							else if (soundType == 3)
							{
								sounds[soundId] = Manager.createPlayer(new ByteArrayInputStream(
										playerStreamBuffer), mimeType(soundType));
								((Player) sounds[soundId]).prefetch();

								try
								{
									((VolumeControl) ((Player) sounds[soundId])
											.getControl("VolumeControl")).setLevel(volume);
								}
								catch (Exception ex2)
								{
								}
							}
							else
							{
								sounds[soundId] = playerStreamBuffer;
							}
						}
						catch (Exception ex)
						{
						}
					}
					catch (Exception ex)
					{
						continue;
					}
				}
			}

			// State 2 lets stopAllSounds act on the group.
			soundLoadState[0] = 2;
		}
	}

	private static void playSoundSlot(int soundArrayId, int soundEventId, int soundLoop)
	{
		// Type 0 is silent; with sound switched off (settings[0] == 0) nothing plays either.
		byte soundType = byteTable[soundArrayId + 3875];

		if (settings[0] == 0 || soundType == 0)
		{
			return;
		}

		// A non-type-3 sound is refused only while soundPriority is above 128 and the previous
		// sound's time has not run out.
		if (soundType != 3 && soundPriority > 128 && elapsedTime < soundBusyUntil)
		{
			return;
		}

		if (soundType != 3)
		{
			// The sound's length from intTable[73 + id] sets how long the channel counts as busy.
			soundBusyUntil = elapsedTime + intTable[soundArrayId + 73];
			soundPriority = 128;
		}

		short ssid = indexTable[soundArrayId + 2671];

		// Only the six types that mimeType knows can play.
		if (!(soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15))
		{
			return;
		}

		try
		{
			// Prefetched Players are rewound and restarted without being rebuilt.
			if (sounds[ssid] instanceof Player)
			{
				((Player) sounds[ssid]).setMediaTime(0L);
				((Player) sounds[ssid]).start();
			}
			else
			{
				// Byte-array sounds share musicPlayer, so the previous one is closed before a new
				// Player is realised, given the volume, prefetched and started.
				if (musicPlayer != null)
				{
					musicPlayer.close();
				}

				musicPlayer = Manager.createPlayer(new ByteArrayInputStream(
						(byte[]) sounds[ssid]), mimeType(soundType));
				musicPlayer.realize();

				try
				{
					((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
				}
				catch (Exception e)
				{
				}

				musicPlayer.prefetch();
				musicPlayer.setMediaTime(0L);
				musicPlayer.start();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static void stopSound(int soundArrayId)
	{
		// Stopping resets the busy window so that the next sound can start at once.
		short ssid = indexTable[soundArrayId + 2671];
		byte soundType = byteTable[soundArrayId + 3875];

		if (!soundInitialized)
		{
			return;
		}

		if (!(soundType == 1 || soundType == 4 || soundType == 3 || soundType == 9 || soundType == 16 || soundType == 15))
		{
			return;
		}

		if (soundType != 3)
		{
			soundBusyUntil = -2147483647;
		}

		try
		{
			// For byte-array sounds this closes the shared musicPlayer, whatever it is currently
			// playing.
			if (sounds[ssid] instanceof Player)
			{
				((Player) sounds[ssid]).stop();
			}
			else if (musicPlayer != null)
			{
				musicPlayer.close();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private static void stopAllSounds()
	{
		// Only a loaded group (state 2) has sounds to stop; every sound of the group is stopped in
		// turn.
		if (!soundInitialized)
		{
			return;
		}

		for (int i = 0; i < 1; i++)
		{
			if (soundLoadState[0] != 2)
			{
				continue;
			}

			short first = indexTable[2670];
			short count = indexTable[2669];
			for (int j = first; j < count + first; j++)
			{
				stopSound(j);
			}
		}
	}

	private static int alignOffsetX(int flags, int w)
	{
		// Horizontal offset for a Graphics anchor: HCENTER (1) gives half the width and RIGHT (8)
		// the full width, so a 40-wide item with HCENTER moves 20 left.
		if ((1 & flags) != 0)
		{
			return w >> 1;
		}
		if ((8 & flags) != 0)
		{
			return w;
		}
		return 0;
	}

	private static int alignOffsetY(int flags, int h)
	{
		// Vertical offset: VCENTER (2) gives half the height and BOTTOM (32) the full height.
		if ((2 & flags) != 0)
		{
			return h >> 1;
		}
		if ((0x20 & flags) != 0)
		{
			return h;
		}
		return 0;
	}

	private static void drawText(int id, String string, int x, int y, int flags)
	{
		// Bit 0x2000 of the id upper-cases the text and bit 0x4000 lower-cases it; the low seven
		// bits select the font.
		if ((id & 0x2000) != 0)
		{
			string = string.toUpperCase();
		}

		if ((id & 0x4000) != 0)
		{
			string = string.toLowerCase();
		}

		// Font ids 3 and up are bitmap fonts, which align themselves here; system fonts pass the
		// anchor straight to drawString.
		if ((id & 0x7F) >= 3)
		{
			x -= alignOffsetX(flags, measureText(id, string));
			y -= alignOffsetY(flags, fontHeight(id));
		}

		int type = id & 0x7F;
		Graphics g = graphics;

		// setFont is skipped when the Graphics, the frame and the font are unchanged since the
		// last call.
		if (lastGraphics != g || lastFontFrame != frameCount || lastFontId != type)
		{
			lastGraphics = g;
			lastFontFrame = frameCount;
			lastFontId = type;

			// Bitmap fonts have no Font object, so the default font is set only to keep the cache
			// consistent.
			g.setFont(fontForStyle(type) != null ? fontForStyle(type) : Font.getDefaultFont());
		}

		if ((id & 0x7F) >= 3)
		{
			// bitmap font: each glyph is drawn as an image frame
			int nx = x;
			int ny = y;
			id &= 0x7F;
			int imgIndex = 0;
			for (int ci = 0; ci < string.length(); ci++)
			{
				// Unknown characters map to glyph 0 of the font.
				int a1 = findCharIndex(id, string.charAt(ci));
				// Glyph images are stored plus one, so 0 means the character draws nothing but
				// still advances.
				if ((imgIndex = indexTable[2899 + (indexTable[2893 + (id - 3)] + a1)]) > 0)
				{
					// Per-glyph x and y offsets come from byteTable, and the glyph is drawn
					// top-left anchored (20).
					drawFrame(imgIndex - 1,
							nx + byteTable[1290 + (indexTable[34 + (id - 3)] + a1)], ny
									+ byteTable[2580 + (indexTable[40 + (id - 3)] + a1)],
							20, 0);
				}
				// The glyph's advance width moves the pen; measureText sums the same values.
				nx += byteTable[indexTable[28 + (id - 3)] + a1];
			}
		}
		else
		{
			graphics.drawString(string, x, y, flags);
		}
	}

	private static int measureText(int id, String string)
	{
		if ((id & 0x2000) != 0)
		{
			string = string.toUpperCase();
		}
		if ((id & 0x4000) != 0)
		{
			string = string.toLowerCase();
		}

		// Bitmap widths are the sums of glyph advances, after the same case changes drawText
		// applies.
		if ((id & 0x7F) >= 3)
		{
			id &= 0x7F;
			int width = 0;
			for (int i = 0; i < string.length(); i++)
			{
				int a1 = findCharIndex(id, string.charAt(i));
				width += byteTable[indexTable[28 + (id - 3)] + a1];
			}

			return width;
		}
		else
		{
			// System fonts report their own width; only ids 0, 1, 2 and 16 have a Font.
			Font f = fontForStyle(id);
			return f.stringWidth(string);
		}
	}

	private static Font fontForStyle(int id)
	{
		// Ids 0 to 2 are bold proportional fonts, small to large, and 16 is the plain small system
		// font.
		switch (id & 0x7F)
		{
			case 0:
				return boldSmallFont;
			case 1:
				return boldMediumFont;
			case 2:
				return boldLargeFont;
			case 16:
				return plainSmallFont;
			default:
				return null;
		}
	}

	private static int fontHeight(int id)
	{
		id &= 0x7F;
		// Bitmap font heights come from byteTable; unknown system ids give -1.
		if (id >= 3)
		{
			return byteTable[3870 + (id - 3)];
		}
		else
		{
			switch (id)
			{
				case 0:
					return boldSmallFont.getHeight();
				case 1:
					return boldMediumFont.getHeight();
				case 2:
					return boldLargeFont.getHeight();
				case 16:
					return plainSmallFont.getHeight();
			}
		}

		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h)
	{
		// The clip is stored as well as applied, so that saveClip and restoreClip can bring it
		// back.
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetTimer()
	{
		// Clears the tick counters and the frame history and puts elapsedTime back on the real
		// clock.
		frameCount = 0;

		sampleCount = 0;

		timeStep = 0;
		accumulatedTime = 0;

		gameOver2 = false;
		elapsedTime = (int) System.currentTimeMillis() - clockBase;

		for (int i = 0; i < FRAME_TIME_SAMPLES; i++)
		{
			frameTimes[i] = 0;
		}

		cursorBlinkOn = true;
		blinkTime = 0;
	}

	private static void tickTimer()
	{
		// Called once per pass of every loop; it advances frameCount and smooths elapsedTime.
		frameCount++;
		previousTime = elapsedTime;

		clockNow = (int) System.currentTimeMillis() - clockBase;
		int delta = clockNow - previousTime;
		int timeElapsed = clockNow;

		// Shifts the four-sample window by one and puts the new raw time in the last slot.
		for (int i = 0; i < LAST_FRAME_TIME; i++)
		{
			frameTimes[i] = frameTimes[i + 1];
		}

		frameTimes[LAST_FRAME_TIME] = timeElapsed;
		if (sampleCount < FRAME_TIME_SAMPLES)
		{
			sampleCount++;
		}

		if (sampleCount > 1)
		{
			// Average over the samples held: ticks at 100, 133, 166 and 200 give (200 - 100) / 3 =
			// 33 ms.
			averageDelta = (timeElapsed - frameTimes[FRAME_TIME_SAMPLES - sampleCount]) / (sampleCount - 1);
		}
		else
		{
			averageDelta = 0;
		}

		timeStep = elapsedTime;

		// advance by the average frame time, then pull a quarter of the way toward the real clock
		elapsedTime += averageDelta;
		// Example: elapsedTime 1000, average 33 and clockNow 1100 give 1033, then plus (67 >> 2) =
		// 16, so 1049.
		elapsedTime += (clockNow - elapsedTime) >> 2;

		timeStep = elapsedTime - timeStep;
		// After a real clock jump of more than a second, such as a suspend, the step is replaced
		// by a fixed 10 ms.
		if (delta < -1000 || delta > 1000)
		{
			timeStep = 10;
		}
		if (timeStep < 0)
		{
			timeStep = 0;
		}

		// Game time only runs while the game screen is active.
		if (inGame)
		{
			accumulatedTime += timeStep;
		}

		// The cursor blink phase flips every 300 ms.
		if (elapsedTime - blinkTime > 300)
		{
			cursorBlinkOn = !cursorBlinkOn;
			blinkTime = elapsedTime;
		}
	}

	private static void saveOptions()
	{
		writeRecord("ropt", settings);
	}

	private static void tickAndRefresh(int ticks, int delay)
	{
		// Does nothing before the tables are loaded; its two arguments take no part.
		if (!tablesLoaded)
		{
			return;
		}

		tickTimer();

		// During loading the screen is redrawn at most every 200 ms, through pauseAndWait.
		if (elapsedTime - lastRefreshTime > 200)
		{
			pauseAndWait();
			lastRefreshTime = elapsedTime;
		}
	}

	private static void requestRefresh()
	{
		// refreshing makes paint draw the small loading box with dots instead of the full loading
		// screen.
		refreshing = true;
		pauseAndWait();
	}

	public final void hideNotify()
	{
		// On the splash, a key press is injected whose buffered code is indexTable[15], since
		// keyPressed adds 50 back.
		if (inSplash && !confirmActive)
		{
			instance.keyPressed(indexTable[15] - 50);
		}

		// Leaving the screen silences everything and moves a running game to its pause menu.
		stopAllSounds();

		if (inGame)
		{
			pauseGame();
		}
		hidden = true;
	}

	public final void showNotify()
	{
		// Back on screen, the menu music restarts, or during a game currentTrack -1 lets the main
		// loop pick the next track.
		if (initDone)
		{
			if (!gameStarted)
			{
				stopAllSounds();
				playTrack(MENU_MUSIC);
			}
			else
			{
				currentTrack = -1;
			}
		}
		// Keys held before the screen was hidden are forgotten, and dirty forces a redraw.
		resetKeys();
		dirty = true;

		if (inSplash && !confirmActive)
		{
			instance.keyPressed(indexTable[15] - 50);
		}
		hidden = false;
	}

	private static byte[] readRecord(String record)
	{
		RecordStore recordStore = null;
		byte[] data = null;

		try
		{
			// Every store keeps its data in record id 1; a missing store or any error returns
			// null.
			recordStore = RecordStore.openRecordStore(record, false);
			data = recordStore.getRecord(1);
		}
		catch (Exception ex)
		{
		}

		// The store is closed whether or not reading succeeded.
		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2)
		{
		}

		return data;
	}

	private static boolean writeRecord(String record, byte[] data)
	{
		RecordStore recordStore = null;
		boolean ok = true;

		try
		{
			// The store is created when missing; the first save adds record 1, later saves
			// overwrite it.
			recordStore = RecordStore.openRecordStore(record, true);
			ByteArrayOutputStream out;
			(out = new ByteArrayOutputStream()).write(data, 0, data.length);

			byte[] bytes = out.toByteArray();
			// The copy through ByteArrayOutputStream yields the same bytes as data.
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
		}
		catch (Exception ex)
		{
			ok = false;
		}

		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception ex2)
		{
		}
		return ok;
	}

	private static void deleteRecord(String record)
	{
		try
		{
			// Deleting a store that does not exist is ignored.
			RecordStore.deleteRecordStore(record);
		}
		catch (Exception ex)
		{
		}
	}

	private static void closeResource()
	{
		// Closing errors are ignored, and the field is cleared so a later openResource starts
		// clean.
		if (resourceStream != null)
		{
			try
			{
				resourceStream.close();
			}
			catch (Exception ex)
			{
			}
			resourceStream = null;
		}
	}

	private static void openResource(String prefix, long offset)
	{
		try
		{
			// Any previous stream is closed first, because resourceStream holds only one at a
			// time.
			tickAndRefresh(4, (int) offset);
			closeResource();
			// Resources live at the jar root as "/" followed by the prefix.
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(
					new StringBuffer("/").append(prefix).toString()));
			// skip may return fewer bytes than asked, so it repeats until the offset is used up.
			while (offset > 0L)
			{
				offset -= in.skip(offset);
			}
			resourceStream = in;
		}
		catch (Exception ex)
		{
		}
	}

	private static void readResource(int offset, int length, byte[] output)
	{
		try
		{
			// read may return fewer bytes than asked, so it loops until length bytes have arrived.
			while (length > 0)
			{
				int ln = resourceStream.read(output, offset, length);
				offset += ln;
				length -= ln;
			}
		}
		catch (Throwable thrown)
		{
			// rethrow passes the checked exception on without a throws clause.
			throw rethrow(thrown);
		}
	}

	private static byte[] readResourceBlock(int type, int offset, int length, byte[] output)
	{
		// Reads length bytes at the given offset of resource "b0" into a new array; the type and
		// output arguments take no part.
		byte[] ret = new byte[length];

		try
		{
			// lets the catch below take the IOException that readResource passes on unchecked
			if (false)
			{
				throw (IOException) null;
			}
			// Offsets used: 0 to 50 multi-tap characters, 51 to 61 their start table, 62 onwards
			// picture numbers.
			openResource("b0", offset);
			readResource(0, length, ret);
			closeResource();
		}
		catch (IOException ex)
		{
		}
		return ret;
	}

	private static void loadStringTable(int id)
	{
		// If the string that indexTable[id + 1342] points at is missing, every string is read
		// again from resource "l".
		if (stringTable[indexTable[id + 1342]] != null)
		{
			return;
		}

		try
		{
			// All 2595 strings are read as UTF, starting at the offset in intTable[0].
			openResource("l", intTable[0]);
			for (int i = 0; i < STRING_TABLE_SIZE; i++)
			{
				stringTable[i] = resourceStream.readUTF();
			}
			closeResource();
		}
		catch (Exception ex)
		{
		}
	}

	private static String replacePlaceholder(String template, String value, int index)
	{
		// Replaces only the first "%" followed by the index: "Round %1" with "3" gives "Round 3".
		String tag = new StringBuffer("%").append(index).toString();
		int loc = template.indexOf(tag);
		if (loc == -1)
		{
			return template;
		}

		// Text before the tag, the value, then text after the tag.
		String result = new StringBuffer().append(template.substring(0, loc)).append(value).append(
				template.substring(loc + tag.length(), template.length())).toString();
		return result;
	}

	private static String replacePlaceholders(String template, String[] values)
	{
		// values[0] fills %1, values[1] fills %2, and so on.
		for (int i = 0; i < values.length; i++)
		{
			template = replacePlaceholder(template, values[i], i + 1);
		}

		return template;
	}

	private static void resetKeys()
	{
		// Drops queued events and held flags together under the lock.
		synchronized (keyLock)
		{
			keyCount = 0;
			for (int i = 0; i < KEY_CODE_COUNT; i++)
			{
				keyHeld[i] = false;
			}
		}
	}

	public final void keyPressed(int keyCode)
	{
		// Every press, even one out of range, counts as activity and wakes the idle wait in run().
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (keyLock)
		{
			keyLock.notifyAll();
		}
		// Only platform codes from -50 to 60 fit keyHeld after adding 50.
		if (50 + keyCode >= KEY_CODE_COUNT || keyCode < -50)
		{
			return;
		}

		keyArrived = true;
		synchronized (keyLock)
		{
			// When the buffer is nearly full everything queued is dropped, so the new event is the
			// only one kept.
			if (keyCount >= KEY_BUFFER_SIZE - 1)
			{
				resetKeys();
			}
			// The +50 shift makes the code a valid keyHeld index.
			keyCode += 50;
			keyBuffer[keyCount] = keyCode;
			keyBufferPressed[keyCount] = true;
			keyCount++;
		}
	}

	public final void keyReleased(int keyCode)
	{
		// Releases go through the same buffer, with keyBufferPressed false.
		if (50 + keyCode >= KEY_CODE_COUNT || keyCode < -50)
		{
			return;
		}

		keyArrived = true;
		synchronized (keyLock)
		{
			if (keyCount >= KEY_BUFFER_SIZE - 1)
			{
				resetKeys();
			}
			keyCode += 50;
			keyBuffer[keyCount] = keyCode;
			keyBufferPressed[keyCount] = false;
			keyCount++;
		}
	}

    // Requests a redraw and waits until it is painted
    private static void pauseAndWait() {
        // Does nothing while a paint is still pending, so forced redraws never pile up.
        if (!paintDone) {
            return;
        }
        dirty = false;
        // loadingScreen makes paint draw the loading display instead of the current screen.
        loadingScreen = true;
        instance.requestRedraw();
        // serviceRepaints has already run, but the loop still waits until paint reports done.
        do {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        } while (!paintDone);
        loadingScreen = false;
    }

    private static boolean openPlatformUrl(String theURL) {
        // platformRequest returns true when the application has to exit before the request can be
        // served; any error counts as false.
        try {
            return app.platformRequest(theURL);
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        // These resets run before any table exists, so the text scroll state is valid from the
        // first frame.
        tablesLoaded = false;
        loadedScoreTable = -1;
        paintDone = true;
        textKeyMode = 0;
        startScrollAnimation(0, 0);
        textScroll = 0;
        textScrollClock = 0;
        textScrollStart = 0;
        currentText = null;
        try {
            // The tables must be read in this order and with these sizes, because the resource is
            // one continuous stream.
            openResource("i", 0L);
            byteTable = new byte[3894];
            readResource(0, 3894, byteTable);
            indexTable = new short[4189];
            for (int i = 0; i < 4189; i++) {
                indexTable[i] = resourceStream.readShort();
            }

            intTable = new int[111];
            for (int i = 0; i < 111; i++) {
                intTable[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException e) {
        }

        // Initial setup, done only while the tables are not yet marked loaded.
        if (!tablesLoaded) {
            // The clock base is taken now, so elapsedTime starts near zero.
            clockBase = (int) System.currentTimeMillis();
            elapsedTime = 0;
            clockNow = 0;
            previousTime = 0;
            resetTimer();

            // A missing record, or one of the wrong size, is replaced by defaults with sound on
            // and volume 0.
            if ((settings = readRecord("ropt")) == null || settings.length != 7) {
                settings = new byte[7];
                for (int i = 0; i < 7; i++) {
                    settings[i] = 0;
                }
                settings[0] = 1;
                settings[1] = 0;
            }

            // Sound always starts off and the stored volume waits in savedVolume until the sound
            // question dialog is accepted.
            settings[0] = 0;
            savedVolume = settings[1];
            settings[1] = 0;

            if (!soundInitialized) {
                initSound();
            }
            // State 1 requests the sounds; with sound off, loading happens later when
            // toggleSetting or item 9 calls playQueuedSounds.
            if (soundLoadState[0] <= 0) {
                soundLoadState[0] = 1;
                if (settings[0] != 0) {
                    playQueuedSounds();
                }
            }
            // At most 20 list items exist, and the focus is cleared.
            listItems = new ListItem[20];
            drawOrder = new int[20];
            listItemCount = 0;
            focusIndex = -1;
            pendingRefreshItem = -1;
            hasFocus = false;
            itemsLocked = false;
            itemInputEnabled = false;
            sprites = new Sprite[10];
            pageStart = 0;
            // First call: no items exist yet, so it only sets inUpdate.
            updateFocus(true);
            // The menu starts with the sound question and then the splash.
            inSplash = true;
            mainSubScreen = -1;
            splashStarted = false;
            menuInitialized = false;
            titleId = -1;
            pauseSubScreen = -1;
            confirmActive = false;
            lastRefreshTime = elapsedTime;
            nameDialogShown = false;
            answerCount = 0;
            turnAnswered = false;
            currentTrack = -1;
            gameMode = 1;
            playerCount = 2;
            resumingGame = false;
            // Four player records with empty names; characters 0 to 3 by default.
            players = new SaveSlot[4];
            for (int l = 0; l < 4; l++) {
                players[l] = new SaveSlot();
                players[l].name = "";
                players[l].label = "";
                players[l].score = 0;
                players[l].characterId = l;
                players[l].score = 0;
            }

            answerTexts = new String[4];
            for (int i = 0; i < 4; i++) {
                answerTexts[i] = "";
            }

            trophyEarned = new boolean[10];
            trophyPending = new boolean[10];
            for (int j = 0; j < 10; j++) {
                trophyPending[j] = false;
            }
            // Earned trophies come from the record; pending flags start clear.
            loadTrophies();
            // Backgrounds 0 to 9 are shuffled once per run.
            backgroundOrder = new int[10];
            for (int k = 0; k < 10; k++) {
                backgroundOrder[k] = k;
            }
            shuffle(backgroundOrder);
            backgroundIndex = -1;
            playerNames = null;
            loadedCategories = new int[5];
            for (int k = 0; k < loadedCategories.length; k++) {
                loadedCategories[k] = -1;
            }
            // Picture numbers, one byte per picture question, follow the multi-tap tables in "b0".
            pictureIds = readResourceBlock(0, 62, 101, null);
            loadedPictureSheets = new int[5];
            for (int k = 0; k < loadedPictureSheets.length; k++) {
                loadedPictureSheets[k] = -1;
            }
            // 495 question numbers, shuffled by shuffleDeck.
            questionDeck = new int[495];

            if (!resumingGame) {
                // The deck generator starts from seed 1 and is then advanced by a random 0 to
                // 32767 steps, so each run gets a different deck while a saved seed can still
                // rebuild one.
                deckSeed = 1;
                // Advance the deck's random sequence by a random amount
                for (int i = nextRandom() & 0x7fff; i >= 0; i--) {
                    // Each step moves the generator state on; the value it returns is not needed
                    // here.
                    nextDeckRandom();
                }
                newDeck();
            } else {
                shuffleDeck();
                deckPos++;
            }

            // Loads the whole string table.
            loadStringTable(0);
            tablesLoaded = true;
            // Sheet 0 holds the frames of the loading display, so it is loaded before initDone is
            // set.
            loadSheet(0);
            initDone = true;
        }
        gameStarted = false;
        inGame = false;
        loadingScreen = false;
        dirty = false;
        inTextEntry = false;
        refreshing = false;
        hidden = false;
        // Sets up the first menu screen, which is the sound question while inSplash is set.
        showMenuScreen();
        resetKeys();
        // Each outer pass restarts after a drawn frame; the inner loop only repeats while the
        // screen is hidden.
        gameLoop:
        while (true) {
            // stopGame clears gameThread, and every check like this ends run().
            if (gameThread == null) {
                return;
            }
            // Cleared each pass and set again by drawScreen when a menu is drawn.
            menuDrawn = false;
            do {
                if (!hidden) {
                    // Timer and queued keys are processed before any screen logic.
                    tickTimer();
                    dispatchKeys();

                    if (gameThread == null) {
                        return;
                    }
                    // Holding a scroll key group adds speed in proportion to the frame time: a 20
                    // ms frame adds 960, just under one pixel per step.
                    if (textKeyMode != 0) {
                        if ((textKeyMode & 1) != 0) {
                            if (isKeyInGroup(131083) && !isScrollAnimating()) {
                                if (currentLine > 0 || textScroll > 0) {
                                    addScrollVelocity(-timeStep * 48);
                                }
                            }
                            if (isKeyInGroup(131085) && !isScrollAnimating()) {
                                if (currentLine < pageCount - 1) {
                                    addScrollVelocity(timeStep * 48);
                                }
                            }
                        }
                    }
                    // Text entry redraws every pass so that the cursor blinks.
                    if (inTextEntry) {
                        dirty = true;
                    } else {
                        // Passes no key, so only the item focus handling runs while a name is
                        // being edited.
                        if (editingName) {
                            handleItemKeys(-1);
                        }

                        // Keep the focused item inside the visible area
                        if (followFocus && focusIndex != -1) {
                            if (!listItems[focusIndex].disabled) {
                                int index = focusIndex;
                                // The focused item's box in scrolled coordinates, compared with
                                // the viewport shrunk by scrollMargin.
                                int bx = computeX(index) + scrollTargetX;
                                int by = computeY(index) + scrollTargetY;
                                int bw = listItems[index].width;
                                int bh = listItems[index].height;
                                int adjX = 0;
                                int adjY = 0;
                                // Example: viewport ending at 198, item at y 190 with height 35
                                // and no margin gives adjY = 198 - 190 - 35 = -27.
                                if (bx + bw + scrollMargin > viewportX + viewportWidth) {
                                    adjX = (viewportX + viewportWidth) - bx - bw
                                            - scrollMargin;
                                }
                                if (by + bh + scrollMargin > viewportY + viewportHeight) {
                                    adjY = (viewportY + viewportHeight) - by - bh
                                            - scrollMargin;
                                }
                                // Left and top are checked last, so they win when the item is
                                // larger than the viewport.
                                if (bx - scrollMargin < viewportX) {
                                    adjX = viewportX - bx + scrollMargin;
                                }
                                if (by - scrollMargin < viewportY) {
                                    adjY = viewportY - by + scrollMargin;
                                }
                                adjX += scrollTargetX;
                                adjY += scrollTargetY;
                                // The new target is kept within the content so scrolling never
                                // shows empty space beyond it.
                                adjX = clampScrollX(adjX);
                                adjY = clampScrollY(adjY);
                                // A changed target restarts a 400 ms eased scroll from the current
                                // animated position.
                                if (adjX != scrollTargetX || adjY != scrollTargetY) {
                                    scrollDuration = 400;
                                    scrollStartX = currentScrollX();
                                    scrollStartY = currentScrollY();
                                    scrollTargetX = adjX;
                                    scrollTargetY = adjY;
                                    scrollStartTime = elapsedTime;
                                }
                            }
                        }

                        // Key repeat while held: first after 400 ms, then every 100 ms
                        if (!isKeyInGroup(repeatKey)) {
                            repeatKey = 0;
                        } else {
                            int repSpd;

                            // Several repeats can fire in one pass: with dt 650 the first comes at
                            // 400, then two more 100 ms apart, and 50 ms are left over.
                            int dt = elapsedTime - repeatTime;
                            if (repeatCount < 1) {
                                repSpd = 400;
                            } else {
                                repSpd = 100;
                            }
                            while (dt > repSpd) {
                                handleItemKeys(repeatKey);
                                if (repeatCount < 1) {
                                    repeatTime += 400;
                                } else {
                                    repeatTime += 100;
                                }
                                repeatCount++;
                                dt = elapsedTime - repeatTime;
                                if (repeatCount < 1) {
                                    repSpd = 400;
                                } else {
                                    repSpd = 100;
                                }
                            }
                        }
                    }
                    if (inGame) {
                        boolean stillInGame;
                        if (gameOver) {
                            stillInGame = false;
                        } else {
                            // Music moves to the next track when none is playing or the current
                            // one has run its length.
                            if (currentTrack < 0 || elapsedTime > trackEndTime) {
                                nextTrack();
                            }

                            // Switch to the new state
                            if (nextGameState >= 0) {
                                // Leaving states 6 and 7 stops the text keys; leaving 9 fixes each
                                // player's current score as the starting point of the next
                                // ranking.
                                switch (gameState) {
                                    case 6:
                                        setTextKeyMode(0, true);
                                        break;
                                    case 7:
                                        setTextKeyMode(0, true);
                                        break;
                                    case 9:
                                        ranking = null;
                                        for (int l2 = 0; l2 < playerCount; l2++) {
                                            players[l2].startScore = players[l2]
                                                    .score;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                stateStartTime = elapsedTime;
                                switch (nextGameState) {
                                    case 5:
                                        prepareRound();
                                        break;
                                    case 6: {
                                        // A picture question (code 394 and up) shows its intro
                                        // first; when showingPicture was already set, as
                                        // handleAnswerKey does to go back, the text is shown
                                        // without the intro and the flag clears.
                                        boolean showTitle = questionCode >= 394 && !showingPicture;
                                        showingPicture = showTitle;
                                        if (showTitle) {
                                            showPictureIntro();
                                        } else {
                                            showQuestion();
                                        }
                                        // State 6 is timed on accumulatedTime, so its countdown
                                        // stops while the game is paused.
                                        stateStartTime = accumulatedTime;
                                        break;
                                    }
                                    case 7:
                                        startAnswers();
                                        break;
                                    case 8:
                                        showAnswerResult();
                                        break;
                                    case 9:
                                        updateHighScores();
                                        break;
                                    case 10:
                                        roundText = replacePlaceholder(stringTable[115],
                                                String.valueOf(roundNumber + 1), 1);
                                        break;
                                    default:
                                        break;
                                }
                                // The pending state becomes current and the keys are cleared, so a
                                // key press does not carry into it.
                                gameState = nextGameState;
                                nextGameState = -1;
                                resetKeys();
                            }

                            // Update the current state
                            switch (gameState) {
                                case 6:
                                    updateQuestion();
                                    break;
                                case 7:
                                    updateAnswers();
                                    break;
                                case 9:
                                    animateScores();
                                    break;
                                default:
                                    break;
                            }

                            // The game screen is redrawn on every pass.
                            dirty = true;
                            stillInGame = true;
                        }
                        // Game over returns to the menu with the game no longer started.
                        if (!stillInGame) {
                            if (gameThread == null) {
                                return;
                            }
                            resetTimer();
                            gameStarted = false;
                            inGame = false;
                            dirty = false;
                            showMenuScreen();
                            resetKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        dirty = false;
                        inGame = true;
                        // A new game resets the timer and the players; a resumed pause redoes the
                        // stored text layout and key mode.
                        if (!gameStarted) {
                            confirmText = null;
                            resetTimer();
                            gameStarted = true;
                            resetGame();
                        } else if (messageText != null) {
                            layoutText(messageX, messageY, messageText,
                                    messageWidth, messageHeight,
                                    false, messageCentered);
                            textKeyMode = savedTextKeyMode;
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    // Text scrolling advances every pass, in menu and game alike.
                    updateListScroll();
                    // Redraw and wait: paintDone must be set and no key may have arrived during
                    // the last yield.
                    if (dirty) {
                        instance.requestRedraw();
                        // Wait for the paint; keep waiting while new keys arrive
                        do {
                            keyArrived = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {
                            }
                        } while (!paintDone || keyArrived);
                        dirty = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {
                        }
                    }

                    // After 10 seconds idle in the menu, wait for a key
                    boolean idleInMenu = !inGame & menuDrawn;
                    boolean timedOut = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    if (idleInMenu & timedOut) {
                        synchronized (keyLock) {
                            try {
                                // keyPressed calls notifyAll on keyLock and ends the wait early.
                                keyLock.wait(10000L);
                            } catch (Exception e) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // The labelled continue restarts the outer pass, which resets menuDrawn.
                    continue gameLoop;
                }
                try {
                    // While hidden the loop only sleeps in 100 ms steps until shown or stopped.
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (gameThread != null);
            return;
        }
    }

    public static void stopGame() {
        // Clearing gameThread ends the loops of run(); sound stops and options are saved.
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet() {
        app.destroyApp(false);
    }

    private static void pauseGame() {
        // Leaves the game in place (gameStarted stays true) and shows the pause menu.
        stopAllSounds();
        inGame = false;
        showMenuScreen();
    }

    private static void showMenuScreen() {
        // On the splash, loads sheet 1 and strings, keeps sound off and asks the sound question
        // (item 9).
        if (inSplash) {
            loadSheet(1);
            loadStringTable(1);
            settings[0] = 0;
            tryShowDialog(9);
            return;
        }
        startRequested = false;
        // The screen stack is rebuilt from empty each time the menu is shown.
        screenDepth = -1;
        // A paused game shows screen 2, or the sub-screen remembered in pauseSubScreen, and stops
        // the sound.
        if (gameStarted) {
            if (pauseSubScreen != -1) {
                pushScreen(pauseSubScreen);
                pauseSubScreen = -1;
            } else {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadStringTable(2);
        if (!menuInitialized) {
            // Hide the More games item when no link is set
            try {
                String url;
                if ((url = app.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("")
                        || url.equals("GMGL")) {
                    // indexTable[2839] is the state of item 15 (2777 + 15 * 4 + 2); state 2 hides
                    // it, and item 15 opens the link in handleMenuAction.
                    indexTable[2839] = 2;
                }
            } catch (Exception e) {
                indexTable[2839] = 2;
            }

            // Inserts item 15 directly after item 1 on screen 0 by moving the later entries one
            // place on; the count does not change, so the entry in the last position is
            // overwritten.
            int find = findItemIndex(0, 1);
            short navOffset = indexTable[2761];
            short navId = indexTable[2690 + (navOffset + 4 + find)];
            int entry = findItemIndex(0, navId);
            short listOffset = indexTable[0 + 2761];
            for (int i = indexTable[2690 + (listOffset + 2)] - 1; i > entry; i--) {
                indexTable[2690 + (listOffset + i + 3)] = indexTable[2690 + (listOffset + i + 2)];
            }
            indexTable[2690 + (listOffset + entry + 3)] = 15;

            if (!menuInitialized) {
                nameClipLeft = 0;
                nameClipRight = 0;
                loadNames();
                // A saved game flagged to resume is loaded at once with command 16.
                if (settings[6] != 0) {
                    settings[6] = 0;
                    saveOptions();
                    runMenuCommand(16);
                }
                menuInitialized = true;
            }
        }
        // The main screen is pushed first, then any remembered sub-screen on top of it.
        pushScreen(0);
        if (mainSubScreen != -1) {
            pushScreen(mainSubScreen);
            mainSubScreen = -1;
        }
    }

    // Returns false to leave the menu for the game
    private static boolean updateMenu() {
        // The splash animation is set up once; the sound question dialog keeps it waiting.
        if (inSplash) {
            if (!confirmActive) {
                if (!splashStarted) {
                    // Start one screen width (176 << 16) to the right, with speed 2.0 in 16.16
                    // fixed point.
                    splashX = 11534336;
                    splashPhase = 0;
                    splashPhaseStart = elapsedTime;
                    splashStart = splashPhaseStart;
                    splashVelocity = 131072;
                    splashFrame = 1183;
                    splashHintShown = false;
                    // When a saved game is set to resume, a key is injected to skip the splash.
                    if (settings[6] != 0) {
                        instance.keyPressed(indexTable[15] - 50);
                    }
                    splashStarted = true;
                }
                // Track 17 starts once, three seconds into the splash.
                if (!splashHintShown && elapsedTime - splashStart >= 3000) {
                    playTrack(17);
                    splashHintShown = true;
                }
            }
            dirty = true;
            return true;
        }
        // Returning false hands control to the game.
        if (startRequested) {
            return false;
        }

        // Keeps the selected row inside the visible window.
        while (firstVisible > selectedItem) {
            firstVisible--;
        }
        while (firstVisible + visibleRows <= selectedItem) {
            firstVisible++;
        }
        refreshLayout();
        answersStale = true;

        // Menu music moves on when its track has run its length.
        if (currentTrack < 0 || elapsedTime > trackEndTime) {
            nextTrack();
        }
        dirty = true;
        return true;
    }

    // An item that needs confirming shows the question first and returns false; otherwise true
    private static boolean tryShowDialog(int id) {
        // Item records are four shorts (mode, property, state, string); a property of 1 on any
        // item requires confirmation.
        short newCommand = indexTable[2777 + ((id << 2) + 1)];
        // Only one confirmation at a time: while one is showing, the call passes through and
        // returns true.
        if (!confirmActive && newCommand == 1) {
            confirmActive = true;
            confirmItem = id;
            confirmSavedKeyMode = textKeyMode;
            // Item 7 has its own question, string 91; other items fill their label into template
            // string 3.
            if ((confirmText = id == 7 ? stringTable[91] : null) == null) {
                confirmText = replacePlaceholder(stringTable[3],
                        stringTable[indexTable[2777 + ((id << 2) + 3)]], 1);
            }
            // Character 22 at the start sets centred alignment in layoutText; the box is 148 wide,
            // from x 14 to 162.
            setTextArea(6, new StringBuffer("\u0016")
                    .append(confirmText).toString(), 14, contentTop(),
                    148, 196 - contentTop(), 0, 0, 12, false);
            setTextKeyMode(-1, false);
            confirmPage = 0;
            // false tells the caller to wait; accepting runs the item again through id 13.
            return false;
        }
        return true;
    }

    /**
     * @param action the key's action (1 = confirm, 2 = increase, 3 = decrease)
     */
    private static void handleMenuAction(int id, int action) {
        // The action follows the item's mode: 1 opens a screen, 2 runs a built-in action, 3 runs a
        // command, 4 toggles a setting, 5 adjusts a level.
        short mode = indexTable[2777 + (id << 2)];
        short property = indexTable[2777 + ((id << 2) + 1)];

        if (action == 1 && id == 15) {
            openPromoUrl();
        }

        // Mode 1 pushes the screen whose number is the item's property.
        if (mode == 1 && action == 1) {
            pushScreen(property);
        }

        // Mode 4 flips settings[property] between 0 and 1 and saves; property 0 is sound on/off,
        // and sound 3 confirms the change.
        if (mode == 4 && action == 1) {
            settings[property] = (byte) (1 - settings[property]);
            saveOptions();
            if (property == 0) {
                stopAllSounds();
                playSoundSlot(3, 128, 1);
            }
            applyOption(property);
        }

        // Mode 5 maps confirm to the 100 (mute toggle) case of toggleSetting and increase and
        // decrease to steps of +1 and -1.
        if (mode == 5) {
            if (action == 1) {
                toggleSetting(property, 100);
            }
            if (action == 2) {
                toggleSetting(property, 1);
            }
            if (action == 3) {
                toggleSetting(property, -1);
            }
            // Turning sound off stops everything that is playing.
            if (property == 0 && settings[property] == 0) {
                stopAllSounds();
            }
            saveOptions();
            applyOption(property);
        }

        // Mode 2 ids: 10 start or resume, 5 exit, 12 back, 13 yes, 14 no, 7 erase progress, 9
        // sound question accepted.
        if (mode == 2 && action == 1 && tryShowDialog(id)) {
            if (id == 10) {
                startRequested = true;
            }
            if (id == 5) {
                destroyMidlet();
            }
            if (id == 12) {
                popScreen();
            }
            if (id == 13) {
                // The confirmed item is run while confirmActive is still true, so tryShowDialog
                // lets it through; only then is the dialog closed.
                handleMenuAction(confirmItem, 1);
                confirmActive = false;
                setTextKeyMode(confirmSavedKeyMode, false);
            }
            if (id == 14) {
                confirmActive = false;
                setTextKeyMode(confirmSavedKeyMode, false);
            }
            if (id == 7) {
                // resetHighScores changes loadedScoreTable, so the current table number is
                // restored afterwards.
                int savedTable = loadedScoreTable;
                for (int table = 0; table < 4; table++) {
                    resetHighScores(table);
                }
                loadedScoreTable = savedTable;
                // Erasing progress clears the saved game, the trophies, the names and the related
                // option bytes, and starts a new deck.
                deleteRecord("savegame");
                deleteRecord("trophies");
                for (int trophy = 0; trophy < 10; trophy++) {
                    trophyEarned[trophy] = false;
                }
                deleteRecord("names");
                clearNames();
                settings[5] = 0;
                settings[6] = 0;
                settings[3] = 0;
                settings[4] = 0;
                saveOptions();
                answerCount = 0;
                newDeck();
            }
            if (id == 9) {
                settings[1] = savedVolume;
                if (settings[1] == 0) {
                    // With no stored volume, sound starts at 64, the top of the range.
                    settings[1] = 64;
                }
                settings[0] = 1;
                setVolume(settings[1]);
                playQueuedSounds();
            }
        }
        // Mode 3 runs a command after any confirmation.
        if (mode == 3 && action == 1 && tryShowDialog(id)) {
            runMenuCommand(id);
        }
    }
		
	private static void handleKey(int key) {
		// Once the game is about to start, ignore all keys
		if (startRequested) {
			return;
		}

		// matchesKey mask 196623 is (3 << 16) + 15, the three codes at indexTable[15] to [17];
		// here they accept and code 43 declines.
		if (confirmActive) {
			if (matchesKey(key, 196623)) {
				playSoundSlot(1, 128, 1);
				handleMenuAction(13, 1);
			}
			if (matchesKey(key, 43)) {
				playSoundSlot(1, 128, 1);
				handleMenuAction(14, 1);
			}
			// Masks 131083 and 131085 name two codes each, at indexTable[11..12] and [13..14],
			// used for up and down paging.
			if (matchesKey(key, 131083)) {
				if (--confirmPage < 0)
					confirmPage = 0;
			}
			if (matchesKey(key, 131085)) {
				if (++confirmPage >= lastPage - 1)
					confirmPage = lastPage - 1;
			}
			return;    // nothing more to do
		}

		// On the splash only the 196616 key group (indexTable[8..10]) leaves, starting the next
		// track if the hint music has not played yet.
		if (inSplash) {
			if (splashStarted) {
				boolean keyHandled = false;
				if (matchesKey(key, 196616)) {
					if (!splashHintShown) {
						currentTrack = -1;
						nextTrack();
					}
					keyHandled = true;
				}
				// Close the screen on those keys
				if (keyHandled) {
					inSplash = false;
					showMenuScreen();
					resetKeys();
				}
			}
			return;
		}

		// Handle the key by the screen's type
		switch (screenType) {
		// List screens: up and down move the selection with sound 2, wrapping at both ends.
		case 0:
		case 5:
		{
			int step = 0;
			// Move the selection
			if (matchesKey(key, 131083)) {
				step = -1;
				playSoundSlot(2, 128, 1);
			}
			if (matchesKey(key, 131085)) {
				step = 1;
				playSoundSlot(2, 128, 1);
			}

			// skip disabled items
			while (step != 0) {
				cursorBlinkOn = true;
				blinkTime = elapsedTime;
				selectedItem += step;
				// The selection wraps from top to bottom and from bottom to top.
				if (selectedItem < 0) {
					selectedItem = menuItemCount - 1;
				}
				if (selectedItem >= menuItemCount) {
					selectedItem = 0;
				}
				// Movement continues past rows whose state is not 0 until an enabled row is
				// reached.
				if (indexTable[2777 + ((menuItemIds[selectedItem] << 2) + 2)] == 0) {
					step = 0;
				}
			}
			int itemId = menuItemIds[selectedItem];
			// Confirm gives action 1 with sound 1; the 131096 and 131098 groups give actions 2 and
			// 3.
			if (matchesKey(key, 196623) || matchesKey(key, 131096) || matchesKey(key, 131098)) {
				int mode = 1;
				if (matchesKey(key, 196623)) {
					playSoundSlot(1, 128, 1);
				} else if (matchesKey(key, 131096)) {
					mode = 2;
				} else if (matchesKey(key, 131098)) {
					mode = 3;
				}
				handleMenuAction(itemId, mode);
			}
		}
			break;

		case 1:
		{
			// Text screens: screen 6 scrolls, closes with code 43 and opens the link on confirm;
			// the others fall through to the common back handling.
			int frameKind = screenStack[screenDepth];

			boolean keyHandled = false;

			if (frameKind == 6) {
				if (matchesKey(key, 131085)) {
					if (currentLine < pageCount - 1) {
						scrollByKey(2);
					}
				} else if (matchesKey(key, 131083)) {
					if (currentLine > 0 || textScroll > 0) {
						scrollByKey(4);
					}
				} else if (matchesKey(key, 43)) {
					popScreen();
				} else if (matchesKey(key, 196623)) {
					if (frameKind == 6) {
						openPromoUrl();
					} else {
						destroyMidlet();
					}
				}
				keyHandled = true;
			}
			if (keyHandled) {
				return;
			}

		}
			break;

		case 2:
		{
			// Custom screens return without the common back handling: 9 high scores, 10 trophies,
			// 11, and 14 player setup.
			int screenKind = screenStack[screenDepth];
			if (!nameDialogShown) {
				switch (screenKind) {
				case 9:
				{
					// Left and right cycle the high score table.
					if (matchesKey(key, 131076)) {
						changeScoreTable(false);
					}
					if (matchesKey(key, 131078)) {
						changeScoreTable(true);
					}
					if (matchesKey(key, 43)) {
						popScreen();
						setTextKeyMode(0, true);
						playSoundSlot(1, 128, 1);
					}
					if (matchesKey(key, 131072)) {
						scrollByKey(4);
					}
					if (matchesKey(key, 131074)) {
						scrollByKey(2);
					}
				}
					break;
				case 10:
					if (matchesKey(key, 43)) {
						popScreen();
						setTextKeyMode(0, true);
						playSoundSlot(1, 128, 1);
					}
					if (matchesKey(key, 131076)) {
						showTrophy(-1);
					}
					if (matchesKey(key, 131078)) {
						showTrophy(1);
					}
					break;
				case 11:
					if (matchesKey(key, 43)) {
						popScreen();
						setTextKeyMode(0, true);
						playSoundSlot(1, 128, 1);
					}
					break;
				case 14:
				{
					// Backing out of the setup screen saves the names and clears the item list
					// before leaving.
					if (matchesKey(key, 43) && !nameDialogShown) {
						saveNames();
						resetItems();
						popScreen();
						playSoundSlot(0, 128, 1);
					} else {
						// Left and right on a focused name row change that player's character.
						int focusedId = (focusIndex == -1 ? -1 : listItems[focusIndex].id);
						if (focusedId >= 1001 && focusedId <= 1004) {
							int slotIndex = focusedId - 1001;
							if (matchesKey(key, 131076)) {
								changeCharacter(false, slotIndex);
							}
							if (matchesKey(key, 131078)) {
								changeCharacter(true, slotIndex);
							}
						}
					}
				}
					break;
				default:
					break;
				}
			}

			// Up or down restarts the cursor blink so the cursor shows at once.
			if (matchesKey(key, 131083) || matchesKey(key, 131085)) {
				cursorBlinkOn = true;
				blinkTime = elapsedTime;
			}
			return;
		}

		default:
			break;
		}

		// Common back key: at the top level it exits before a game and resumes during one; deeper
		// it goes back one screen.
		if (matchesKey(key, 43)) {
			playSoundSlot(0, 128, 1);
			if (screenDepth == 0) {
				if (!gameStarted) {
					handleMenuAction(5, 1);
					return;
				}
				handleMenuAction(10, 1);
			} else {
				handleMenuAction(12, 1);
			}
		}

	}

	private static void layoutScreen() {
		// Screens are addressed through indexTable[2761 + screen], an offset into the screen data
		// at 2690.
		int screenId = screenStack[screenDepth];
		// screen descriptor: type, title, item count, then the items
		short entry = indexTable[screenId + 2761];

		screenType      = indexTable[entry + 2690];
		titleId  = indexTable[2690 + (entry + 1)];
		menuItemCount     = 0;
		firstVisible         = 0;

		setTextKeyMode(0, false);

		// Row height: the font 6 line, or getRowHeight for tall-row screens.
		int lineHeight = fontHeight(6);
		if (screenType == 5)
			lineHeight = getRowHeight();
		// Rows that fit between the content top and y 196: with top 53 and 16-pixel lines, (196 -
		// 53) / 16 = 8 rows.
		visibleRows = (196 - contentTop()) / lineHeight;
		while (firstVisible > selectedItem) {
			firstVisible--;
		}
		while (firstVisible + visibleRows <= selectedItem) {
			firstVisible++;
		}

		if (screenType == 5) {
			visibleRows = (196 - contentTop()) / getRowHeight();
		} else {
			visibleRows = (196 - contentTop()) / fontHeight(6);
		}

		// List screens collect their items, skipping -1 entries and state 2 (hidden); firstEnabled
		// is the first row with state 0.
		if (screenType == 0 || screenType == 5) {
			int firstEnabled = -1;
			for (int k = 3; k < indexTable[2690 + (entry + 2)] + 3; k++) {
				short itemRef;
				// item record: mode, property, state, string
				if ((itemRef = indexTable[2690 + (entry + k)]) != -1 && indexTable[2777 + ((itemRef << 2) + 2)] != 2) {
					menuItemIds[menuItemCount] = itemRef;
					if (firstEnabled == -1 && indexTable[2777 + ((itemRef << 2) + 2)] == 0) {
						firstEnabled = menuItemCount;
					}
					menuItemCount++;
				}
			}
			// A selection that lands on a disabled row moves to the first enabled one.
			if (indexTable[2777 + ((menuItemIds[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
				selectedItem = firstEnabled;
			}
		} else if (screenType == 1) { // one static text
			String text = "";
			// Text screens: kind 1 shows a string by index, kind 2 shows high score table textArg.
			short textKind = indexTable[2690 + (entry + 2)];
			short textArg = indexTable[2690 + (entry + 3)];
			switch (textKind) {
			case 1: // a string from the string table by index
				text = stringTable[textArg];
				// Screen 3 appends string 80 after a blank line.
				if (screenId == 3) {
					text = text + ("\n\n" + stringTable[80]);
				}
				break;
			case 2:
				if (textArg < 256) {
					text = formatHighScores(textArg);
				}
				break;
			default:
				break;
			}
			// Same box as the confirmation dialog: x 14, width 148, from the content top down to y
			// 196.
			setTextArea(6, text, 14, contentTop(), 148, 196 - contentTop(), 0, 0, 12, false);
			setTextKeyMode(-1, false);
			menuItemCount++;
		} else if (screenType == 2) {
			if (screenId == 14) {
				showSettingsMenu();
			}
		}
		// indexTable[2807] is the state of item 7 (2777 + 7 * 4 + 2): hidden on screen 2, enabled
		// on screen 0; the change shows the next time a screen with item 7 is laid out.
		if (screenId == 2) {
			indexTable[2807] = 2;
		}
		if (screenId == 0) {
			indexTable[2807] = 0;
		}
		refreshLayout();
	}

	private static void pushScreen(int screenId)
	{
	    // The current selection is saved for the level being left; the new screen starts at row 0.
	    if (screenDepth >= 0) selectionStack[screenDepth] = selectedItem;
	    screenDepth++;
	    screenStack[screenDepth] = screenId;
	    selectedItem = 0;
	    layoutScreen();
	}

	private static void popScreen()
	{
	    // Restores the selection the lower screen had.
	    screenDepth--;
	    selectedItem = selectionStack[screenDepth];
	    layoutScreen();
	}
	
	// position of the value among the screen's items, -1 if absent
	private static int findItemIndex(int screenId, int value) {
		short entry = indexTable[screenId + 2761];
		for (int k = 0; k < indexTable[2690 + (entry + 2)]; k++) {
			if (indexTable[2690 + (entry + 3 + k)] == value) {
				return k;
			}
		}
		return -1;
	}

	private static void openPromoUrl() {
		// Opens the link from the application property; if the platform needs the application to
		// exit first, it exits.
		String url = app.getAppProperty("X-Mrg-GMG-URL");
		boolean mustExit = openPlatformUrl(url);
		if (mustExit) {
			destroyMidlet();
		}
	}

	private static void refreshLayout() {
		if (screenType == 0 || screenType == 5) {
			fontHeight(6);
			if (screenType == 5) {
				getRowHeight();
			}
		}
	}

	private static void setScrollArrows(boolean left, boolean right) {
		// Skipped while the loading box is being drawn.
		if (refreshing) {
			return;
		}
		drawArrows(left, right);
	}

	private static void drawSoftKeys(int leftKey, int rightKey) {
		// Soft keys take string ids; when softKeyIcon has a frame for an id, the icon is drawn
		// instead of the text.
		if (refreshing) {
			return;
		}
		if (drawSoftKeyIcon(true, leftKey)) {
			leftKey = -1;
		}
		if (drawSoftKeyIcon(false, rightKey)) {
			rightKey = -1;
		}
		graphics.setColor(11184810);
		if (leftKey != -1) {
			// Text soft keys sit at the bottom corners: anchor 36 is BOTTOM|LEFT at x 2, 40 is
			// BOTTOM|RIGHT at x 174.
			drawText(3, stringTable[leftKey], 2, 219, 36);
		}
		if (rightKey != -1) {
			drawText(3, stringTable[rightKey], 174, 219, 40);
		}
	}

	private static void drawTitle() {
		graphics.setColor(CLR_RED);
		// 16389 is 0x4000 | 5: lower-case text in bitmap font 5, anchored TOP|HCENTER (17) at the
		// screen centre x 88.
		drawText(16389, stringTable[titleId], 88, 3, 17);
	}

	private static void drawScreen() {
		boolean hasPrev;
		boolean hasNext;
		// Starts each menu frame from a full-screen 176 by 220 clip.
		setClipRect(0, 0, 176, 220);
		// The confirmation dialog replaces the screen, with soft keys 1 and 2 and arrows when the
		// text scrolls.
		if (confirmActive) {
			paintMenuBackground();
			graphics.setColor(11184810);
			paintContent(6, textOriginX, textOriginY, textScroll >> 10);
			hasPrev = currentLine > 0 || textScroll > 0;
			hasNext = currentLine < pageCount - 1;
			setScrollArrows(hasPrev, hasNext);
			drawSoftKeys(1, 2);
			return;
		}

		// Splash: the animation only plays when no saved game is waiting to resume.
		if (inSplash) {
			if (settings[6] == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				drawFrame(93, 88, 110, 3, 0);

				switch (splashPhase) {
				case 0:
					// Phase 0: the speed is proportional to the remaining offset, so the sprite
					// slows as it nears the centre; at 176 pixels it is 2.0, at 88 pixels 1.0.
					splashVelocity = (splashX >> 16) * 131072 / 176;
					// With a 20 ms step at speed 2.0, the offset drops by 20 pixels.
					splashX -= splashVelocity * timeStep / 2;
					// On the last frame, 1181, a key is injected after 8 seconds so the splash
					// ends by itself.
					if (splashFrame == 1181) {
						if (elapsedTime - splashPhaseStart > 8000) {
							instance.keyPressed(indexTable[15] - 50);
						}
					} else if (elapsedTime - splashPhaseStart > 4000) {
						++splashPhase;
						splashPhaseStart = elapsedTime;
					}
					break;
				case 1:
					// Phase 1: the speed falls by 20 per millisecond of step and the offset keeps
					// changing by speed times step; after 3 seconds the next frame restarts phase
					// 0.
					splashVelocity -= 20 * timeStep;
					splashX += splashVelocity * timeStep;
					if (elapsedTime - splashPhaseStart > 3000) {
						splashX = 11534336;
						splashPhase = 0;
						splashPhaseStart = elapsedTime;
						if (splashFrame == 1183) {
							splashFrame = 1182;
						} else if (splashFrame == 1182) {
							splashFrame = 1180;
						} else if (splashFrame == 1180) {
							splashFrame = 1181;
						}
					}
					break;
				default:
					break;
				}
				drawFrame(splashFrame, 88 + (splashX >> 16), 110, 3, 0);
			}

			drawSoftKeys(77, -1);
			return;
		}
		// Marks that a real menu was drawn, which allows the idle wait.
		menuDrawn = true;
		paintMenuBackground();
		int rowY = contentTop();
		drawTitle();
		int highlightKind = -1;
		boolean hasPrevRow = false;
		boolean hasNextRow = false;
		int softKeyRight;
		// Right soft key: string 5 in sub-screens, 8 during a game, 7 otherwise.
		if (screenDepth > 0) {
			softKeyRight = 5;
		} else if (gameStarted) {
			softKeyRight = 8;
		} else {
			softKeyRight = 7;
		}
		switch (screenType) {
		case 0:
			// Plain list rows: label, optional value, colour by state, then advance one line.
			for (int row = firstVisible; row < menuItemCount && row - firstVisible < visibleRows; ++row) {
				int entryBase = menuItemIds[row] << 2;
				short rowKind = indexTable[entryBase + 2777];
				short rowFlag = indexTable[2777 + (entryBase + 1)];
				short rowState = indexTable[2777 + (entryBase + 2)];
				short rowText = indexTable[2777 + (entryBase + 3)];
				String label = stringTable[rowText];
				int color = 11184810;
				// Toggle rows (mode 4) show the label, " : " and the on or off string.
				if (rowKind == 4) {
					String prefix = new StringBuffer().append(label).append(" : ").toString();
					if (settings[rowFlag] == 1) {
						label = new StringBuffer().append(prefix).append(stringTable[STR_ON]).toString();
					} else {
						label = new StringBuffer().append(prefix).append(stringTable[STR_OFF]).toString();
					}
				}
				int labelX = 88;
				if (rowKind == 5) {
					label = new StringBuffer().append(label).append(" : ").toString();
					int labelW;
					int barX;
					// Level rows centre label and 24-pixel bar as one block: label width 60 gives
					// bar x 88 - 42 + 60 = 106 and label centre 76, so the label ends where the
					// bar begins.
					labelX = (barX = 88 - ((labelW = measureText(6, label)) + 24 >> 1) + labelW) - (labelW >> 1);
					// Property 0 shows the volume byte, settings[1].
					if (rowFlag == 0) {
						drawVolumeBar(barX, rowY, fontHeight(6), settings[1]);
					} else {
						drawVolumeBar(barX, rowY, fontHeight(6), settings[rowFlag]);
					}
				}
				// State 1 rows are greyed; the selected row is highlighted and sets the left soft
				// key: 6 for toggles, 9 or 10 for levels depending on on or off, 4 otherwise.
				if (rowState == 1) {
					color = 5592405;
				} else if (row == selectedItem) {
					color = 16777215;
					if (rowKind == 4) {
						highlightKind = 6;
					} else if (rowKind == 5) {
						if (rowFlag == 0) {
							int flagOn = 0;
							if (settings[1] != 0) {
								flagOn = 1;
							}
							highlightKind = flagOn + 9;
						} else {
							int flagOn = 0;
							if (settings[rowFlag] != 0) {
								flagOn = 1;
							}
							highlightKind = flagOn + 9;
						}
					} else {
						highlightKind = 4;
					}
				}
				graphics.setColor(color);
				// The selected row uses font 7, the others font 6.
				drawText(row == selectedItem ? 7 : 6, label, labelX, rowY, 17);
				// Arrows beside the selected level row show that left and right change it.
				if ((rowKind == 5 || rowKind == 6) && row == selectedItem) {
					if (!refreshing) {
						drawScrollArrows(true, true, entryBase >> 2, rowY);
					}
				}
				rowY += fontHeight(6);
			}
			if (firstVisible > 0) {
				hasPrevRow = true;
			}
			// Arrows show when rows exist above or below the visible window.
			if (firstVisible < menuItemCount - visibleRows) {
				hasNextRow = true;
			}
			setScrollArrows(hasPrevRow, hasNextRow);
			drawSoftKeys(highlightKind, softKeyRight);
			return;
		case 1:
			graphics.setColor(11184810);
			paintContent(6, 14, textBoxY, textScroll >> 10);
			hasPrev = currentLine > 0 || textScroll > 0;
			hasNext = currentLine < pageCount - 1;
			setScrollArrows(hasPrev, hasNext);
			drawSoftKeys(-1, softKeyRight);
			return;
		case 2:
			// Screens of type 2 draw their own content in paintListOverlay.
			paintListOverlay(screenStack[screenDepth]);
			break;
		case 5:
			// Tall-row lists draw each row inside a framed box as wide as the widest label.
			for (int row = firstVisible; row < menuItemCount && row - firstVisible < visibleRows; ++row) {
				int entryBase = menuItemIds[row] << 2;
				short rowKind = indexTable[entryBase + 2777];
				short rowState;
				if ((rowState = indexTable[2777 + (entryBase + 2)]) != 1 && row == selectedItem) {
					if (rowKind == 4 || rowKind == 5) {
						highlightKind = 6;
					} else {
						highlightKind = 4;
					}
				}
				int itemRecord = entryBase >> 2;
				int textY = rowY;
				int isSelected = 0;
				if (menuItemIds[selectedItem] == itemRecord) {
					isSelected = 1;
				}
				int lineH = fontHeight(3);
				int blockW = getMaxLabelWidth();
				int drawBg = 1;
				// Screens 7, 12 and 13 centre the text vertically in the row without a plain box;
				// screen 8 has no plain box; others shift the text up 3 pixels.
				switch (screenStack[screenDepth]) {
				case 7:
				case 12:
				case 13:
					textY += (getRowHeight() - lineH) / 2;
					textY -= 8;
					drawBg = 0;
					break;
				case 8:
					drawBg = 0;
					break;
				default:
					textY++;
					textY -= 4;
					break;
				}
				textY += 4;
				// The selected row gets the full frame and unselected rows the light one; on
				// screens that draw a box, unselected rows get no frame.
				if (isSelected != 0) {
					drawFramedPanel(88 - blockW / 2, textY, blockW, lineH + 2);
				} else if (drawBg == 0) {
					drawFramedPanelLight(88 - blockW / 2, textY, blockW, lineH + 2);
				}
				textY++;
				short itemKind;
				// Mode 5 rows draw a label and a volume bar instead of plain text.
				if ((itemKind = indexTable[2777 + (itemRecord << 2)]) != 5) {
					String rowLabel = stringTable[indexTable[2777 + ((itemRecord << 2) + 3)]];
					if (itemKind == 4) {
						String prefix = new StringBuffer().append(rowLabel).append(" : ").toString();
						if (settings[indexTable[2777 + ((itemRecord << 2) + 1)]] == 1) {
							rowLabel = new StringBuffer().append(prefix).append(stringTable[STR_ON]).toString();
						} else {
							rowLabel = new StringBuffer().append(prefix).append(stringTable[STR_OFF]).toString();
						}
					}
					drawText(isSelected != 0 ? 4 : 3, rowLabel, 88, textY, 17);
				} else {
					short barFlag;
					// A level row with property 0 shows settings[1].
					if ((barFlag = indexTable[2777 + ((itemRecord << 2) + 1)]) == 0) {
						barFlag = 1;
					}
					String barLabel = new StringBuffer().append(stringTable[indexTable[2777 + ((itemRecord << 2) + 3)]])
							.append(" : ").toString();
					int barLabelW = measureText(3, barLabel);
					drawText(isSelected != 0 ? 4 : 3, barLabel, 88 - (barLabelW + 24) / 2, textY, 20);
					drawVolumeBar(88 - (barLabelW + 24) / 2 + barLabelW, textY, lineH, settings[barFlag]);
					if (isSelected != 0) {
						drawScrollArrows(true, true, itemRecord, textY);
					}
				}
				// Screen 8 adds two hint lines under each row: strings 104 and 105 for item 21,
				// otherwise 106 and 107.
				if (screenStack[screenDepth] == 8) {
					int hintY = textY + (lineH + 1 + 2);
					if (itemRecord == 21) {
						drawText(3, stringTable[104], 88, hintY, 17);
						drawText(3, stringTable[105], 88, hintY + 15, 17);
					} else {
						drawText(3, stringTable[106], 88, hintY, 17);
						drawText(3, stringTable[107], 88, hintY + 15, 17);
					}
				}
				rowY += getRowHeight();
			}
			if (firstVisible > 0) {
				hasPrevRow = true;
			}
			if (firstVisible < menuItemCount - visibleRows) {
				hasNextRow = true;
			}
			setScrollArrows(hasPrevRow, hasNextRow);
			drawSoftKeys(highlightKind, softKeyRight);
			return;
		default:
			return;
		}
	}

	private static boolean drawSoftKeyIcon(boolean leftSide, int key) {
		int frame;
		// Icons need loaded frames, so before initDone the soft key is drawn as text.
		if (initDone) {
			int icon;
			int iconFrame;
			if ((iconFrame = (icon = softKeyIcon(key)) > 0 ? icon - 1 : -1) != -1) {
				frame = iconFrame;
			} else {
				frame = -1;
			}
		} else {
			frame = -1;
		}
		if (frame == -1) {
			return false;
		}
		int indicatorFlags = leftSide ? 36 : 40;
		int indicatorX = 2;
		// 40 & 0xd is 8 (RIGHT), so the right key sits at x 174; 36 & 0xd is 4 (LEFT), at x 2.
		if ((indicatorFlags & 0xd) == 8) {
			indicatorX = 174;
		}
		drawFrame(frame, indicatorX, 218, indicatorFlags, 0);
		return true;
	}

		private static void toggleSetting(int group, int delta) {
		// Only group 0, the volume, is handled.
		if (group == 0) {
			byte previous = settings[1];
			// Confirm (100) toggles between silent and full, 0 and 64.
			if (delta == 100) {
				if (settings[1] > 0) {
					settings[1] = 0;
				} else {
					settings[1] = 64;
				}
			} else if (delta > 0) {
				// Steps of 8 wrap: 64 + 8 = 72 goes to 0, and 0 - 8 goes to 64.
				if ((settings[1] += 8) > 64) {
					settings[1] = 0;
				}
			} else if ((settings[1] -= 8) < 0) {
				settings[1] = 64;
			}
			// Sound on follows the volume; turning it on loads the sounds if still pending.
			if (settings[1] == 0) {
				settings[0] = 0;
			} else {
				settings[0] = 1;
				playQueuedSounds();
			}
			if (settings[1] == 0 && previous != 0 || settings[1] != 0 && previous == 0) {
				applyOption(1);
			}
			// Applies the level and plays sound 3 as feedback.
			setVolume(settings[1]);
			playSoundSlot(3, 128, 1);
			return;
		}
	}

    private static int findNearestItem(int dx, int dy, int x0, int y0, int w0, int h0,
                                         int x1, int y1, int w1, int h1,
                                         int index1, int index2) {
        // Keeps whichever of the candidate (index1) and the current best (index2) suits a move by
        // dx, dy better; a candidate not beyond the focused item in that direction is rejected.
        boolean choose = false;
        // Moving right needs the candidate's right edge past the focus's right edge; the other
        // three directions mirror this.
        if (dx > 0 && x1 + w1 <= x0 + w0) {
            return index2;
        }
        if (dx < 0 && x1 >= x0) {
            return index2;
        }
        if (dy > 0 && y1 + h1 <= y0 + h0) {
            return index2;
        }
        if (dy < 0 && y1 >= y0) {
            return index2;
        }
        // 0xf0ffffff clears bits 24 to 27, which computeX and computeY read as position offsets.
        if (!listItems[(index1 & 0xf0ffffff)].visible) {
            return index2;
        }
        // The first acceptable candidate becomes the best without comparing.
        if (index2 == -1) {
            return index1;
        }

        int fx = getAdjustedX(focusIndex);
        int fy = getAdjustedY(focusIndex);
        int fw = listItems[(focusIndex & 0xf0ffffff)].width;
        int fh = listItems[(focusIndex & 0xf0ffffff)].height;
        int x = getAdjustedX(index1);
        int y = getAdjustedY(index1);
        int nw = listItems[(index1 & 0xf0ffffff)].width;
        int nh = listItems[(index1 & 0xf0ffffff)].height;
        int mx = getAdjustedX(index2);
        int my = getAdjustedY(index2);
        int mw = listItems[(index2 & 0xf0ffffff)].width;
        int mh = listItems[(index2 & 0xf0ffffff)].height;

        // In flat mode x takes no part, so only the vertical distance counts.
        if (flatMode) {
            fx = 0;
            x = 0;
            mx = 0;
            fw = 1;
            nw = 1;
            mw = 1;
        }

        // The first pair given to compareDistance is the axis of movement.
        if (dy == 0) {
            choose = compareDistance(fx, fw, x, nw, mx, mw, 0, fy, fh, y, nh, my, mh) == -1;
        } else if (dx == 0) {
            choose = compareDistance(fy, fh, y, nh, my, mh, 0, fx, fw, x, nw, mx, mw) == -1;
        }

        return choose ? index1 : index2;
    }

    private static int compareDistance(int a0, int a1, int b0, int a2, int b1, int a3, int b2,
                                       int c0, int c1, int d0, int d1, int e0, int e1) {
        // Centre distances along the movement axis (d1x, d2x) and across it (d1y, d2y) for the
        // candidate and for the current best.
        int d1x = a0 + (a1 >> 1) - (b0 + (a2 >> 1));
        if (d1x < 0) d1x = -d1x;
        int lhsB = b1;
        int d2x = a0 + (a1 >> 1) - (lhsB + (a3 >> 1));
        if (d2x < 0) d2x = -d2x;
        int d1y = c0 + (c1 >> 1) - (d0 + (d1 >> 1));
        if (d1y < 0) d1y = -d1y;
        int d2y = c0 + (c1 >> 1) - (e0 + (e1 >> 1));
        if (d2y < 0) d2y = -d2y;
        int denom1 = d1x * d1x + d1y * d1y;
        int denom2 = d2x * d2x + d2y * d2y;
        // A larger axis distance divided by the squared distance wins: (10, 0) gives 655360 / 100
        // = 6553 and (10, 10) gives 655360 / 200 = 3276, so the straight-ahead item is chosen.
        int ratio1 = (d1x << 16) / denom1;
        int ratio2 = (d2x << 16) / denom2;
        if (ratio1 == ratio2) {
            return 0;
        }
        if (ratio1 > ratio2) {
            return -1;
        }
        return 1;
    }

private static void updateFocus(boolean force) {
    // inUpdate is never cleared in this class, so only the first call gets past this check.
    if (inUpdate) {
        return;
    }
    inUpdate = true;
    if (listItemCount <= 0) {
        return;
    }
    // A pending item first receives event 9.
    if (pendingRefreshItem != -1) {
        handleItemEvent(pendingRefreshItem, 9, false);
        pendingRefreshItem = -1;
    }
    // Without a focus, the item with id 0 is focused if present.
    if (focusIndex == -1) {
        int idx = findListItem(0);
        if (idx != -1) {
            focusItem(idx);
        }
    }
}

    private static void setSelection(int id) {
        // -1 clears the focus only while forceRefresh is set.
        if (id == -1 && !forceRefresh) {
            return;
        }
        // The old item gets event 5 and the new one event 4 before the draw order changes.
        if (focusIndex != id) {
            handleItemEvent(focusIndex, 5, false);
            focusIndex = id;
            handleItemEvent(id, 4, false);
        }
        if (id == -1) {
            return;
        }
        // The newly focused item moves to the end of drawOrder so it is painted on top.
        for (int i = 0; i < listItemCount; i++) {
            if (drawOrder[i] == id) {
                moveToFront(i);
                return;
            }
        }
    }

    private static void moveToFront(int index) {
        // Moves drawOrder[index] to the end and shifts the entries after it down: [2, 0, 1] with
        // index 0 becomes [0, 1, 2].
        int temp = drawOrder[index];
        int last = index + 1;
        while (last < listItemCount) {
            last++;
        }
        for (int i = index; i < last - 1; i++) {
            drawOrder[i] = drawOrder[i + 1];
        }
        drawOrder[last - 1] = temp;
    }

    private static void computeAnchor(ListItem item) {
        // Turns the anchor bits into offsets in half sizes: RIGHT gives 2 (a full width), HCENTER
        // gives 1.
        int anchorFlags = item.anchorFlags;
        int flags = item.flags;
        int dx = 0;
        int dy = 0;
        // Items positioned from the right edge negate the offset when flag 0x8 is set.
        if ((flags & 0x10) == 0) {
            if ((anchorFlags & 0x8) != 0) dx = 2;
            if ((anchorFlags & 0x1) != 0) dx = 1;
            if ((flags & 0x8) != 0) dx = -dx;
        } else {
            // For centred items (flag 0x10), LEFT moves right by half the width and RIGHT moves
            // left.
            if ((anchorFlags & 0x4) != 0) dx = 1;
            if ((anchorFlags & 0x8) != 0) dx = -1;
        }
        if ((flags & 0x20) == 0) {
            if ((anchorFlags & 0x20) != 0) dy = 2;
            if ((anchorFlags & 0x2) != 0) dy = 1;
            if ((flags & 0x2) != 0) dy = -dy;
        } else {
            if ((anchorFlags & 0x10) != 0) dy = 1;
            if ((anchorFlags & 0x20) != 0) dy = -1;
        }
        // addItem uses flags 5 and anchor 20 (TOP|LEFT), which give no offset, so x and y equal
        // the target.
        item.x = item.targetX - ((dx * item.width) >> 1);
        item.y = item.targetY - ((dy * item.height) >> 1);
    }

private static void handleItemKeys(int keyCode) {
    // Only with items present and not locked; focusSoundEnabled is true only during key handling,
    // so focus sounds play only for key moves.
    if (!itemsLocked && listItemCount > 0) {
        focusSoundEnabled = false;
        if (!itemInputEnabled) {
            return;
        }
        // Whether focus existed is taken before any automatic focusing, so a first key only sets
        // the focus.
        boolean hasFocus = (focusIndex != -1);
        focusSoundEnabled = true;
        // While inUpdate is set and nothing is focused, item 0 is selected.
        if (inUpdate && focusIndex == -1) {
            setSelection(0);
        }
        if (!inUpdate) {
            updateFocus(true);
            if (focusIndex == -1) {
                focusItem(0);
            }
        }
        boolean handled = false;
        if (hasFocus) {
            // The 196616 confirm group activates the focused item on press.
            if (matchesKey(keyCode, 196616)) {
                dispatchEvent(focusIndex, 0, 0);
                handled = true;
            }

            if (!handled) {
                int dx = 0;
                int dy = 0;
                // Left and right only move focus while horizontalScroll is on.
                if (matchesKey(keyCode, 131076) && horizontalScroll) dx--;
                if (matchesKey(keyCode, 131078) && horizontalScroll) dx++;
                if (matchesKey(keyCode, 131072)) dy--;
                if (matchesKey(keyCode, 131074)) dy++;
                if (dx != 0 || dy != 0) {
                    int best = -1;
                    int fx = 0;
                    int fy = 0;
                    int fw = 1;
                    int fh = 1;
                    if (focusIndex != -1) {
                        fx = getAdjustedX(focusIndex);
                        fy = getAdjustedY(focusIndex);
                        fw = listItems[focusIndex].width;
                        fh = listItems[focusIndex].height;
                    }
                    // Gaps are measured fresh for every move.
                    fixedGapLeft = 0;
                    fixedGapRight = 0;
                    fixedGapBottom = 0;
                    fixedGapTop = 0;
                    // Measure how far fixed items lie outside the view on each side
                    for (int i = 0; i < listItemCount; i++) {
                        // A visible fixed item overlapping the content band vertically and lying
                        // outside the viewport on the left or right widens that side's gap.
                        if (listItems[i].fixed && listItems[i].visible) {
                            int x = computeX(i);
                            int y = computeY(i);
                            int w = listItems[i].width;
                            if (y + listItems[i].height > contentMinY && y < contentMaxY) {
                                if (x < viewportX && x > contentMinX) {
                                    int gap = x - contentMinX;
                                    if (gap > fixedGapLeft) fixedGapLeft = gap;
                                } else if (x > viewportX + viewportWidth && x < contentMaxX) {
                                    int gap = contentMaxX - x;
                                    if (gap > fixedGapRight) fixedGapRight = gap;
                                }
                            }
                            // The same test across the top and bottom fills the vertical gaps.
                            if (x + w > contentMinX && x < contentMaxX) {
                                if (y < viewportY && y > contentMinY) {
                                    int gap = y - contentMinY;
                                    if (gap > fixedGapTop) fixedGapTop = gap;
                                } else if (y > viewportY + viewportHeight && y < contentMaxY) {
                                    int gap = contentMaxY - y;
                                    if (gap > fixedGapBottom) fixedGapBottom = gap;
                                }
                            }
                        }
                    }
                    // Candidates exclude the focused item and items that cannot take focus, such
                    // as the setup arrows.
                    for (int i = 0; i < listItemCount; i++) {
                        if (i == focusIndex) {
                            continue;
                        }
                        if (!listItems[i].movable) {
                            continue;
                        }
                        int x = getAdjustedX(i);
                        int y = getAdjustedY(i);
                        int w = listItems[i].width;
                        int h = listItems[i].height;
                        // Flat mode passes zero x and width 1, so only vertical placement counts.
                        if (flatMode) {
                            best = findNearestItem(0, dy, 0, fy, 1, fh, 0, y, 1, h, i, best);
                        } else {
                            best = findNearestItem(dx, dy, fx, fy, fw, fh, x, y, w, h, i, best);
                        }
                    }
                    if (best != -1) {
                        // Offset bits are removed before selecting.
                        setSelection(best & 0xf0ffffff);
                    }
                }
            }
        }
        focusSoundEnabled = false;
        return;
    }
}

    private static void focusItem(int id) {
        // Hidden items cannot take focus.
        if (listItems[id].visible) {
            setSelection(id);
        }
    }

    private static void dispatchEvent(int index, int event, int state) {
        // State 2 sends state 0 and then state 1; only event 0 with state 0 reaches the item, as
        // activation event 1.
        if (index == -1) {
            return;
        }
        switch (state) {
            case 2:
                dispatchEvent(index, event, 0);
                dispatchEvent(index, event, 1);
                return;
        }
        if (event != 0) {
            return;
        }
        if (state == 0) {
            handleItemEvent(index, 1, true);
        }
    }

    private static int computeX(int id) {
        // Example: content spanning 0 to 200 shifts an item with bit 0x4000000 800 pixels left.
        int span = contentMaxX - contentMinX;
        int offset = 0;
        // Offset bits in the id shift the item four spans left or right
        if ((id & 0x4000000) != 0) {
            offset = -span << 2;
        }
        if ((id & 0x8000000) != 0) {
            offset = span << 2;
        }
        int index = id & 0xf0ffffff;
        int width = listItems[index].width;
        // Flag 0x4 places the item by its left edge; 0x10 centres it on x 88; otherwise x counts
        // from the right edge, 176.
        if ((listItems[index].flags & 0x4) != 0) {
            return listItems[index].x + offset;
        }
        if ((listItems[index].flags & 0x10) != 0) {
            return 88 + listItems[index].x - (width >> 1) + offset;
        }
        return 176 - listItems[index].x + offset;
    }

    private static int getAdjustedX(int id) {
        // Fixed items are pushed outward by the measured gaps, left of the viewport centre to the
        // left and right of it to the right.
        int base = computeX(id);
        if (!listItems[id & 0xf0ffffff].fixed) {
            return base;
        }
        if (base < viewportX + (viewportWidth >> 1)) {
            return base - fixedGapLeft;
        }
        return base + fixedGapRight;
    }

    private static int computeY(int id) {
        // Flag 0x1 places the item by its top; 0x20 centres it on y 110; otherwise y counts from
        // the bottom, 220.
        int span = contentMaxY - contentMinY;
        int offset = 0;
        // Offset bits in the id shift the item four spans up or down
        if ((id & 0x1000000) != 0) {
            offset = -span << 2;
        }
        if ((id & 0x2000000) != 0) {
            offset = span << 2;
        }
        int index = id & 0xf0ffffff;
        int height = listItems[index].height;
        if ((listItems[index].flags & 0x1) != 0) {
            return listItems[index].y + offset;
        }
        if ((listItems[index].flags & 0x20) != 0) {
            return 110 + listItems[index].y - (height >> 1) + offset;
        }
        return 220 - listItems[index].y + offset;
    }

    private static int getAdjustedY(int id) {
        // Same gap push as getAdjustedX, vertically.
        int base = computeY(id);
        if (!listItems[id & 0xf0ffffff].fixed) {
            return base;
        }
        if (base < viewportY + (viewportHeight >> 1)) {
            return base - fixedGapTop;
        }
        return base + fixedGapBottom;
    }

    private static int getRenderY(int id) {
        // Fixed items ignore scrolling; others follow the animated scroll offset.
        int index = id & 0xf0ffffff;
        if (listItems[index].fixed) {
            return computeY(index);
        }
        return computeY(index) + currentScrollY();
    }

    private static int findListItem(int id) {
        // First item with the given id, or -1.
        for (int i = 0; i < listItemCount; i++) {
            if (listItems[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void addItem(int id, String label, int type, int options, int x, int y,
                                  int width, int height) {
        // Builds the item, then copies it field by field into a fresh ListItem in the next slot;
        // type and options take no part.
        int anchorHint = 20;
        int layer = 5;
        ListItem item = new ListItem();
        item.kind = 0;
        item.id = id;
        item.x = x;
        item.y = y;
        item.width = width;
        item.height = height;
        item.label = label;
        item.layer = 1;
        item.flags = layer;
        item.extra = null;
        item.locked = false;
        item.hidden = false;
        boolean fixed = false;
        item.targetX = item.x;
        item.targetY = item.y;
        item.anchorFlags = anchorHint;
        // Computes x and y from the anchor before the copy.
        computeAnchor(item);

        listItems[listItemCount] = new ListItem();
        // Twelve event timestamps, one per event number, start at MIN_VALUE, meaning never.
        listItems[listItemCount].history = new int[12];
        for (int i = 0; i < 12; i++) {
            listItems[listItemCount].history[i] = Integer.MIN_VALUE;
        }

        ListItem dst = listItems[listItemCount];
        ListItem src = item;
        dst.kind = src.kind;
        dst.id = src.id;
        dst.index = src.index;
        dst.flags = src.flags;
        dst.anchorFlags = src.anchorFlags;
        dst.x = src.x;
        dst.y = src.y;
        dst.width = src.width;
        dst.height = src.height;
        dst.label = src.label;
        dst.layer = src.layer;
        dst.locked = src.locked;
        dst.hidden = src.hidden;
        if (src.extra != null) {
            dst.extra = new int[src.extra.length];
            for (int i = 0; i < src.extra.length; i++) {
                dst.extra[i] = src.extra[i];
            }
        } else {
            dst.extra = null;
        }

        // Each item starts visible, focusable, with no group.
        listItems[listItemCount].index = listItemCount;
        listItems[listItemCount].group = -1;
        listItems[listItemCount].movable = true;
        listItems[listItemCount].visible = true;
        listItems[listItemCount].dirty = true;
        listItems[listItemCount].order = 0;

        // The new item is put first in drawOrder and moved to the end below, so it is painted
        // last.
        for (int i = listItemCount - 1; i >= 0; i--) {
            drawOrder[i + 1] = drawOrder[i];
        }
        drawOrder[0] = listItemCount;
        listItems[listItemCount].fixed = fixed;
        // Non-fixed items stretch the content bounds used for scroll clamping.
        if (!fixed) {
            int left = computeX(listItemCount);
            int top = computeY(listItemCount);
            int right = left + item.width;
            int bottom = top + item.height;
            if (left < contentMinX) contentMinX = left;
            if (top < contentMinY) contentMinY = top;
            if (right > contentMaxX) contentMaxX = right;
            if (bottom > contentMaxY) contentMaxY = bottom;
        }
        listItemCount++;
        int newIndex = listItemCount - 1;
        // Event 6 records the item's creation time.
        handleItemEvent(newIndex, 6, false);
        moveToFront(0);
    }

    private static void resetItems() {
        // Drops all items and restores the default list settings: full-screen viewport, 400 ms
        // scrolls, no margin.
        for (int i = 0; i < listItemCount; i++) {
            ListItem item = listItems[i];
            if (item.extra != null) {
                item.extra = null;
            }
            item.label = null;
            item.history = null;
            listItems[i] = null;
        }
        listItemCount = 0;
        focusIndex = -1;
        changed = false;
        // forceRefresh allows the next setSelection(-1).
        forceRefresh = true;
        if (itemsLocked) {
            for (int i = 0; i < listItemCount; i++) {
                handleItemEvent(i, 6, false);
            }
        }
        itemsLocked = false;
        itemInputEnabled = false;
        pageStart = 0;
        setFlatMode(false);
        scrollMargin = 0;
        scrollDuration = 400;
        followFocus = false;
        setViewport(0, 0, 176, 220);
        scrollStartTime = 0;
        scrollStartY = 0;
        scrollStartX = 0;
        scrollTargetY = 0;
        scrollTargetX = 0;
        animating = false;
        editingName = false;
        repeatKey = 0;
        focusSoundEnabled = false;
        horizontalScroll = true;
        // Extreme bounds let the next addItem set them from its own box.
        contentMinX = Integer.MAX_VALUE;
        contentMinY = Integer.MAX_VALUE;
        contentMaxX = Integer.MIN_VALUE;
        contentMaxY = Integer.MIN_VALUE;
    }

    private static void setFlatMode(boolean enabled) {
        // Flat lists move only vertically and ignore x in focus search.
        horizontalScroll = !enabled;
        flatMode = enabled;
    }

    private static void setItemLabel(int id, String name) {
        // Changes the text of the item with the given id, if present.
        int index = findListItem(id);
        if (index != -1) {
            listItems[index].label = name;
        }
    }

    private static void placeItem(int id, int x, int y, int width, int height) {
        // Moves an item to a new target; its size becomes 27 by 36, the size showSettingsMenu
        // passes.
        int index = findListItem(id);
        if (index == -1) {
            return;
        }
        listItems[index].targetX = x;
        listItems[index].targetY = y;
        listItems[index].width = 27;
        listItems[index].height = 36;
        computeAnchor(listItems[index]);
        // Bounds are recomputed over every item, since a moved item can shrink them.
        contentMinX = Integer.MAX_VALUE;
        contentMinY = Integer.MAX_VALUE;
        contentMaxX = Integer.MIN_VALUE;
        contentMaxY = Integer.MIN_VALUE;
        for (int i = 0; i < listItemCount; i++) {
            ListItem item = listItems[i];
            int left = computeX(i);
            int top = computeY(i);
            int right = left + item.width;
            int bottom = top + item.height;
            if (left < contentMinX) contentMinX = left;
            if (top < contentMinY) contentMinY = top;
            if (right > contentMaxX) contentMaxX = right;
            if (bottom > contentMaxY) contentMaxY = bottom;
        }
    }

    private static void selectById(int id) {
        // -1 clears the selection, subject to forceRefresh.
        if (id == -1) setSelection(-1);
        int index = findListItem(id);
        if (index != -1) setSelection(index);
    }

    private static void setItemVisible(int id, boolean visible) {
        int index = findListItem(id);
        if (index != -1) {
            listItems[index].visible = visible;
        }
    }

    private static int interpolate(int a, int b, int t, int duration) {
        // Before the start it returns a, after the end b.
        if (t < 0) return a;
        if (t > duration) return b;
        // Ease-out curve p = t(2 - t/d) in 1/256 steps: with a 0, b 100, d 400, t 200 it gives 200
        // * 384 = 76800, so p is 300 and the result is 75.
        int tHalf = t * (-(t << 8) / duration + 512);
        int eased = (a * (duration - (tHalf >> 8)) + b * (tHalf >> 8)) / duration;
        // The result is kept between a and b.
        if (eased < (a < b ? a : b)) eased = (a < b ? a : b);
        if (eased > (a > b ? a : b)) eased = (a > b ? a : b);
        return eased;
    }

    private static void handleItemEvent(int index, int event, boolean flag) {
        if (!itemsLocked && index >= 0) {
            // Items that cannot take focus ignore every event except 7.
            if (!listItems[index].movable && event != 7) {
                return;
            }
            // Any handled event marks the key as consumed, so dispatchKeys skips the screen
            // handler.
            keyConsumed = true;
            listItems[index].lastEvent = event;
            listItems[index].lastEventTime = elapsedTime;
            // Records the time of this event number.
            listItems[index].history[event - 1] = elapsedTime;
            switch (event) {
                case 1:
                    // Activation only acts on items with flag bit 1, which addItem always sets.
                    if ((listItems[index].flags & 1) != 0) {
                        int id = listItems[index].id;
                        int found = -1;
                        for (int n = 0; n < listItemCount; n++) {
                            if (listItems[n].id == id) {
                                found = n;
                                break;
                            }
                        }
                        if (found >= -1 && !listItems[found].movable) {
                            return;
                        }
                        // The ids 0x10000000 to 0x10000002 act as the dialog's yes, no and back
                        // buttons.
                        if (id == 268435456) {
                            resetKeys();
                            handleMenuAction(13, 1);
                        } else if (id == 268435457) {
                            resetKeys();
                            handleMenuAction(14, 1);
                        } else if (id == 268435458) {
                            resetKeys();
                            handleMenuAction(12, 1);
                        }
                        switch (id) {
                            // Start button: copies names and characters into the players, saves
                            // names, drops any saved game and asks to start a new one.
                            case 1000:
                                playSoundSlot(1, 128, 1);
                                resetKeys();
                                for (int n = 0; n < playerCount; n++) {
                                    players[n].name = playerNames[n];
                                    players[n].characterId = characterIds[n];
                                }
                                saveNames();
                                deleteRecord("savegame");
                                settings[5] = 0;
                                settings[6] = 0;
                                saveOptions();
                                resumingGame = false;
                                startRequested = true;
                                return;
                            case 1001:
                            case 1002:
                            case 1003:
                            case 1004:
                                {
                                    playSoundSlot(1, 128, 1);
                                    // Name rows open the modal name dialog; showDialog runs its
                                    // own loop until entry ends.
                                    itemInputEnabled = false;
                                    editingName = true;
                                    activePlayer = id - 1001;
                                    editedNameText = playerNames[activePlayer];
                                    nameDialogShown = true;
                                    String name = showDialog(stringTable[59], playerNames[activePlayer], 61, 8);
                                    playSoundSlot(1, 128, 1);
                                    // A non-empty name is capitalised: "bOB" becomes "Bob".
                                    if (name.length() > 0 && activePlayer >= 0) {
                                        if (name.length() > 0) {
                                            // capitalise the first letter, lower-case the rest
                                            name = new StringBuffer().append(name.substring(0, 1).toUpperCase())
                                                    .append(name.substring(1).toLowerCase()).toString();
                                        }
                                        playerNames[activePlayer] = name;
                                        setItemLabel(id, name);
                                    }
                                    nameDialogShown = false;
                                    // The setup list is rebuilt afterwards, so the new name and
                                    // focus show.
                                    showSettingsMenu();
                                    itemInputEnabled = true;
                                    editingName = false;
                                    return;
                                }
                            case 2000:
                            case 2001:
                            case 2002:
                            case 2003:
                            case 2004:
                            case 2005:
                            case 2006:
                            case 2007:
                                {
                                    // two arrow items per slot: even id decreases, odd id increases
                                    activePlayer = (id - 2000) / 2;
                                    // Ids 2000 to 2007 form a pair per player: 2005 is player 2's
                                    // odd id, which increases the character.
                                    selectById(1001 + activePlayer);
                                    boolean increase = id % 2 != 0;
                                    changeCharacter(increase, activePlayer);
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                    return;
                case 4:
                    {
                        int id;
                        // Gaining focus on the start button or a name row plays sound 2 when a key
                        // caused it.
                        if ((id = listItems[index].id) >= 1000 && id <= 1004 && focusSoundEnabled) {
                            playSoundSlot(2, 128, 1);
                        }
                        break;
                    }
                case 5:
                case 9:
                case 10:
                    break;
                case 6:
                    return;
                default:
                    return;
            }
            return;
        }
    }

    private static void drawItems() {
        // Runs at most once per paint; paint clears itemsDrawn.
        if (itemsDrawn) {
            return;
        }
        itemsDrawn = true;
        if (itemsLocked) {
            return;
        }
        // The caller's clip is restored after all items.
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        for (int n = 0; n < listItemCount; n++) {
            int index = drawOrder[n];
            int id = listItems[index].id;
            int masked = index & 0xf0ffffff;
            // Non-fixed items follow the scroll offsets and are clipped to the viewport; fixed
            // items use the whole screen.
            int x = !listItems[masked].fixed ? computeX(masked) + currentScrollX() : computeX(masked);
            int y = getRenderY(index);
            if (listItems[index].visible) {
                if (!listItems[index].fixed) {
                    setClipRect(viewportX, viewportY, viewportWidth, viewportHeight);
                } else {
                    setClipRect(0, 0, 176, 220);
                }
                switch (listItems[index].kind) {
                    case 0:
                        {
                            String text = listItems[index].label;
                            int focused = 0;
                            if (focusIndex == index) {
                                focused = 1;
                            }
                            int slot = id - 1001;
                            switch (id) {
                                // Start button: draws the screen title (string 90 for several
                                // players, 89 for one) outside the clip, then its framed box 21
                                // high.
                                case 1000:
                                    {
                                        saveClip();
                                        setClipRect(0, 0, 176, 220);
                                        if (playerCount > 1) {
                                            drawText(16389, stringTable[90], 88, 3, 17);
                                        } else {
                                            drawText(16389, stringTable[89], 88, 3, 17);
                                        }
                                        restoreClip();
                                        int width = measureText(6, text) + 8;
                                        y += 4;
                                        if (focused != 0) {
                                            drawFramedPanel(88 - width / 2, y - 1, width, 21);
                                        } else {
                                            drawFramedPanelLight(88 - width / 2, y - 1, width, 21);
                                        }
                                        // Painting rewrites activePlayer: the start button clears
                                        // it and the focused name row sets it, and the arrows and
                                        // paintMenuBackground read it.
                                        activePlayer = -1;
                                        break;
                                    }
                                case 1001:
                                case 1002:
                                case 1003:
                                case 1004:
                                    {
                                        if (focused != 0) {
                                            activePlayer = slot;
                                        }
                                        y += 3;
                                        // The row being edited shows the typed text right-aligned
                                        // at x 148 on a black box.
                                        if (nameDialogShown && activePlayer == slot) {
                                            int maxWidth = measureText(4, "mmmmmmmm_");
                                            int editWidth = measureText(4, new StringBuffer().append(message).append('_').toString());
                                            // The box starts no further right than 65 or 148 minus
                                            // the width of "mmmmmmmm_", and moves further left
                                            // when the typed text is wider.
                                            int left = 65 >= 148 - maxWidth ? 65 : 148 - maxWidth;
                                            if (148 - editWidth < left) {
                                                left = 148 - editWidth;
                                            }
                                            graphics.setColor(0);
                                            graphics.fillRect(left - 2, y, 148 - left + 4, 15);
                                            drawText(4, editedNameText, 148, y, 24);
                                            continue;
                                        }
                                        int font;
                                        // Names are right-aligned at 148 but start no further left
                                        // than nameClipLeft, and are clipped to the name bar.
                                        int width = measureText(font = focused + 3, text);
                                        int left = 148 - width >= nameClipLeft ? 148 - width : nameClipLeft;
                                        setClipRegion(nameClipLeft, 0, nameClipRight - nameClipLeft, 220);
                                        drawText(font, text, left, y, 20);
                                        continue;
                                    }
                                case 2000:
                                case 2002:
                                case 2004:
                                case 2006:
                                    // Arrows show only on the focused player's row; even ids use
                                    // frame 4, odd ids frame 3.
                                    if (!isNotCurrentPlayer((id - 2000) / 2)) {
                                        drawFrame(4, x + 9, y + 12, 20, 0);
                                    }
                                    continue;
                                case 2001:
                                case 2003:
                                case 2005:
                                case 2007:
                                    if (!isNotCurrentPlayer((id - 2000) / 2)) {
                                        drawFrame(3, x + 9, y + 12, 20, 0);
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            // Other items draw centred text, font 7 when focused.
                            drawText(focused + 6, text, 88, y, 17);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        setClipRect(savedX, savedY, savedWidth, savedHeight);
    }

    private static int currentScrollX() {
        // Scroll offsets are eased between the start and the target.
        return interpolate(scrollStartX, scrollTargetX, elapsedTime - scrollStartTime, scrollDuration);
    }

    private static int currentScrollY() {
        return interpolate(scrollStartY, scrollTargetY, elapsedTime - scrollStartTime, scrollDuration);
    }

    // Keeps the horizontal scroll offset within the content bounds.
    private static int clampScrollX(int offset) {
        // With horizontal scrolling off, the target is left as it is.
        if (!horizontalScroll) {
            return scrollTargetX;
        }
        int contentWidth = contentMaxX - contentMinX + 2 * scrollMargin;
        boolean leftHidden = contentMinX - scrollMargin + offset > viewportX;
        boolean rightHidden = contentMaxX + scrollMargin + offset < viewportX + viewportWidth;
        // Content narrower than the viewport is pinned so its left edge sits scrollMargin + 1
        // inside, unless only the left side overshoots, when its right edge is pinned.
        if (contentWidth < viewportWidth) {
            if (leftHidden && !rightHidden) {
                offset = viewportX + viewportWidth - scrollMargin - contentMaxX - 1;
            }
            if (!leftHidden && rightHidden || !leftHidden) {
                offset = viewportX + scrollMargin - contentMinX + 1;
            }
        } else {
            // Wider content is pulled back when an edge has moved into the viewport: viewport 0 to
            // 176, content 0 to 300, offset 20 gives 0.
            if (leftHidden && !rightHidden) {
                offset = viewportX + scrollMargin - contentMinX;
            }
            if (!leftHidden && rightHidden) {
                offset = viewportX + viewportWidth - scrollMargin - contentMaxX;
            }
        }
        return offset;
    }

    // Keeps the vertical scroll offset within the content bounds.
    private static int clampScrollY(int offset) {
        // Same rules as clampScrollX, always active.
        int contentHeight = contentMaxY - contentMinY + 2 * scrollMargin;
        boolean topHidden = contentMinY - scrollMargin + offset > viewportY;
        boolean bottomHidden = contentMaxY + scrollMargin + offset < viewportY + viewportHeight;
        if (contentHeight < viewportHeight) {
            if (topHidden && !bottomHidden) {
                offset = viewportY + viewportHeight - scrollMargin - contentMaxY - 1;
            }
            if (!topHidden && bottomHidden || !topHidden) {
                offset = viewportY + scrollMargin - contentMinY + 1;
            }
        } else {
            if (topHidden && !bottomHidden) {
                offset = viewportY + scrollMargin - contentMinY;
            }
            if (!topHidden && bottomHidden) {
                offset = viewportY + viewportHeight - scrollMargin - contentMaxY;
            }
        }
        return offset;
    }

    private static void setViewport(int x, int y, int width, int height) {
        // x and width are fixed to the full 176-pixel width; only y and height come from the
        // caller.
        viewportX = 0;
        viewportY = y;
        viewportWidth = 176;
        viewportHeight = height;
    }

    private static boolean loadHighScores(int table) {
        // The arrays are created on first use, sized for five score columns and two name columns.
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        loadedScoreTable = table;
        byte[] data;
        // Record name "420" followed by the table number, for example "4202" for table 2.
        if ((data = readRecord(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int n = 0; n < highScores.length; n++) {
                    highScores[n] = dataIn.readInt();
                }
                for (int n = 0; n < highNames.length; n++) {
                    highNames[n] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            // A read error still returns true and leaves whatever was read.
            return true;
        }
        // With no record, the defaults are written and false is returned.
        resetHighScores(table);
        return false;
    }

    private static boolean saveHighScores() {
        // Returns the result of writeRecord, or false when no table is loaded or writing fails.
        if (loadedScoreTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int n = 0; n < highScores.length; n++) {
                dataOut.writeInt(highScores[n]);
            }
            for (int n = 0; n < highNames.length; n++) {
                dataOut.writeUTF(highNames[n]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(loadedScoreTable).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    private static void resetHighScores(int table) {
        // Default scores: table 0 from 10000 down by 1000, table 1 from 20000 by 2000, tables 2
        // and 3 from 40000 by 4000; places 1 to 10; names "---".
        if (highScores == null) {
            highScores = new int[50];
            highNames = new String[20];
        }
        loadedScoreTable = table;
        for (int n = 0; n < 10; n++) {
            highScores[n + 10] = n + 1;
            int score;
            switch (table) {
                case 0:
                    score = 10000 - n * 1000;
                    break;
                case 1:
                    score = 20000 - n * 2000;
                    break;
                case 2:
                case 3:
                    score = 40000 - n * 4000;
                    break;
                default:
                    score = 0;
                    break;
            }
            highScores[n] = score;
            highScores[n + 20] = 0;
            highNames[n] = "---";
            highScores[n + 40] = 0;
            // Each row is stamped with the current time in seconds.
            highScores[n + 30] = (int) (System.currentTimeMillis() / 1000L);
            highNames[n + 10] = "";
        }
        saveHighScores();
    }

    private static String formatHighScores(int table) {
        // Characters 20 and 21 switch layoutText to left and right alignment, so each row is place
        // and name on the left with the score on the right.
        if (loadedScoreTable != table) {
            loadHighScores(table);
        }
        StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < 10; n++) {
            buffer.append('\u0014');
            buffer.append(highScores[n + 10]);
            buffer.append(' ');
            buffer.append(highNames[n]);
            buffer.append('\u0015');
            buffer.append(highScores[n]);
        }
        return buffer.toString();
    }

    private static boolean isScrollAnimating() {
        // True while the eased text scroll is still running.
        return textScrollStartTime + textScrollDuration > elapsedTime;
    }

    private static void startScrollAnimation(int duration, int distance) {
        // Starts from the current position; the velocity is cleared.
        textScrollStart = textScroll;
        textScrollStartTime = elapsedTime;
        textScrollDistance = distance;
        textScrollDuration = duration;
        textScrollVelocity = 0;
    }

    private static void addScrollVelocity(int amount) {
        // Adding speed cancels any animation target.
        textScrollVelocity += amount;
        textScrollDistance = 0;
    }

    private static void clampListPosition() {
        // The scroll stays between the top and lineOffsets[pageCount - 1], the deepest top that
        // still shows the text end.
        if (textScroll < 0) {
            textScroll = 0;
            return;
        }
        if (textScroll > lineOffsets[pageCount - 1] << 10) {
            textScroll = lineOffsets[pageCount - 1] << 10;
        }
    }

    private static void updateListScroll() {
        // Nothing is laid out, so nothing scrolls.
        if (currentText == null) {
            return;
        }
        // Eased animation: slow at both ends, fastest in the middle.
        if (textScrollStartTime + textScrollDuration > elapsedTime && textScrollDuration != 0) {
            // eased animation towards the target distance
            int elapsed;
            int fromMiddle;
            // With duration 250 (half 125) at 62 ms: 63 from the middle, eased 62 * 62 / 125 = 30,
            // progress 95, step 30, so 30/250 of the distance.
            int distance = (fromMiddle = (elapsed = elapsedTime - textScrollStartTime) - (textScrollDuration >> 1)) < 0 ? -fromMiddle : fromMiddle;
            int remaining;
            int eased = (remaining = (textScrollDuration >> 1) - distance) * remaining / (textScrollDuration >> 1);
            int progress = (textScrollDuration >> 1) - eased;
            if (fromMiddle < 0) {
                progress = -progress;
            }
            int step = progress + (textScrollDuration >> 1);
            textScroll = textScrollStart + step * textScrollDistance / textScrollDuration;
            return;
        }
        // Speed moves the text in fixed 10 ms steps.
        if (textScrollVelocity != 0) {
            textScrollClock += timeStep;
            while (textScrollClock > 10) {
                textScrollStart = textScroll += textScrollVelocity;
                // Each step keeps 920/1024 of the speed, and the speed stops below 10 units.
                if ((textScrollVelocity = textScrollVelocity * 920 >> 10) > -10 && textScrollVelocity < 10) {
                    textScrollVelocity = 0;
                }
                clampListPosition();
                textScrollClock -= 10;
            }
        } else {
            // At rest the scroll sits at the animation target.
            textScroll = textScrollStart + textScrollDistance;
        }
        clampListPosition();
        // currentLine is the line whose range contains the scroll position in pixels.
        for (int n = 0; n < pageCount; n++) {
            if (lineOffsets[n] <= textScroll >> 10 && lineOffsets[n + 1] > textScroll >> 10) {
                currentLine = n;
                return;
            }
        }
    }

    private static void setTextKeyMode(int mode, boolean remember) {
        // remember also keeps the mode for restoring after a pause.
        if (remember) {
            savedTextKeyMode = mode;
        }
        textKeyMode = mode;
    }

  private static void layoutText(int x, int fontId, String text, int width, int height, boolean storeBounds, boolean centered) {
    // Resets the line and scroll state before laying out.
    currentLine = 0;
    lineOffsetCount = 0;
    textScroll = 0;
    startScrollAnimation(0, 0);
    int lastTick = (int)System.currentTimeMillis();
    laidOut = false;
    // Stored so that run() can redo the same layout when a paused game resumes.
    if (storeBounds) {
      messageX = x;
      messageY = fontId;
      messageWidth = width;
      messageHeight = height;
      messageText = text;
      messageCentered = centered;
    }

    style = x;
    currentText = text;
    viewHeight = height;
    textItemCount = 0;
    pageCount = 0;
    maxLineWidth = 0;
    int itemTotal = 0;

    int pos = 0;
    int baseX = 0;
    int lineY = 0;
    // The second parameter is the starting font; its line height and space width are used until a
    // font tag changes them.
    int lineHeight = fontHeight(fontId);
    int spaceWidth = measureText(fontId, " ");
    int tagPad = 0;

    // Alignment modes: 0 left, 1 right, 2 centred.
    int alignMode = centered ? 2 : 0;
    lineOffsets[0] = 0;
    int lineCount = 1;
    int curX = 0;
    int rightLimit = width;
    int iconTotal = 0;
    int indentLeft = 0;
    int rightEdge = width;
    int lastBreak = -1;
    int iconEnd = 0;
    int iconMark = 0;
    int newlineMark = 0;
    // Tab stops every eighth of the width, at least 1: width 128 gives 16.
    int step = width / 8;
    if (step == 0) {
      step = 1;
    }

    int indent = 0;
    int textStart = 0;
    int lineFlag = 0;
    int itemOffset = 0;
    int lineStartX = 0;
    int lineEndX = 0;
    int nextAlign = alignMode;
    int length = text.length();

    highlightCount = 0;
    int pending = 0;
    short rotateA = 0;
    short rotateB = 0;

    while (pos < length) {
      // In the menu or a paused game, long layouts refresh the loading box every 250 ms.
      if ((!gameStarted || !inGame && gameStarted) && (int)(System.currentTimeMillis() - lastTick) > 250) {
        requestRefresh();
        lastTick = (int)System.currentTimeMillis();
      }

      char charAt = text.charAt(pos);
      pos++;
      int breakHere = 0;
      int newlineHere = 0;
      switch (charAt) {
      // A tab moves to the next stop: with step 16, x 20 goes to 32.
      case 9:
        // tab: advance to the next tab stop
        if (alignMode == 1) {
          // In right-aligned text, a tab moves the right limit left to a stop instead.
          rightLimit = width + (rightLimit - width - step) / step * step;
          break;
        }
        curX = (curX + step) / step * step;
        break;
      case 10:
        newlineMark = 0;

        // After a block image, the line break waits until the line clears the image bottom.
        if (lineY < lastBreak - tagPad) {
          lineY = lastBreak - tagPad;
        }

        lastBreak = -1;
        breakHere = 1;
        newlineHere = 1;
        break;
      case 19:
      case 25:
      case 27:
      case 28: {
        // tagged control code followed by a decimal value and ':'
        int tagBegin = pos - 1;
        int tagValue = 0;
        for (; text.charAt(pos) != ':'; pos++) {
          tagValue = tagValue * 10 + (text.charAt(pos) - 48);
        }

        pos++;

        if (charAt != 25 && charAt != 28) {
          if (charAt == 27) {
            // colour change
            textItems[itemTotal++] = (short)-(tagValue + 1 + 16383);
            break;
          }

          // font change
          textItems[itemTotal++] = (short)-(tagValue + 1);
          // Font 6 becomes font 4 through fontForCode, and space width and line height follow.
          spaceWidth = measureText(fontId = fontForCode(tagValue), " ");
          lineHeight = fontHeight(fontId);
          // At line start the new font also sets the line height.
          if (curX == lineStartX) {
            tagPad = lineHeight;
          }
          break;
        }

        // image: width in the high half, height in the low half
        int packed;
        // Icons 1 to 4 give 786444, that is 12 << 16 | 12, a 12 by 12 image; 3000 to 8999 give
        // height 50, 9000 and above height 35.
        int itemWidth = (packed = getIconSize(tagValue)) >> 16 & 0xffff;
        int itemHeight = packed & 0xffff;
        // Inline images (code 25) flow like words; one that does not fit wraps, and the tag is
        // read again on the next line.
        if (charAt == 25) {
          baseX = curX;
          if ((curX += itemWidth) > rightLimit && width - newlineMark >= itemWidth) {
            pos = tagBegin;
            breakHere = 1;
            break;
          }

          // Records id, x, y and height; the line grows to the image height.
          iconItems[iconTotal++] = (short)tagValue;
          iconItems[iconTotal++] = (short)baseX;
          iconItems[iconTotal++] = (short)lineY;
          iconItems[iconTotal++] = (short)itemHeight;
          if (tagPad < itemHeight) {
            tagPad = itemHeight;
          }

          lineEndX = curX;
          if (pos == length) {
            breakHere = 1;
          }
          break;
        }

        // Block images (code 28) only start at line start; elsewhere the line ends and the tag is
        // read again.
        if (curX == 0) {
          switch (alignMode) {
          // Left mode puts text to the image's right; right mode keeps text to its left.
          case 0:
            baseX = 0;
            indentLeft = itemWidth;
            curX = itemWidth;
            break;
          case 1: {
            int rightX = width - itemWidth;
            baseX = rightX;
            rightEdge = rightX;
            rightLimit = rightX;
            break;
          }
          // Centred images take lines of their own, with extra line offsets every line height so
          // scrolling can stop inside the image.
          case 2:
            baseX = (width - itemWidth) / 2;
            tagPad = itemHeight;
            breakHere = 1;
            newlineHere = 1;
            for (int pieceY = lineHeight; pieceY < itemHeight; pieceY += lineHeight) {
              lineOffsets[lineCount] = (short)(lineY + pieceY);
              lineCount++;
            }
            break;
          default:
            break;
          }

          lineStartX = curX;
          // Text beside the image is indented until lines pass its bottom plus 2.
          lastBreak = lineY + itemHeight + 2;

          iconItems[iconTotal++] = (short)tagValue;
          iconItems[iconTotal++] = (short)baseX;
          iconItems[iconTotal++] = (short)lineY;
          iconItems[iconTotal++] = (short)itemHeight;
          iconEnd = iconTotal;
          iconMark = iconTotal;
          break;
        }

        newlineMark = 0;
        breakHere = 1;
        newlineHere = 1;
        pos = tagBegin;
        break;
      }
      case 20:
      case 21:
      case 22:
        // alignment change
        lineFlag = 1;
        nextAlign = charAt - 20;
        // Alignment changes end the line when the text already on it would mix two alignments.
        if (centered && alignMode == 1 && nextAlign == 0 && curX > lineStartX) {
          breakHere = 1;
        }

        if (alignMode == 2 && nextAlign != 2 && curX > lineStartX) {
          breakHere = 1;
        }
        break;
      case 24:
        // start or end of a highlighted range
        if (pending != 0) {
          // The closing marker stores start line, start y and height up to the end of the current
          // line plus 2; answer scrolling reads these heights.
          highlightRanges[highlightCount++] = (short)rotateA;
          highlightRanges[highlightCount++] = (short)rotateB;
          highlightRanges[highlightCount++] = (short)(lineY - rotateB + tagPad + 2);
          pending = 0;
          break;
        }
        // The opening marker remembers the current line and y.
        rotateA = (short)(lineCount - 1);
        rotateB = (short)lineY;
        pending = 1;
        break;
      case 26:
        newlineMark = curX;
        break;
      case 32:
        if (curX > lineStartX) {
          curX += spaceWidth;
        }

        while (pos < length && text.charAt(pos) == ' ') {
          pos++;
        }
        break;
      default: {
        pos--;
        int wordBegin = pos;
        int lastFit = -1;
        int roomLeft = rightLimit - curX;
        int hyphen = 0;
        int maxWidth = rightEdge - indentLeft - newlineMark;

        for (; pos <= length; pos++) {
          int ch = pos == length ? -1 : (int)text.charAt(pos);
          if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
            int wordWidth = measureText(fontId, text.substring(wordBegin, pos));
            if (wordWidth > roomLeft) {
              if (lastFit >= 0) {
                pos = lastFit;
                if (ch == 32 && wordWidth - indent < maxWidth) {
                  hyphen = 1;
                }
                break;
              }

              if (roomLeft < maxWidth && wordWidth < maxWidth) {
                pos = wordBegin;
                breakHere = 1;
                break;
              }

              // word is wider than the line: split it
              pos = wordBegin + 1;
              int fitW;
              int fitLen = fitW = measureText(fontId, text.substring(wordBegin, pos));
              for (; fitW < roomLeft; fitW = measureText(fontId, text.substring(wordBegin, pos))) {
                pos++;
                fitLen = fitW;
              }

              indent = fitLen;
              if (wordBegin == --pos) {
                if (fitW < maxWidth) {
                  breakHere = 1;
                  break;
                }

                pos++;
                indent = measureText(fontId, text.substring(wordBegin, pos));
              }
              break;
            }

            lastFit = pos;
            indent = wordWidth;
            if (ch != 32) {
              while (text.charAt(pos - 1) == ' ') {
                pos--;
              }

              int trimmed = 0;
              if (pos > wordBegin) {
                trimmed = measureText(fontId, text.substring(wordBegin, pos));
              }
              indent = trimmed;
              break;
            }
          }
        }

        if (breakHere == 0) {
          baseX = curX;
          curX += indent;
          lineEndX = curX;

          textItems[itemTotal++] = (short)wordBegin;
          textItems[itemTotal++] = (short)(pos - wordBegin);
          textItems[itemTotal++] = (short)baseX;
          textItems[itemTotal++] = (short)lineY;
          textItems[itemTotal++] = (short)indent;
          textItems[itemTotal++] = (short)lineHeight;

          if (hyphen != 0) {
            breakHere = 1;
          }

          if (tagPad < lineHeight) {
            tagPad = lineHeight;
          }
        }
        break;
      }
      }

      if (pos == length) {
        breakHere = 1;
      }

      if (lineFlag != 0 || breakHere != 0) {
        if (maxLineWidth < curX) {
          maxLineWidth = curX;
        }

        if (alignMode != 0) {
          int shift = rightLimit - lineEndX;
          if (alignMode == 2) {
            shift = (shift + 1) / 2;
          }

          while (itemOffset < itemTotal) {
            if (textItems[itemOffset] >= 0) {
              textItems[itemOffset + 2] = (short)(shift + textItems[itemOffset + 2]);
              itemOffset += 6;
            } else {
              itemOffset++;
            }
          }

          while (iconMark < iconTotal) {
            iconItems[iconMark + 1] = (short)(shift + iconItems[iconMark + 1]);
            iconMark += 4;
          }

          if (alignMode == 1) {
            maxLineWidth = rightLimit;
            curX = lineStartX;
            rightLimit = lineStartX + shift;
          } else if (nextAlign == 1) {
            curX = lineEndX;
          } else {
            curX = lineStartX;
            rightLimit -= lineEndX;
          }
        } else {
          itemOffset = itemTotal;
          iconMark = iconTotal;
        }

        lineStartX = curX;
        lineFlag = 0;
        alignMode = nextAlign;
      }

      if (breakHere != 0) {
        // centre every item vertically within the finished line
        while (textStart < itemTotal) {
          if (textItems[textStart] >= 0) {
            textItems[textStart + 3] = (short)((tagPad - textItems[textStart + 5]) / 2 + 
                textItems[textStart + 3]);
            textStart += 6;
          } else {
            textStart++;
          }
        }

        while (iconEnd < iconTotal) {
          iconItems[iconEnd + 2] = (short)((tagPad - iconItems[iconEnd + 3]) / 2 + 
              iconItems[iconEnd + 2]);
          iconEnd += 4;
        }

        lineY += tagPad;
        tagPad = lineHeight;
        if (lineY > lastBreak) {
          curX = newlineMark;
          rightLimit = width;
          indentLeft = 0;
          rightEdge = width;
        } else {
          curX = newlineMark > indentLeft ? newlineMark : indentLeft;
          rightLimit = rightEdge;
        }

        lineStartX = curX;
        lineEndX = curX;
        lineOffsets[lineCount] = (short)lineY;
        lineCount++;
      }
    }

    while (lineY <= lastBreak) {
      lineY += lineHeight;
      lineOffsets[lineCount] = (short)lineY;
      lineCount++;
    }

    contentHeight = lineY;
    textItemCount = itemTotal;
    iconItemCount = iconTotal;
    lineOffsetCount = lineCount;

    while (lineCount > 1) {
      lineCount--;
      if (lineOffsets[lineOffsetCount - 1] - lineOffsets[lineCount - 1] > height) {
        lineCount++;
        break;
      }
    }

    pageCount = lineCount;
    laidOut = true;
    refreshing = false;
  }

  private static void paintContent(int fontId, int baseX, int baseY, int scrollOffset) {
    if (!laidOut) {
      return;
    }

    int color = graphics.getColor();
    int origFont = fontId;
    int index = 0;
    int savedX = clipX;
    int savedY = clipY;
    int savedW = clipWidth;
    int savedH = clipHeight;
    int clipRight = savedX + savedW;
    int clipBottom = savedY + savedH;
    int topY;
    int bottomY = (topY = baseY - 1) + textBoxHeight - (textOriginY - textBoxY << 1) + 2;
    int clipLeft = savedX < 0 ? 0 : savedX;

    int clipTop = topY > savedY ? topY : savedY;
    setClipRect(clipLeft, clipTop, (176 < clipRight ? 176 : clipRight) - clipLeft, (bottomY < clipBottom ? bottomY : clipBottom) - clipTop);

    while (index < textItemCount) {
      if (textItems[index] >= 0) {
        int itemY;
        if ((itemY = textItems[index + 3] - scrollOffset) > -textItems[index + 5] && itemY <= viewHeight) {
          int rowY = itemY + baseY;
          int rowX = baseX + textItems[index + 2];
          short start = textItems[index];
          drawText(fontId, currentText.substring(start, start + textItems[index + 1]), rowX, rowY, 20);
        } else if (itemY >= 0) {
          break;
        }

        index += 6;
        continue;
      }

      // negative entries are font or colour changes
      int code;
      if ((code = -textItems[index] - 1) < 16383) {
        fontId = code == 0 ? origFont : fontForCode(code);
      } else {
        code -= 16383;
        Graphics fg = graphics;
        int fgColor;
        if (code == 0) {
          fgColor = color;
        } else {
          fgColor = code == 6 ? 11184640 : (code == 8 ? 11184640 : (answerCursor == code - 1 || code == 20 ? CLR_RED : 16777215));
        }

        fg.setColor(fgColor);
      }
      index++;
    }

    for (int iconIndex = 0; iconIndex < iconItemCount; iconIndex += 4) {
      int iy;
      if ((iy = iconItems[iconIndex + 2] - scrollOffset) < -iconItems[iconIndex + 3] || iy >= viewHeight) {
        if (iy < 0) {
          continue;
        }

        break;
      }

      int xPos = baseX + iconItems[iconIndex + 1];
      short kindA = iconItems[iconIndex];
      int yPos = iy + baseY;
      if (kindA >= 1 && kindA <= 4) {
        if (answerCursor == kindA - 1) {
          drawFrame(4, xPos, yPos, 20, 0);
        }
      } else if (kindA >= 3000 && kindA < 9000) {
        yPos += 25;
        drawFrame(105, xPos, yPos, 3, 0);

        int iconId;
        if (kindA - 3000 == 10) {
          iconId = 104;
        } else {
          int slot;
          switch (slot = kindA - 3000) {
          case 0:
            iconId = 94;
            break;
          case 1:
            iconId = 95;
            break;
          case 2:
            iconId = 96;
            break;
          case 3:
            iconId = 97;
            break;
          case 4:
            iconId = 98;
            break;
          case 5:
            iconId = 99;
            break;
          case 6:
            iconId = 100;
            break;
          case 7:
            iconId = 101;
            break;
          case 8:
            iconId = 102;
            break;
          case 9:
            iconId = 103;
            break;
          default:
            iconId = 94;
          }
        }

        drawFrame(iconId, xPos, yPos, 3, 0);
      } else if (kindA >= 9000) {
        // ranking row
        int offsetX = 0;
        int playerSlot = kindA - 9000;
        int playerIdx = ranking[playerSlot];
        yPos += 13;

        int frameId;
        drawFrame(frameId = (playerSlot >= countingRank ? 35 : 49) + players[playerIdx].characterId, 0, yPos - 13, 20, 0);

        for (offsetX += 41, setClipRegion(41, yPos, 119, 22);
            offsetX < 160; 
            offsetX += 15) {
          drawFrame(108, offsetX, yPos, 20, 0);
        }

        restoreClip();
        drawFrame(107, 160, yPos, 20, 0);
        yPos += 3;
        int nameWidth = measureText(3, players[playerSlot].label);
        int prefixOffset = 0;
        if (playerSlot > countingRank) {
          prefixOffset = 1;
        }

        drawText(prefixOffset + 3, new StringBuffer().append(players[playerSlot].label).toString(), 160 - nameWidth, yPos, 20);
        setClipRegion(0, 0, 160 - nameWidth, 220);
        if (gameMode == 3) {
          drawText(3, players[playerIdx].name, 41, yPos, 20);
        } else {
          drawText(3, new StringBuffer().append(playerSlot + 1).append(". ").append(players[playerIdx].name).toString(), 41, yPos, 20);
        }

        restoreClip();
      }
    }

    setClipRect(savedX, savedY, savedW, savedH);
    graphics.setColor(color);
  }

  private static void setTextArea(int info, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean storeBounds) {
    layoutText(-1, info, text, width - (padX << 1) - 2, height - (padY << 1), storeBounds, true);
    if ((linesPerPage = (height - (padY << 1)) / fontHeight(info)) < 1) {
      linesPerPage = 1;
    }

    lastPage = 1;
    for (int line = 1; line < lineOffsetCount; line++) {
      if (lineOffsets[line] - lineOffsets[currentLine] >= viewHeight) {
        currentLine = line - 1;
        lastPage++;
      }
    }

    maxLine = pageCount - 1;
    textBoxX = x + padX;
    textBoxY = y + padY;
    textBoxWidth = width - (padX << 1);
    textBoxHeight = height - (padY << 1);
    textOriginX = textBoxX;
    textOriginY = textBoxY;

    int contentH;
    if ((contentH = contentHeight) < textBoxHeight) {
      textOriginY += textBoxHeight - contentH >> 1;
    }

    // bits 4 and 8 align vertically, bits 1 and 2 horizontally
    if (align != 0) {
      if (lastPage == 1) {
        int spare = height - (padY << 1) - contentH;
        if ((align & 4) != 0 && (align & 8) != 0) {
          textBoxY += spare >> 1;
          textBoxHeight -= spare;
        } else if ((align & 4) != 0) {
          textBoxY = textOriginY = textBoxY + textBoxHeight - contentH;
          textBoxHeight = contentH;
        } else if ((align & 8) != 0) {
          textOriginY = textBoxY;
          textBoxHeight = contentH;
        }
      }

      int slack = width - (padX << 1) - maxLineWidth;
      if ((align & 1) != 0 && (align & 2) != 0) {
        textBoxX += slack >> 1;
        textBoxWidth -= slack;
      } else if ((align & 1) != 0) {
        textBoxX += slack >> 1;
        textBoxWidth -= slack >> 1;
      } else if ((align & 2) != 0) {
        textBoxWidth -= slack >> 1;
      }
    }

    textBoxX -= padX;
    textBoxY -= padY;
    textBoxWidth += padX << 1;
    textBoxHeight += padY << 1;
    textFont = info;
    currentLine = 0;
  }

  private static boolean scrollByKey(int key) {
    if (key == 4 && (textScroll & 0x3ff) != 0 && !isScrollAnimating()) {
      startScrollAnimation(250, -(textScroll - (lineOffsets[currentLine] << 10)));
      return true;
    }

    if (key == 2 && ++currentLine > maxLine) {
      currentLine = maxLine;
      return false;
    }

    if (key == 4 && --currentLine < 0) {
      currentLine = 0;
      return false;
    }

    startScrollAnimation(250, (lineOffsets[currentLine] << 10) - textScroll);
    return true;
  }

  private static String showDialog(String title, String msg, int x, int y) {
    keyChars = readResourceBlock(0, 0, 51, null);
    keyCharStarts = readResourceBlock(0, 51, 11, null);
    maxNameLength = 8;
    if (msg == null) {
      message = "";
    } else {
      message = msg;
    }

    tapIndex = 0;
    inTextEntry = true;
    textEntryDone = false;
    lastTapKey = -1;
    lastTapTime = elapsedTime;
    boolean savedInGame = inGame;
    inGame = false;
    resetKeys();
    dirty = true;

    while (true) {
      if (textEntryDone || gameThread == null) {
        keyChars = null;
        keyCharStarts = null;
        inTextEntry = false;
        inGame = savedInGame;
        return message;
      }

      while (hidden) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {
        }
        if (gameThread == null) {
          break;
        }
      }

      tickTimer();
      dispatchKeys();
      if (gameThread == null) {
        break;
      }

      instance.requestRedraw();
      do {
        keyArrived = false;
        try {
          Thread.yield();
        } catch (Exception e) {
        }
      } while (!paintDone || keyArrived);

      dirty = false;
    }

    keyChars = null;
    keyCharStarts = null;
    inTextEntry = false;
    inGame = savedInGame;
    return message;
  }

	private static int findCharIndex(int font, char ch) {
	    for (int k = 0; k < indexTable[46 + ((font + 1) - 3)] - indexTable[46 + (font - 3)]; ++k) {
	        if (indexTable[52 + (indexTable[46 + (font - 3)] + k)] == ch) {
	            return k;
	        }
	    }
	    return 0;
	}

	private static int nextRandom() {
		if (random == null) {
			random = new Random();
		}
		return random.nextInt() & 0x7fffffff;
	}

	private static void shuffle(int[] values) {
		int length = values.length;

		for (int i = 0; i < length; i++) {
			int j = i + (nextRandom() % (length - i));

			int tmp = values[i];
			values[i] = values[j];
			values[j] = tmp;
		}
	}

	private static int fontForCode(int level) {
		if (level == 6)
			return 4;
		if (level == 7)
			return 6;
		if (level == 8)
			return 3;
		if (level == 9)
			return 7;
		return (answerCursor == level - 1 || level == 20) ? 4 : 3;
	}

	private static void prepareRound() {
		stateStartTime = elapsedTime;
		roundText = replacePlaceholder(stringTable[115], (roundNumber + 1) + "", 1);

		for (int i = 0; i < playerCount; i++) {
			players[i].label = players[i].score + "";
		}

		if (activePlayer == 0 && (roundNumber % 5 == 0)) {
			nextBackground();
		}
		computeLayout();
	}

	private static void computeLayout() {
		layoutNarrow = false;
		layoutWide = false;
		layoutCompact = false;

	    if (playerCount <= 1) {
	        return;
	    }

	    int longest = 0;
	    for (int i = 0; i < playerCount; i++) {
	        longest = longest >= measureText(3, players[i].name) ? longest : measureText(3, players[i].name);
	    }

	    if (84 + longest * 2 > 176) {
	        layoutNarrow = true;
	        if (longest > 88) {
	            layoutCompact = true;
	        }
	    }
	}

	private static void drawPlayerRow(int index, int x, int y, int kind) {
	    SaveSlot slot = players[index];
	    if (layoutNarrow && (kind == 36 || kind == 40)) {
	        y -= 30;
	    }
	    int remaining = (stateStartTime + 1500) - elapsedTime;
	    if (gameMode == 3 || remaining < 0 || (remaining / 300) % 2 == 1 || index != activePlayer) {
	        drawPortrait(slot.characterId, x, y, index == activePlayer);
	    }

	    int offset = 0;
	    if (activePlayer == index) {
	        offset = 1;
	    }
	    int frame = offset + 3;

	    if (layoutCompact) {
	        if (kind == 24 || kind == 40) {
	            setClipRect(0, 0, 88, 220);
	        } else {
	            setClipRect(88, 0, 88, 220);
	        }
	    }

	    if (layoutNarrow) {
	        switch (kind) {
	            case 20: kind = 24; x -= 4; break;
	            case 24: kind = 20; x += 4; break;
	            case 36: kind = 24; x -= 4; break;
	            case 40: kind = 20; x += 4; break;
	        }

	        if (kind == 24 || kind == 40) {
	            x += 42;
	            if (layoutCompact && measureText(3, slot.name) + 4 > 88) {
	                x = 88;
	                if (kind == 24) kind = 20;
	                if (kind == 40) kind = 36;
	            }
	        }
	        y += 46;
	    } else {
	        if (kind == 24 || kind == 20) {
	            y += 8;
	        } else {
	            y -= 8;
	        }

	        switch (kind) {
	            case 20: kind = 24; x -= 2; break;
	            case 24: kind = 20; x += 44; break;
	            case 36: kind = 40; x -= 2; y += 31; break;
	            case 40: kind = 36; x += 44; y += 31; break;
	        }
	    }

	    drawText(frame, slot.name, x, y, kind);
	    y += 15;
	    drawText(frame, slot.label, x, y, kind);
	    setClipRect(0, 0, 176, 220);
	}

	private static void showPictureIntro() {
		setTextArea(3, stringTable[113], 16, 
				(gameMode == 3 ? 57 : 51) + 4, 
				144, 
				135 - fontHeight(7) - 2 - 8, 
				10, 0, 0, true);
		setTextKeyMode(-1, true);
	}

	private static void showQuestion() {
		setTextArea(3, questionText, 16, 
				(gameMode == 3 ? 57 : 51) + 4, 
				144, 
				135 - fontHeight(7) - 2 - 8, 
				10, 0, 0, true);
		setTextKeyMode(-1, true);
	}

	private static void updateQuestion() {
		if (showingPicture) {
			if (accumulatedTime - stateStartTime>=8000) {
				showingPicture=false;
				showQuestion();
				playSoundSlot(14, 128, 1);
			}
		} else {
			tickAnswerTime();
			if (isTimeUp()) 
				nextGameState = 7;
		}		
	}

	private static void drawCurrentPlayer() {
		SaveSlot slot = players[activePlayer];
		int shift = 0; 
		if (88-measureText(6, slot.name)<0)
			shift = 88-measureText(6, slot.name);

		drawPortrait(slot.characterId, shift+46, 0, true);
		
		drawText(6, slot.name, shift+88, 2, 20);
		drawText(7, slot.label, shift+88, 19, 20);
		
		if (gameMode == 3) { 
			int count = slot.lives; 
			int rowX = shift+88; 

			// one icon per remaining life
			for (int j = count; --j >= 0; ) {
				drawFrame(0, rowX, 40, 20, 0);
				rowX += 20;
			}

			int step;
			if ((step = (elapsedTime - lifeLostTime) / 200) < 0) {
				drawFrame(0, rowX, 40, 20, 0);
				return;
			}
			if (step < 5) {
				drawFrame(1192 + step, rowX, 40, 20, 0);
			}
			return;
		}		
	}

	private static void drawProgress() {
		drawProgressBar(timeLeft, answerBonus());
	}

	private static void drawProgressBar(int time,int bonus) {
		drawFrame(1191, 30, 196, 20, 0);
		setClipRect(33, 0,110,220);
		for(int x=0; x<110; x+=15) {
			drawFrame(1190, x+33, 196, 20, 0);
		}
		setClipRect(0,0,176,220);
		drawFrame(1191, 143, 196, 20, 4);
		if (time>0) {
			int barWidth = (time * 107) / 25000;
			drawFrame(1189, 34, 198, 24, 4);
			setClipRect(34,0,barWidth,220);
			for(int x=0; x<barWidth; x+=3) {
				drawFrame(1188, x+34, 198, 20, 0);
			}
			setClipRect(0,0,176,220);
			drawFrame(1189, barWidth+34, 198, 20, 0);
		}
		if (bonus > 0) {
			drawText(7, bonus + "", 88, 198, 33);
		}
	}

	private static void drawPanel(int x, int y, int width, int height) {
		saveClip();
		setClipRect(x, y, width, height);
		for (int row = 0; row < height; row += 24) {
			for (int col = 0; col < width; col += 24) {
				drawFrame(66, x + col, y + row, 20, 0);
			}
		}
		restoreClip();

		x += 2;
		width -= 4;
		y += 2;
		height -= 4;

		drawFrame(67, x, y, 40, 0);
		drawFrame(67, x + width, y, 36, 4);
		drawFrame(67, x, y + height, 24, 5);
		drawFrame(67, x + width, y + height, 20, 2);

		saveClip();
		setClipRect(x, y - 4, width, height + 8);
		for (int row = x; row < x + width; row += 23) {
			drawFrame(68, row, y, 36, 0);
			drawFrame(68, row, y + height, 20, 2);
		}
		setClipRect(x - 23, y, width + 46, height);
		for (int row = y; row < y + height; row += 23) {
			drawFrame(68, x, row, 24, 1);
			drawFrame(68, x + width, row, 20, 3);
		}
		restoreClip();
	}

	private static void startAnswers() {
		showAnswers();
		answerCursor = 0;
		hiddenAnswerLines = 0;
		answersStale = false;
		computeAnswerScroll();
	}

	private static void showAnswers() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append('\u0014');
		for (int i = 1; i <= 4; i++) {
			buffer.append('\u0018');
			buffer.append('\u0019');
			buffer.append(i);
			buffer.append(':');
			buffer.append('\u0013');
			buffer.append(i);
			buffer.append(':');
			buffer.append(i);
			buffer.append('.');
			buffer.append(' ');
			buffer.append('\u001a');
			buffer.append(answerTexts[i - 1]);
			buffer.append('\u0018');
			buffer.append('\n');
		}
		answerAreaHeight=135 - fontHeight(7) - 2 - 8;
		setTextArea(3, buffer.toString(), 
				7, 
				(gameMode == 3 ? 57 : 51) + 4, 
				162, 
				answerAreaHeight, 
				10, 0, 0, true);
		setTextKeyMode(2, true);
	}

	private static void updateAnswers() {
		if (answersStale) {
			showAnswers();
			scrollToAnswer();
			answersStale = false;
		} else {
			tickAnswerTime();
			if (isTimeUp()) {
				takeTurn(-1);
			}
		}
	}

	private static void handleAnswerKey(int key) {
		if (!matchesKey(key, 131076) && !matchesKey(key, 131078)) { 
			if (matchesKey(key, 131072)) {
				if (--answerCursor < 0) {
					answerCursor = 0;
				} else {
					playSoundSlot(15, 128, 1);
				}
			}

			if (matchesKey(key, 131074)) {
				if (hiddenAnswerLines > 0) {
					int j = answerAreaHeight / 15 <= hiddenAnswerLines ? answerAreaHeight / 15 : hiddenAnswerLines;
					for (int i = 0; i < j; i++) {
						scrollByKey(2);
					}
					hiddenAnswerLines -= j;
					return;
				}
				if (++answerCursor >= 4) {
					answerCursor = 3;
					return;
				}
				playSoundSlot(15, 128, 1);
			}

			scrollToAnswer();

			if (matchesKey(key, 196616)) {
				takeTurn(answerCursor);
			}
			return;
		}

		nextGameState = 6;
		playSoundSlot(16, 128, 1);
		showingPicture = true;
	}

	private static void computeAnswerScroll() {
		if (highlightRanges[answerCursor * 3 + 2] > answerAreaHeight) {
			hiddenAnswerLines = (highlightRanges[answerCursor * 3 + 2] - answerAreaHeight) / 15 + 1;
		}
		else {
			hiddenAnswerLines = 0;
		}
	}

	private static void scrollToAnswer() {
		for (int line = contentHeight; line >= 0; line -= 15) {
			scrollByKey(4);
		}
		for (int i = 0; i < answerCursor; i++) {
			for (int j = highlightRanges[i * 3 + 2] / 15; j > 0; j--) {
				scrollByKey(2);
			}
		}
		computeAnswerScroll();
	}

	private static void takeTurn(int choice) {
		if (!turnAnswered) {
			turnAnswered = true;
			int earned = 0;
			answeredRight = choice == rightAnswer;
			if (isTimeUp()) {
				answeredRight=false;
			}
			if (++answerCount >= 50) {
				unlockTrophy(6);
			}
			if (answeredRight) {
				byte value; 
				if (gameMode == 3 && (value=settings[3])<100) { 
					byte next=++value; 
					settings[3]=next; 
					if (next==10) unlockTrophy(7); 
					if (next==30) unlockTrophy(8); 
					if (next==50) unlockTrophy(9); 
				}	
				players[activePlayer].plays++;
				players[activePlayer].streak++;
				if (timeLeft < 2000) {
					unlockTrophy(3);
				}
				if (players[activePlayer].streak == 3) {
					unlockTrophy(0);
				}
				earned = answerBonus();
				players[activePlayer].score += earned;
				if (earned >= 3000) {
					unlockTrophy(1);
				}
				playSoundSlot(11, 128, 1);
				if (gameMode != 3 && players[activePlayer].score >= 30000) {
					unlockTrophy(4);
				}
			}
			else {
				players[activePlayer].streak=0; 
				if (gameMode == 3) {
					players[activePlayer].lives--;
					lifeLostTime = elapsedTime + 500; 
					playSoundSlot(7, 128, 1);
				}
				else if (choice == -1) {
					playSoundSlot(13, 128, 1);
				} 
				else {
					playSoundSlot(12, 128, 1);
				}
			}
		}
		nextGameState = 8;
	}

	private static void updateHighScores() {
		gameOverShown = gameMode == 3;

		if (gameMode == 3) {
			playSoundSlot(8, 128, 1);
		}
		else if (roundNumber >= roundCount) {
			playSoundSlot(8, 128, 1);
		}

		pendingRetry = false;
		stateStartTime = elapsedTime;
		countingRank = playerCount - 1;

		int[] scores = new int[playerCount];
		ranking = new int[playerCount];

		for (int i = 0; i < playerCount; i++) {
			ranking[i] = i;
			scores[i] = players[i].score;
		}
		for (int i = 0; i < playerCount; i++) {
			for (int j = 0; j < playerCount - 1; j++) {
				if (scores[j] < scores[j + 1]) {
					int tmp = scores[j];
					scores[j] = scores[j + 1];
					scores[j + 1] = tmp;

					int tmpIndex = ranking[j];
					ranking[j] = ranking[j + 1];
					ranking[j + 1] = tmpIndex;
				}
			}
		}
		if (roundNumber >= roundCount) {
			deleteRecord("savegame");
			settings[5] = 0;
			settings[6] = 0;
			saveOptions();
			for (int i = 0; i < playerCount; i++) {
				int level = gameMode;
				String text = players[i].name;
				int value = players[i].score;
				if (loadedScoreTable != level || highScores == null) {
					loadHighScores(level);
				}
				int rank = -1;
				for (int r = 0; r < 10; r++) {
					if (value > highScores[r]) {
						for (int s2 = 8; s2 >= r; s2--) {
							for (int c2=0; c2<5; c2++) {
								highScores[10 * c2 + s2 + 1] = highScores[10 * c2 + s2];
							}
							for (int c2=0; c2<2; c2++) {							
								highNames[10 * c2 + s2 + 1] = highNames[10 * c2 + s2];
							}
						}
						highScores[r] = value;
						highScores[r + 10] = r;
						highScores[r + 20] = 0;
						highScores[r + 30] = (int)(System.currentTimeMillis() / 1000L);
						highScores[r + 40] = 0;
						highNames[r] = text;
						highNames[r + 10] = "";
						rank = r;
						break;
					}
				}
				if (rank >= 0) {
					int place = 1;
					int lastValue = -1;
					for (int r = 0; r < 10; r++) {
						if (highScores[r] == lastValue && highScores[r + 40] != 0) {
							highScores[r + 10] = place;
						} else {
							highScores[r + 10] = r + 1;
							place = r + 1;
							lastValue = highScores[r];
						}
					}
					saveHighScores();
				}
			}
		}

		if (!pendingRetry) {
			showRanking();
		}
		roundsPlayedText=replacePlaceholder(stringTable[111], roundNumber+"", 1); 	

	}

	private static void showRanking() {
		StringBuffer buffer=new StringBuffer();
		for(int i=0; i<playerCount; ++i) {
			buffer.append('\u0019');
			buffer.append(9000+i);
			buffer.append(":\n");
		}
		setTextArea(3, buffer.toString(), 22, 35, 132, 163, 10, 0, 8, true);
		setTextKeyMode(-1, true);
	}

	private static void animateScores() {
		for (int i = 0; i < playerCount; i++) {
			int order = ranking[i];
			players[i].label=players[order].startScore+"";

			if (i > countingRank) {
				players[i].label=players[order].score+"";
			}
			else if (i == countingRank) {
				int step;
				if ((step = elapsedTime - stateStartTime) > 750) {
					step = 750;
					countingRank--;
					stateStartTime = elapsedTime;
				}
				players[i].label=(players[order].startScore + ( (players[order].score - players[order].startScore) * step) / 750)+"";
			}
		}
	}

	private static void showAnswerResult() {
		trophyShown=false;
		answerTimeLeft = timeLeft;
		rightAnswerShown=false;
		timeRanOut = timeLeft <= 0;
		countSoundPlayed=false;		
		countdown=answerBonus();

	}

	private static void showHighScores() {
		loadHighScores(gameMode);
		StringBuffer buffer=new StringBuffer(); 
		for(int i=0; i<10; ++i) { 
			String nameText = highScores[i+10]+"";
			String labelText = highNames[i];
			String scoreText = highScores[i]+"";
			String[] parts ={nameText, labelText, scoreText};
			buffer.append(replacePlaceholders(stringTable[99], parts)); 
		}
		setTextArea(3, buffer.toString(), 22, 58, 132, 134, 10, 0, 12,true); 
		setTextKeyMode(-1, true);
	}

	private static void changeScoreTable(boolean up) {
		playSoundSlot(2, 128, 1);
		if (up) {
			gameMode++;
		}
		else {
			gameMode--;
		}
		if (gameMode >= 4) {
			gameMode = 0;
		}
		if (gameMode < 0) {
			gameMode = 3;
		}
		showHighScores();
	}

	private static void	showSettingsMenu() {
		int menuY = contentTop();

		resetItems(); 
		setViewport(0, contentTop(), 176, 220 - contentTop() - 22); 
		followFocus = true; 
		itemInputEnabled = true; 
		setFlatMode(true); 

		addItem(1000, stringTable[88], 5, 20,  14, menuY, 146, 19); 
		setItemVisible(1000, true); 

		menuY += 35;
		for(int index = 0; index<playerCount; ++index) { 
			int id = 1001 + index; 
			String text = playerNames[index]; 
			int rowY = menuY; 
			addItem(id, text, 5, 20, 88, rowY, 146, 35); 
			setItemVisible(id, true); 
			if ( index == activePlayer) { 
				selectById(1001+index); 
			} 

			// two arrow items per row, ids from 2000 upward
			int base; 
			addArrowItem(base=2000+(index<<1)); 
			addArrowItem(base+1); 
			placeItem(base, 43, menuY+4-12, 27, 36); 
			placeItem(base+1, 3, menuY+4-12, 27, 36); 
			menuY += 35;
		}

		nameClipLeft=66;

		if ( activePlayer < 0) {
			selectById(1000);
		} else {
			selectById(1001+activePlayer);
		}
		activePlayer=-1;
		maxScrollY=0;
	}

    private static void changeCharacter(boolean next, int player) {
        if (next) characterIds[player]++;
        else characterIds[player]--;
        if (characterIds[player] < 0) characterIds[player] = 13;
        if (characterIds[player] >= 14) characterIds[player] = 0;

        // only players still using a default name follow the chosen character
        if ((settings[4] & 1 << player) == 0) {
            playerNames[player] = stringTable[62 + characterIds[player]];
            setItemLabel(player + 1001, playerNames[player]);
        }
        playSoundSlot(2, 128, 1);
    }

    private static void loadNames() {
        playerNames = new String[4];
        characterIds = new int[4];

        byte[] b;
        if ((b = readRecord("names")) == null) {
            clearNames();
            return;
        }

        try {
            byteIn = new ByteArrayInputStream(b);
            dataIn = new DataInputStream(byteIn);
            int i = 0;
            do {
                if (i >= 4)
                    break;
                characterIds[i] = dataIn.readInt();
                playerNames[i] = dataIn.readUTF();
                i++;
            } while (true);
            byteIn = null;
            dataIn = null;
        } catch (Exception e) {
        }
    }

    private static void clearNames() {
        for (int i = 0; i < 4; i++) {
            characterIds[i] = i;
            playerNames[i] = stringTable[i + 62];
        }
    }

    private static void saveNames() {
        byte byte0 = settings[4];
        int i = 0;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int j = 0; j < 4; j++) {
                dataOut.writeInt(characterIds[j]);
                dataOut.writeUTF(playerNames[j]);
                i |= playerNames[j].equals(stringTable[62 + characterIds[j]]) ? 0 : 1 << j;
            }
            byte[] b = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("names", b);
        } catch (Exception _ex) {
        }
        if (i != byte0) {
            settings[4] = (byte) i;
            saveOptions();
        }
    }

    private static int getTrophyTitleStringId(int trophy) {
        switch (trophy) {
            case 0:
                return 29;

            case 1:
                return 30;

            case 2:
                return 31;

            case 3:
                return 32;

            case 4:
                return 33;

            case 5:
                return 34;

            case 6:
                return 35;

            case 7:
                return 36;

            case 8:
                return 37;

            case 9:
                return 38;
        }
        return 0;
    }

    private static int getTrophyTextStringId(int trophy) {
        switch (trophy) {
            case 0:
                return 49;

            case 1:
                return 50;

            case 2:
                return 51;

            case 3:
                return 52;

            case 4:
                return 53;

            case 5:
                return 54;

            case 6:
                return 55;

            case 7:
                return 56;

            case 8:
                return 57;

            case 9:
                return 58;
        }
        return 0;
    }

    private static void saveGame() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // header: mode, player count, current player, round count and round number packed into one int
            int header = gameMode;
            header |= playerCount << 2;
            header |= activePlayer << 5;
            if (gameMode != 3)
                header |= roundCount << 8;
            header |= roundNumber << 13;
            dataOut.writeInt(header);
            for (int j = 0; j < playerCount; j++) {
                dataOut.writeInt(players[j].position);
                dataOut.writeInt(players[j].score);
                if (gameMode == 3)
                    dataOut.writeInt(players[j].lives);
                dataOut.writeInt(players[j].correct);
                dataOut.writeInt(players[j].answered);
            }

            dataOut.writeInt(deckSeedAtShuffle);
            dataOut.writeInt(deckPos);
            byte[] b = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("savegame", b);
            settings[5] = 1;
            settings[6] = 1;
            saveOptions();
        } catch (Exception e) {
        }
    }

    private static void loadTrophies() {
        byte[] b;
        if ((b = readRecord("trophies")) == null) {
            return;
        }

        try {
            byteIn = new ByteArrayInputStream(b);
            dataIn = new DataInputStream(byteIn);
            int i = 0;
            do {
                if (i >= 10)
                    break;
                trophyEarned[i] = dataIn.readBoolean();
                i++;
            } while (true);
            byteIn = null;
            dataIn = null;
        } catch (Exception _ex) {
        }
    }

    // Bonus points shrink from 3000 to 1000 while the countdown runs down.
    private static int answerBonus() {
        if (timeLeft < 0) return 0;
        if (timeLeft + 2000 > 25000) return 3000;
        else return timeLeft * 2000 / 23000 + 1000;
    }

    private static boolean isTimeUp() {
        return timeLeft < 0;
    }

    private static void nextQuestion() {
        pickQuestion();
        int[] order = new int[4];
        for (int i = 0; i < 4; i++)
            order[i] = i;

        shuffle(order);
        questionText = getQuestionText();
        // the first answer of a question is the right one
        rightAnswer = order[0];
        for (int j = 0; j < 4; j++) {
            answerTexts[order[j]] = stringTable[120 + questionCode * 5 + 1 + j];
        }

        layoutAnswers();
        answerCursor = 0;
    }

    // The answers are laid out as a text area when state 7 shows them (showAnswers).
    private static void layoutAnswers() {
    }

    private static void startAnswerTime() {
        turnAnswered = false;
        timeLeft = 25000;
    }

    private static void tickAnswerTime() {
        timeLeft -= timeStep;
    }

    private static void unlockTrophy(int trophy) {
        if (gameMode != 3 && trophy != 4)
            return;
        if (trophy < 0)
            return;
        if (trophy >= 10)
            return;
        if (trophyEarned[trophy])
            return;
        trophyEarned[trophy] = trophyPending[trophy] = true;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int j = 0; j < 10; j++)
                dataOut.writeBoolean(trophyEarned[j]);

            byte[] b = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("trophies", b);
        } catch (Exception _ex) {
        }
    }

    private static int getNewTrophy() {
        for (int i = 0; i < 10; i++)
            if (trophyPending[i]) {
                trophyPending[i] = false;
                return i;
            }

        return -1;
    }

    private static void runMenuCommand(int command) {
        switch (command) {
            case 1:
                if (settings[5] != 0) {
                    pushScreen(7);
                } else {
                    pushScreen(8);
                }
                break;

            case 17:
                pushScreen(8);
                break;

            case 11:
                settings[6] = 0;
                saveOptions();
                startRequested = true;
                gameOver = true;
                playTrack(MENU_MUSIC);
                playSoundSlot(10, 128, 1);
                break;

            case 16:
                byte[] b;
                if ((b = readRecord("savegame")) != null) {
                    try {
                        byteIn = new ByteArrayInputStream(b);
                        dataIn = new DataInputStream(byteIn);
                        int header;
                        gameMode = (header = dataIn.readInt()) & 3;
                        playerCount = header >> 2 & 7;
                        activePlayer = header >> 5 & 7;
                        roundCount = header >> 8 & 31;
                        roundNumber = header >> 13 & 65535;
                        if (gameMode == 3)
                            roundCount = -1;
                        for (int j = 0; j < playerCount; j++) {
                            players[j].position = dataIn.readInt();
                            players[j].score = dataIn.readInt();
                            if (gameMode == 3)
                                players[j].lives = dataIn.readInt();
                            players[j].correct = dataIn.readInt();
                            players[j].answered = dataIn.readInt();
                            players[j].name = playerNames[j];
                            players[j].label = (new StringBuffer())
                                    .append(players[j].score).toString();
                            players[j].characterId = characterIds[j];
                        }

                        deckSeed = dataIn.readInt();
                        deckPos = dataIn.readInt();

                        byteIn = null;
                        dataIn = null;
                    } catch (Exception _ex) {
                    }
                }
                resumingGame = startRequested = true;
                break;

            case 27:
                activePlayer = -1;
                playerCount = 4;
                pushScreen(14);
                break;

            case 26:
                activePlayer = -1;
                playerCount = 3;
                pushScreen(14);
                break;

            case 25:
                activePlayer = -1;
                playerCount = 2;
                pushScreen(14);
                break;

            case 21:
                activePlayer = -1;
                playerCount = 1;
                gameMode = 3;
                pushScreen(14);
                break;

            case 20:
                activePlayer = -1;
                gameMode = 2;
                pushScreen(13);
                break;

            case 19:
                activePlayer = -1;
                gameMode = 1;
                pushScreen(13);
                break;

            case 18:
                activePlayer = -1;
                gameMode = 0;
                pushScreen(13);
                break;

            case 6:
                gameMode = 0;
                showHighScores();
                pushScreen(9);
                setTextKeyMode(-1, true);
                break;

            case 22:
                pushScreen(12);
                break;

            case 23:
                trophyIndex = 0;
                showTrophy(0);
                pushScreen(10);
                setTextKeyMode(-1, true);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the text of the selected trophy; a non-zero step moves the selection.
     */
    private static void showTrophy(int step) {
        if (step != 0)
            playSoundSlot(2, 128, 1);
        if (step > 0)
            trophyIndex++;
        else
            if (step < 0)
                trophyIndex--;
        if (trophyIndex >= 10)
            trophyIndex = 0;
        if (trophyIndex < 0)
            trophyIndex = 9;
        StringBuffer text;
        (text = new StringBuffer()).append('\031');
        if (trophyEarned[trophyIndex]) {
            text.append(3000 + trophyIndex);
            text.append(":\n");
            text.append(stringTable[getTrophyTextStringId(trophyIndex)]);
        } else {
            text.append(3010);
            text.append(":\n");
            int hintId;
            switch (trophyIndex) {
                case 0:
                    hintId = 39;
                    break;
                case 1:
                    hintId = 40;
                    break;
                case 2:
                    hintId = 41;
                    break;
                case 3:
                    hintId = 42;
                    break;
                case 4:
                    hintId = 43;
                    break;
                case 5:
                    hintId = 44;
                    break;
                case 6:
                    hintId = 45;
                    break;
                case 7:
                    hintId = 46;
                    break;
                case 8:
                    hintId = 47;
                    break;
                case 9:
                    hintId = 48;
                    break;
                default:
                    hintId = 0;
                    break;
            }
            text.append(stringTable[hintId]);
        }

        setTextArea(3, text.toString(), 22, 58, 132, 138, 10, 0, 8,
                true);
    }

    private static void paintMenuBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawFrame(93, 88, 110, 3, 0);
        if (screenStack[screenDepth] == 14) {
            setClipRect(0, contentTop(), 176, 220 - contentTop() - 22);
            for (int i = 0; i < playerCount; i++) {
                int avatar = characterIds[i];
                int item = findListItem(i + 1001);
                int y = item != -1 ? getRenderY(item) : -1;
                int frame = 35;
                if (i != activePlayer)
                    frame = 49;
                drawFrame(frame + avatar, 16, y - 13, 20, 0);
                int x = 16 + 41;
                setClipRegion(57, y, 91, 22);
                nameClipRight = 148;
                for (; x < 148; x += 15) {
                    drawFrame(108, x, y, 20, 0);
                }
                restoreClip();
                drawFrame(107, 148, y, 20, 0);
                maxScrollY = maxScrollY >= y + 35 ? maxScrollY : y + 35;
            }
            setClipRect(0, 0, 176, 220);
            if (nameDialogShown)
                drawSoftKeys(4, 102);
            else
                drawSoftKeys(4, 5);
            return;
        }
        if (screenStack[screenDepth] == 0) {
            drawFrame(1, 176, 0, 24, 0);
            if (!confirmActive) {
                int x;
                if (screenType == 0 || screenType == 5) {
                    int savedCursor = selectedItem;
                    int maxWidth = 0;
                    for (int k = 0; k < menuItemCount; k++) {
                        selectedItem = k;
                        int entry = menuItemIds[selectedItem] << 2;
                        short option = indexTable[2777 + (entry + 1)];
                        StringBuffer label = new StringBuffer();
                        label.append(stringTable[indexTable[2777 + (entry + 3)]]);
                        int width;
                        if (indexTable[entry + 2777] == 4) {
                            label.append(" : ");
                            label.append(settings[option] != 0 ? stringTable[STR_ON] : stringTable[STR_OFF]);
                            width = measureText(6, label.toString());
                        } else if (indexTable[entry + 2777] == 5) {
                            label.append(" : ");
                            int labelWidth = measureText(6, label.toString()) + (12 << 1) + 2 + 2;
                            int arrowWidth;
                            if (((arrowWidth = fontHeight(6) >> 1) & 1) == 0)
                                arrowWidth++;
                            width = labelWidth + arrowWidth * 2;
                        } else {
                            width = measureText(6, label.toString());
                        }
                        if (width > maxWidth)
                            maxWidth = width;
                    }
                    selectedItem = savedCursor;
                    x = maxWidth;
                } else {
                    x = 0;
                }
                int y;
                if (screenType != 0 && screenType != 5) {
                    y = 0;
                } else {
                    y = fontHeight(6);
                    if (screenType == 5)
                        y = getRowHeight();
                    y *= menuItemCount;
                    if (y > 196 - contentTop())
                        y = 196 - contentTop();
                }
                drawPanel(88 - x / 2 - (12 << 1), contentTop() - 6,
                        x + (12 << 2), y + 12);
                return;
            }
            drawPanel(textBoxX - 6, textBoxY - 6, textBoxWidth + 12,
                    textBoxHeight + 12);
        } else if (screenType == 1) {
            drawPanel(8, contentTop(), 160, 220 - contentTop() - 22);
        }
    }

    private static int contentTop() {
        if (screenStack[screenDepth] == 0) {
            if (confirmActive)
                return 33;
            else
                return 53;
        } else {
            return 28;
        }
    }

    private static int softKeyIcon(int stringId) {
        switch (stringId) {
            case 1:
            case 4:
            case 6:
                return 90;

            case 2:
                return 88;

            case 5:
            case 8:
                return 86;

            case 60:
                return 92;

            default:
                return -1;
        }
    }

    private static void addHiddenItem(int id) {
        addItem(id, "", 5, 20, 0, 0, 0, 0);
        setItemVisible(id, false);
    }

    // A set-up screen arrow: drawn beside the focused portrait, never focused itself.
    private static void addArrowItem(int id) {
        addItem(id, "", 5, 20, 0, 0, 0, 0);
        listItems[findListItem(id)].movable = false;
    }

    private static boolean isNotCurrentPlayer(int player) {
        return player != activePlayer;
    }

    private static void drawArrows(boolean up, boolean down) {
        if (up) {
            int y;
            if (gameStarted && inGame) {
                if (gameState == 8 && trophyShown) {
                    y = (gameMode == 3 ? 57 : 51) - 9;
                } else if (gameState == 6 || gameState == 7 || gameState == 8) {
                    y = ((gameMode == 3 ? 57 : 51) - 9) - 2;
                } else {
                    y = contentTop() - 9;
                }
            } else {
                int screen;
                if ((screen = screenStack[screenDepth]) == 14) {
                    y = (contentTop() - 9) - 2;
                } else if (screen == 10 || screen == 9) {
                    y = 49;
                } else if (screenType == 0 || screenType == 5) {
                    y = contentTop() - 14;
                } else {
                    y = contentTop() - 9;
                }
            }
            drawFrame(5, 88, y, 17, 0);
        }
        if (down) {
            int position;
            if (gameStarted && inGame) {
                if ((gameState != 8 || !trophyShown) && (gameState == 6 || gameState == 7 || gameState == 8)) {
                    position = (gameMode == 3 ? 57 : 51) + (135 - fontHeight(7));
                } else {
                    position = 196;
                }
            } else if (screenStack[screenDepth] == 14) {
                position = contentTop() + (220 - contentTop() - 22) - 2;
            } else if (screenType == 0 || screenType == 5) {
                position = 200;
            } else {
                position = 196;
            }
            drawFrame(2, 88, position + 2, 17, 0);
        }
    }

    private static void paintListOverlay(int screenId) {
        if (screenId == 10) {
            drawPanel(8, contentTop(), 160, 220 - contentTop() - 22);
            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
            drawHint(stringTable[getTrophyTitleStringId(trophyIndex)], contentTop() + 5, true);
            boolean canUp = currentLine > 0 || textScroll > 0;
            boolean canDown = currentLine < pageCount - 1;
            drawArrows(canUp, canDown);
            drawSoftKeys(-1, 5);
            return;
        }
        if (screenId == 9) {
            drawPanel(8, contentTop(), 160, 220 - contentTop() - 22);
            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
            String s1;
            switch (gameMode) {
                case 0:
                    s1 = stringTable[23];
                    break;
                case 1:
                    s1 = stringTable[24];
                    break;
                case 2:
                    s1 = stringTable[25];
                    break;
                case 3:
                    s1 = stringTable[26];
                    break;
                default:
                    s1 = "";
                    break;
            }
            drawHint(s1, contentTop() + 5, true);
            boolean canUp = currentLine > 0 || textScroll > 0;
            boolean canDown = currentLine < pageCount - 1;
            drawArrows(canUp, canDown);
            drawSoftKeys(-1, 5);
            return;
        }
        if (screenId == 14) {
            boolean canUp = contentMinY + scrollTargetY < viewportY;
            boolean canDown = contentMaxY + scrollTargetY > viewportY + viewportHeight;
            drawArrows(canUp, canDown);
        }
    }

    private static void drawVolumeBar(int x, int y, int height, int value) {
        int barY = y + height / 2 - 6;
        graphics.setColor(0);
        graphics.fillRect(x - 1, barY - 1, 25, 12);
        int steps = value / 8;
        for (int k = 0; k < steps; k++) {
            drawFrame(6, x + k * 3, barY, 20, 0);
        }
    }

    private static void drawScrollArrows(boolean left, boolean right, int item, int y) {
        if (!left && !right) return;
        int h = fontHeight(3);
        int width = measureText(6, (new StringBuffer())
                .append(stringTable[indexTable[2777 + (4 * item + 3)]])
                .append(" : ").toString()) + 24;
        int d = (width >> 1) + 2;
        if (left) {
            drawFrame(3, 88 - d, y + h / 2, 10, 0);
        }
        if (right) {
            drawFrame(4, d + 88, y + h / 2, 6, 0);
        }
    }

    private static int getMaxLabelWidth() {
        int type = screenStack[screenDepth];
        int rowCount = indexTable[2690 + (indexTable[2761 + type] + 2)];

        int maxWidth = 0;

        for (int i = 0; i < rowCount; i++) {
            int labelIdx = indexTable[2690 + (indexTable[2761 + type] + i + 3)];
            int labelType = indexTable[2777 + (2 + (labelIdx << 2))];

            if (labelType == 0 || labelType == 1) {
                int width;
                int imgId = indexTable[2777 + (labelIdx << 2)];

                if (imgId == 5) {
                    width = measureText(3, stringTable[indexTable[2777 + (3 + (labelIdx << 2))]] + " : ");
                    width += 24 + 4 + 18;
                } else {
                    String text = stringTable[indexTable[2777 + (3 + (labelIdx << 2))]];
                    if (imgId == 4) {
                        text += " : ";
                        if (settings[indexTable[2777 + (1 + (labelIdx << 2))]] == 1) {
                            text += stringTable[STR_ON];
                        } else {
                            text += stringTable[STR_OFF];
                        }
                    }

                    width = measureText(3, text);
                }

                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        return maxWidth;
    }


    private static int getRowHeight() {
        int fontHeight = fontHeight(3);
        int height;


        switch (screenStack[screenDepth]) {
            case 7:
            case 12:
            case 13:
                int offsetY = 0;
                if (screenStack[screenDepth] == 7) {
                    offsetY = 1;
                }

                int rows = 3 - offsetY;
                int minHeight = (fontHeight + 3);
                int maxHeight = (fontHeight * 2);
                height = (196 - contentTop()) / rows;

                if (height > maxHeight) {
                    height = maxHeight;
                } else if (height < minHeight) {
                    height = minHeight;
                }
                break;
            case 8:
                height = (fontHeight + 3) + 30 + 4;
                break;
            default:
                height = (fontHeight + 3);
                break;
        }


        return height;
    }

    private static void applyOption(int option) {
        switch (option) {
            case 0:
                if (settings[0] != 0) {
                    if (!gameStarted) {
                        stopAllSounds();
                        playTrack(MENU_MUSIC);
                    } else {
                        currentTrack = -1;
                    }
                }
                break;
        }
    }

    private static void resetGame() {
        resetItems();
        loadStringTable(3);
        loadSheet(2);
        nextBackground();
        gameOver = false;
        nextGameState = -1;
        turnAnswered = false;

        timeLeft = 0;

        resetPlayers:
        if (!resumingGame) {
            switch (gameMode) {
                case 0:
                    roundCount = 5;
                    break;
                case 1:
                    roundCount = 10;
                    break;
                case 2:
                    roundCount = 20;
                    break;
                case 3:
                    roundCount = -1;
                    break;
                default:
                    break resetPlayers;
            }

            for (int i = 0; i < 4; i++) {
                players[i].score = 0;
                players[i].bonus = 0;
                players[i].lives = 3;
                players[i].streak = 0;
                players[i].penalty = 0;
            }

            activePlayer = 0;
            roundNumber = 0;
        }

        nextQuestion();
        gameState = 5;
        prepareRound();
        playTrack(6);
        playSoundSlot(10, 128, 1);
    }

    private static void nextBackground() {
        if (backgroundIndex >= 0) {
            backgroundIndex++;
            backgroundIndex = backgroundIndex % 10;
        } else {
            backgroundIndex = 0;
        }

        switch (backgroundOrder[backgroundIndex]) {
            case 0:
                loadSheet(3);
                break;
            case 2:
                loadSheet(4);
                break;
            case 3:
                loadSheet(5);
                break;
            case 4:
                loadSheet(6);
                break;
            case 5:
                loadSheet(7);
                break;
            case 6:
                loadSheet(8);
                break;
            case 7:
                loadSheet(9);
                break;
            case 8:
                loadSheet(10);
                break;
            case 9:
                loadSheet(11);
                break;
            default:
                break;
        }
    }

    private static void drawPortrait(int offset, int x, int y, boolean isFocused) {
        final int shadowOffset = 3;
        x += shadowOffset;
        y += shadowOffset - 1;

        drawFrame(64, x, y, 20, 0);
        drawFrame(offset + (isFocused ? 7 : 21), x, y, 20, 0);

        x -= shadowOffset;
        y -= shadowOffset - 1;

        drawFrame((isFocused ? 65 : 63), x, y, 20, 0);
    }

    private static void drawCenteredLabel(String text, int resourceIndex, int y) {
        final int buttonWidth = 24;
        int textWidth = measureText(5, text);
        int startX = 88 - ((textWidth + 44) / 2);
        y -= buttonWidth - 3;


        drawFrame(1186, startX, y, 20, 0);
        startX += buttonWidth - 2;

        saveClip();
        setClipRect(startX, 0, textWidth, 220);

        for (int i = 0; i < textWidth; i += buttonWidth) {
            drawFrame(1185, startX + i, y, 20, 0);
        }
        restoreClip();

        drawFrame(1187, startX + textWidth, y, 20, 0);

        drawText(5, text, startX, y + 10, 20);
    }

    private static int getAnimFrameOffset() {
        int frame = (elapsedTime / 100) % 8;
        switch (frame) {
            case 3:
                return 1;
            case 4:
                return 0;
            case 5:
            case 7:
                return -1;
            case 6:
                return -2;
        }
        return frame;
    }

    private static void drawHint(String text, int y, boolean unused) {
        measureText(5, text);

        hintLeftX = 23;
        hintLeftY = y + 2;

        hintRightX = 144;
        hintRightY = y + 2;
        int animFrameOffset = getAnimFrameOffset();
        drawFrame(3, hintLeftX + animFrameOffset, hintLeftY, 20, 0);

        drawFrame(4, hintRightX - animFrameOffset, hintRightY, 20, 0);

        drawText(7, text, 88, y, 17);
    }

    private static void drawTiledBackground(int startX, int startY, int endX, int endY) {
        saveClip();
        setClipRegion(startX, startY, endX, endY);

        final int tileSize = 24;

        for (int y = 0; y < endY; y += tileSize) {
            for (int x = 0; x < endX; x += tileSize) {
                drawFrame(66, startX + x, startY + y, 20, 0);
            }
        }

        restoreClip();
    }

    private static void drawFramedPanel(int x, int y, int width, int height) {
        int baseFrame = 0;

        x -= 8;
        width += 16;
        drawTiledBackground(x, y, width, height);

        x--;
        y--;
        width += 2;
        height += 3;

        saveClip();
        setClipRegion(x + 5, 0, width - 10, 220);
        for (int i = 0; i < width; i += 5) {
            drawFrame(74, x + i, y, 20, 0);
            drawFrame(69, x + i, y + height, 36, 0);
        }

        restoreClip();
        setClipRegion(0, y + 4, 176, height - 8);

        for (int i = 0; i < height; i += 4) {
            drawFrame(72, x, y + i, 20, 0);
            drawFrame(73, x + width, y + i, 24, 0);
        }
        restoreClip();

        drawFrame(75, x, y, 20, 0);
        drawFrame(76, x + width, y, 24, 0);
        drawFrame(70, x, y + height, 36, 0);
        drawFrame(71, x + width, y + height, 40, 0);

        restoreClip();
    }

    private static void drawFramedPanelLight(int x, int y, int width, int height) {
        x -= 8;
        width += 16;
        drawTiledBackground(x, y, width, height);

        x--;
        y--;
        width += 2;
        height += 3;

        saveClip();
        setClipRegion(x + 5, 0, width - 10, 220);
        for (int i = 0; i < width; i += 5) {
            drawFrame(82, x + i, y, 20, 0);
            drawFrame(77, x + i, y + height, 36, 0);
        }

        restoreClip();
        setClipRegion(0, y + 4, 176, height - 8);

        for (int i = 0; i < height; i += 4) {
            drawFrame(80, x, y + i, 20, 0);
            drawFrame(81, x + width, y + i, 24, 0);
        }
        restoreClip();

        drawFrame(83, x, y, 20, 0);
        drawFrame(84, x + width, y, 24, 0);
        drawFrame(78, x, y + height, 36, 0);
        drawFrame(79, x + width, y + height, 40, 0);
    }


    private static int getIconSize(int id) {
        if (id >= 1 && id <= 4) {
            return 786444;
        } else if (id >= 3000 && id < 9000) {
            return 50;
        } else if (id >= 9000) {
            return 35;
        }
        return 0;
    }

    private static void playTrack(int screenId) {
        if (currentTrack >= 0) {
            stopSound(currentTrack);
        }

        currentTrack = screenId;
        trackEndTime = elapsedTime + intTable[currentTrack + 73];

        playSoundSlot(screenId, 128, 1);
    }

    private static void nextTrack() {
        if (currentTrack >= 0) {
            stopSound(currentTrack);
        }

        if (gameStarted) {
            if (inGame || !gameStarted) {

                if (currentTrack == 18) {
                    currentTrack = 5;
                } else {
                    currentTrack = 18;
                }

            }
        } else if (currentTrack == -1) {

            currentTrack = MENU_MUSIC;
            trackEndTime = elapsedTime + 5000;
            return;
        } else {
            currentTrack = MENU_MUSIC;
        }


        if (currentTrack >= 0) {
            trackEndTime = elapsedTime + intTable[currentTrack + 73];
            playSoundSlot(currentTrack, 128, 1);
        }
    }

    private static void saveClip() {
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipWidth = clipWidth;
        savedClipHeight = clipHeight;
    }

    private static void restoreClip() {
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // intersects the given rectangle with the saved clip and applies the result
    private static void setClipRegion(int startX, int startY, int width, int height) {
        int clipLeft = savedClipX >= startX ? savedClipX : startX;
        int clipTop = savedClipY >= startY ? savedClipY : startY;
        int clipEndX;
        int clipEndY;


        if (savedClipX + savedClipWidth <= startX + width) {
            clipEndX = savedClipX + savedClipWidth;
        } else {
            clipEndX = startX + width;
        }

        if (savedClipY + savedClipHeight <= startY + height) {
            clipEndY = savedClipY + savedClipHeight;
        } else {
            clipEndY = startY + height;
        }

        saveClip();
        setClipRect(clipLeft, clipTop, clipEndX - clipLeft, clipEndY - clipTop);
    }

    private static int nextDeckRandom() {
        return deckSeed = (deckSeed >> 1) ^ (-(deckSeed & 1) & 0x20000029 & 0x3FFFFFFF);
    }

    private static void shuffleDeck() {
        // Initialize deck with sequential indices
        for (int i = 0; i < questionDeck.length; i++) {
            questionDeck[i] = i;
        }

        deckSeedAtShuffle = deckSeed;

        // Fisher-Yates shuffle algorithm
        for (int remaining = questionDeck.length; remaining > 0; remaining--) {
            int randomIndex = nextDeckRandom() % remaining;

            if (remaining - 1 != randomIndex) {
                int tempValue = questionDeck[randomIndex];
                questionDeck[randomIndex] = questionDeck[remaining - 1];
                questionDeck[remaining - 1] = tempValue;
            }
        }
    }

    // Initialize shuffle system
    private static void newDeck() {
        shuffleDeck();
        deckPos = questionDeck.length;
        pickQuestion();
    }

    private static void pickQuestion() {
        do {
            resetKeys();

            deckPos--;
            if (deckPos < 0) {
                shuffleDeck();
                deckPos = questionDeck.length - 1;
            }

            questionCode = questionDeck[deckPos];
            int categoryIndex = questionCode / 10;

            // Check if category is already cached
            boolean cached = false;
            for (int i = 0; i < loadedCategories.length; i++) {
                if (loadedCategories[i] == categoryIndex) {
                    cached = true;
                    break;
                }
            }

            if (!cached) {
                // Shift cache entries (FIFO replacement)
                for (int i = 1; i < loadedCategories.length; i++) {
                    loadedCategories[i - 1] = loadedCategories[i];
                }
                loadStringTable(categoryIndex + 4);
                loadedCategories[loadedCategories.length - 1] = categoryIndex;
            }

            int codeOffset = questionCode - 394;
            pictureIndex = (codeOffset >= 0 && codeOffset < pictureIds.length) ?
                    (pictureIds[codeOffset] & 0xFF) : -1;


            if (pictureIndex >= 0) {
                int imageCategory = pictureIndex / 4;

                // Check if image category is cached
                boolean imageCached = false;
                for (int i = 0; i < loadedPictureSheets.length; i++) {
                    if (loadedPictureSheets[i] == imageCategory) {
                        imageCached = true;
                        break;
                    }
                }

                if (!imageCached) {
                    // Shift image cache entries
                    for (int i = 1; i < loadedPictureSheets.length; i++) {
                        loadedPictureSheets[i - 1] = loadedPictureSheets[i];
                    }
                    loadSheet(imageCategory + 12);
                    loadedPictureSheets[loadedPictureSheets.length - 1] = imageCategory;
                }
            }

            resetKeys();
        } while (getQuestionText().length() == 0);
    }

    private static String getQuestionText() {
        return stringTable[120 + (questionCode * 5)];
    }


    public GameScreen() {
        super(false);
    }


    public GameScreen(GameMidlet midlet) {
        super(false);
        app = midlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // A mask of 65536 or more holds a count in its high half and a start index into indexTable in its low half.
    private static boolean matchesKey(int keyCode, int mask) {
        if (mask < 65536) {
            return keyCode == mask;
        }
        for (int i = 0; i < mask >> 16; i++) {
            if (indexTable[(mask & 0xFFFF) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void requestRedraw() {
        paintDone = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    private static void dispatchKeys() {
        for (int i = 0; ; i++) {
            // the end check and the clearing are one step, so a press stored after the last key read is kept
            synchronized (keyLock) {
                if (i >= keyCount) {
                    keyCount = 0;
                    break;
                }
            }
            int keyCode = keyBuffer[i];
            if (keyBufferPressed[i]) {
                keyHeld[keyCode] = true;
                if (inTextEntry) {
                    if (matchesKey(keyCode, 46)) {
                        lastTapKey = -1;
                    } else {
                        int offset = keyCode - 98;
                        int letterIdx = -1;
                        if (offset >= 0 && offset <= 9) {
                            letterIdx = offset;
                        }
                        if (letterIdx != -1) {
                            // pressing the same key again within a second cycles through that key's characters
                            if (lastTapKey == letterIdx && (elapsedTime - lastTapTime) < 1000) {
                                tapIndex++;
                                if (tapIndex == keyCharStarts[letterIdx + 1] - keyCharStarts[letterIdx]) {
                                    tapIndex = 0;
                                }
                                if (message.length() > 0) {
                                    message = message.substring(0, message.length() - 1);
                                }
                                message = new StringBuffer().append(message).append((char) keyChars[keyCharStarts[letterIdx] + tapIndex]).toString();
                            } else if (lastTapKey != letterIdx || (elapsedTime - lastTapTime) >= 1000) {
                                tapIndex = 0;
                                if (message.length() == maxNameLength) {
                                    message = message.substring(0, message.length() - 1);
                                }
                                message = new StringBuffer().append(message).append((char) keyChars[keyCharStarts[letterIdx] + tapIndex]).toString();
                            }
                            lastTapTime = elapsedTime;
                            lastTapKey = letterIdx;
                        } else if (matchesKey(keyCode, 196623)) {
                            textEntryDone = true;
                        } else if (matchesKey(keyCode, 43)) {
                            if (message.length() > 0) {
                                message = message.substring(0, message.length() - 1);
                                tapIndex = 0;
                                cursorBlinkOn = true;
                            }
                            lastTapTime = elapsedTime;
                            lastTapKey = -1;
                        }
                    }
                } else {
                    boolean consumed = false;
                    if (textKeyMode != 0) {
                        if (textKeyMode == 0) {
                            continue;
                        } else if ((textKeyMode & 1) == 1) {
                            if (matchesKey(keyCode, 131083)) {
                                scrollByKey(4);
                                consumed = true;
                            } else if (matchesKey(keyCode, 131085)) {
                                scrollByKey(2);
                                consumed = true;
                            } else {
                                consumed = false;
                            }
                        } else {
                            consumed = false;
                        }
                        if (consumed) {
                            continue;
                        }
                    }
                    keyConsumed = false;
                    if (!editingName) {
                        repeatKey = keyCode;
                        repeatCount = 0;
                        repeatTime = elapsedTime;
                        handleItemKeys(keyCode);
                    }
                    if (!keyConsumed) {
                        if (!inGame) {
                            handleKey(keyCode);
                        } else if (matchesKey(keyCode, 43)) {
                            stopAllSounds();
                            currentTrack = -1;
                            pauseGame();
                        } else {
                            switch (gameState) {
                                case 5:
                                    if (matchesKey(keyCode, 196616)) {
                                        if (gameMode == 3) {
                                            nextGameState = 6;
                                            startAnswerTime();
                                            playSoundSlot(16, 128, 1);
                                        } else {
                                            nextGameState = 10;
                                            playSoundSlot(16, 128, 1);
                                        }
                                    }
                                    break;
                                case 6:
                                    if (showingPicture) {
                                        if (matchesKey(keyCode, 44) || matchesKey(keyCode, 196616) || matchesKey(keyCode, 131076) || matchesKey(keyCode, 131078)) {
                                            if (accumulatedTime - stateStartTime <= 3000) {
                                                stateStartTime = accumulatedTime - 3000;
                                                playSoundSlot(16, 128, 1);
                                            } else {
                                                stateStartTime = accumulatedTime - 8000;
                                                playSoundSlot(16, 128, 1);
                                            }
                                        }
                                    } else if (matchesKey(keyCode, 44) || matchesKey(keyCode, 196616) || matchesKey(keyCode, 131076) || matchesKey(keyCode, 131078)) {
                                        nextGameState = 7;
                                        playSoundSlot(16, 128, 1);
                                    }
                                    break;
                                case 7:
                                    handleAnswerKey(keyCode);
                                    break;
                                case 8:
                                    if (matchesKey(keyCode, 196616)) {
                                        playSoundSlot(16, 128, 1);
                                        trophyIndex = getNewTrophy();
                                        boolean hasChoice = trophyIndex >= 0;
                                        trophyShown = hasChoice;
                                        if (hasChoice) {
                                            StringBuffer buffer = new StringBuffer();
                                            buffer.append('\u0019');
                                            buffer.append(3000 + trophyIndex);
                                            buffer.append(":\n");
                                            buffer.append('\u0013');
                                            buffer.append("6:");
                                            buffer.append(stringTable[getTrophyTitleStringId(trophyIndex)]);
                                            buffer.append("\n");
                                            buffer.append('\u0013');
                                            buffer.append("8:");
                                            buffer.append(stringTable[getTrophyTextStringId(trophyIndex)]);
                                            setTextArea(3, buffer.toString(), 22, gameMode == 3 ? 57 : 51, 132, 220 - (gameMode == 3 ? 57 : 51) - 22, 10, 10, 12, true);
                                            setTextKeyMode(-1, true);
                                        } else {
                                            setTextKeyMode(0, true);
                                        }
                                        if (!trophyShown) {
                                            if (gameMode != 3 && !answeredRight && !rightAnswerShown) {
                                                rightAnswerShown = true;
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(stringTable[112]);
                                                buffer.append(": \n");
                                                buffer.append('\u0013');
                                                buffer.append(20);
                                                buffer.append(':');
                                                buffer.append(answerTexts[rightAnswer]);
                                                setTextArea(3, buffer.toString(), 16, (gameMode == 3 ? 57 : 51) + 4, 144, 135 - fontHeight(7) - 2 - 8, 10, 0, 0, true);
                                                setTextKeyMode(-1, true);
                                            } else {
                                                boolean stayInGame = false;
                                                if (gameMode != 3 || players[0].lives > 0) {
                                                    activePlayer++;
                                                    if (gameMode == 3) {
                                                        if (roundNumber >= 10) {
                                                            unlockTrophy(2);
                                                        }
                                                        if (roundNumber >= 30) {
                                                            unlockTrophy(5);
                                                        }
                                                    }
                                                    if (activePlayer >= playerCount) {
                                                        roundNumber++;
                                                        activePlayer = 0;
                                                        if (gameMode == 3 || roundNumber < roundCount) {
                                                            nextQuestion();
                                                            stayInGame = true;
                                                            saveGame();
                                                        }
                                                    } else {
                                                        stayInGame = true;
                                                        saveGame();
                                                    }
                                                }
                                                if (stayInGame) {
                                                    if (gameMode == 3 || activePlayer != 0 || (roundNumber % 5) != 0 || roundNumber <= 0) {
                                                        nextGameState = 5;
                                                    } else {
                                                        nextGameState = 9;
                                                    }
                                                } else {
                                                    nextGameState = 9;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 9:
                                    if (matchesKey(keyCode, 196616)) {
                                        if (pendingRetry) {
                                            pendingRetry = false;
                                            showRanking();
                                        } else if (gameOverShown) {
                                            playSoundSlot(16, 128, 1);
                                            gameOverShown = false;
                                            stateStartTime = elapsedTime;
                                        } else if (countingRank >= 0) {
                                            countingRank = -1;
                                        } else if (roundNumber < roundCount) {
                                            nextGameState = 5;
                                        } else {
                                            gameOver = true;
                                            if (currentTrack != 8) {
                                                playTrack(MENU_MUSIC);
                                            }
                                            playSoundSlot(10, 128, 1);
                                        }
                                    }
                                    break;
                                case 10:
                                    if (matchesKey(keyCode, 196616)) {
                                        startAnswerTime();
                                        nextGameState = 6;
                                        playSoundSlot(16, 128, 1);
                                    }
                                    break;
                            }
                            if (nextGameState >= 0) {
                                resetKeys();
                            }
                        }
                    }
                }
            } else if (keyHeld[keyCode]) {
                keyHeld[keyCode] = false;
                if (!inTextEntry) {
                    keyConsumed = false;
                }
                if (!editingName && (!itemsLocked && listItemCount > 0)) {
                    focusSoundEnabled = false;
                    if (itemInputEnabled) {
                        boolean hasFocus = focusIndex != -1;
                        if (hasFocus) {
                            if (matchesKey(keyCode, 196616)) {
                                dispatchEvent(focusIndex, 0, 1);
                            } else if (focusIndex != -1 && listItems[focusIndex].kind == 1) {
                                if (matchesKey(keyCode, 131076)) {
                                    dispatchEvent(focusIndex, 1, 1);
                                } else if (matchesKey(keyCode, 131078)) {
                                    dispatchEvent(focusIndex, 2, 1);
                                }
                            }
                        }
                    }
                }
                if ((!keyConsumed || focusIndex == -1) && inGame && nextGameState >= 0) {
                    resetKeys();
                }
            }
        }
    }

    private static boolean isKeyInGroup(int mask) {
        if (mask >= 65536) {
            for (int i = 0; i < mask >> 16; i++) {
                int group = indexTable[(mask & 0xFFFF) + i];
                if (group < KEY_CODE_COUNT) {
                    if (keyHeld[group]) {
                        return true;
                    }
                }
            }
            return false;
        }
        if (mask < KEY_CODE_COUNT) {
            return keyHeld[mask];
        }
        return false;
    }

    public final void paint(Graphics g) {
        lastFontId = -1;
        if (repaintPending) {
            repaintPending = false;

            DirectUtils.getDirectGraphics(g);
            graphics = g;
            itemsDrawn = false;
            if (loadingScreen) {
                if (refreshing) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(stringTable[18]);
                    for (int i = 0; i < 1 + dotCount % 3; i++) {
                        sb.append('.');
                    }
                    String dots = sb.toString();
                    dotCount++;
                    int textW = measureText(0, new StringBuffer().append(stringTable[18]).append("...").toString());
                    int boxW = textW + (textW >> 2);
                    int boxH = boldSmallFont.getHeight();
                    int boxY = 110 - (boxH >> 1) - boxH;
                    graphics.setColor(0);
                    graphics.fillRect(88 - (boxW >> 1) - 1, boxY + 2, boxW, boxH << 1);
                    graphics.setColor(0);
                    graphics.fillRect(88 - (boxW >> 1), boxY, boxW, boxH << 1);
                    graphics.setColor(15396848);
                    graphics.drawRect(88 - (boxW >> 1), boxY, boxW, boxH << 1);
                    drawText(0, dots, 88 - (measureText(0, new StringBuffer().append(stringTable[18]).append("...").toString()) >> 1), 110, 36);
                    refreshing = false;
                } else {
                    setClipRect(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    int count = (elapsedTime >> 10) % 4;
                    if (initDone) {
                        drawFrame(93, 88, 110, 3, 0);
                        drawText(7, stringTable[18], 88, 110, 33);
                        if (count > 0) {
                            drawFrame(0, 68, 110, 17, 0);
                        }
                        if (count > 1) {
                            drawFrame(0, 88, 110, 17, 0);
                        }
                        if (count > 2) {
                            drawFrame(0, 108, 110, 17, 0);
                        }
                    } else {
                        graphics.setColor(CLR_RED);
                        if (count > 0) {
                            graphics.fillRect(68, 110, 10, 10);
                        }
                        if (count > 1) {
                            graphics.fillRect(88, 110, 10, 10);
                        }
                        if (count > 2) {
                            graphics.fillRect(108, 110, 10, 10);
                        }
                    }
                }
            } else if (inTextEntry) {
                editedNameText = new StringBuffer().append(message).append('_').toString();
                paintMenuBackground();
                drawTitle();
            } else if (!inGame) {
                drawScreen();
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                int rating = backgroundOrder[backgroundIndex];
                int ratingFrame = 93;
                switch (rating) {
                    case 0:
                        ratingFrame = 1197;
                        break;
                    case 1:
                        ratingFrame = 93;
                        break;
                    case 2:
                        ratingFrame = 1198;
                        break;
                    case 3:
                        ratingFrame = 1199;
                        break;
                    case 4:
                        ratingFrame = 1200;
                        break;
                    case 5:
                        ratingFrame = 1201;
                        break;
                    case 6:
                        ratingFrame = 1202;
                        break;
                    case 7:
                        ratingFrame = 1203;
                        break;
                    case 8:
                        ratingFrame = 1204;
                        break;
                    case 9:
                        ratingFrame = 1205;
                        break;
                }
                drawFrame(ratingFrame, 88, 110, 3, 0);
                graphics.setColor(16777215);
                switch (gameState) {
                    case 5:
                        switch (playerCount) {
                            case 4:
                                drawPlayerRow(3, 134, 152, 36);
                            case 3:
                                drawPlayerRow(2, 0, 152, 40);
                            case 2:
                                drawPlayerRow(1, 134, 0, 20);
                                drawPlayerRow(0, 0, 0, 24);
                                break;
                            case 1:
                                drawCurrentPlayer();
                                break;
                        }
                        if (gameMode == 3) {
                            drawCenteredLabel(roundText, 88, 110);
                        } else {
                            drawCenteredLabel(stringTable[114], 88, 99);
                        }
                        drawSoftKeys(4, 60);
                        break;

                    case 6:
                        if (showingPicture) {
                            if (accumulatedTime - stateStartTime < 3000) {
                                drawPanel(16, gameMode == 3 ? 57 : 51, 144, 135 - fontHeight(7));
                                paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                            } else {
                                int img = -1;
                                if (pictureIndex >= 0) {
                                    img = 1206 + pictureIndex;
                                }
                                int imgW = getFrameWidth(img);
                                int imgH = getFrameHeight(img);
                                drawPanel(88 - imgW / 2 - 6, 102 - imgH / 2 - 6, imgW + 12, imgH + 12);
                                drawFrame(img, 88 - imgW / 2, 102 - imgH / 2, 20, 0);
                                int remaining = 5000 - 1 - (accumulatedTime - stateStartTime - 3000);
                                drawText(7, new StringBuffer().append(1 + remaining / 1000).toString(), 88, 216, 33);
                            }
                        } else {
                            drawCurrentPlayer();
                            int panelY = gameMode == 3 ? 57 : 51;
                            drawPanel(16, panelY, 144, 135 - fontHeight(7));
                            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                            boolean canUp = currentLine > 0 || textScroll > 0;
                            boolean canDown = currentLine < pageCount - 1;
                            drawArrows(canUp, canDown);
                            drawFrame(4, 168 + getAnimFrameOffset(), (gameMode == 3 ? 57 : 51) + (135 - fontHeight(7)) / 2, 3, 0);
                            drawProgress();
                        }
                        drawSoftKeys(4, 60);
                        break;

                    case 7:
                        drawCurrentPlayer();
                        int panelY = gameMode == 3 ? 57 : 51;
                        drawPanel(16, panelY, 144, 135 - fontHeight(7));
                        paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                        boolean barUp = currentLine > 0 || textScroll > 0;
                        boolean barDown = currentLine < pageCount - 1;
                        drawArrows(barUp, barDown);
                        drawFrame(3, 8 + getAnimFrameOffset(), (gameMode == 3 ? 57 : 51) + (135 - fontHeight(7)) / 2, 3, 0);
                        drawProgress();
                        drawSoftKeys(4, 60);
                        break;

                    case 8:
                        drawCurrentPlayer();
                        if (trophyShown) {
                            drawPanel(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
                            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                            boolean canUp = currentLine > 0 || textScroll > 0;
                            boolean canDown = currentLine < pageCount - 1;
                            drawArrows(canUp, canDown);
                        } else if (rightAnswerShown) {
                            drawPanel(16, gameMode == 3 ? 57 : 51, 144, 135 - fontHeight(7));
                            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                            boolean canUp = currentLine > 0 || textScroll > 0;
                            boolean canDown = currentLine < pageCount - 1;
                            drawArrows(canUp, canDown);
                        } else {
                            if (!timeRanOut) {
                                drawCenteredLabel(answeredRight ? stringTable[109] : stringTable[110], 88, 110);
                            } else {
                                drawCenteredLabel(stringTable[119], 88, 110);
                            }
                            if (elapsedTime > stateStartTime + 500 && answeredRight) {
                                if (!countSoundPlayed) {
                                    playSoundSlot(9, 128, 1);
                                    countSoundPlayed = true;
                                }
                                if (countdown > 0) {
                                    countdown -= 3 * timeStep;
                                } else {
                                    countdown = 0;
                                }
                                players[activePlayer].label = new StringBuffer().append(players[activePlayer].score - countdown).toString();
                            }
                            drawProgressBar(answerTimeLeft, countdown);
                        }
                        drawSoftKeys(4, 60);
                        break;

                    case 9:
                        if (pendingRetry) {
                            drawPanel(16, gameMode == 3 ? 57 : 51, 144, 135 - fontHeight(7));
                            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                            boolean canUp = currentLine > 0 || textScroll > 0;
                            boolean canDown = currentLine < pageCount - 1;
                            drawArrows(canUp, canDown);
                            drawSoftKeys(4, -1);
                            drawSoftKeys(4, 60);
                        } else if (gameOverShown) {
                            drawCenteredLabel(stringTable[116], 88, 110);
                            drawSoftKeys(4, 60);
                        } else {
                            paintContent(textFont, textOriginX, textOriginY, textScroll >> 10);
                            if (roundNumber >= roundCount) {
                                drawText(5, stringTable[108], 88, 4, 17);
                            } else {
                                drawText(5, roundsPlayedText, 88, 4, 17);
                            }
                            boolean canUp = currentLine > 0 || textScroll > 0;
                            boolean canDown = currentLine < pageCount - 1;
                            drawArrows(canUp, canDown);
                            drawSoftKeys(4, 60);
                        }
                        break;

                    case 10:
                        drawCurrentPlayer();
                        drawCenteredLabel(roundText, 88, 110);
                        drawSoftKeys(4, 60);
                        break;
                }
            }
            drawItems();
            paintDone = true;
        }
    }
}
