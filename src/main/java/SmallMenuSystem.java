/*
 * Drives the front-end menus from a packed binary table loaded into menuData. Menu_SetMenu
 * resolves a menu record and Menu_CalcData measures it. Each frame, update() paints it through
 * Menu_Draw and passes the keys to Menu_HandleJoystick, which routes presses to Menu_HandleSelect,
 * Menu_ItemHandler and the per-menu entry and exit hook Menu_Handler. Entries carrying an override
 * id are painted in code by Menu_DrawOverride instead of from the table: coin toss, squad grids,
 * substitution rows, progress chart, stat bars and word-by-word text. Every field is static and
 * shared with Game and WorldCup, and load() must run before any Menu_ call that reads menuData.
 * Options, line-ups, player counters and unlock bit masks persist as one 292-byte record through
 * ReadRMSData and WriteRMSData, while Menu_StartGame and Menu_FromMatch hand control to and back
 * from a match.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SmallMenuSystem 
{
/**
 * Full-screen backdrop drawn at y 20 on erase passes; load() rescales it with ZoomImage when its
 * size differs from the screen.
 */
public static Image menuBgImage;
public static Image menuLogoImage;
public static Image fergieImage;
public static Image fergieSpeachImage;
/**
 * Whole menu table: a little-endian directory of (id, offset) pairs whose groups hold strings (id
 * 0), cycle-string tables (1), menu records (2) and window sets (4); each string is a 2-byte
 * length then its bytes. Menu_SetMenu, Menu_Handler and Menu_ItemHandler write bytes into it while
 * running, so it is live state as well as a resource.
 */
public static byte menuData[];
/**
 * 32-byte scratch for text built by Menu_StrCatNum and Menu_StrCat; always zero-terminated after
 * the last written byte.
 */
public static byte menuTempString[];
public static byte menuTempDigits[];
/**
 * 128-char scratch shared by Menu_DrawString, Menu_StringWidth and menuCalcLineWrap, so a drawn
 * string or a pending wrapped line has to fit in 128 chars.
 */
public static char tempChars[];
/**
 * 100 ints cleared by Menu_SetMenu and used two ways: for item menus, the current cycle index of
 * each item (slots 0 and 1 are also the squad grid columns); for text blocks, the byte length of
 * each wrapped line, with bit 16 marking a line that ends in a newline.
 */
public static int menuWorkData[];
public static int menuCurrent;
/**
 * Offset subtracted from each window's text x; it moves only while menuXScrollMax is above zero.
 */
public static int menuXScroll;
public static int menuXScrollMax;
public static int menuSelect;
/**
 * From bit 0 of the window set flags: true lets up and down selection wrap around, false stops it
 * at the ends.
 */
public static boolean menuWrap;
public static boolean menuStandard;
/**
 * When set, update() calls Menu_StartGame(true) after key handling; Menu_StartGame clears it
 * again.
 */
public static boolean menuStartGame;
/**
 * Coin height above its rest line in pixels; 30 is the floor it clamps and bounces on.
 */
public static int coinToss_Yoff;
/**
 * Coin vertical velocity: added to coinToss_Yoff on each visible frame and then lowered by one.
 */
public static int coinToss_Accel;
/**
 * Set when the coin settles: 1 keeps the chosen home and away order in Menu_StartGame, 0 swaps
 * them.
 */
public static int coinTossWinningTeam = 0;
/**
 * Frames counted from the first landing before the coin may stop, and only on frame 0 or 4.
 */
public static int coinTempTimer = 0;
public static boolean coinTossTiggerEndFrame = false;
public static boolean coinTossEndMode = false;
/**
 * Set before Menu_SetMenu so the new menu keeps its own back target; Menu_SetMenu clears it on
 * exit.
 */
public static boolean menuGoingBack;
public static int menuSelectScroll;
public static int menuSelectScrollDir;
public static int menuEnterGame;
/**
 * Six name buffers, each a length byte, the text and zero padding; drawPlayerName finds the end by
 * scanning for the zero.
 */
public static byte menuPlayerNames[][];
public static byte menuRefInfoNames[][];
public static byte menuShortTeamNames[][];
public static byte menuEndPeriodNames[][];
public static int gdHomeTeam;
public static int gdAwayTeam;
public static int gdSelected;
public static Game gameInst;
public static Font menuFonts[];
public static int menuFontHeights[];
/**
 * Back target of the current menu, read from byte 4 of its record; back items navigate here.
 */
public static int menuPrevious;
/**
 * First item drawn in the item window; Menu_HandleJoystick moves it so the selected item stays
 * inside the window height.
 */
public static int menuItemDraw;
public static int menuItemSelect;
/**
 * Number of leading info lines skipped in the scrolling info window.
 */
public static int menuInfoDraw;
/**
 * Non-zero when a text block or the item list is taller than its window; Menu_Draw then shows the
 * scroll image.
 */
public static int menuNeedYScroll;
/**
 * Destination of a pending navigation; item handlers may replace it after Menu_HandleSelect reads
 * it from the entry.
 */
public static int menuNextMenu;
public static int menuItemNum;
/**
 * Address of the first 4-byte item entry, which follows the 18-byte record header and menuInfoNum
 * info entries.
 */
public static int menuItemOffset;
public static int menuItemWindow;
/**
 * Address of the 18-byte descriptor of the window that lists the items.
 */
public static int menuItemWindowOffset;
public static int menuItemMaxWidth;
/**
 * Y offset of each item from the top of the list, plus a sentinel at index menuItemNum holding the
 * total height.
 */
public static short menuItemPositions[];
public static int menuInfoNum;
/**
 * Address of the first 4-byte info entry, always the menu record address plus 18.
 */
public static int menuInfoOffset;
public static Image menuScrollImage;
public static Image menuImages[];
public static Image menuAnimatedImages[];
/**
 * One 48x48 offscreen image; on a full refresh update() renders the erased menu into it, and
 * Menu_Draw paints it under each animation frame.
 */
public static Image menuAnimatedImagesBackgrounds[];
public static Graphics menuAnimatedImageBackgroundsGraphics[];
/**
 * Six bytes per animation frame: clip width and height, the strip offset that puts the frame
 * inside the clip, and the x and y shift of the draw point.
 */
public static byte menuAnimatedImagesOffsets[][];
/**
 * Per-animation frame counter, cycling through 16 values.
 */
public static byte menuAnimatedFrames[];
/**
 * First wrapped line shown; it moves only in whole pages, starting from 0.
 */
public static int menuTextBlockStart;
public static int menuTextBlockLines;
/**
 * Full redraw request: update() redraws everything while it is above zero and each Menu_Draw call
 * lowers it by one. Animated overrides set it to 2 so it is still positive after the three passes
 * of a frame.
 */
public static int menuRefreshCount;
/**
 * Visible frames left before the coin result moves on; it goes below zero once it has counted
 * down.
 */
public static int menuTimer;
/**
 * Fourteen match counters paired by side, even index for one side and odd for the other; 8 and 9
 * are recomputed as percentages of 10 and 11 when menu 15 opens.
 */
public static int gdMatchStats[];
/**
 * [0] percent of teams beaten, [1] wins in a row, [2] best value of [1], [3] available mega
 * players, [4] available teams; only [1] and [2] are saved.
 */
public static int gdGlobalStats[];
public static int gdSound;
public static int gdShootInArea;
public static int gdFouls;
/**
 * Flag frame drawn for each team index on the progress chart while that team is available.
 */
public static byte teamCountry[] = {
    12, 0, 7, 12, 5, 7, 3, 10, 7, 06, 12, 3, 9, 05, 4, 11, 4, 3, 13, 14, 8, 01
};
public static byte teamQuality[] = {
    -56, -61, -66, -71, -76, -81, -86, -88, -91, -91, 
    -98, -101, -104, -105, -106, -108, -110, -112, -126, 125, 
    125, 125
};
/**
 * Five bytes per player from plrstats.bin; load() keeps byte 0 of each of the 20 players as
 * Game.playersSpecials.
 */
public static byte playerStatsTable[];
/**
 * One bit per team index (22 are counted) marking teams that can be picked; saved with the record.
 */
public static int progTeamAvailableBits = 0;
/**
 * One bit per team index, set by Menu_FromMatch after a win against that team.
 */
public static int progTeamBeatenBits = 0;
/**
 * One bit per player id (20 are counted) marking players shown by name rather than as an unknown
 * placeholder.
 */
public static int megaPlayerAvailableBits = 0;
public static PowerBar subScreen_PHealthBar;
public static GraphicsBar progScreen_SBar_Bck;
public static GraphicsBar progScreen_SBar_Sel;
public static GraphicsBar progScreen_Flg_Sel;
public static GraphicsBar MegaStore_PlayerSelect;
public static GraphicsBar progScreenTick;
public static MultiGraphicsBar subScreen_SP_GreyBBar;
public static MultiGraphicsBar subScreen_SP_YelBBar;
public static MultiGraphicsBar progScreen_SBar_Arrows;
public static MultiGraphicsBar gb_PopUp;
public static MultiGraphicsBar gb_Insert;
public static MultiGraphicsBarNData MegaStore_HomePlayers_Icons;
public static MultiGraphicsBarNData ProgChart_TeamFlags;
public static MultiGraphicsBarNData CoinToss_CoinImg;
/**
 * True inside the squad store, where rows and grids swap between Game.currLineUp and
 * Game.storeLineUp.
 */
public static boolean viewingMegaStore;
public static boolean viewPInfoScreen;
/**
 * True while a substitution waits for its first row; the second pick performs the swap and sets it
 * back to true.
 */
public static boolean SubsChoosePlr1;
/**
 * Set while the progress chart draws the highlighted flag; pressing a team row enters menu 5 only
 * when it is true.
 */
public static boolean selectedTeamAvailable;
/**
 * Step of the squad swap flow: 0 picks a line-up slot, 1 picks a store slot, 2 shows the confirm
 * popup.
 */
public static int viewScreen;
public static int homePlayerSelect;
public static int awayPlayerSelect;
/**
 * Word-reveal progress for override 53: words shown on line currFergieLine, and -1 after a line
 * finishes.
 */
public static int currFergieWord;
public static int currFergieLine;
/**
 * Time of the last reveal step, in milliseconds truncated to int.
 */
public static int fergieMenu_StartTime;
static int frame = 0;
/**
 * Font index of the window Menu_Draw is painting; the overrides read it for their line heights.
 */
static int menuCurrFont;


/**
 * Allocates the fixed-size buffers and fonts, loads saved progress, then ORs in the teams and
 * players that start unlocked. Saved bits survive because setBit can only set bits.
 */
public SmallMenuSystem(Game gameInst)
{
    menuFonts = new Font[3];
    menuFontHeights = new int[3];
    gdMatchStats = new int[14];
    gdGlobalStats = new int[5];
    menuPlayerNames = new byte[6][17];
    menuRefInfoNames = new byte[6][16];
    menuEndPeriodNames = new byte[2][16];
    menuShortTeamNames = new byte[2][6];
    SmallMenuSystem.gameInst = gameInst;
    gdHomeTeam = 22;
    selectedTeamAvailable = false;
    menuFonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    menuFonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    menuFonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    // Caches each font's height, since layout code adds these to y positions many times per frame.
    for(int k = 0; k < 3; k++)
        menuFontHeights[k] = menuFonts[k].getHeight();

    System.gc();
    // Zeroed before ReadRMSData, so they stay 0 when no save exists or reading fails.
    gdGlobalStats[1] = 0;
    gdGlobalStats[2] = 0;
    gdSound = 1;
    ReadRMSData();
    // Runs after ReadRMSData so that teams 19, 20 and 21 are added to the loaded mask instead of
    // replacing it.
    progTeamAvailableBits = setBit(progTeamAvailableBits, 21, 1);
    progTeamAvailableBits = setBit(progTeamAvailableBits, 20, 1);
    progTeamAvailableBits = setBit(progTeamAvailableBits, 19, 1);
    // Players 0 to 10 start available.
    for(int k = 0; k < 11; k++)
        megaPlayerAvailableBits = setBit(megaPlayerAvailableBits, k, 1);
}

// Scales an image to newW x newH by nearest-neighbour sampling.
public static Image ZoomImage(Image srcImage, int newW, int newH)
{
	int srcWidth = srcImage.getWidth();
	int srcHeight = srcImage.getHeight();
	int size = srcWidth * srcHeight;
	int[] data = new int[size];
	srcImage.getRGB(data, 0, srcWidth, 0, 0, srcWidth, srcHeight);
	
	// scanUp maps each destination row to a source row and scanRt each destination column to a
	// source column.
	int[] scanUp = new int[newH];
	int[] scanRt = new int[newW];
	// Walks max(source, target) + 1 steps; s and e are accumulators that advance sLine and eLine
	// at rates srcHeight and newH. For example, srcHeight 2 and newH 4 give newHeight 4 and scanUp
	// = [0, 0, 1, 1].
	int newHeight = srcHeight > newH ? srcHeight : newH; 
	int s = 0;
	int sLine = 0;
	int e = 0;
	int eLine = 0;
	for (int scanIndex = 0; scanIndex <= newHeight; scanIndex++) {
		scanUp[eLine] = sLine;
		s += srcHeight;
		e += newH;
		if (s > newHeight) {
			s -= newHeight;
			sLine++;
		}
		if (e > newHeight) {
			e -= newHeight;
			eLine++;
		}
	}

	s = 0;
	e = 0;
	sLine = 0;
	eLine = 0;
	// Same stepping for columns, filling scanRt.
	int newWidth = srcWidth > newW ? srcWidth : newW;
	for (int h = 0; h <= newWidth; h++) {
		scanRt[eLine] = sLine;
		s += srcWidth;
		e += newW;
		if (s > newWidth) {
			s -= newWidth;
			sLine++;
		}
		if (e > newWidth) {
			e -= newWidth;
			eLine++;
		}
	}
	int[] newData = new int[newW * newH];
	int src = 0;
	// idx is the source row used by the previous destination row; a repeat of that row is copied
	// from the destination row above instead of being resampled.
	for (int i = 0, line = 0, idx = -1; i < newH; i++) {
		int x = 0;
		if (idx == scanUp[i]) {
			System.arraycopy(newData, line - newW, newData, line, newW);
		}
		else {
			for (int j = 0; j < newW; j++) {
				newData[line + x] = data[src + scanRt[j]];
				x++;
			}
			// src moves forward by whole source rows. When scaling up, consecutive distinct scanUp
			// values differ by one, so src lands on the row scanUp names.
			src += srcWidth * (scanUp[i] - idx);
		}
		idx = scanUp[i];
		line += newW;
	}
	// processAlpha is true, so transparent pixels in the source stay transparent.
	return Image.createRGBImage(newData, newW, newH, true);
}

/**
 * Allocates the menu buffers and images, then opens menu 0. An exception at any step ends loading
 * silently, leaving everything after it unassigned.
 */
public static void load()
{
System.gc();
    try
    {
        // Sizes are fixed: 9256 bytes for the menu table and 100 for the player table (20 players
        // x 5 bytes).
        menuData = gameInst.ReadByteArray("/menu.bin", 9256);
        playerStatsTable = gameInst.ReadByteArray("/plrstats.bin", 100);
        for(int i = 0; i < 20; i++)
            Game.playersSpecials[i] = playerStatsTable[i * 5 + 0];
        
        // The bars are created before Menu_SetMenu runs below, because opening a menu can reach
        // Menu_Handler and Menu_StartGame.
        loadAllBarObjects();
        menuItemPositions = new short[100];
        menuWorkData = new int[100];
        menuImages = new Image[2];
        tempChars = new char[128];
        menuTempString = new byte[32];
        menuTempDigits = new byte[16];
        menuBgImage = Image.createImage("/bg.png");
        
        // Rescales the backdrop only when its size differs from the screen, so matching screens
        // skip the cost of ZoomImage.
        if(WorldCup.SCREEN_WIDTH != menuBgImage.getWidth() || WorldCup.SCREEN_HEIGHT != menuBgImage.getHeight()) {
        	menuBgImage = ZoomImage(menuBgImage, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);            
        }
        menuScrollImage = Image.createImage("/mys.png");
        menuImages[0] = Image.createImage("/hd.png");
        fergieImage = Image.createImage("/fge.png");
        fergieSpeachImage = Image.createImage("/spe.png");
 System.gc();
        menuAnimatedImages = new Image[1];
        menuAnimatedImagesBackgrounds = new Image[1];
        menuAnimatedImageBackgroundsGraphics = new Graphics[1];
        menuAnimatedImagesOffsets = new byte[1][];
        menuAnimatedFrames = new byte[1];
        // The loop body runs once, for index 0.
        for(int i = 0; i >= 0; i--)
            menuAnimatedFrames[i] = 0;

        menuAnimatedImages[0] = Image.createImage("/bdgs.png");
        // Blank backdrop that update() fills by drawing the erased menu into it.
        menuAnimatedImagesBackgrounds[0] = Image.createImage(48, 48);
        menuAnimatedImageBackgroundsGraphics[0] = menuAnimatedImagesBackgrounds[0].getGraphics();
        menuAnimatedImagesOffsets[0] = gameInst.ReadByteArray("/bdgs.bin", 96);
        Game.SP_IconBar.colourBackground = 0;
        // Opens menu 0 with itself as the source; this needs menuWorkData and menuItemPositions,
        // allocated above.
        Menu_SetMenu(0, 0);
System.gc();
    }
    catch(Exception e)
    {
     
    }
}
/**
 * Releases everything load() created; menu calls that read these fields need another load() first.
 */
public static void unload()
{
    menuData = null;
    playerStatsTable = null;
    menuBgImage = null;
    menuScrollImage = null;
    menuImages[0] = null;
    menuImages[1] = null;
    menuImages = null;
    menuItemPositions = null;
    menuWorkData = null;
    tempChars = null;
    menuTempString = null;
    menuTempDigits = null;
    fergieImage = null;
    fergieSpeachImage = null;
    unloadAllBarObjects();

    for(int i = 0; i < 1; i++)
    {
        menuAnimatedImages[i] = null;
        menuAnimatedImagesBackgrounds[i] = null;
        menuAnimatedImageBackgroundsGraphics[i] = null;
    }

    menuAnimatedImages = null;
    menuAnimatedImagesBackgrounds = null;
    menuAnimatedImageBackgroundsGraphics = null;
    menuAnimatedImagesOffsets = null;
    menuAnimatedFrames = null;
    System.gc();
}
/**
 * Frees and drops each bar widget; free() is called on every field with no null check, so
 * loadAllBarObjects must have run first.
 */
public static void unloadAllBarObjects()
{
    subScreen_SP_GreyBBar.free();
    subScreen_SP_YelBBar.free();
    subScreen_PHealthBar.free();
    MegaStore_HomePlayers_Icons.free();
    MegaStore_PlayerSelect.free();
    ProgChart_TeamFlags.free();
    progScreen_SBar_Arrows.free();
    progScreen_SBar_Sel.free();
    progScreen_SBar_Bck.free();
    progScreen_Flg_Sel.free();
    progScreenTick.free();
    CoinToss_CoinImg.free();
    gb_Insert.free();
    gb_PopUp.free();
    subScreen_SP_GreyBBar = null;
    subScreen_SP_YelBBar = null;
    subScreen_PHealthBar = null;
    MegaStore_HomePlayers_Icons = null;
    MegaStore_PlayerSelect = null;
    ProgChart_TeamFlags = null;
    progScreen_SBar_Arrows = null;
    progScreen_SBar_Sel = null;
    progScreen_SBar_Bck = null;
    progScreen_Flg_Sel = null;
    progScreenTick = null;
    CoinToss_CoinImg = null;
    gb_Insert = null;
    gb_PopUp = null;
    System.gc();
}
/**
 * Creates every bar widget used by Menu_DrawOverride and drawBackDrop, loading each one's image
 * and, for the three multi-bar-with-data widgets, a data resource.
 */
public static void loadAllBarObjects()
{
    subScreen_PHealthBar = new PowerBar();
    MegaStore_PlayerSelect = new GraphicsBar();
    progScreen_SBar_Sel = new GraphicsBar();
    progScreen_SBar_Bck = new GraphicsBar();
    progScreen_Flg_Sel = new GraphicsBar();
    progScreenTick = new GraphicsBar();
    gb_Insert = new MultiGraphicsBar();
    gb_PopUp = new MultiGraphicsBar();
    progScreen_SBar_Arrows = new MultiGraphicsBar();
    subScreen_SP_GreyBBar = new MultiGraphicsBar();
    subScreen_SP_YelBBar = new MultiGraphicsBar();
    CoinToss_CoinImg = new MultiGraphicsBarNData();
    ProgChart_TeamFlags = new MultiGraphicsBarNData();
    MegaStore_HomePlayers_Icons = new MultiGraphicsBarNData();
    MegaStore_HomePlayers_Icons.init("/squad.png", "/squad.bin", 80, 28, 42, 0, 0, 0, -1);
    MegaStore_HomePlayers_Icons.setUseEdge(true);
 System.gc();
    subScreen_PHealthBar.init(100, 10, 70, 34, 0xffe300, 0xe49215, 0);
    MegaStore_PlayerSelect.init("/mghl.png", 39, 54, 0, 0, -1);
    progScreen_SBar_Arrows.init("/sbr.png", 13, 13, 0, 0, 0, -1);
    progScreen_SBar_Bck.init("/sb.png", 9, 12, 0, 0, -1);
    progScreen_SBar_Sel.init("/sbb.png", 11, 27, 0, 0, -1);
    progScreen_Flg_Sel.init("/fgh.png", 37, 21, 0, 0, -1);
    progScreenTick.init("/tk.png", 19, 14, 0, 0, -1);
    gb_Insert.init("/p_ins.png", 8, 4, 0, 0, 0, -1);
    gb_PopUp.init("/pup.png", 8, 4, 0, 0, 0, -1);
    subScreen_SP_GreyBBar.init("/sg.png", 5, 13, 0, 0, 0, -1);
    subScreen_SP_YelBBar.init("/sy.png", 5, 13, 0, 0, 0, -1);
    ProgChart_TeamFlags.init("/tf.png", "/tf.bin", 60, 33, 28, 0, 0, 0, -1);
    CoinToss_CoinImg.init("/ct.png", "/ct.bin", 48, 28, 42, 0, 0, 0, -1);
    CoinToss_CoinImg.numByesPerImage = 6;
}

/**
 * Draws caption row refType - 8 of menuRefInfoNames, so refType must lie in 8..13. Types 11 and 12
 * first draw a red (11) or yellow (12) rounded box with the hand image and move the text 45 px
 * down.
 */
public static void drawReferee(Graphics g, int refType, int lastTouchPlayer)
{
    int drawY = WorldCup.SCREEN_HEIGHT / 2 - (Game.fontImageOffsets[273] + 2);
    if(refType == 11 || refType == 12)
    {
        if(refType == 11)
            g.setColor(0xff0000);
        else
            g.setColor(0xffff00);
        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
        drawY += 45;
        g.fillRoundRect((WorldCup.SCREEN_WIDTH >> 1) - 22 + 10, (WorldCup.SCREEN_HEIGHT >> 1) - 30 - 15 - 18, 45, 60, 10, 10);
        g.drawImage(Game.refHandImage, (WorldCup.SCREEN_WIDTH >> 1) - 22, (WorldCup.SCREEN_HEIGHT >> 1) - 30 + 30 - 15, Graphics.TOP | Graphics.LEFT);
    }
    // Rows are length-prefixed, so the text starts at index 1 and its length is byte 0.
    gameInst.drawString(g, SmallMenuSystem.menuRefInfoNames[refType - 8], 1, SmallMenuSystem.menuRefInfoNames[refType - 8][0] & 255, WorldCup.SCREEN_WIDTH >> 1, drawY, Graphics.TOP | Graphics.HCENTER);
}

/**
 * Copies string index of a cycle group into dest as one length byte followed by the text; dest
 * needs len + 1 bytes, and the length byte keeps only the low 8 bits.
 */
public static void Menu_CopyString(int stringGroup, int index, byte dest[])
{
    int ptr = Menu_FindCycleString(stringGroup, index);
    int len = SmallMenuSystem.menuData[ptr + 0] & 255 | (SmallMenuSystem.menuData[ptr + 1] & 255) << 8;
    System.arraycopy(SmallMenuSystem.menuData, ptr + 2, dest, 1, len);
    dest[0] = (byte)len;
}

/**
 * Reads a little-endian 32-bit int from menuData; the save record uses big-endian through
 * RetreiveInt and StoreInt instead.
 */
public static int Menu_GetInt(int offset)
{
    return SmallMenuSystem.menuData[offset] & 255 | (SmallMenuSystem.menuData[offset + 1] & 255) << 8 | (SmallMenuSystem.menuData[offset + 2] & 255) << 16 | (SmallMenuSystem.menuData[offset + 3] & 255) << 24;
}

/**
 * Looks up a group in the directory at the start of menuData: an int count, then (id, offset)
 * pairs 8 bytes apart. Returns the offset, or -1 when the id is absent.
 */
public static int Menu_FindElement(int id)
{
    int count = Menu_GetInt(0);
    int idx = 0;
    for(int ptr = 4; idx < count; ptr += 8)
    {
        if(Menu_GetInt(ptr) == id)
            return Menu_GetInt(ptr + 4);
        idx++;
    }

    return -1;
}

/**
 * A group starts with an int count followed by one int address per entry; returns the address of
 * entry index, or -1 past the count. For example, Menu_Find(5, 2) gives the address of menu record
 * 5.
 */
public static int Menu_Find(int index, int groupId)
{
    int elemPtr = Menu_FindElement(groupId);
    if(index < Menu_GetInt(elemPtr + 0))
        return Menu_GetInt(elemPtr + (index << 2) + 4);
    else
        return -1;
}

/**
 * Each entry of group 1 points to its own table (count, then string addresses); returns the
 * address of string stringIndex, or -1 past the count.
 */
public static int Menu_FindCycleString(int groupIndex, int stringIndex)
{
    int ptr = Menu_Find(groupIndex, 1);
    if(stringIndex < Menu_GetInt(ptr + 0))
        return Menu_GetInt(ptr + (stringIndex << 2) + 4);
    else
        return -1;
}

/**
 * Number of strings in a cycle group; cycle items wrap their index at this count.
 */
public static int Menu_GetCycleNum(int groupId)
{
    return Menu_GetInt(Menu_Find(groupId, 1) + 0);
}

/**
 * Scans the info entries of up to four windows, whose line counts are bytes 6 to 9 of the menu
 * record, for type 1 (a wrapped text block). Returns the line index << 16 | the address of that
 * window's 18-byte descriptor, or -1 when none is found; when several match, the last one wins.
 * lineIdx runs over info entries across windows in the same order Menu_Draw walks them.
 */
public static int Find_TextBlockWindow(int menuPtr)
{
    int result = -1;
    int lineIdx = 0;
    for(int w = 0; w < 4; w++)
    {
        int count = SmallMenuSystem.menuData[menuPtr + 6 + w] & 255;
        for(int k = 0; k < count; lineIdx++)
        {
            if((SmallMenuSystem.menuData[SmallMenuSystem.menuInfoOffset + (lineIdx << 2) + 1] & 255) == 1)
                result = lineIdx << 16 | Menu_Find(SmallMenuSystem.menuData[menuPtr + 2] & 255, 4) + 8 + w * 18;
            k++;
        }

    }

    return result;
}

/**
 * Switches to newMenu. It saves the old selection into the source record, records fromMenu as the
 * new back target unless going back, and resets cursors and scroll. It then decodes the record
 * header into the menuInfo and menuItem fields, runs the entry hook Menu_Handler(newMenu, 2) and
 * measures with Menu_CalcData.
 */
public static void Menu_SetMenu(int newMenu, int fromMenu)
{
    int fromMenuPtr = Menu_Find(fromMenu, 2);
    // Byte 5 of a menu record keeps its last selected item.
    SmallMenuSystem.menuData[fromMenuPtr + 5] = (byte)menuItemSelect;
    int newMenuPtr = Menu_Find(newMenu, 2);
    // Going back must keep the target's own back link; otherwise returning from A to B would make
    // B's back target A.
    if(!menuGoingBack)
        SmallMenuSystem.menuData[newMenuPtr + 4] = (byte)fromMenu;
    // Read as a signed byte into menuPrevious.
    menuPrevious = SmallMenuSystem.menuData[newMenuPtr + 4];
    menuCurrent = newMenu;
    menuItemSelect = 0;
    menuTextBlockStart = 0;
    menuItemDraw = 0;
    menuInfoDraw = 0;
    menuXScroll = 0;
    menuXScrollMax = 0;
    int menuPtr = Menu_Find(newMenu, 2);
    // Header: byte 0 info count, 1 item count, 2 window set id, 3 item window index, 4 back
    // target, 5 saved selection, 6-9 info lines per window, 10-17 two 4-byte soft-key entries.
    // Info entries start at 18 and the items follow, 4 bytes each.
    menuInfoNum = SmallMenuSystem.menuData[menuPtr + 0] & 255;
    menuInfoOffset = menuPtr + 18;
    menuItemNum = SmallMenuSystem.menuData[menuPtr + 1] & 255;
    menuItemOffset = menuPtr + 18 + menuInfoNum * 4;
    menuItemWindow = SmallMenuSystem.menuData[menuPtr + 3] & 255;
    int windowPtr = Menu_Find(SmallMenuSystem.menuData[menuPtr + 2] & 255, 4) + 8;
    menuWrap = true;
    menuStandard = true;
    // Flag byte of the window set, 4 bytes into it: bit 0 turns off wrapping, bit 1 clears
    // menuStandard.
    if((SmallMenuSystem.menuData[windowPtr - 4] & 1) != 0)
        menuWrap = false;
    if((SmallMenuSystem.menuData[windowPtr - 4] & 2) != 0)
        menuStandard = false;
    menuItemWindowOffset = windowPtr + menuItemWindow * 18;
    // Forces a full redraw on the next update.
    menuRefreshCount = 1;

    // Cleared so every cycle item starts at its first value.
    for(int k = 0; k < 100; k++)
        menuWorkData[k] = 0;

    // The hook runs before Menu_CalcData because some hooks rewrite string ids in menuData (menu
    // 18) or seed menuWorkData (menu 1); others start a match (menus 6 and 7).
    Menu_Handler(newMenu, 2);
    Menu_CalcData();
    // Cleared last so the next call records its source unless a caller sets the flag again.
    menuGoingBack = false;
}

/**
 * Recomputes scrolling needs, wraps the text block when the menu has one, and lays out the y
 * positions of the items in the item window.
 */
public static void Menu_CalcData()
{
    menuNeedYScroll = 0;
    menuTextBlockLines = 0;
    int textWindow = Find_TextBlockWindow(Menu_Find(menuCurrent, 2));
    if(textWindow >= 0)
    {
        int textLine = textWindow >> 16;
        int textWindowPtr = textWindow & 65535;
    	 // Wraps the text block's string to the window's width byte (+16) in the window's font
    	 // (+13); the line lengths land in menuWorkData.
    	 menuCalcLineWrap(menuFonts[SmallMenuSystem.menuData[textWindowPtr + 13]], Menu_Find(SmallMenuSystem.menuData[SmallMenuSystem.menuInfoOffset + (textLine << 2) + 0] & 255, 0), SmallMenuSystem.menuData[textWindowPtr + 16] & 255);
    	 // Visible lines are the height byte (+17) divided by the font height + 1; for example 100
    	 // / (12 + 1) = 7.
    	 int linesPerPage = (SmallMenuSystem.menuData[textWindowPtr + 17] & 255) / (menuFontHeights[SmallMenuSystem.menuData[textWindowPtr + 13]] + 1);
        if(menuTextBlockLines > linesPerPage)
            menuNeedYScroll = 1;
    }
    int yOffset = 0;
    int maxItemWidth = 0;
    byte itemFont = SmallMenuSystem.menuData[menuItemWindowOffset + 13];
    for(int itemIdx = 0; itemIdx < menuItemNum; itemIdx++)
    {
        int itemWidth = Menu_MenuStringWidth(menuFonts[itemFont], Menu_Find(SmallMenuSystem.menuData[menuItemOffset + (itemIdx << 2) + 0] & 255, 0));
        if(itemWidth > maxItemWidth)
            maxItemWidth = itemWidth;
        menuItemPositions[itemIdx] = (short)yOffset;
        // Type 4 items show their value on a second line, so they take an extra font height.
        if((SmallMenuSystem.menuData[menuItemOffset + (itemIdx << 2) + 1] & 255) == 4)
            yOffset += menuFontHeights[itemFont];
        // Each item takes the font height + 4; three plain items in a 14 px font give positions 0,
        // 18, 36 and a sentinel of 54.
        yOffset += menuFontHeights[itemFont] + 4;
    }

    // The +1 tolerance matches the test Menu_HandleJoystick uses to scroll menuItemDraw.
    if(yOffset > (SmallMenuSystem.menuData[menuItemWindowOffset + 17] & 255) + 1)
        menuNeedYScroll = 1;
    menuItemMaxWidth = maxItemWidth;
    // Sentinel so position[i + 1] gives the bottom of the last item as well.
    menuItemPositions[menuItemNum] = (short)yOffset;
}

/**
 * Draws len bytes of str from offset, stopping early at a zero byte; each byte is widened to a
 * char in 0..255 first.
 */
public static void Menu_DrawString(Graphics g, byte str[], int offset, int len, int x, int y, int anchor)
{
    int k = 0;
    
    while(k <len) 
    {
    	if(str[offset] == 0) {
    		len =  k;
    		break;
    	}
        SmallMenuSystem.tempChars[k] = (char)(str[offset] & 255);
        k++;
        offset++;
    }
    if(len > 0) {	
    	String text = new String(SmallMenuSystem.tempChars, 0, len);
    	try 
    	{
    		// Re-encodes with the platform default encoding and decodes the bytes as UTF-8, so
    		// multi-byte UTF-8 sequences stored in the table can become single characters where
    		// the default encoding maps chars 0-255 back to the same bytes.
    		text = new String(text.getBytes(), "UTF-8");
		}
    	catch (UnsupportedEncodingException e) 
		{
			// With no UTF-8 support the fixed text CNERR is drawn instead.
			text = "CNERR";
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	g.drawString(text, x, y, anchor);
    }
}

/**
 * Draws string number stringId from group 0.
 */
public static void Menu_DrawStringID(Graphics g, int stringId, int x, int y, int anchor)
{
    Menu_DrawMenuString(g, Menu_Find(stringId, 0), x, y, anchor);
}

/**
 * ptr is a string address: a 2-byte little-endian length, then the bytes.
 */
public static void Menu_DrawMenuString(Graphics g, int ptr, int x, int y, int anchor)
{
    int len = SmallMenuSystem.menuData[ptr + 0] & 255 | (SmallMenuSystem.menuData[ptr + 1] & 255) << 8;
    Menu_DrawString(g, SmallMenuSystem.menuData, ptr + 2, len, x, y, anchor);
}

/**
 * Pixel width of up to len bytes, cut at the first zero byte the same way Menu_DrawString cuts.
 */
public static int Menu_StringWidth(Font font, byte str[], int offset, int len)
{
    int k = 0;
    
    while(k < len) 
    {
    	if(str[offset] == 0) {
    		len = k;
    		break;
    	}
        SmallMenuSystem.tempChars[k] = (char)(str[offset] & 255);
        k++;
        offset++;
    }

    return font.charsWidth(SmallMenuSystem.tempChars, 0, len);
}

public static int Menu_MenuStringWidth(Font font, int ptr)
{
    int len = SmallMenuSystem.menuData[ptr + 0] & 255 | (SmallMenuSystem.menuData[ptr + 1] & 255) << 8;
    return Menu_StringWidth(font, SmallMenuSystem.menuData, ptr + 2, len);
}

/**
 * Draws an arrowhead as columns that shrink by 2 and move one pixel down and step pixels sideways.
 * Height 7 gives columns 7, 5, 3 and 1; step -1 points left and +1 points right.
 */
public static void Menu_DrawHTriangle(Graphics g, int x, int y, int height, int step)
{
    for(; height > 0; height -= 2)
    {
        g.drawRect(x, y, 1, height);
        x += step;
        y++;
    }

}

/**
 * Splits the string at ptr into lines no wider than maxWidth - 2, writing each line's byte count
 * to menuWorkData[0..] and the line total to menuTextBlockLines. A space or newline that ends a
 * line is counted in it; a newline line also carries bit 16 (65536) so drawing can drop that byte.
 */
public static void menuCalcLineWrap(Font font, int ptr, int maxWidth)
{
    	boolean forceBreak;
    	int lineBreakPos;
    	int outputLines;
    	int lineStart;
    	int charsWidth;
    	char c;

		outputLines = 0;
    	maxWidth = maxWidth-2;
    	int len = SmallMenuSystem.menuData[ptr + 0] & 255 | (SmallMenuSystem.menuData[ptr + 1] & 255) << 8;
    	int textData = ptr + 2;
    	lineStart = 0;
   		lineBreakPos = -1;
    	outputLines = 0;
    	forceBreak = false;

    	for(int k = 0; k < len; ++k) 
    	{
       		c = (char)(menuData[textData+k]&255);
       		// Break candidates are spaces, newlines and the last byte; tempChars holds the line's
       		// bytes before k, so the width measured is the text up to this candidate.
       		if (k==(len-1) || c == ' ' || c=='\n') 
       		{
				charsWidth = font.charsWidth(tempChars,0,k - (lineStart));
    			if (k==(len-1)) 
    			{
    				if (charsWidth>=maxWidth) 
    				{
    					forceBreak = true;
					}
				}
				else 
				{
					if (charsWidth<maxWidth) 
					{
						// Fits, so this candidate becomes the latest place to break.
						lineBreakPos = k;
					}
					else 
					{
						// Overflows, so the line breaks at the previous candidate.
						forceBreak = true;
					}
				}
			}
			if (c=='\n') 
			{
				forceBreak = true;
			}
    		tempChars[k - (lineStart)] = c;

    		if (forceBreak) 
    		{
    			// No candidate on this line, meaning one word is too wide: k backs off until the
    			// bytes up to it fit, and the word is split there.
    			if (lineBreakPos==-1) 
    			{
    				while (font.charsWidth(tempChars,0,k - (lineStart) + 1)>=maxWidth) 
    				{
						k--;
					}
    				lineBreakPos = k;
				}
				// The length includes the break byte. Example: with lineStart 0, a fitting space
				// at 9 and an overflowing word after it, the length is 10 and the next line starts
				// at 10.
				menuWorkData[outputLines] = (lineBreakPos - (lineStart) + 1);
				if (c=='\n') 
				{
					menuWorkData[outputLines]	|=65536;
				}
				lineStart = lineBreakPos + 1;
				// Rewinds k so the loop resumes just after the break, copying the overflowed bytes
				// into tempChars again from index 0.
				k = lineBreakPos;
				outputLines++;
				lineBreakPos = -1;
				forceBreak = false;
    		}
    	}
    	// Whatever follows the last break becomes the final line, without the newline flag.
    	if ((len-lineStart)>0) 
    	{
    		menuWorkData[outputLines] = (len - (lineStart));
    		outputLines++;
    	}
    	menuTextBlockLines = outputLines;
}

/**
 * Paints the current menu once. With doErase it clears, fills window backgrounds and offers every
 * entry to Menu_DrawOverride; without it only animated (type 11) entries are drawn, which lets
 * update() layer animation over a finished frame. isVisible is passed on so overrides advance
 * their state only on the on-screen pass.
 */
public static void Menu_Draw(Graphics g, boolean doErase, boolean isVisible)
{
    // Lowered on every call, so one update with a refresh pending uses three counts.
    menuRefreshCount--;
    int menuPtr = Menu_Find(menuCurrent, 2);
    
    g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    g.setColor(0);
    if(doErase)
    {
        g.fillRect(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
        g.drawImage(menuBgImage, 0, 20, Graphics.TOP | Graphics.LEFT);
    }
    int windowPtr = Menu_Find(SmallMenuSystem.menuData[menuPtr + 2] & 255, 4);
    int windowCount = Menu_GetInt(windowPtr);
    windowPtr += 8;
    // Index of the window whose info lines scroll with menuInfoDraw (byte 6 of the window set).
    byte infoWindow = SmallMenuSystem.menuData[windowPtr - 2];
    // infoPtr walks info entries in window order and moves on for every line, whether drawn or
    // skipped.
    int infoPtr = SmallMenuSystem.menuInfoOffset;
    for(int windowIdx = 0; windowIdx < windowCount; windowIdx++)
    {
        // Descriptor bytes: 0 background colour, 4 text colour, 8 selected colour (ints), then 12
        // align, 13 font, 14 x, 15 y, 16 width, 17 height.
        int align = SmallMenuSystem.menuData[windowPtr + 12] & 255;
        menuCurrFont = SmallMenuSystem.menuData[windowPtr + 13] & 255;
        int clipX = SmallMenuSystem.menuData[windowPtr + 14] & 255;
        int clipY = SmallMenuSystem.menuData[windowPtr + 15] & 255;
        // The clip runs from the window origin to the full screen size, not just the window's own
        // size.
        int clipW = WorldCup.SCREEN_WIDTH;
        int clipH = WorldCup.SCREEN_HEIGHT;
        
        g.setClip(clipX, clipY, clipW, clipH);
        int bgColor = Menu_GetInt(windowPtr + 0);
        // A negative background colour leaves the window unfilled.
        if(bgColor >= 0 && doErase)
        {
            g.setColor(bgColor);
            g.fillRect(clipX, clipY, clipW, clipH);
        }
        g.setColor(Menu_GetInt(windowPtr + 4));
        g.setFont(menuFonts[menuCurrFont]);
        int originX = clipX;
        int textX;
        // Centre and right alignment measure from the window x; left-aligned windows are shifted
        // by (SCREEN_WIDTH - 176) / 2 to centre a 176 px layout, e.g. 32 px on a 240 px screen.
        if(align == (Graphics.TOP | Graphics.HCENTER))
            textX = originX + (clipW >> 1);
        else
        if(align == (Graphics.TOP | Graphics.RIGHT))
            textX = originX + clipW;
        else
        {
            clipX += (WorldCup.SCREEN_WIDTH - 176) / 2;
            textX = clipX;
        }
        int textY = clipY + 1;
        int lineCount = SmallMenuSystem.menuData[menuPtr + 6 + windowIdx] & 255;
        int drawX = textX - menuXScroll;
        for(int line = 0; line < lineCount; line++)
        {
            if(textY > clipH)
                menuNeedYScroll = 1;
            // In the scrolling info window, lines before menuInfoDraw are skipped but still
            // consume their entry.
            if(windowIdx != infoWindow || line >= menuInfoDraw)
            {
                int infoType = SmallMenuSystem.menuData[infoPtr + 1] & 255;
                int infoArg = SmallMenuSystem.menuData[infoPtr + 2] & 255;
                int infoStr = Menu_Find(SmallMenuSystem.menuData[infoPtr + 0] & 255, 0);
                
                int handled;
                // On erase passes an override may claim the entry, and type 11 entries are never
                // drawn. On the later pass without erase only type 11 entries draw, and everything
                // else counts as handled.
                if(doErase)
                {
                    handled = Menu_DrawOverride(g, menuCurrent, SmallMenuSystem.menuData[infoPtr + 3] & 255, infoStr, drawX, textY, false, isVisible);
                    if(infoType == 11)
                        handled = 1;
                } else
                if(infoType == 11)
                    handled = 0;
                else
                    handled = 1;
                if(infoType == 1)
                {
                    if(handled == 0)
                    {
                        // Skips to the first visible wrapped line by adding the earlier line
                        // lengths (low 16 bits).
                        for(int k = 0; k < SmallMenuSystem.menuTextBlockStart; k++)
                            infoStr += menuWorkData[k] & 65535;

                        // Draws as many lines as fit in the clip height, one font height + 1 each.
                        int linesLeft = clipH / (menuFontHeights[menuCurrFont] + 1);
                        for(int lineIdx = SmallMenuSystem.menuTextBlockStart; lineIdx < menuTextBlockLines && linesLeft != 0; linesLeft--)
                        {
                            int lineLen = menuWorkData[lineIdx];
                            // A newline-ended line is drawn one byte shorter, but infoStr still
                            // advances by its full length.
                            if((lineLen & 65536) != 0)
                                lineLen = (lineLen & 65535) - 1;
                            Menu_DrawString(g, SmallMenuSystem.menuData, infoStr + 2, lineLen, WorldCup.SCREEN_WIDTH / 2, textY, Graphics.TOP | Graphics.HCENTER);
                            infoStr += menuWorkData[lineIdx] & 65535;
                            textY += menuFontHeights[menuCurrFont] + 1;
                            lineIdx++;
                        }

                    }
                } else
                if(infoType == 2)
                {
                    if(handled == 0)
                        if(infoArg == 0)
                        {
                            // Image 0 is tiled across the screen: width / image width + 1 copies
                            // so the last partial tile reaches the edge, e.g. 176 / 60 + 1 = 3.
                            int width = menuImages[infoArg].getWidth();
                            int repeats = WorldCup.SCREEN_WIDTH / (width <= 0 ? 1 : width);
                            repeats++;
                            g.setClip(0, 1, WorldCup.SCREEN_WIDTH, menuImages[infoArg].getHeight() + 1);
                            drawX = 0;
                            for(line = 0; line < repeats; line++)
                                g.drawImage(menuImages[infoArg], drawX + line * width, textY, align);

                        } else
                        {
                            g.drawImage(menuImages[infoArg], drawX, textY, align);
                        }
                } else
                if(infoType == 11)
                {
                    if(handled == 0)
                    {
                        // Draws the backdrop captured in update() under the frame, then clips to
                        // the frame's box inside the strip.
                        drawX--;
                        textY--;
                        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
                        g.drawImage(menuAnimatedImagesBackgrounds[infoArg], drawX, textY, Graphics.BOTTOM | Graphics.HCENTER);
                        // The counter steps through 1..15 and then 0, giving 16 frames that match
                        // the 96-byte offsets table at 6 bytes each.
                        if((menuAnimatedFrames[infoArg]++ & 15) >= 15)
                            menuAnimatedFrames[infoArg] = 0;
                        // Bytes 4 and 5 shift the draw point, 0 and 1 size the clip, and 2 and 3
                        // move the strip so the wanted frame falls inside the clip.
                        int frameOffset = menuAnimatedFrames[infoArg] * 6;
                        drawX -= menuAnimatedImagesOffsets[infoArg][frameOffset + 4] & 255;
                        textY -= menuAnimatedImagesOffsets[infoArg][frameOffset + 5] & 255;
                        g.setClip(drawX, textY, menuAnimatedImagesOffsets[infoArg][frameOffset + 0] & 255, menuAnimatedImagesOffsets[infoArg][frameOffset + 1] & 255);
                        g.drawImage(menuAnimatedImages[infoArg], drawX - (menuAnimatedImagesOffsets[infoArg][frameOffset + 2] & 255), textY - (menuAnimatedImagesOffsets[infoArg][frameOffset + 3] & 255), Graphics.TOP | Graphics.LEFT);
                    }
                } else
                {
                    if(handled == 0)
                    {
                        g.setColor(Menu_GetInt(windowPtr + 4));
                        // On screens of at least 240 x 319, a text x of exactly 140 is moved to
                        // the screen centre.
                        if(!(WorldCup.SCREEN_WIDTH >= 240 && WorldCup.SCREEN_HEIGHT >= 319))
                        {
                        	Menu_DrawMenuString(g, infoStr, drawX, textY, align);
                        }
                        else
                        {
                        if(drawX == 140)
                            Menu_DrawMenuString(g, infoStr, WorldCup.SCREEN_WIDTH >> 1, textY, align);
                        else
                            Menu_DrawMenuString(g, infoStr, drawX, textY, align);
                        }
                    }
                    // Only plain text lines advance textY; images and animations sit over the same
                    // row.
                    textY += menuFontHeights[menuCurrFont] + 1;
                }
            }
            infoPtr += 4;
        }

        // Items are drawn in the item window after its info lines, starting at menuItemDraw.
        if(windowIdx == menuItemWindow)
        {
            int itemPtr = menuItemOffset + (menuItemDraw << 2);
            for(int itemIdx = menuItemDraw; itemIdx < menuItemNum; itemIdx++)
            {
                int itemType = SmallMenuSystem.menuData[itemPtr + 1] & 255;
                int itemArgPtr = SmallMenuSystem.menuData[itemPtr + 0] & 255;
                int itemArg = SmallMenuSystem.menuData[itemPtr + 2] & 255;
                int colorOffset;
                // The selected item takes the colour at descriptor byte 8, the others byte 4.
                if(itemIdx == menuItemSelect)
                {
                    g.setColor(0xdd0000);
                    colorOffset = 8;
                } else   
                {
                    colorOffset = 4;
                }
                // Type 9 items have no label of their own; their cycle group's first string
                // address is what the override receives.
                if(itemType == 9)
                    itemArgPtr = Menu_FindCycleString(itemArg, 0);
                int itemHandled;
                if(doErase)
                {
                    itemHandled = Menu_DrawOverride(g, menuCurrent, SmallMenuSystem.menuData[itemPtr + 3] & 255, itemArgPtr, drawX, textY, itemIdx == menuItemSelect, isVisible);
                    if(itemType == 11)
                        itemHandled = 1;
                } else
                if(itemType == 11)
                    itemHandled = 0;
                else
                    itemHandled = 1;
                // Label drawn twice: black one pixel down and right as a shadow, then in the
                // window colour.
                if(itemHandled == 0 && itemType != 9 && itemType != 10)
                {
                    g.setColor(0);
                    Menu_DrawStringID(g, itemArgPtr, drawX + 1, textY + 1, align);
                    g.setColor(Menu_GetInt(windowPtr + colorOffset));
                    Menu_DrawStringID(g, itemArgPtr, drawX, textY, align);
                }
                // Cycle items show value menuWorkData[item] centred on drawX, type 4 one line
                // below its label and type 9 in place of a label. The arrows sit half the value's
                // width plus one letter's width out on each side.
                if(itemHandled == 0 && (itemType == 4 || itemType == 9))
                {
                    if(itemType == 4)
                        textY += menuFontHeights[menuCurrFont];
                    g.setColor(Menu_GetInt(windowPtr + colorOffset));
                    int cycleStr = Menu_FindCycleString(itemArg, menuWorkData[itemIdx]);
                    int cycleWidth = Menu_MenuStringWidth(menuFonts[menuCurrFont], cycleStr) + menuFonts[menuCurrFont].stringWidth("x");
                    Menu_DrawMenuString(g, cycleStr, drawX, textY + 1, Graphics.TOP | Graphics.HCENTER);
                    g.setGrayScale(255);
                    Menu_DrawHTriangle(g, drawX - ((cycleWidth >> 1) + 2), textY + (menuFontHeights[menuCurrFont] - 7) / 2, 7, -1);
                    Menu_DrawHTriangle(g, drawX + ((cycleWidth >> 1) + 1), textY + (menuFontHeights[menuCurrFont] - 7) / 2, 7, 1);
                }
                // Restores the window clip, since overrides and arrows change it.
                g.setClip(clipX, clipY, clipW, clipH);
                textY += menuFontHeights[menuCurrFont] + 4;
                // Stops once the next item would start below the clip bottom.
                if(textY > clipY + clipH)
                    break;
                itemPtr += 4;
            }

        }
        // Next 18-byte window descriptor.
        windowPtr += 18;
    }

    g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    g.setColor(0);
    // Clears the bottom 16 px for the soft-key labels.
    g.fillRect(0, WorldCup.SCREEN_HEIGHT - 16, WorldCup.SCREEN_WIDTH, 16);
    if(menuNeedYScroll != 0)
    {
        g.setColor(0);
        g.fillRect(0, WorldCup.SCREEN_HEIGHT - 16, WorldCup.SCREEN_WIDTH, 16);
        // Without horizontal scroll only the middle 9 px column of the scroll image shows.
        if(menuXScrollMax == 0)
        {
        	g.setClip((WorldCup.SCREEN_WIDTH - 9) / 2, 0, 9, WorldCup.SCREEN_HEIGHT);
        }
        g.drawImage(menuScrollImage, WorldCup.SCREEN_WIDTH / 2, WorldCup.SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.HCENTER);
        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    }
    g.setColor(0xffffff);
    g.setFont(menuFonts[0]);
    for(int side = 0; side < 2; side++)
    {
        // The first byte of each soft-key entry (record +10 and +14) is its label string id; a
        // negative value means no label.
        byte softPtr = SmallMenuSystem.menuData[menuPtr + 10 + (side << 2)];
        if(softPtr < 0)
            continue;
        if(side == 0)
            Menu_DrawStringID(g, softPtr, 1, WorldCup.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
        else
            Menu_DrawStringID(g, softPtr, WorldCup.SCREEN_WIDTH - 1, WorldCup.SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
}

/**
 * Acts on a 4-byte entry: byte 1 type, 2 target menu, 3 item id. Negative types do nothing, type 8
 * redirects to the highlighted item, type 3 navigates, and any other type just runs the item
 * handler and redraws.
 */
public static void Menu_HandleSelect(int menuId, int itemPtr)
{
    byte itemType = SmallMenuSystem.menuData[itemPtr + 1];
    if(itemType < 0)
        return;
    if(itemType == 8)
    {
        itemPtr = menuItemOffset + (menuItemSelect << 2);
        itemType = SmallMenuSystem.menuData[itemPtr + 1];
    }
    int itemArg = SmallMenuSystem.menuData[itemPtr + 3] & 255;
    if(itemType == 3)
    {
        menuNextMenu = SmallMenuSystem.menuData[itemPtr + 2];
        // Order matters: the target is read first, then the item handler may replace it (back
        // items set it to menuPrevious), then the old menu's exit hook runs before Menu_SetMenu.
        Menu_ItemHandler(menuId, itemArg, 0, 0);
        Menu_Handler(menuId, 3);
        Menu_SetMenu(menuNextMenu, menuId);
    } else
    {
        Menu_ItemHandler(menuId, itemArg, 0, 0);
        menuRefreshCount = 1;
    }
}

public static void Menu_HandleJoystick(int keys)
{
    int menuPtr = Menu_Find(menuCurrent, 2);
    // Fire or pause acts on the left soft-key entry, pass on the right one.
    if((keys & (Game.KEY_NUMPAD_FIRE | Game.KEY_NUMPAD_PAUSE)) != 0)
    {
        WorldCup.SELECT_COUNTRY = false;
        Menu_HandleSelect(menuCurrent, menuPtr + 10);
    }
    if((keys & Game.KEY_NUMPAD_PASS) != 0)
    {
        WorldCup.SELECT_COUNTRY = false;
        Menu_HandleSelect(menuCurrent, menuPtr + 14);
    }
    if(menuXScrollMax > 0)
    {
        if((keys & Game.KEY_NUMPAD_LEFT) != 0)
        {
            // Half-screen steps, clamped to 0..menuXScrollMax.
            menuXScroll -= (WorldCup.SCREEN_WIDTH / 2);
            if(menuXScroll < 0)
                menuXScroll = 0;
            menuRefreshCount = 1;
        }
        if((keys & Game.KEY_NUMPAD_RIGHT) != 0)
        {
            menuXScroll += (WorldCup.SCREEN_WIDTH / 2);
            if(menuXScroll > menuXScrollMax)
                menuXScroll = menuXScrollMax;
            menuRefreshCount = 1;
        }
    }
    if(menuItemNum == 0)
    {
        int textWindow = Find_TextBlockWindow(menuPtr);
        if(textWindow >= 0)
        {
            int textPtr = textWindow & 65535;
            int linesPerPage = (SmallMenuSystem.menuData[textPtr + 17] & 255) / (menuFontHeights[SmallMenuSystem.menuData[textPtr + 13]] + 1);
            // Paging keeps menuTextBlockStart a multiple of linesPerPage. With 20 lines and 7 per
            // page it goes 0, 7, 14 and stops, since 14 < 13 fails.
            if((keys & Game.KEY_NUMPAD_UP) != 0 && menuTextBlockStart > 0)
            {
                menuTextBlockStart -= linesPerPage;
                menuRefreshCount = 1;
            }
            if((keys & Game.KEY_NUMPAD_DOWN) != 0 && menuTextBlockStart < menuTextBlockLines - linesPerPage)
            {
                menuTextBlockStart += linesPerPage;
                menuRefreshCount = 1;
            }
        } else
        {
            // Menus with no items and no text block scroll the info window instead.
            int maxInfoDraw = 0;
            int windowPtr = Menu_Find(SmallMenuSystem.menuData[menuPtr + 2] & 255, 4);
            int windowCount = Menu_GetInt(windowPtr);
            windowPtr += 8;
            byte infoStep = SmallMenuSystem.menuData[windowPtr - 3];
            byte infoWindow = SmallMenuSystem.menuData[windowPtr - 2];
            for(int w = 0; w < windowCount; w++)
            {
                int font = SmallMenuSystem.menuData[windowPtr + 13] & 255;
                int maxHeight = SmallMenuSystem.menuData[windowPtr + 17] & 255;
                int lineCount = SmallMenuSystem.menuData[menuPtr + 6 + w] & 255;
                if(w == infoWindow)
                {
                    // The furthest scroll is the line count minus the lines that fit; e.g. 10
                    // lines in a 60 px window with an 11 px font give 60 / 12 = 5 and a maximum of
                    // 5.
                    maxInfoDraw = lineCount - maxHeight / (menuFontHeights[font] + 1);
                    if(maxInfoDraw < 0)
                        maxInfoDraw = 0;
                }
                windowPtr += 18;
            }

            if((keys & Game.KEY_NUMPAD_UP) != 0)
            {
                // Moves by the window set's step byte (offset 5 of the set), then clamps to
                // 0..maxInfoDraw.
                menuInfoDraw -= infoStep;
                menuRefreshCount = 1;
            }
            if((keys & Game.KEY_NUMPAD_DOWN) != 0)
            {
                menuInfoDraw += infoStep;
                menuRefreshCount = 1;
            }
            if(menuInfoDraw < 0)
                menuInfoDraw = 0;
            if(menuInfoDraw > maxInfoDraw)
                menuInfoDraw = maxInfoDraw;
        }
    } else
    {
        int itemPtr = menuItemOffset + (menuItemSelect << 2);
        // Left and right change the value of a cycle item (type 4 or 9), wrapping at the group's
        // string count.
        if((SmallMenuSystem.menuData[itemPtr + 1] & 255) == 4 || (SmallMenuSystem.menuData[itemPtr + 1] & 255) == 9)
        {
            int cycleCount = Menu_GetCycleNum(SmallMenuSystem.menuData[itemPtr + 2] & 255);
            int itemId = SmallMenuSystem.menuData[itemPtr + 3] & 255;
            if((keys & Game.KEY_NUMPAD_LEFT) != 0)
            {
                menuWorkData[menuItemSelect]--;
                if(menuWorkData[menuItemSelect] < 0)
                    menuWorkData[menuItemSelect] = cycleCount - 1;
                // Mode 1 reports a left change and mode 4 a right change, each with the new index.
                Menu_ItemHandler(menuCurrent, itemId, 1, menuWorkData[menuItemSelect]);
                menuRefreshCount = 1;
            }
            if((keys & Game.KEY_NUMPAD_RIGHT) != 0)
            {
                menuWorkData[menuItemSelect]++;
                if(menuWorkData[menuItemSelect] >= cycleCount)
                    menuWorkData[menuItemSelect] = 0;
                Menu_ItemHandler(menuCurrent, itemId, 4, menuWorkData[menuItemSelect]);
                menuRefreshCount = 1;
            }
        }
        int lastItem;
        int firstItem;
        // With wrapping off both ends map back to themselves. With 5 items, up from 0 gives -1,
        // then lastItem 0; down from 4 gives 5, then firstItem 4.
        if(menuWrap)
        {
            lastItem = menuItemNum - 1;
            firstItem = 0;
        } else
        {
            lastItem = 0;
            firstItem = menuItemNum - 1;
        }
        if((keys & (Game.KEY_NUMPAD_UP | Game.KEY_NUMPAD_DOWN)) != 0)
        {
            if((keys & Game.KEY_NUMPAD_UP) != 0)
            {
                menuItemSelect--;
                if(menuItemSelect < 0)
                    menuItemSelect = lastItem;
            } else
            {
                menuItemSelect++;
                if(menuItemSelect > menuItemNum - 1)
                    menuItemSelect = firstItem;
            }
            
            // On large screens the list scrolls only while the progress chart has set
            // SELECT_COUNTRY; fire and pass clear it above.
            if(WorldCup.SCREEN_WIDTH >= 240 && WorldCup.SCREEN_HEIGHT >= 319)
            {
            	if(WorldCup.SELECT_COUNTRY)
            	{
            	if(menuItemSelect < menuItemDraw)
                    menuItemDraw = menuItemSelect;
            	// Advances the first drawn item until the selected item's bottom lies within the
            	// window height + 1 of it.
            	while(menuItemPositions[menuItemSelect + 1] - menuItemPositions[menuItemDraw] > (SmallMenuSystem.menuData[menuItemWindowOffset + 17] & 255) + 1)
                    menuItemDraw++;
            	}
            }
            else
            {
            	if(menuItemSelect < menuItemDraw)
            		menuItemDraw = menuItemSelect;
                while(menuItemPositions[menuItemSelect + 1] - menuItemPositions[menuItemDraw] > (SmallMenuSystem.menuData[menuItemWindowOffset + 17] & 255) + 1)
                    menuItemDraw++;
            }
            menuRefreshCount = 1;
        }
    }
    // In menu 11, left or right toggles the player info popup, except on the confirm step.
    if((keys & (Game.KEY_NUMPAD_LEFT | Game.KEY_NUMPAD_RIGHT)) != 0 && menuCurrent == 11 && viewScreen != 2)
    {
        viewPInfoScreen = !viewPInfoScreen;
        menuRefreshCount = 1;
    }
}

/**
 * Per-frame entry point. It draws first and reads keys second, so a key's effect shows on the next
 * frame; a requested match start is handled last.
 */
public static void update(Graphics g, int keys)
{
    // Calls getRandom every frame and discards the result.
    gameInst.getRandom();
    // Full refresh in three passes: the erased menu into the 48x48 animation backdrop (isVisible
    // false), then onto the screen with isVisible so overrides advance once, then the animations
    // on top. Otherwise only the animations are redrawn.
    if(menuRefreshCount > 0)
    {
        Menu_Draw(menuAnimatedImageBackgroundsGraphics[0], true, false);
        Menu_Draw(g, true, true);
        Menu_Draw(g, false, false);
    } else
    {
        Menu_Draw(g, false, false);
    }
    Menu_HandleJoystick(keys);
    if(menuStartGame)
        Menu_StartGame(true);
}

/**
 * Copies names and specials for the six line-up slots; when doStart is set it also resets match
 * stats, starts the match through Game and fills the short team names and end-period names.
 */
public static void Menu_StartGame(boolean doStart)
{
    int kickOff;
    int gdAwayTeam;
    int gdHomeTeam;
    // These locals hide the statics: a coin result of 0 swaps home and away for this match only,
    // and the statics keep the menu choice.
    if(coinTossWinningTeam == 1)
    {
        kickOff = 1;
        gdAwayTeam = SmallMenuSystem.gdAwayTeam;
        gdHomeTeam = SmallMenuSystem.gdHomeTeam;
    } else
    {
        kickOff = 0;
        gdAwayTeam = SmallMenuSystem.gdHomeTeam;
        gdHomeTeam = SmallMenuSystem.gdAwayTeam;
    }
    for(int slot = 0; slot < 6; slot++)
    {
        Menu_CopyString(17, slot, menuRefInfoNames[slot]);
        int k;
        // Cleared first so a zero always follows the copied name, which drawPlayerName scans for.
        for(k = 0; k < 17; k++)
            menuPlayerNames[slot][k] = 0;

        // Group 14 holds one name per player id, indexed by the id in each line-up slot.
        Menu_CopyString(14, Game.currLineUp[slot], menuPlayerNames[slot]);
        Game.inGameplayersSpecials[slot] = Game.playersSpecials[Game.currLineUp[slot]];
        // Index 32 of each team-0 player record receives that slot's player id.
        Game.thePlayers[0][slot][32] = Game.currLineUp[slot];
    }

    if(doStart)
    {
        for(int k = 13; k >= 0; k--)
            gdMatchStats[k] = 0;

        Game.matchNewHalf = true;
        Game.matchTimerMinute = 12000;
        gameInst.startMatch(gdAwayTeam, gdHomeTeam, kickOff);
        for(int k = 0; k < 5; k++)
        {
            SmallMenuSystem.menuShortTeamNames[0][k] = 32;
            SmallMenuSystem.menuShortTeamNames[0][k] = 32;
        }

        Menu_CopyString(13, gdAwayTeam, SmallMenuSystem.menuShortTeamNames[0]);
        Menu_CopyString(13, gdHomeTeam, SmallMenuSystem.menuShortTeamNames[1]);
        gameInst.updateScores();
        for(int side = 0; side < 2; side++)
            Menu_CopyString(18, side, SmallMenuSystem.menuEndPeriodNames[side]);

        Game.masterNextState = 5;
        gameInst.setMasterState(4);
    }
    gameInst.copyPlayerStats(0, true);
    gameInst.copyPlayerStats(1, true);
    menuStartGame = false;
}

/**
 * True when the given bit of bits is set.
 */
public static boolean getBit(int bits, int bit)
{
    return (bits & 1 << bit) == 1 << bit;
}

/**
 * ORs state into the bit: state 1 sets it and state 0 leaves it as it was; any other state would
 * also touch neighbouring bits.
 */
public static int setBit(int bits, int bit, int state)
{
    int result = bits | state << bit;
    return result;
}

/**
 * Per-menu hooks: phase 2 runs on entry from Menu_SetMenu, phase 3 when leaving through a type 3
 * item.
 */
public static void Menu_Handler(int menuId, int phase)
{
    if(phase == 2)
    {
        if(menuId == 1)
        {
            // Loads the saved options into the three cycle items so they open showing the current
            // values.
            menuWorkData[0] = gdSound;
            menuWorkData[1] = gdShootInArea;
            menuWorkData[2] = gdFouls;
        }
        if(menuId == 6)
            Menu_StartGame(true);
        if(menuId == 7)
        {
            Menu_StartGame(false);
            Game.masterPrevState = 3;
            gameInst.setMasterState(4);
        }
        if(menuId == 10)
        {
            // Overrides the resets Menu_SetMenu made before calling this hook: back goes to menu 0
            // and the list opens at item 6 with item 9 selected.
            menuPrevious = 0;
            menuItemDraw = 6;
            menuItemSelect = 9;
        }
        if(menuId == 16)
        {
            // Starts the toss at height 0 with upward speed 17.
            coinToss_Yoff = 0;
            coinToss_Accel = 17;
            coinTossTiggerEndFrame = false;
            coinTossEndMode = false;
            coinTossEndMode = false;
            coinTossWinningTeam = 0;
        }
        if(menuId == 5 || menuId == 8 || menuId == 9)
        {
            viewScreen = 0;
            viewPInfoScreen = false;
        }
        if(menuId == 11)
            SubsChoosePlr1 = true;
        if(menuId == 14)
        {
            int count = 0;
            for(int k = 0; k < 22; k++)
                if(getBit(progTeamAvailableBits, k))
                    count++;

            gdGlobalStats[4] = count;
            int beaten = 0;
            for(int k = 0; k < 22; k++)
                if(getBit(progTeamBeatenBits, k))
                    beaten++;

            // Percent in 16.16 fixed point: 11 beaten gives (720896 / 22) = 32768, * 100 >> 16 =
            // 50; 1 beaten gives 4.
            gdGlobalStats[0] = (beaten << 16) / 22 * 100 >> 16;
            int megaCount = 0;
            for(int k = 0; k < 20; k++)
                if(getBit(megaPlayerAvailableBits, k))
                    megaCount++;

            gdGlobalStats[3] = megaCount;
        }
        if(menuId == 15)
        {
            int total = gdMatchStats[10] + gdMatchStats[11];
            if(total > 0)
            {
                // Both shares show 0 once the match timer has run out outside a new half.
                if(Game.matchTimer <= 0 && !Game.matchNewHalf)
                {
                    gdMatchStats[8] = 0;
                    gdMatchStats[9] = 0;
                } else
                {
                    // Splits counters 10 and 11 into percentages; 30 and 10 give 75 and 25.
                    gdMatchStats[8] = gdMatchStats[10] * 100 / total;
                    gdMatchStats[9] = 100 - gdMatchStats[8];
                }
            } else
            {
                gdMatchStats[8] = 0;
                gdMatchStats[9] = 0;
            }
        }
        if(menuId == 18)
        {
            int mood;
            // Mood from the goal difference: 5 for -5 or worse, 4 for -4 to -1, 3 for a goalless
            // draw, 2 for another draw, 1 for +1 to +5, 0 above +5.
            int goalDiff = Game.theTeams[0][4] - Game.theTeams[1][4];
            if(goalDiff < 0)
            {
                if(goalDiff <= -5)
                    mood = 5;
                else
                    mood = 4;
            } else
            if(goalDiff == 0)
            {
                if(Game.theTeams[0][4] == 0)
                    mood = 3;
                else
                    mood = 2;
            } else
            if(goalDiff > 5)
                mood = 0;
            else
                mood = 1;
            menuPrevious = 0;
            currFergieWord = 0;
            currFergieLine = 0;
            fergieMenu_StartTime = (int)System.currentTimeMillis();
            int menuPtr = Menu_Find(18, 2);
            // Rewrites the string id of this menu's first info entry (record +18) to 65 + mood * 4
            // + a random 0..3, four consecutive ids per mood; mood 2 with random 1 gives 74.
            // Menu_CalcData runs after this hook and wraps the chosen text.
            SmallMenuSystem.menuData[menuPtr + 18 + 0] = (byte)(65 + mood * 4 + (gameInst.getRandom() & 3));
        }
    }
    if(phase == 3)
        if(menuId == 1)
        {
            // Leaving the options menu stores the three values and saves at once.
            gdSound = menuWorkData[0];
            gdShootInArea = menuWorkData[1];
            gdFouls = menuWorkData[2];
            WriteRMSData();
        }
}

/**
 * Runs the action for itemId in menuId. Mode 0 is a press from Menu_HandleSelect; modes 1 and 4
 * are left and right value changes from Menu_HandleJoystick, with value the new index.
 */
public static void Menu_ItemHandler(int menuId, int itemId, int mode, int value)
{
    int commit = 0;
    if(mode == 0)
    {
        // Back items: in menu 11 the first press only closes the info popup; otherwise the
        // navigation target becomes menuPrevious.
        if(itemId == 15 || itemId == 5)
        {
            if(menuId == 11 && viewPInfoScreen)
            {
                viewPInfoScreen = false;
                return;
            }
            menuNextMenu = menuPrevious;
            menuGoingBack = true;
        } else
        if(itemId == 37)
        {
            // Multi-step back: closes the popup, else steps viewScreen back, else leaves the store
            // for the previous menu.
            if(viewPInfoScreen)
                viewPInfoScreen = false;
            else
            if(viewScreen > 0)
            {
                if(menuId == 13 && viewScreen == 1)
                {
                    // Stepping back from the store pick of menu 13 returns to menu 12 first.
                    menuNextMenu = 12;
                    menuGoingBack = true;
                    Menu_SetMenu(menuNextMenu, menuId);
                }
                viewScreen--;
            } else
            {
                menuGoingBack = true;
                Menu_SetMenu(menuPrevious, menuId);
                viewingMegaStore = false;
            }
            SubsChoosePlr1 = true;
        } else
        if(itemId == 13)
        {
            // Saves progress before handing control to master state 8.
            WriteRMSData();
            gameInst.setMasterState(8);
        } else
        if(itemId == 38 || itemId == 39)
        {
            // Grid flow: step 0 picks a line-up slot (top row = column, bottom row = 5 + column)
            // and moves on; step 1 picks a store slot and stays on 1 if that player is
            // unavailable; step 2 confirms, and the next press (3 > 2) commits the swap and
            // returns to step 0 on menu 12.
            if(menuId == 12)
                menuNextMenu = 13;
            if(viewScreen == 0)
                
                homePlayerSelect = itemId == 38 ? menuWorkData[0] : 5 + menuWorkData[1];
            else
            if(viewScreen == 1)
            {
                awayPlayerSelect = itemId == 38 ? menuWorkData[0] : 5 + menuWorkData[1];
                if(!getBit(megaPlayerAvailableBits, Game.storeLineUp[awayPlayerSelect]))
                {
                    viewScreen--;
                    commit = 0;
                }
            }
            viewScreen++;
            if(viewScreen > 2)
            {
                commit = 1;
                viewScreen = 0;
                menuNextMenu = 12;
            }
            menuRefreshCount = 1;
            // Swaps the picked line-up and store players.
            if(commit != 0)
            {
                byte prevPlayer = Game.currLineUp[homePlayerSelect];
                Game.currLineUp[homePlayerSelect] = Game.storeLineUp[awayPlayerSelect];
                Game.storeLineUp[awayPlayerSelect] = prevPlayer;
            }
            // Marked as going back so menus 12 and 13 keep their own back links while the flow
            // moves between them.
            menuGoingBack = true;
            Menu_SetMenu(menuNextMenu, menuId);
        } else
        if(itemId >= 27 && itemId <= 36)
        {
            if(viewingMegaStore)
            {
                if(viewScreen == 0)
                    homePlayerSelect = itemId - 27;
                else
                if(viewScreen == 1)
                {
                    // Choosing an unavailable store player sets -1, which the increment below
                    // turns into 0, restarting the flow.
                    if(!getBit(megaPlayerAvailableBits, 10 + (itemId - 27)))
                    {
                        viewScreen = -1;
                        viewPInfoScreen = false;
                        commit = 0;
                    }
                    awayPlayerSelect = itemId - 27;
                }
                viewScreen++;
                if(viewScreen > 2)
                {
                    commit = 1;
                    viewScreen = 0;
                } else
                if(viewScreen == 2)
                {
                    viewPInfoScreen = false;
                }
                menuRefreshCount = 1;
            } else
            {
                // Outside the store, the first pick remembers a slot and the second swaps two
                // slots within Game.currLineUp.
                if(SubsChoosePlr1)
                {
                    SubsChoosePlr1 = false;
                    homePlayerSelect = itemId - 27;
                } else
                {
                    awayPlayerSelect = itemId - 27;
                    SubsChoosePlr1 = true;
                    commit = 1;
                }
            }
            if(commit != 0)
            {
                if(viewingMegaStore)
                {
                    byte prevPlayer = Game.currLineUp[homePlayerSelect];
                    Game.currLineUp[homePlayerSelect] = Game.storeLineUp[awayPlayerSelect];
                    Game.storeLineUp[awayPlayerSelect] = prevPlayer;
                } else
                {
                    byte prevPlayer = Game.currLineUp[homePlayerSelect];
                    Game.currLineUp[homePlayerSelect] = Game.currLineUp[awayPlayerSelect];
                    Game.currLineUp[awayPlayerSelect] = prevPlayer;
                }
            }
        } else
        if(itemId == 16)
        {
            // Unloads the match and sets the master previous state to 7; menu 0 becomes the
            // navigation target.
            gameInst.unloadGame(true);
            menuNextMenu = 0;
            Game.masterPrevState = 7;
        } else
        if(itemId >= 17 && itemId <= 26)
        {
            // selectedTeamAvailable was set while the chart drew the highlighted flag.
            if(selectedTeamAvailable)
                Menu_SetMenu(5, menuId);
        } else
        if(itemId >= 6 && itemId <= 12)
        {
            // Points menu 3's first info entry at string 42 + (itemId - 6) and sets menuPrevious
            // to 2.
            menuPrevious = 2;
            int slotPtr = Menu_Find(3, 2);
            SmallMenuSystem.menuData[slotPtr + 18 + 0] = (byte)(42 + (itemId - 6));
        }
    }
    // Keeps both grid rows on the same column as the cursor changes.
    if(mode == 1 || mode == 4)
        if(itemId == 38)
            menuWorkData[1] = menuWorkData[0];
        else
        if(itemId == 39)
            menuWorkData[0] = menuWorkData[1];
}

/**
 * Custom drawing keyed by override id (byte 3 of an entry). It returns 1 when it drew the entry,
 * so Menu_Draw skips the default drawing, and 0 otherwise. It also advances the coin toss and word
 * reveal and updates gdAwayTeam, selectedTeamAvailable and SELECT_COUNTRY as side effects.
 */
public static int Menu_DrawOverride(Graphics g, int menuId, int itemId, int textPtr, int x, int y, boolean selected, boolean isVisible)
{
    boolean allBeaten = true;
    int handled = 0;
    int unlockLevel = 0;
    if(itemId == 53)
    {
        int fergDispX = 0;
        int fergDispY = WorldCup.SCREEN_HEIGHT - 66;
        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
        g.setColor(0);
        // Black then white rounded boxes, three small-font lines tall, form the text area, with
        // fergieSpeachImage below it and fergieImage at the bottom left.
        g.fillRoundRect(x - 4, y - 4, (WorldCup.SCREEN_WIDTH - 	((x - 4) << 1))/2 + 2, menuFontHeights[0] * 3 + 8, 5, 5);
        g.setColor(0xffffff);
        g.fillRoundRect(x - 2, y - 2, (WorldCup.SCREEN_WIDTH - 	((x - 2) << 1))/2, menuFontHeights[0] * 3 + 4, 5, 5);
        g.setColor(0);
        g.drawImage(fergieSpeachImage, 35, y + (menuFontHeights[0] * 3) + 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(fergieImage, fergDispX, fergDispY, Graphics.TOP | Graphics.LEFT);
        
        // reveal one more word every 200 ms
        int ms = (int)System.currentTimeMillis();
        // Both times are truncated to int, so the difference stays correct across wrap-around for
        // gaps under 2^31 ms.
        if( (ms-fergieMenu_StartTime) > 200)
        {
            currFergieWord++;
            fergieMenu_StartTime = ms;
        }

        // Skips wrapped lines before menuTextBlockStart by adding their lengths.
        for(int k = 0; k < SmallMenuSystem.menuTextBlockStart; k++)
            textPtr += menuWorkData[k] & 65535;

        int linesLeft = g.getClipHeight() / (menuFontHeights[menuCurrFont] + 1);
        int lineNo = 0;
        int lineStart = SmallMenuSystem.menuTextBlockStart;
        while(lineStart < menuTextBlockLines && linesLeft != 0) 
        {
            int lineLen = menuWorkData[lineStart];
            int drawLen;
            // On the line being revealed, bytes are counted up to and including the space that
            // ends word currFergieWord. With word 0, "GO ON" draws "GO ".
            if(lineStart == currFergieLine)
            {
                int numWords = 0;
                drawLen = 0;
                for(int ci = 0; ci < lineLen && numWords <= currFergieWord; ci++)
                {
                    drawLen++;
                    if(SmallMenuSystem.menuData[textPtr + 2 + ci] == 32)
                        numWords++;
                    if(ci == (lineLen - 1))
                    {
                        // Counting reaches the line's last byte, so the reveal moves to the next
                        // line with word -1; that line draws nothing until the next 200 ms step
                        // sets the word to 0.
                        currFergieWord = -1;
                        currFergieLine++;
                    }
                }

            } else
            if(lineStart < currFergieLine)
            {
                drawLen = lineLen;
            } else
            {
                drawLen = 0;
            }
            if((drawLen & 65536) != 0)
                drawLen = (drawLen & 65535) - 1;
            // Only the revealing line and the two before it are drawn, so the box holds three
            // lines.
            if(lineNo > currFergieLine - 3 && lineNo <= currFergieLine)
            {
                Menu_DrawString(g, SmallMenuSystem.menuData, textPtr + 2, drawLen, x, y, Graphics.TOP | Graphics.LEFT);
                y += menuFontHeights[menuCurrFont] + 1;
            }
            textPtr += menuWorkData[lineStart] & 65535;
            lineStart++;
            linesLeft--;
            lineNo++;
        }
        // Stays 2 so the text keeps redrawing across the three passes of each frame.
        menuRefreshCount = 2;
        handled = 1;
    }
    if(itemId == 38 || itemId == 39)
    {
        // Ten slots, five per row and 35 px apart, on rows at y 65 and 114, centred on a 170 px
        // span; a 176 px screen gives x 3, 38, 73, 108 and 143.
        int colStart = (WorldCup.SCREEN_WIDTH - 170) >> 1;
        int selectedIdx = 0;
        // Icons are drawn only for item 38, so the two-row grid is painted once even though both
        // row items call this.
        if(itemId == 38)
        {
            for(int slot = 0; slot < 10; slot++)
            {
                int slotX;
                int slotY;
                if(slot < 5)
                {
                    slotX = colStart + slot * 35;
                    slotY = 65;
                } else
                {
                    slotX = colStart + (slot - 5) * 35;
                    slotY = 114;
                }
                if(menuId == 12 || menuId == 13)
                {
                    // Menu 13 shows the store squad and menu 12 the current line-up.
                    byte pid = menuId == 13 ? Game.storeLineUp[slot] : Game.currLineUp[slot];
                    if(getBit(megaPlayerAvailableBits, pid))
                    {
                        MegaStore_HomePlayers_Icons.setPosition(slotX, slotY);
                        MegaStore_HomePlayers_Icons.graphicsFrame = pid;
                        MegaStore_HomePlayers_Icons.draw(g);
                    } else
                    {
                        // Unavailable players show as a plain grey box.
                        g.setColor(0x455667);
                        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
                        g.fillRect(slotX, slotY, 30, 43);
                    }
                }
            }

        }
        // The highlight frame sits 4 px left of its slot and 4 px above the row.
        colStart -= 4;
        if(viewScreen != 2)
            if(itemId == 38 && selected)
            {
                MegaStore_PlayerSelect.setPosition(colStart + menuWorkData[0] * 35, 61);
                MegaStore_PlayerSelect.draw(g);
                selectedIdx = menuWorkData[0];
            } else
            if(itemId == 39 && selected)
            {
                MegaStore_PlayerSelect.setPosition(colStart + menuWorkData[1] * 35, 110);
                MegaStore_PlayerSelect.draw(g);
                selectedIdx = 5 + menuWorkData[1];
            }
        int lineH = menuFontHeights[2];
        g.setColor(0);
        g.setFont(menuFonts[0]);
        if(selected)
        {
            g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
            drawBackDrop(g, gb_Insert, 51, 30, 8, 4, 122 - 4, 16 + 2, 0xab1133);
            byte pid;
            if(menuId == 12)
                pid =  Game.currLineUp[selectedIdx];
            else
                pid = Game.storeLineUp[selectedIdx];

            g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
            g.setColor(0xffffff);
            // A player id of -1 or an unavailable player shows string 20 of group 15 in place of a
            // name.
            if(pid == -1 || !getBit(megaPlayerAvailableBits, pid))
                Menu_DrawMenuString(g, Menu_FindCycleString(15, 20), 74 + WorldCup.SCREEN_WIDTH - 176, 27 + (lineH - menuFontHeights[0] >> 1) + 0, Graphics.TOP | Graphics.LEFT);
            else
                Menu_DrawMenuString(g, Menu_FindCycleString(15, pid), 74 + WorldCup.SCREEN_WIDTH - 176, 27 + (lineH - menuFontHeights[0] >> 1) + 0, Graphics.TOP | Graphics.LEFT);
            Game.SP_IconBar.setUseEdge(true);

            if(pid != -1)
            {
                Game.SP_IconBar.graphicsFrame = Game.playersSpecials[pid];
                Game.SP_IconBar.setPosition(150 + WorldCup.SCREEN_WIDTH-176, 31);
                Game.SP_IconBar.draw(g);
            }
        }
        // The confirm step shows the two players being swapped between two label lines.
        if(viewScreen == 2)
        {
            int popY = (WorldCup.SCREEN_HEIGHT - (menuFontHeights[0] + 1) * 6) >> 1;
            drawBackDrop(g, gb_PopUp, 10, popY, 8, 4, WorldCup.SCREEN_WIDTH - 20, (menuFontHeights[0] + 1) * 6, 0xab1133);
            g.setColor(0xffffff);
            g.setFont(menuFonts[0]);
            Menu_DrawMenuString(g, Menu_FindCycleString(15, Game.currLineUp[homePlayerSelect]), WorldCup.SCREEN_WIDTH >> 1, popY + menuFontHeights[0] * 2, Graphics.TOP | Graphics.HCENTER);
            Menu_DrawMenuString(g, Menu_FindCycleString(15, Game.storeLineUp[awayPlayerSelect]), WorldCup.SCREEN_WIDTH >> 1, popY + menuFontHeights[0] * 4, Graphics.TOP | Graphics.HCENTER);
            Menu_DrawMenuString(g, Menu_FindCycleString(19, 0), WorldCup.SCREEN_WIDTH >> 1, popY + menuFontHeights[0], Graphics.TOP | Graphics.HCENTER);
            Menu_DrawMenuString(g, Menu_FindCycleString(19, 1), WorldCup.SCREEN_WIDTH >> 1, popY + menuFontHeights[0] * 3 + 0, Graphics.TOP | Graphics.HCENTER);
        }
        handled = 1;
    }
    if(itemId >= 27 && itemId <= 36)
    {
        // Each substitution row is a bordered strip of one large-font height, with the name on it
        // and the special icon at the right.
        int rowH = menuFontHeights[2];
        g.setColor(0);
        g.setClip(2 , y - 1, WorldCup.SCREEN_WIDTH - 4, (rowH + 3));
        g.fillRect(2, y - 1, WorldCup.SCREEN_WIDTH - 4, (rowH + 3));
        MultiGraphicsBar stripBar;
        int barColor;
        int fillColor;
        // Slots 6 to 9 outside the store, and every row on store steps 1 and 2, use the yellow
        // strip; the rest use grey.
        if(itemId > 32 && !viewingMegaStore || viewingMegaStore && (viewScreen == 1 || viewScreen == 2))
        {
            stripBar = subScreen_SP_YelBBar;
            barColor = 0xfce894;
            fillColor = 0xea9900;
        } else
        {
            stripBar = subScreen_SP_GreyBBar;
            barColor = 0xececec;
            fillColor = 0xa3a3a3;
        }
        g.setColor(barColor);
        g.fillRect(3, y, WorldCup.SCREEN_WIDTH - 6, (rowH + 1));
        g.setColor(fillColor);
        g.fillRect(4, y + 1, WorldCup.SCREEN_WIDTH - 8, (rowH - 1));
        stripBar.graphicsFrame = 0;
        stripBar.setPosition(3, y);
        stripBar.draw(g);
        stripBar.graphicsFrame = 1;
        // Middle pieces are tiled every 5 px between the end caps.
        for(int x2 = 3; x2 <= WorldCup.SCREEN_WIDTH - 3 - 5 - 2; x2 += 5)
        {
            stripBar.setPosition(x2, y);
            stripBar.draw(g);
        }

        stripBar.graphicsFrame = 2;
        stripBar.setPosition(WorldCup.SCREEN_WIDTH - 3 - 5 - 2, y);
        stripBar.draw(g);
        if(selected)
            g.setColor(0xff0000);
        else
            g.setColor(0);
        // The slot chosen as the first pick of a substitution is shown in yellow.
        if(!SubsChoosePlr1 && homePlayerSelect == itemId - 27)
            g.setColor(0xffff00);
        g.setFont(menuFonts[0]);
        g.setClip(x - 14, y - 1, WorldCup.SCREEN_WIDTH - 2, (rowH + 2));
        
        byte pid;
        if(viewingMegaStore && viewScreen != 0)
            pid = Game.storeLineUp[itemId - 27];
        else
            pid = Game.currLineUp[itemId - 27];

        
        if(pid == -1 || !getBit(megaPlayerAvailableBits, pid))
            Menu_DrawMenuString(g, Menu_FindCycleString(14, 20), x, y + (rowH - menuFontHeights[0] >> 1) + 0, Graphics.TOP | Graphics.LEFT);
        else
            Menu_DrawMenuString(g, Menu_FindCycleString(14, pid), x, y + (rowH - menuFontHeights[0] >> 1) + 0, Graphics.TOP | Graphics.LEFT);
        
        Game.SP_IconBar.setUseEdge(true);
        if(pid != -1)
        {
            Game.SP_IconBar.graphicsFrame = Game.playersSpecials[pid];
            Game.SP_IconBar.setPosition(WorldCup.SCREEN_WIDTH - 14 - 6, y + ((rowH >> 1) - 8));
            Game.SP_IconBar.draw(g);
        }
        if(selected)
        {
            // Stamina is 16.16 fixed point, so * 100 >> 16 gives a percent; 49152 gives 75.
            subScreen_PHealthBar.setPower(pid == -1 ? 0 : Game.playersStamina[pid] * 100 >> 16);

        	g.setClip(WorldCup.SCREEN_WIDTH - 14 - 6 - 12, y + (rowH >> 1) - 3, 6, 7);
        	            g.drawImage(menuScrollImage, WorldCup.SCREEN_WIDTH - 14 - 6 - 12, y + (rowH >> 1) - 5, Graphics.TOP | Graphics.LEFT);
        	g.setClip(WorldCup.SCREEN_WIDTH - 14 - 6 - 6, y + (rowH >> 1) - 3, 6, 7);
        	            g.drawImage(menuScrollImage, WorldCup.SCREEN_WIDTH - 14 - 6 - 8 - 12, y + (rowH >> 1) - 5, Graphics.TOP | Graphics.LEFT);
        }
        // The shared info bar and popups are drawn with the last visible row (near the bottom or
        // the final item) so they paint over all the rows.
        if(WorldCup.SCREEN_HEIGHT - 16 - y - 12 < (rowH << 1) || itemId - 27 == menuItemNum - 1)
        {
            g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
            drawBackDrop(g, gb_Insert, 51, 30, 8, 4, 122, 16 + 2, 0xab1133);
            Game.SP_IconBar.setUseEdge(false);
            Game.SP_IconBar.graphicsFrame = 4;
            Game.SP_IconBar.setPosition(51 + 2, 30 + 2);

            Game.SP_IconBar.draw(g);
            subScreen_PHealthBar.draw(g);
            if(viewScreen == 2)
            {
                int popY = (WorldCup.SCREEN_HEIGHT - (menuFontHeights[0] + 1) * 6) >> 1;
                drawBackDrop(g, gb_PopUp, 10, popY, 8, 4, WorldCup.SCREEN_WIDTH - 20, (menuFontHeights[0] + 1) * 6, 0xab1133);
                g.setColor(0xffffff);
                g.setFont(menuFonts[0]);
                Menu_DrawMenuString(g, Menu_FindCycleString(19, 0), WorldCup.SCREEN_WIDTH >> 1, popY + (menuFontHeights[0] + 1) * 1, Graphics.TOP | Graphics.HCENTER);
                Menu_DrawMenuString(g, Menu_FindCycleString(15, Game.currLineUp[homePlayerSelect]), WorldCup.SCREEN_WIDTH >> 1, popY + (menuFontHeights[0] + 1) * 2, Graphics.TOP | Graphics.HCENTER);
                Menu_DrawMenuString(g, Menu_FindCycleString(15, Game.storeLineUp[awayPlayerSelect]), WorldCup.SCREEN_WIDTH >> 1, popY + (menuFontHeights[0] + 1) * 4, Graphics.TOP | Graphics.HCENTER);
                Menu_DrawMenuString(g, Menu_FindCycleString(19, 1), WorldCup.SCREEN_WIDTH >> 1, popY + (menuFontHeights[0] + 1) * 3, Graphics.TOP | Graphics.HCENTER);
            }
            if(viewPInfoScreen)
            {
                int popY = (WorldCup.SCREEN_HEIGHT - (menuFontHeights[0] + 1) * 5) >> 1;
                drawBackDrop(g, gb_PopUp, 10, popY, 8, 4, WorldCup.SCREEN_WIDTH - 20, (menuFontHeights[0] + 1) * 5, 0xab1133);
                g.setColor(0xffffff);
                g.setFont(menuFonts[0]);
                int matches = 0;
                int stat = 0;
                byte statPid = 0;
                if(!viewingMegaStore || viewingMegaStore && viewScreen == 0)
                {
                    // Row 0 shows saves and the other rows goals, both with matches played.
                    statPid = Game.currLineUp[menuItemSelect];
                    if(menuItemSelect == 0)
                        stat = Game.numGoalsSaved[statPid];
                    else
                        stat = Game.numGoalsScored[statPid];
                    matches = Game.numMatchesPlayed[statPid];
                } else
                if(viewScreen == 1)
                {
                    statPid = Game.storeLineUp[menuItemSelect];
                    if(menuItemSelect == 0)
                        stat = Game.numGoalsSaved[statPid];
                    else
                        stat = Game.numGoalsScored[statPid];
                    matches = Game.numMatchesPlayed[statPid];
                }
                // Unavailable players show placeholder string 20.
                if(!getBit(megaPlayerAvailableBits, statPid))
                    statPid = 20;
                Menu_DrawMenuString(g, Menu_FindCycleString(15, statPid), WorldCup.SCREEN_WIDTH >> 1, popY + (menuFontHeights[0] + 1) * 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(new StringBuffer().append(" ").append(stat).toString(), (WorldCup.SCREEN_WIDTH >> 1) + 28, popY + (menuFontHeights[0] + 1) * 2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(new StringBuffer().append(" ").append(matches).toString(), (WorldCup.SCREEN_WIDTH >> 1) + 28, popY + (menuFontHeights[0] + 1) * 3, Graphics.TOP | Graphics.HCENTER);
                int labelIdx;
                if(menuItemSelect == 0)
                    labelIdx = 4;
                else
                    labelIdx = 2;
                Menu_DrawMenuString(g, Menu_FindCycleString(19, labelIdx), WorldCup.SCREEN_WIDTH >> 2, popY + (menuFontHeights[0] + 1) * 2, Graphics.TOP | Graphics.LEFT);
                Menu_DrawMenuString(g, Menu_FindCycleString(19, 3), WorldCup.SCREEN_WIDTH >> 2, popY + (menuFontHeights[0] + 1) * 3, Graphics.TOP | Graphics.LEFT);
            }
        }
        handled = 1;
    }
    // Progress chart: each item is a row of team flags whose count comes from its cycle group.
    if(itemId >= 17 && itemId <= 26)
    {
        int barY = 60;
        // teamBase is the item id of the first drawn row, used to place rows relative to the top.
        int teamBase = SmallMenuSystem.menuData[menuItemOffset + (menuItemDraw << 2) + 3] & 255;
        int teamCount = Menu_GetCycleNum(SmallMenuSystem.menuData[menuItemOffset + (itemId - 17 << 2) + 2] & 255);
        // Rows sit (SCREEN_HEIGHT - 78) / 4 apart from y 48; a 208 px screen gives 32 px.
        int rowY = 48 + (itemId - teamBase) * ((WorldCup.SCREEN_HEIGHT - 48 - 30) / 4);
        int rightEdge = WorldCup.SCREEN_WIDTH - 10;
        // Gap between 33 px flags, with the row centred; on a 176 px screen gap = (166 - 99) >> 2
        // = 16, and three flags span 131 px starting at x 18.
        int gap = rightEdge - 99 >> 2;
        int startX = (rightEdge >> 1) - (teamCount * 33 + (teamCount - 1) * gap >> 1);
        // Only four rows fit, so rows further down are reported as drawn without drawing.
        if(itemId - teamBase > 3)
            return 1;
        // The first visible row draws the scroll-bar track in 12 px pieces down to 164 +
        // SCREEN_HEIGHT - 208.
        do
        {
            if(itemId == teamBase)
            {
                progScreen_SBar_Bck.setPosition(162 + WorldCup.SCREEN_WIDTH - 176, barY);
                progScreen_SBar_Bck.draw(g);
            }
            barY += 12;
        } while(barY < 164 + WorldCup.SCREEN_HEIGHT - 208);
        if(itemId == teamBase)
        {
            progScreen_SBar_Arrows.graphicsFrame = 0;
            progScreen_SBar_Arrows.setPosition(160 + WorldCup.SCREEN_WIDTH - 176, 47);
            progScreen_SBar_Arrows.draw(g);
            progScreen_SBar_Arrows.graphicsFrame = 1;
            progScreen_SBar_Arrows.setPosition(160 + WorldCup.SCREEN_WIDTH - 176, barY + 3);
            progScreen_SBar_Arrows.draw(g);
        }
        int textLen = SmallMenuSystem.menuData[textPtr + 0] & 255 | (SmallMenuSystem.menuData[textPtr + 1] & 255) << 8;
        // The row's first team index is its label text read as one or two decimal digits; "12"
        // gives 1 * 10 + 2 = 12.
        int teamIdx = SmallMenuSystem.menuData[textPtr + 2] - 48;
        if(textLen > 1)
            teamIdx = teamIdx * 10 + (SmallMenuSystem.menuData[textPtr + 3] - 48);
        if(selected)
        {
            // Positions the scroll thumb by row index, using a ninth of the track length per step.
            progScreen_SBar_Sel.setPosition(161 + WorldCup.SCREEN_WIDTH - 176, (itemId - 17) * ((barY - 12 - 60 - 12) / 9) + 60);
            progScreen_SBar_Sel.draw(g);
            drawBackDrop(g, gb_Insert, 6, 170 + WorldCup.SCREEN_HEIGHT - 208, 8, 4, 150, menuFontHeights[0] + 2, 0xab1133);
            g.setColor(0xffffff);
            g.setFont(menuFonts[0]);
            g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
            // A locked team shows string 23 of group 12 in place of its name.
            if(!getBit(progTeamAvailableBits, teamIdx + menuWorkData[itemId - 17]))
                Menu_DrawMenuString(g, Menu_FindCycleString(12, 23), WorldCup.SCREEN_WIDTH >> 1, WorldCup.SCREEN_HEIGHT - 208 + 170 + (menuFontHeights[0] >> 1) - 8, Graphics.TOP | Graphics.HCENTER);
            else
                Menu_DrawMenuString(g, Menu_FindCycleString(12, teamIdx + menuWorkData[itemId - 17]), WorldCup.SCREEN_WIDTH >> 1, 170 + WorldCup.SCREEN_HEIGHT - 208 + (menuFontHeights[0] >> 1) - 8, Graphics.TOP | Graphics.HCENTER);
            // The highlighted flag becomes the opponent for the next match.
            gdAwayTeam = teamIdx + menuWorkData[itemId - 17];
        }
        // Tells Menu_HandleJoystick that the chart is up, enabling list scrolling on large
        // screens.
        WorldCup.SELECT_COUNTRY = true;
        for(int col = 0; col < teamCount; col++)
        {
            boolean available = getBit(progTeamAvailableBits, teamIdx);
            allBeaten &= getBit(progTeamBeatenBits, teamIdx);
            // Locked teams show frame 2 instead of their flag.
            ProgChart_TeamFlags.graphicsFrame = available ? teamCountry[teamIdx] : 2;
            ProgChart_TeamFlags.setPosition(startX + col * (gap + 33), rowY);
            ProgChart_TeamFlags.draw(g);
            if(selected && menuWorkData[itemId - 17] == col)
            {
                selectedTeamAvailable = available;
                progScreen_Flg_Sel.setPosition(startX + col * (gap + 33) - 2, rowY - 2);
                progScreen_Flg_Sel.draw(g);
            }
            if(getBit(progTeamBeatenBits, teamIdx))
            {
                progScreenTick.setPosition(startX + col * (gap + 33) + 14 + 1, rowY + 14 + 1 - 10);
                progScreenTick.draw(g);
            }
            teamIdx++;
        }

        // When every team in this row is beaten, the level below it is unlocked.
        if(allBeaten)
        {
            unlockLevel = itemId - 17 - 1;
            UnlockProgressLevel(unlockLevel, textPtr);
        }
        handled = 1;
    }
    // Coin toss: the physics advance only on the visible pass, once per frame.
    if(itemId == 51 || itemId == 52)
    {
        int graphicsFrame = CoinToss_CoinImg.graphicsFrame;
        if(!coinTossEndMode && isVisible)
        {
            // Rises by the current velocity, which drops by one each frame; from 17 the peak is 17
            // + 16 + ... + 1 = 153.
            coinToss_Yoff = coinToss_Yoff + coinToss_Accel--;
            if(coinToss_Accel < 0 && coinToss_Yoff <= 30)
            {
                coinToss_Yoff = 30;
                if(!coinTossTiggerEndFrame)
                    coinTempTimer = 8 + (gameInst.getRandom() & 15);
                coinTossTiggerEndFrame = true;
                // Bounce: when the velocity is below 4 in size it stops; otherwise it reverses at
                // 73/256 of its size. Landing at -17 gives -1241 >> 8 = -5, negated to 5.
                if(coinToss_Accel * coinToss_Accel < 16)
                    coinToss_Accel = 0;
                else
                    coinToss_Accel = -(coinToss_Accel * 73 >> 8);
            }
            if(coinTossTiggerEndFrame)
            {
                // Once settled, frames step backward until the timer is spent and the coin shows
                // frame 0 or 4.
                if(coinTempTimer-- < 0 && (graphicsFrame == 0 || graphicsFrame == 4))
                {
                    coinTossEndMode = true;
                    // Frame 4 gives 0 and frame 0 gives 1.
                    coinTossWinningTeam = graphicsFrame > 0 && graphicsFrame <= 4 ? 0 : 1;
                    menuTimer = 0;
                } else
                if(--graphicsFrame < 0)
                    graphicsFrame = 7;
                CoinToss_CoinImg.graphicsFrame = graphicsFrame & 7;
            } else
            {
                int spin;
                // While still in the air, the frame follows the speed modulo 8.
                if(coinToss_Accel >= 0)
                    spin = coinToss_Accel;
                else
                    spin = -coinToss_Accel;
                CoinToss_CoinImg.graphicsFrame = spin & 7;
            }
            menuRefreshCount = 2;
        }
        if(isVisible)
        {
            CoinToss_CoinImg.setPosition((WorldCup.SCREEN_WIDTH >> 1) - 18, WorldCup.SCREEN_HEIGHT - 18 - coinToss_Yoff);
            CoinToss_CoinImg.draw(g);
        }
        // The result keeps redrawing; item 51 moves to menu 17 on the same visible pass it
        // settles, because menuTimer starts at 0 and drops to -1.
        if(coinTossEndMode)
        {
            menuRefreshCount = 2;
            if(isVisible)
                menuTimer--;
            if(menuTimer < 0 && itemId == 51)
            {
                Menu_SetMenu(17, menuId);
                menuTimer = 2;
                menuRefreshCount = 4;
            } else
            {
                int popY = (WorldCup.SCREEN_HEIGHT - (menuFontHeights[0] + 1) * 5) >> 1;
                drawBackDrop(g, gb_PopUp, 5, popY, 8, 4, WorldCup.SCREEN_WIDTH - 10, menuFontHeights[0] * 5, 0xab1133);
                g.setColor(0xffffff);
                g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
                Menu_DrawMenuString(g, Menu_FindCycleString(16, coinTossWinningTeam), WorldCup.SCREEN_WIDTH >> 1, popY + menuFontHeights[0] * 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        handled = 1;
    }
    if(itemId >= 41 && itemId <= 45)
    {
        g.setGrayScale(255);
        int statIdx = itemId - 41;
        int centerX = WorldCup.SCREEN_WIDTH >> 1;
        // Up to three digits, with leading zeros dropped.
        int len = Menu_StrCatNum(gdGlobalStats[statIdx], 0, 3, false, false);
        if(itemId == 41)    //completed percentage
        {
            // Percentage shown for item 41; items 44 and 45 append a separator byte and the totals
            // 20 and 22.
            menuTempString[len] = 37;
            len++;
        }
        if(itemId == 44)
        {
            menuTempString[len++] = 47;
            len = Menu_StrCatNum(20, len, 3, false, false);
        }
        if(itemId == 45)
        {
            menuTempString[len++] = 47;
            len = Menu_StrCatNum(22, len, 3, false, false);
        }
        Menu_DrawString(g, menuTempString, 0, len, centerX, y, Graphics.TOP | Graphics.HCENTER);
        handled = 1;
    }
    if(itemId >= 46 && itemId <= 50)
    {
        g.setGrayScale(255);
        // Each item owns a pair of counters: 46 uses 0 and 1, and 50 uses 8 and 9.
        int statBase = itemId - 46 << 1;
        for(int side = 0; side < 2; side++)
        {
            int len = Menu_StrCatNum(gdMatchStats[statBase + side], 0, 3, false, false);
            if(itemId == 50)
            {
                menuTempString[len] = 37;
                len++;
            }
            // The left value ends at SCREEN_WIDTH / 4 - 5 and the right starts 20 px past three
            // times that; on 176 px these are x 39 and 137.
            int padX = (WorldCup.SCREEN_WIDTH >> 2) - 5;
            int anchor;
            if(side == 0)
                anchor = Graphics.TOP | Graphics.RIGHT;
            else
                anchor = Graphics.TOP | Graphics.LEFT;
            Menu_DrawString(g, menuTempString, 0, len, padX + (side << 1) * padX + side * 5 * 4, y - 2, anchor);
        }

        g.setColor(0x861122);
        g.fillRect((WorldCup.SCREEN_WIDTH >> 2) - 1, y - 1, (WorldCup.SCREEN_WIDTH >> 1) + 2, menuFontHeights[1] + 2);
        g.setColor(0xffffff);
        g.fillRect(WorldCup.SCREEN_WIDTH >> 2, y, WorldCup.SCREEN_WIDTH >> 1, menuFontHeights[1]);
        g.setColor(0xffaa11);
        // Equal values fill half the bar; otherwise the fill is the left share of the total.
        if(gdMatchStats[statBase + 0] == gdMatchStats[statBase + 1])
        {
            int half = WorldCup.SCREEN_WIDTH >> 2;
            g.fillRect(WorldCup.SCREEN_WIDTH >> 2, y, half, menuFontHeights[1]);
        } else
        {
            int barLen;
            if(statBase != 5)
            {
                int total = gdMatchStats[statBase + 0] + gdMatchStats[statBase + 1];
                // Share in 1/256 units: 3 against 1 gives 75%, 19200 / 100 = 192, and 192 * 88 >>
                // 8 = 66 of 88 px on a 176 px screen.
                barLen = (gdMatchStats[statBase + 0] * 100 / total << 8) / 100;
            } else
            {
                barLen = (gdMatchStats[statBase + 0] << 8) / 100;
            }
            int barW = (barLen * (WorldCup.SCREEN_WIDTH >> 1)) >> 8;
            g.fillRect(WorldCup.SCREEN_WIDTH >> 2, y, barW, menuFontHeights[1]);
        }
        handled = 1;
    }
    return handled;
}

/**
 * Writes value into menuTempString from pos as digits count of decimal digits (higher digits are
 * dropped), with a sign byte for negatives and leading zeros dropped unless leading is set; the
 * last digit is always written. Returns the index of the zero terminator: -5 with 3 digits from 0
 * writes sign and 5 and returns 2.
 */
public static int Menu_StrCatNum(int value, int pos, int digits, boolean addSpace, boolean leading)
{
    if(value < 0)
    {
        menuTempString[pos++] = 45;
        value = -value;
    }
    for(int k = 0; k < digits; k++)
    {
        menuTempDigits[digits - 1 - k] = (byte)(value % 10);
        value /= 10;
    }

    for(int k = 0; k < digits; k++)
        if(leading || menuTempDigits[k] > 0 || k == digits - 1)
        {
            // 48 offsets each digit to its ASCII code.
            menuTempString[pos++] = (byte)(menuTempDigits[k] + 48);
            leading = true;
        }

    if(addSpace)
        menuTempString[pos++] = 32;
    menuTempString[pos] = 0;
    return pos;
}

/**
 * Parses the calling row's first team index from textPtr and sets the available bits for the count
 * indexes just below it, where count comes from row level's cycle group. Index 0 is set only when
 * level is 0. Row text 6 with count 3 sets bits 3, 4 and 5. It also makes player 19 - level
 * available.
 */
public static void UnlockProgressLevel(int level, int textPtr)
{
    int count = Menu_GetCycleNum(SmallMenuSystem.menuData[menuItemOffset + (level << 2) + 2] & 255);
    int len = SmallMenuSystem.menuData[textPtr + 0] & 255 | (SmallMenuSystem.menuData[textPtr + 1] & 255) << 8;
    int teamIdx = SmallMenuSystem.menuData[textPtr + 2] - 48;
    if(len > 1)
        teamIdx = teamIdx * 10 + (SmallMenuSystem.menuData[textPtr + 3] - 48);
    
    for(int k = 0; k < count; teamIdx++)
    {
        if(teamIdx - 1 - count >= 0 || level == 0)
        {
            progTeamAvailableBits = setBit(progTeamAvailableBits, teamIdx - count, 1);
            menuRefreshCount = 1;
        }
        k++;
    }

    megaPlayerAvailableBits = setBit(megaPlayerAvailableBits, 19 - level, 1);
}

/**
 * Appends a length-prefixed string to menuTempString at dstOffset, optionally adds a space,
 * zero-terminates, and returns the terminator index.
 */
public static int Menu_StrCat(byte str[], int strOffset, int dstOffset, boolean addSpace)
{
    int len = str[strOffset + 0] & 255 | (str[strOffset + 1] & 255) << 8;
    strOffset += 2;
    for(int k = 0; k < len; k++)
    {
        menuTempString[dstOffset] = str[strOffset];
        dstOffset++;
        strOffset++;
    }

    if(addSpace)
        menuTempString[dstOffset++] = 32;
    menuTempString[dstOffset] = 0;
    return dstOffset;
}

/**
 * Big-endian 32-bit read used for the save record.
 */
public static int RetreiveInt(byte array[], int pos)
{
    int value = ((array[pos + 0] & 255) << 24 | (array[pos + 1] & 255) << 16 | (array[pos + 2] & 255) << 8 | array[pos + 3] << 0 & 255) + 0;
    return value;
}

/**
 * Big-endian counterpart of RetreiveInt.
 */
public static void StoreInt(byte array[], int pos, int value)
{
	 array[pos + 0] = (byte)(value >> 24 & 255);
	 array[pos + 1] = (byte)(value >> 16 & 255);
	 array[pos + 2] = (byte)(value >> 8 & 255);
	 array[pos + 3] = (byte)(value >> 0 & 255);
}

/**
 * Loads the saved record into Game and the option and progress fields. It returns 1 when the store
 * opened and 0 otherwise; a missing store or a short record leaves unread fields as they were.
 */
public static int ReadRMSData()
{
    RecordStore store = null;
    int offset = 0;
    try 
    {
        // Opens without creating, so a first run throws and keeps the defaults.
        store = RecordStore.openRecordStore("manufb", false);
        byte record[] = new byte[292];
        // Reads the first enumerated record; WriteRMSData keeps exactly one.
        store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0);
        // Layout: 0-9 and 10-19 the two line-ups, then 20 ints each of goals scored, goals saved
        // and matches played from 20 to 259, then eight ints from 260 to 291.
        System.arraycopy(record, offset, Game.currLineUp, 0, 10);
        offset += 10;
        System.arraycopy(record, offset, Game.storeLineUp, 0, 10);
        offset += 10;
        for(int k = 0; k < 20; k++)
        {
            Game.numGoalsScored[k] = RetreiveInt(record, offset);
            offset += 4;
        }

        for(int k = 0; k < 20; k++)
        {
            Game.numGoalsSaved[k] = RetreiveInt(record, offset);
            offset += 4;
        }

        for(int k = 0; k < 20; k++)
        {
            Game.numMatchesPlayed[k] = RetreiveInt(record, offset);
            offset += 4;
        }

        gdSound = RetreiveInt(record, offset + 0);
        gdShootInArea = RetreiveInt(record, offset + 4);
        gdFouls = RetreiveInt(record, offset + 8);
        progTeamAvailableBits = RetreiveInt(record, offset + 12);
        progTeamBeatenBits = RetreiveInt(record, offset + 16);
        megaPlayerAvailableBits = RetreiveInt(record, offset + 20);
        gdGlobalStats[1] = RetreiveInt(record, offset + 24);
        gdGlobalStats[2] = RetreiveInt(record, offset + 28);
    }
    catch(Exception e)
    {
    }
    if(store != null)
    {
        try
        {
            store.closeRecordStore();
        }
        catch(Exception exception) { }
        return 1;
    }
    return 0;
}

/**
 * Serialises the same 292-byte layout ReadRMSData reads, deletes the store and recreates it
 * holding this single record.
 */
public static void WriteRMSData()
{
    RecordStore store = null;
    int offset = 0;
    System.gc();
    byte record[] = new byte[292];
    System.arraycopy(Game.currLineUp, 0, record, offset, 10);
    offset += 10;
    System.arraycopy(Game.storeLineUp, 0, record, offset, 10);
    offset += 10;
    for(int k = 0; k < 20; k++)
    {
        StoreInt(record, offset, Game.numGoalsScored[k]);
        offset += 4;
    }

    for(int k = 0; k < 20; k++)
    {
        StoreInt(record, offset, Game.numGoalsSaved[k]);
        offset += 4;
    }

    for(int k = 0; k < 20; k++)
    {
        StoreInt(record, offset, Game.numMatchesPlayed[k]);
        offset += 4;
    }

    StoreInt(record, offset + 0, gdSound);
    StoreInt(record, offset + 4, gdShootInArea);
    StoreInt(record, offset + 8, gdFouls);
    StoreInt(record, offset + 12, progTeamAvailableBits);
    StoreInt(record, offset + 16, progTeamBeatenBits);
    StoreInt(record, offset + 20, megaPlayerAvailableBits);
    StoreInt(record, offset + 24, gdGlobalStats[1]);
    StoreInt(record, offset + 28, gdGlobalStats[2]);
    offset += 32;

    try 
    {
        // Deleting first leaves the rebuilt store with one record, which is the one ReadRMSData
        // takes.
        RecordStore.deleteRecordStore("manufb");
    }
    catch(Exception exception) { }
    try 
    {
        store = RecordStore.openRecordStore("manufb", true);
        store.addRecord(record, 0, offset);
    }
    catch(Exception exception1) { }
    if(store != null)
        try
        {
            store.closeRecordStore();
        }
    catch(Exception exception2) { }
}

/**
 * Draws the name text for a line-up slot, skipping the length byte.
 */
public static void drawPlayerName(Graphics g, int slot)
{
    int len;
    // len ends one past the zero: for [2, 'A', 'B', 0] it becomes 4, so 4 - 2 = 2 bytes are drawn
    // from index 1.
    for(len = 0; menuPlayerNames[slot][len++] != 0; );
    gameInst.drawString(g, menuPlayerNames[slot], 1, len - 2, WorldCup.SCREEN_WIDTH >> 1, WorldCup.SCREEN_HEIGHT - (20 + (WorldCup.SCREEN_HEIGHT >> 5) + 1 + Game.fontImageOffsets[273]), Graphics.TOP | Graphics.HCENTER);
}

/**
 * Draws a framed box with the bar: a corner piece at each corner, tiled edges between them, then
 * fills the inside with color. The right side is widened by SCREEN_WIDTH - 176 so layouts built
 * for 176 px stretch.
 */
public static void drawBackDrop(Graphics g, MultiGraphicsBar bar, int x, int y, int cornerW, int cornerH, int width, int height, int color)
{
    x--;
    int lastCase = 7;
    for(int frame = 0; frame <= lastCase; frame++)
    {
        bar.graphicsFrame = frame;
        switch(frame)
        {
        // Each case sets graphicsFrame to its number and draws at: 0 top-left, 1 top edge, 2
        // top-right, 3 left edge, 4 right edge, 5 bottom-left, 6 bottom edge, 7 bottom-right.
        case 0:
            bar.setPosition(x, y);
            bar.draw(g);
            break;

        case 1:
        {
            int runX = x + cornerW;
            int endX = x + (width - cornerW) + (WorldCup.SCREEN_WIDTH - 176);
            do
            {
                bar.setPosition(runX, y);
                bar.draw(g);
            } while((runX += cornerW) < endX);

            // After the tiling loop, one more piece is drawn ending at the corner so the edge is
            // closed whatever the width.
            bar.setPosition(endX - cornerW, y);
            bar.draw(g);
            break;
        }

        case 2:
            bar.setPosition(x + (width - cornerW) + (WorldCup.SCREEN_WIDTH - 176), y);
            bar.draw(g);
            break;

        case 3:
        {
            int runY = y + cornerH;
            int endY = y + (height - cornerH);
            do
            {
                bar.setPosition(x, runY);
                bar.draw(g);
            } while((runY += cornerH) < endY);

            bar.setPosition(x, endY - cornerH);
            bar.draw(g);
            break;
        }

        case 4:
        {
            int runY = y + cornerH;
            int endX = x + (width - cornerW) + (WorldCup.SCREEN_WIDTH - 176);
            int endY = y + (height - cornerH);
            do
            {
                bar.setPosition(endX, runY);
                bar.draw(g);
            } while((runY += cornerH) < endY);

            bar.setPosition(endX, endY - cornerH);
            bar.draw(g);
            break;
        }

        case 5:
            bar.setPosition(x + (WorldCup.SCREEN_WIDTH - 176), y + (height - cornerH));
            bar.draw(g);
            break;

        case 6:
        {
            int runX = x + cornerW;
            int endY = y + (height - cornerH);
            int endX = x + (width - cornerW) + (WorldCup.SCREEN_WIDTH - 176);
            do
            {
                bar.setPosition(runX, endY);
                bar.draw(g);
            } while((runX += cornerW) < endX);
            bar.setPosition(endX - cornerW, endY);
            bar.draw(g);
            break;
        }

        case 7:
            bar.setPosition(x + (width - cornerW) + (WorldCup.SCREEN_WIDTH - 176), y + (height - cornerH));
            bar.draw(g);
            break;
        }
    }

    // Fills the area inside the edges, one pixel in from the pieces.
    g.setClip(x + cornerW + 1, y + cornerH + 1, width + (WorldCup.SCREEN_WIDTH - 176) - (cornerW << 1), height - (cornerH << 1));
    g.setColor(color);
    g.fillRect(x + cornerW + 1, y + cornerH + 1, width + (WorldCup.SCREEN_WIDTH - 176) - (cornerW << 1), height - (cornerH << 1));
}

/**
 * Records a match result: a win marks gdAwayTeam beaten and extends the win run (raising the best
 * when passed); anything else resets the run. It then opens the stats menu with menu 18 as its
 * back target and saves.
 */
public static void Menu_FromMatch()
{
    if(Game.theTeams[0][4] > Game.theTeams[1][4])
    {
        progTeamBeatenBits = setBit(progTeamBeatenBits, gdAwayTeam, 1);
        gdGlobalStats[1]++;
        if(gdGlobalStats[1] > gdGlobalStats[2])
            gdGlobalStats[2] = gdGlobalStats[1];
    } else
    {
      gdGlobalStats[1] = 0;
    }
    menuGoingBack = false;

    //Populate Match Stats
    Menu_SetMenu(15, 18);
    WriteRMSData();
}
}
