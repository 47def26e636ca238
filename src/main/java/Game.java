/*
 * Runs a six-a-side football match on a full-screen MIDP canvas, together with the logo, loading
 * and menu screens around it. A background thread repaints at a fixed pace and paint() dispatches
 * on masterState, so all game logic runs inside paint; while a match is playing (masterState 5) it
 * calls gameUpdateGame and then gameDrawGame. Nearly all state is static. Players and teams are
 * plain int arrays with fixed field slots, positions are 16.16 fixed point on a pitch 200 units
 * wide and 320 long, and angles are 0-255 bytes looked up in sintab and atantab. Loading is split
 * into sections so that one resource group is read per frame, and unloadGame frees them in two
 * parts so a paused match keeps its state through the menus. An optional ad image slides in on a
 * timer and is drawn over every screen.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Game extends Canvas implements Runnable
{
  /**
   * Schedules CountDownAD runs. Each run schedules the next one, so this one timer drives every ad
   * appearance.
   */
  private Timer timerAD            = new Timer();
  /**
   * Starts true so the ad shows from the first frame. Any key press clears it, and each
   * CountDownAD run sets it again.
   */
  private boolean drawAD           = true;

  /**
   * Milliseconds between ad popups.
   */
  private int adTimer              = 10000;
  /**
   * Top edge of the ad image in screen pixels. moveAD steps it from minus the image height up to
   * -1, so the image slides down into view.
   */
  private int yPostion             = 0;

  /**
   * Builds every array the match needs, reads the screen size, maps the keys, advances the random
   * generator and loads the logos, then enters masterState 0 (logos). parent must be set before
   * loadSound, which opens resources through it. The screen size must be known before the third
   * logo is scaled to it.
   */
  public Game(WorldCup parent)
  {
    // parent is static, so the most recently constructed Game supplies it to every static method.
    this.parent = parent;

    // Per-roster counters indexed by a player's roster id (player[32]). setMasterState(7),
    // Ball_InGoal and the keeper catch code increment them.
    this.numGoalsScored   = new int[20];
    this.numGoalsSaved    = new int[20];
    this.numMatchesPlayed = new int[20];
    this.playersSpecials  = new byte[20];

    for(int i = 0; i < 20; i++)
    {
      this.numGoalsScored[i]    = 0;
      this.numMatchesPlayed[i]  = 0;
      this.numGoalsSaved[i]     = 0;
    }

    this.menuSystem = new SmallMenuSystem(this);
    this.SP_IconBar = new MultiGraphicsBar();

    // Full-screen mode is set before getWidth/getHeight are read, so the sizes stored next cover
    // the whole display.
    this.setFullScreenMode(true);
    WorldCup.SCREEN_WIDTH   = this.getWidth();
    WorldCup.SCREEN_HEIGHT  = this.getHeight();

    // A 319-pixel height is treated as 320. With 319, SCREEN_HEIGHT & 0xffff0 would round down to
    // 304 instead of 320, and the tile buffer and camera limits would shrink by a full tile.
    if(WorldCup.SCREEN_HEIGHT == 319)
    {
      WorldCup.SCREEN_HEIGHT = 320;
    }

    Game.ReadSinTab();

    // Shared scratch buffers: tempDataBuff holds the two match-time digits and teamNameBuff the
    // 17-byte score line built by updateScores.
    Game.tempDataBuff       = new byte[90];
    Game.teamNameBuff       = new byte[68];
    Game.inGameplayersSpecials = new byte[6];
    Game.keyMap             = new byte[256];
    Game.formRowArray       = new int[12];
    Game.formAlignmentArray = new int[12];
    // One stamina slot per player at team × 20 + slot. The 26 entries cover team 0 at 0-5 and team
    // 1 at 20-25, and 65536 means full.
    Game.playersStamina     = new int[5 * 2 + 16];
    // HumanSelectPlayer uses index 0 of these two arrays for a sentinel and indexes 1-5 for
    // candidate players.
    Game.cyclePlayerSelectArray = new int[7];
    Game.cyclePlayerSelectIDs   = new int[7];
    Game.starSpawnTimers    = new int[6];
    // theTeams[t] fields: [0] its own index, [1] team state, [2] the number of players marked
    // ready, [3] side flag, [4] goals, and [5] set while a player is off the pitch. From [6] there
    // are four ints per player slot: base x, base y, target x, target y.
    Game.theTeams           = new int[2][90];
    // thePlayers[team][slot] is an int record, and slot 0 is the keeper. Fields used here include:
    // 0-1 position, 2 jump height, 3-4 velocity, 6 move countdown, 7 the player's bit in
    // moveBitArray, 10 state, 11 follow-on state, 12 slot, 13 has-ball flag, 22 freeze countdown,
    // 27 facing (0-28 in steps of 4), and 31 the minute at which a sent-off player returns.
    Game.thePlayers         = new int[2][6][130];

    loadSound();
    for (int i = 0; i < 6; i++)
    {
      // Seeding every candidate id with 1 keeps cyclePlayerSelectIDs pointing at a real outfield
      // slot before HumanSelectPlayer first runs.
      cyclePlayerSelectArray[i] = 1;
      cyclePlayerSelectIDs[i] = 1;
    }

    for (int i = 0; i < 256; i++)
    {
      keyMap[i] = 0;
    }

    gameForceHumanPlayerSelect  = false;
    gameLoadSection             = 0;

    // The penalty aim starts at x = 100 units, the pitch centre, and moves 4 units a frame.
    // updatePenaltyAim bounces it between 75 and 125.
    Game.penaltyAimX         = 100 * 65536;
    Game.PenaltyAimXVelocity = 65536*4;

    // Special-move icons are 14 × 14 cells of sp.png. graphicsFrame is later set from the
    // controlled player's special code.
    SP_IconBar.init("/sp.png", 14, 14, 0, 0, 0, 0);
    System.gc();

    // keyMap turns the low byte of a key code into joystick bits. The corner digits give diagonals
    // by OR-ing two directions; for example KEY_NUM1 gives UP | LEFT = 4 | 1 = 5.
    keyMap[KEY_NUM1]  =  KEY_NUMPAD_UP | KEY_NUMPAD_LEFT;
    keyMap[KEY_NUM3]  =  KEY_NUMPAD_UP | KEY_NUMPAD_RIGHT;
    keyMap[KEY_NUM7]  =  KEY_NUMPAD_DOWN | KEY_NUMPAD_LEFT;
    keyMap[KEY_NUM9]  =  KEY_NUMPAD_DOWN | KEY_NUMPAD_RIGHT;
    keyMap[KEY_NUM2]  =  KEY_NUMPAD_UP;
    keyMap[KEY_NUM8]  =  KEY_NUMPAD_DOWN;

    keyMap[KEY_NUM4]  =  KEY_NUMPAD_LEFT;
    keyMap[KEY_NUM6]  =  KEY_NUMPAD_RIGHT;
    // Both 5 and # act as fire, while * acts as the pass/shoot button.
    keyMap[KEY_NUM5]  =  KEY_NUMPAD_FIRE;
    keyMap[KEY_POUND] =  KEY_NUMPAD_FIRE;
    keyMap[KEY_STAR]  =  KEY_NUMPAD_PASS;

    // Negative device key codes (arrows, select, soft keys) wrap into 249-255.
    keyMap[254]       =  KEY_NUMPAD_DOWN;
    keyMap[253]       =  KEY_NUMPAD_LEFT;
    keyMap[252]       =  KEY_NUMPAD_RIGHT;
    keyMap[251]       =  KEY_NUMPAD_FIRE;
    keyMap[250]       =  KEY_NUMPAD_PAUSE;
    keyMap[249]       =  KEY_NUMPAD_PASS;
    keyMap[255]       =  KEY_NUMPAD_UP;

    // Starting camera values. gameUpdateGame overwrites them from the ball before the first match
    // frame is drawn.
    drawCamXpos = 100;
    drawCamYpos = 160;
    // Advances the generator 0-255 times, using the low byte of the clock, so each run starts at a
    // different point in the fixed-seed sequence.
    for (int i = ((int) System.currentTimeMillis()) & 0xff; i > 0; i--)
    {
      Game.getRandom();
    }

    Game.logoImages = new Image[3];
    try
    {
      Game.logoImages[0] = Image.createImage("/lg0.jpg");
      Game.logoImages[1] = Image.createImage("/lg1.png");
      Game.logoImages[2] = Image.createImage("/lg2.png");

      // Only the third logo is stretched to the screen size. logoUpdate draws the first two
      // centred at their own size.
      if(WorldCup.SCREEN_WIDTH != logoImages[2].getWidth() || WorldCup.SCREEN_HEIGHT!= logoImages[2].getHeight())
      {
          Game.logoImages[2] = SmallMenuSystem.ZoomImage(logoImages[2], WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
      }
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
    }
    System.gc();
    // Starts the logo sequence. setMasterState(0) also stamps gameTimer with the current time,
    // which logoUpdate measures against.
    Game.setMasterState(0);
    // Tries loadAD(0) and falls back to loadAD(1). WorldCup.aAD stays null if both return null,
    // and every ad path checks for that.
    WorldCup.aAD = AD_REQUEST.loadAD(0);
    if(WorldCup.aAD ==  null)
    {
      WorldCup.aAD = AD_REQUEST.loadAD(1);
    }
  }

  /**
   * Opens the ad's click URL through the MIDlet and then ends the application, whether or not the
   * request threw. Does nothing when no ad is loaded.
   */
  private void doAdLink()
  {
    if (WorldCup.aAD == null)
    {
      return;
    }

    try
    {
      WorldCup.thisWorldCup.platformRequest(WorldCup.aAD.clickURL);
    }
    catch (Exception ex)
    {}

    WorldCup.thisWorldCup.notifyDestroyed();
  }

  /**
   * Runs on the timer thread and blocks it while the ad slides in one pixel per step, repainting
   * at each step. The first step waits 5 s and each later step 100 ms, so a 50-pixel image takes 5
   * s plus 49 × 0.1 s, about 9.9 s, and ends with yPostion at -1. drawAD is checked only on entry,
   * so a key press during the slide hides the image in paint while the loop runs to its end.
   */
  private void moveAD()
  {
    boolean waitAtStart;

    if ((WorldCup.aAD == null) || (!drawAD))
    {
      return;
    }

    waitAtStart = true;
    for (int j = -WorldCup.aAD.getImage().getHeight(); j < 0; j++)
    {
      yPostion = j;
      this.repaint();
      try
      {
        if (waitAtStart)
        {
          Thread.sleep(5000);
        }
        else
        {
          Thread.sleep(100);
        }
      }
      catch (Exception ex)
      {}
      waitAtStart = false;
    }
  }

  /**
   * Synchronized with stop(). It creates the game thread only when none is recorded, and schedules
   * the ad timer together with each new thread. showNotify calls this every time the canvas is
   * shown.
   */
  public synchronized void start()
  {
    if (fifaThread == null)
    {
      fifaThread = new Thread(this);
      fifaThread.start();
      timerAD.schedule(new CountDownAD(this), adTimer);
    }
  }

  /**
   * Clearing fifaThread is the stop signal: run() checks it at the top of each loop and returns.
   */
  public synchronized void stop()
  {
    fifaThread = null;
  }

  /**
   * Timer task that shows the ad again. It re-enables drawAD, runs the blocking slide in moveAD,
   * then schedules a fresh task, so the gap between ads is adTimer counted from the end of each
   * slide.
   */
  private static class CountDownAD extends TimerTask
  {
    private final Game owner;

    private CountDownAD(Game owner)
    {
      this.owner = owner;
    }

    public void run()
    {
      owner.drawAD = true;
      owner.moveAD();
      owner.timerAD.schedule(new CountDownAD(owner), owner.adTimer);
    }
  }

  /**
   * Linear congruential generator on a 64-bit seed: seed = seed × 1103515245 + 12345, and the
   * result is the bits from 16 up, cast to int, so it can be negative. Most callers mask it (&
   * 0xFF, & 1023, & 3) to get a small non-negative range. One caller uses getRandom() % 2, which
   * can be -1, 0 or 1.
   */
  public static int getRandom()
  {
    randseed = (1103515245L * randseed + 12345L );
    return (int)(randseed >> 16);
  }

  /**
   * Drops references so the garbage collector can reclaim match resources. The first group
   * (images, tables, HUD bars) is always released, and gameLoadSection is reset so the next load
   * starts at section 0. The second group (ball, AI grids, playerMain) is released only when part2
   * is true. loadMenuUpdate passes true unless the next state is the in-match menu, so a paused
   * match keeps its positions.
   */
  public static void unloadGame(boolean part2)
  {
    // Also drops the tile scroll buffer that tiledBackgroundCreate allocated.
    Game.tiledBackgroundDelete();

    Game.tiles              = null;
    Game.map                = null;
    Game.plr1Image          = null;
    Game.plr2Image          = null;
    Game.plrImageOffset     = null;
    Game.markerImageOffset  = null;
    Game.playerStateTable   = null;
    Game.atantab            = null;
    Game.spriteSortTable    = null;
    Game.gamePowerBar       = null;
    Game.gameSpecialMoveBar = null;
    Game.gamePlrHealthBar   = null;
    Game.penaltyAimBar      = null;
    Game.fontImageOffsets   = null;
    Game.fontImage          = null;
    Game.marker_spr         = null;
    Game.ball_spr           = null;
    Game.starImageBar       = null;
    Game.noShootingImage    = null;
    Game.gateImage          = null;
    Game.refHandImage       = null;
    Game.gameLoadSection    = 0;
    Game.goalieImage        = null;

    if (part2)
    {
      Game.comfortGrid        = null;
      Game.comfortGridIdxs    = null;
      Game.theBall            = null;
      Game.radialLineX        = null;
      Game.radialLineY        = null;
      Game.tempStore          = null;
      Game.playerMain         = null;
      Game.radialsPass        = null;
      Game.radials            = null;
      Game.radialPlayerIdxs   = null;
      Game.radialPassPlayerIdxs = null;

      if(playerMain != null)
      {
        playerMain[0] = null;
        playerMain[1] = null;
      }
    }

    System.gc();
  }

  /**
   * Fills 64 consecutive atantab entries from a start value and a step. Each entry takes the
   * running value, which grows by step after any entry whose bit is set. The bits come from
   * data[16] onward, most significant bit first, and every call restarts at data[16], so all
   * octants share one 64-bit increment pattern. Example: value 0, step 1 and leading bits 1, 0, 1
   * give entries 0, 1, 1, 2.
   */
  public static void BuildAtanTab(byte[] data, int value, int output, int step)
  {
    int i = value;
    int j = 16;
    int k = 7;
    for(int count = 0; count < 64; count++)
    {
      atantab[output + count] = (byte) i;
      if(((data[j] & (1 << k)) != 0))
      {
        i += step;
      }
      k--;
      if(k < 0)
      {
        j++;
        k = 7;
      }
    }
  }

  /**
   * Sums glyph widths from the font table. fontImageOffsets[0-255] maps a byte to a glyph index,
   * where 255 means no glyph and falls back to glyph 0. Glyph g's four-byte record starts at 256 +
   * 4g with its width first. Each glyph adds width - 1, so neighbouring glyphs share one pixel
   * column; two glyphs 6 pixels wide measure 10.
   */
  public static int stringWidth(byte[] data, int start, int length)
  {
    int w = 0;

    for(int i = 0; i < length; i++)
    {
      byte chr = data[start + i];

      int idx = fontImageOffsets[chr & 255] & 255;
      if(idx == 255)
      {
        idx = 0;
      }

      idx <<= 2;
      idx += 256;

      w += fontImageOffsets[idx + 0] - 1;
    }

    return w;
  }

  /**
   * Renders the bytes as UTF-8 text in the small system font in yellow; the bitmap font tables are
   * not used here. end is handed to String(byte[], int, int, String) as a length, so it counts
   * bytes from start.
   */
  public static void drawString(Graphics g, byte[] data, int start, int end, int x, int y, int flags)
  {
    String msg;

    // Skips leading tab, CR and LF bytes and reduces the count by one for each, so the slice does
    // not reach past its original last byte.
    for(;(end > start) && (data[start] == '\t' || data[start] == '\r' || data[start] == '\n');)
    {
      start++;
      end--;
    }

    try
    {
      // If the runtime throws UnsupportedEncodingException, the placeholder DSERR is drawn
      // instead.
      msg = new String(data, start, end, "UTF-8");
    }
    catch(UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
      msg = "DSERR";
    }

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0xffff00);
    g.drawString(msg, x, y, flags);
  }

  /**
   * Positions text for the bitmap font. For TOP | HCENTER the start x moves left by half the
   * measured width; for any other anchor except TOP | LEFT it moves left by the full width. Each
   * glyph's clip rectangle is bottom-aligned to y + fontImageOffsets[305], and x advances by width
   * - 1. Bytes without a glyph advance by glyph 0's width - 1.
   */
  public static void drawStringEN(Graphics g, byte[] data, int start, int end, int x, int y, int flags)
  {
    if(flags != (Graphics.TOP | Graphics.LEFT))
    {
      int i = Game.stringWidth(data, start, end);
      if(flags == (Graphics.TOP | Graphics.HCENTER))
      {
        x -= (i >> 1);
      }
      else
      {
        x -= i;
      }
    }

    int endY = y + fontImageOffsets[305];
    for(int i = 0; i < end; i++)
    {
      int idx = fontImageOffsets[data[i + start] & 255] & 255;
      if(idx != 255)
      {
        idx <<= 2;
        idx += 256;

        g.setClip(x, endY - fontImageOffsets[idx + 1], fontImageOffsets[idx + 0], fontImageOffsets[idx + 1]);
        x += fontImageOffsets[idx + 0] - 1;
      }
      else
      {
        x += fontImageOffsets[256] - 1;
      }
    }
  }

  /**
   * Builds a 256-entry sine table in 16.16 (65536 = 1.0) from 64 little-endian 16-bit samples in
   * sin.bin. Entries 0-63 are the samples in order, entry 64 is exactly 65536, entries 65-127
   * replay samples 63 down to 1, and entries 128-255 repeat the first half negated. A full turn is
   * 256 steps, so sintab[(a + 64) & 255] serves as the cosine throughout the game.
   */
  public static void ReadSinTab()
  {
    Game.sintab = null;
    System.gc();
    Game.sintab = new int[256];

    byte[] sinbuffer = ReadByteArray("/sin.bin", 128);
    int i = 0;
    for (int j = 0; j < 2; j++)
    {
      int k = 2;
      int m = 0;
      int n = 0;
      while (m < 128)
      {
        int val;
        if (m == 64)
        {
          // At the quarter turn the peak is stored directly and the read step k flips to -2. n is
          // 128 after the 64th sample, so n += -2 makes entry 65 re-read the last sample at 126.
          val = 65536;
          k = -k;
        }
        else
        {
          val = (sinbuffer[(n + 0)] & 0xFF) | ((sinbuffer[(n + 1)] & 0xFF) << 8);
        }
        // The second pass (j = 1) negates every value, giving the lower half of the wave.
        if(j == 1)
        {
          val = -val;
        }

        Game.sintab[i] = val;

        i++;
        m++;
        n += k;
      }
    }

    sinbuffer = null;
    System.gc();
  }

  /**
   * Creates and prefetches two WAV players: index 0 plays foul.wav and index 1 plays whistle1.wav.
   * Goals and fouls call playSound(0); kick-off and the end of a half call playSound(1). A failure
   * only prints and leaves later entries null, which playSound checks.
   */
  public static void loadSound()
  {
    try
    {
      Game.soundFx = new Player[2];
      soundFx[1] = Manager.createPlayer(parent.getClass().getResourceAsStream("/whistle1.wav"), "audio/x-wav");
      soundFx[0] = Manager.createPlayer(parent.getClass().getResourceAsStream("/foul.wav"), "audio/x-wav");

      Game.prevSound = -1;

      Game.soundFx[0].prefetch();
      Game.soundFx[1].prefetch();
    }
    catch (Exception ex)
    {
      System.out.println(ex.toString());
    }
  }

  /**
   * Loads one numbered section per call and always advances gameLoadSection, so loadGameUpdate can
   * draw the progress bar between steps. Section 5 only reports completion by returning true. An
   * exception inside a section is swallowed and the counter still moves on.
   */
  public static boolean loadGame(boolean part2, int section)
  {
    boolean finished = false;
    try
    {
      System.gc();
      switch (section)
      {
        // Player sheets: p.png for team 0 outfielders, p1.png for team 1 outfielders, and p2.png
        // for both keepers, as chosen in gameDrawGame's draw loop.
        case 0:
          {
            Game.noShootingImage = Image.createImage("/nst.png");
            Game.plr1Image          = Image.createImage("/p.png");
            Game.plr2Image          = Image.createImage("/p1.png");
            Game.goalieImage        = Image.createImage("/p2.png");
            break;
          }
        case 1:
          // poff.bin holds six bytes per animation frame: clip width, clip height, source x,
          // source y, then the x and y draw offsets. DrawSprite2 and gameDrawGame read it, and 348
          // bytes is 58 frames.
          Game.plrImageOffset = ReadByteArray("/poff.bin", 348);
          // pch.map is the 25 × 38 tile map, 950 bytes, passed to tiledBackgroundCreate below.
          Game.map = ReadByteArray("/pch.map", 950);

          // When matchHomeTeam is 1, the shadow colour comes from the away team's entry in
          // pcols.bin and the listed tiles are renumbered by preProcessMap. Otherwise the shadow
          // colour at index 3 and the unmodified map are used.
          if (Game.matchHomeTeam == 1)
          {
            Game.pitchColours = ReadByteArray("/pcols.bin", 22);
            Game.tiles       = Image.createImage("/pch.png");
            Game.shadowColour = shadowColours[Game.pitchColours[menuSystem.gdAwayTeam]];
            Game.pitchColours = null;
            System.gc();
            preProcessMap(Game.map);
          }
          else
          {
            Game.shadowColour = shadowColours[3];
            Game.tiles       = Image.createImage("/pch.png");
          }
          Game.tiledBackgroundCreate(Game.tiles, Game.map, 25, 38);

          System.gc();
          Game.marker_spr = Image.createImage("/mkr.png");
          Game.ball_spr = Image.createImage("/ball.png");

          // 484 bytes: a 256-byte character-to-glyph map followed by four bytes per glyph, as
          // stringWidth and drawStringEN read it.
          Game.fontImageOffsets   = Game.ReadByteArray("/font.bin", 484);

          Game.markerImageOffset  = Game.ReadByteArray("/mk.bin", 16);

          Game.gateImage          = Image.createImage("/gt.png");
          // With a height of 0 and no acceleration, the gate stays still until a sending-off or a
          // return starts it.
          Game.gateHeight         = 0;
          Game.gateHeightAccel    = 0;

          Game.refHandImage = Image.createImage("/refhand.png");
          break;
        case 2:
          // Four bytes per player state, so the 136 bytes cover states 0-33. Player_SetState
          // explains how each byte is used.
          Game.playerStateTable = Game.ReadByteArray("/pstate.bin", 8 * 3 * 4 + 40);
          break;
        case 3:
          // Eight 64-entry octant tables at 0-511 plus eight single entries at 512-519 for exact
          // diagonals, matching the index scheme in atanRout.
          Game.atantab = new byte[64 * 8 + 8];
          {
            byte[] data = Game.ReadByteArray("/atan.bin", 32);

            // In atan.bin, bytes 0-15 are eight (start, step) pairs, bytes 16-23 the shared
            // increment bits, and bytes 24-31 the diagonal values copied here.
            System.arraycopy(data, 8 * 3, Game.atantab, 512, 8);
            for(int offset = 0, output = 0; offset < 8 * 2; offset += 2, output += 64)
            {
              BuildAtanTab(data, data[offset], output, data[offset + 1]);
            }
            data = null;
          }

          System.gc();
          // One sort slot per four screen rows. A 320-pixel screen gives (320 + 47) >> 2 = 91
          // slots. The first (320 + 19) >> 2 = 84 are set to 0xFF, meaning empty, and gameDrawGame
          // scans those 84.
          int tableSize = (WorldCup.SCREEN_HEIGHT + 44 + 3) >> 2;
          Game.spriteSortTable = new byte[tableSize];
          for (int i = 0; i < ((WorldCup.SCREEN_HEIGHT + 16 + 3) >> 2); i++)
          {
            Game.spriteSortTable[i] = ((byte)0xff);
          }
          break;
        case 4:
          // Match and AI state is rebuilt only when part2 is true. Resuming a paused match passes
          // false and keeps that state.
          if(part2)
          {
            // One occupancy counter per grid cell for each team, maintained by AIMain.
            Game.comfortGrid        = new byte[2][24 * 16];
            Game.comfortGridIdxs    = new int[2][6];
            // radialLineX is indexed by ball x / 14 (0-14) and radialLineY by ball y / 14 (0-22);
            // updatePlayer ORs the two into a mask of blocked facings. Facing d moves along (sin,
            // cos) of angle d × 32. So -32 (bits 5-7) blocks the leftward facings for x below 28,
            // 14 (bits 1-3) blocks the rightward ones from x 182, 56 (bits 3-5) blocks those that
            // reduce y for y below 56, and -125 (bits 0, 1, 7) blocks those that increase y from y
            // 266.
            Game.radialLineX        = new byte[15];
            Game.radialLineY        = new byte[23];
            Game.tempStore          = new int[2];
            Game.playerMain         = new int[2][];
            Game.radials            = new byte[8];
            Game.radialsPass        = new byte[32];
            Game.radialPlayerIdxs   = new int[6];
            Game.radialPassPlayerIdxs = new int[6];
            Game.theBall            = new int[17];

            for(int i = 0; i < 15; i++)
            {
              if(i < 2)
              Game.radialLineX[i] = -32;
              else if(i > 12)
              Game.radialLineX[i] = 14;
              else Game.radialLineX[i] = 0;
            }

            for(int i = 0; i < 23; i++)
            {
              if(i < 4)
              {
                Game.radialLineY[i] = 56;
              }
              else if(i > 18)
              Game.radialLineY[i] = -125;
              else Game.radialLineY[i] = 0;
            }

            // Each of the six stars waits a random 0-1023 frames before gameDrawGame first shows
            // it.
            for(int i = 0; i < 6; i++)
            {
             starSpawnTimers[i] = getRandom() & 1023;
            }
          }
          Game.shootingTriggered  = false;
          Game.passingSettingPower= false;
          Game.shootingSettingPower  = false;
          Game.passingTriggered   = false;
          // The power meters rest at 10. Only values above 10 count as charge, both in the HUD and
          // in the release checks in updatePlayer.
          Game.passPower      = 10;
          Game.shotPower      = 10;

          // 0x40000000 marks the camera as unset, so gameDrawGame jumps straight to the target on
          // the first frame instead of easing towards it.
          Game.lastCamXPos    = 0x40000000;
          Game.lastCamYPos    = 0x40000000;
          Game.gamePowerBar   = new PowerBar();
          Game.gameSpecialMoveBar = new PowerBar();
          Game.gamePlrHealthBar   = new PowerBar();
          Game.penaltyAimBar      = new PowerBar();

          Game.starImageBar       = new GraphicsBar();

          // HUD layout: the bar width is three quarters of the screen width minus the 14-pixel
          // icon, and bar plus icon are centred. On a 240 × 320 screen the width is (226 × 3) >> 2
          // = 169, x = (240 - 185) >> 1 = 27 and y = 320 - (10 + 14) = 296. The special bar sits 8
          // pixels lower and the icon at x = 198.
          int i = ((WorldCup.SCREEN_WIDTH -(13 + 1)) * 3) >> 2;

          int x = (WorldCup.SCREEN_WIDTH - ((i + (13 + 1) + 2))) >> 1;
          int y = WorldCup.SCREEN_HEIGHT - ((WorldCup.SCREEN_HEIGHT >> 5) + 13 + 1);
          Game.gamePowerBar.init(i, 7 + 1, x, y, 0x00CFAB06, 0x00E80B07, 0x00ABBCCC);
          Game.gameSpecialMoveBar.init(i, 7 + 1, x, y + 7 + 1, 0x00CFAB06, 0x00E80B07,  0x00ABBCCC);

          Game.gamePlrHealthBar.init(10, 3, 0, 0, 0xFF00, 0xFFFFFF, 0);
          Game.penaltyAimBar.init(10, 3, 0, 0, 0xFF0000, 0xFFFFFF, 0);
          // The aim bar is always full. Only its position changes, set on each penalty frame in
          // gameDrawGame.
          Game.penaltyAimBar.setPower(100);

          Game.starImageBar.init("/str.png", 17, 17, 0, 0, -1);
          Game.starImageBar.setUseEdge(false);

          Game.gamePowerBar.transparentBg = true;
          Game.gameSpecialMoveBar.transparentBg = true;

          Game.SP_IconBar.colourBackground = 0x00ABBCCC;
          Game.SP_IconBar.setPosition(x + i + 1 + 1, y);

          break;
        case 5:
          // Reaching section 5 ends loading, and the caller then switches to masterNextState.
          finished = true;
          break;
      }
    }
    catch (Exception ex)
    {}
    System.gc();
    Game.gameLoadSection++;

    return finished;
  }

  /**
   * Renumbers tiles in place: every map byte equal to preProcessTileList[r] becomes 164 + r, so
   * the first listed code becomes 164 and the second 165. These bytes are negative as Java bytes,
   * but tiledBackgroundDraw reads map bytes with & 0xFF, so they still index the tile sheet.
   */
  public static void preProcessMap(byte[] map)
  {
    for(int i = 164, ref = 0; i < 164 + Game.preProcessTileList.length; i++, ref++)
    {
      for(int ptr = Game.preProcessTileList[ref], idx = 0; idx < map.length; idx++)
      {
        if(map[idx] == ptr)
        {
          map[idx] = (byte) i;
        }
      }
    }
  }

  /**
   * Reads exactly size bytes of a JAR resource into a new array. It loops because InputStream.read
   * may return fewer bytes than asked. If the stream ends early, the remaining bytes stay zero. A
   * missing resource makes getResourceAsStream return null, the read throws, and the method
   * returns null. The paths are absolute, so the String class can serve to open them.
   */
  public static byte[] ReadByteArray(String filename, int size)
  {
    byte[] data;
    try
    {
      InputStream input = "0".getClass().getResourceAsStream(filename);
      data = new byte[size];
      int numToRead = size;
      int offset = 0;
      int numRead;
      while ((numToRead > 0) && ((numRead = input.read(data, offset, numToRead)) >= 0))
      {
        offset += numRead;
        numToRead -= numRead;
      }
      input.close();
      input = null;
    }
    catch (Exception ex)
    {
      data = null;

      return data;
    }
    return data;
  }

  /**
   * Writes M:SS.CC and a terminating zero byte into ntemp[0-7]. The whole part is mtime / 6000 and
   * the four-digit remainder fills positions 6, 5, 3 and 2 from the right, with '.' at 4 and ':'
   * at 1. Example: 12345 gives 2 and remainder 345, written right to left as 5, 4, '.', 3, 0, ':',
   * so the text reads 2:03.45.
   */
  public static void numberToString(int mtime, byte[] ntemp)
  {
    int value1 = mtime / 6000;
    int value2 = mtime % 6000;
    ntemp[0] = ((byte)((value1 & 0x0F) + 0x30));

    ntemp[7] = 0;
    for (int i = 6; i >= 1; i--)
    {
      if (i == 4)
      {
        ntemp[i] = 0x2E;
      }
      else if (i == 1)
      {
        ntemp[i] = 0x3A;
      }
      else
      {
        ntemp[i] = ((byte)(value2 % 10 + 0x30));
        value2 /= 10;
      }
    }
  }

  /**
   * Records the tile sheet and map and allocates the off-screen wrap-around buffer: the screen
   * size rounded down to a multiple of 16, plus one spare tile in each direction. A 240 × 320
   * screen gets a 256 × 336 buffer, and 176 × 208 gets 192 × 224. The last-position fields are set
   * to Integer.MAX_VALUE so the first tiledBackgroundDraw sees a huge jump and redraws the whole
   * buffer.
   */
  public static void tiledBackgroundCreate(Image chars, byte[] map, int mapWidth, int mapHeight)
  {
    Game.tiledBgChars = chars;
    Game.tiledBgMap = map;
    Game.tiledBgWidth = mapWidth;
    Game.tiledBgHeight = mapHeight;
    Game.tiledBgLastX = Integer.MAX_VALUE;
    Game.tiledBgLastY = Integer.MAX_VALUE;
    Game.tiledBgImg = Image.createImage((WorldCup.SCREEN_WIDTH & 0xffff0) + 16, (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16);
    Game.tiledBgGraphics = tiledBgImg.getGraphics();
  }

  public static void tiledBackgroundDelete()
  {
    Game.tiledBgChars = null;
    Game.tiledBgMap = null;
    Game.tiledBgGraphics = null;
    Game.tiledBgImg = null;
  }

  /**
   * Draws the scrolling pitch from a buffer that wraps in both directions. The scroll position is
   * clamped to the map, and (stepX, stepY) is where that position falls inside the buffer. Only
   * tiles entering the view are redrawn unless the view jumped more than 16 pixels on either axis.
   * Four copies of the buffer, offset by its width and height, are then drawn so the wrapped parts
   * line up on screen.
   */
  public static void tiledBackgroundDraw(int x, int y, Graphics g)
  {
    Image chars = Game.tiledBgChars;
    Graphics screen = Game.tiledBgGraphics;
    // Clamps the scroll so the view stays inside the map, whose width is tiledBgWidth × 16 pixels
    // (25 × 16 = 400).
    if (x >= (Game.tiledBgWidth << 4) - (WorldCup.SCREEN_WIDTH & 0xffff0))
    {
      x = (Game.tiledBgWidth << 4) - (WorldCup.SCREEN_WIDTH & 0xffff0) - 1;
    }
    if (x < 0)
    {
      x = 0;
    }
    if (y >= (Game.tiledBgHeight << 4) - (WorldCup.SCREEN_HEIGHT & 0xffff0))
    {
      y = (Game.tiledBgHeight << 4) - (WorldCup.SCREEN_HEIGHT & 0xffff0) - 1;
    }
    if (y < 0)
    {
      y = 0;
    }
    // Position of the view inside the buffer. drawX and drawY round it down to the tile holding
    // the top-left pixel.
    int stepX = x % ((WorldCup.SCREEN_WIDTH & 0xffff0) + 16);
    int stepY = y % ((WorldCup.SCREEN_HEIGHT & 0xffff0) + 16);
    int drawX = ((stepX >> 4) << 4);
    int drawY = (stepY & ~0xf);
    int diffX = x - Game.tiledBgLastX;
    int diffY = y - Game.tiledBgLastY;
    if (diffX < 0)
    {
      diffX = -diffX;
    }
    if (diffY < 0)
    {
      diffY = -diffY;
    }
    if ((diffX > 16) || (diffY > 16))
    {
      // Scrolled too far: redraw the whole wrap-around buffer
      for (int j = 0; j < ((WorldCup.SCREEN_WIDTH & 0xffff0) + 16) >> 4; j++)
      {
        // k walks down one map column. It starts one row above because the inner loop adds
        // tiledBgWidth before each read.
        int k = ((y >> 4) * Game.tiledBgWidth) + (x >> 4) + j - Game.tiledBgWidth;
        for (int m = ((WorldCup.SCREEN_HEIGHT & 0xffff0) + 16) >> 4; m > 0; m--)
        {
          k += Game.tiledBgWidth;
          // Tile t sits in the sheet at column t >> 4 and row t & 15, 16 pixels each: n = t << 4
          // gives source x (n >> 8) << 4 and source y n & 0xFF. Example: tile 35 gives n = 560,
          // source x 32 and source y 48.
          int n = (Game.tiledBgMap[k] & 0xFF) << 4;

          screen.setClip(drawX, drawY, 16, 16);
          screen.drawImage(chars, drawX - ((n >> 8) << 4), drawY - (n & 0xFF), Graphics.TOP | Graphics.LEFT);
          drawY += 16;
          // Wraps the write position back to the top of the buffer so the column continues there.
          if (drawY >= (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16)
          {
            drawY = 0;
          }
        }
        drawX += 16;
        if (drawX >= (WorldCup.SCREEN_WIDTH & 0xffff0) + 16)
        {
          drawX = 0;
        }
      }
    }
    else
    {
      int i = x >> 4;
      int mapIdx;
      int n;
      int m;
      // The view crossed into a new tile column, so one buffer column is redrawn: the new right
      // column when moving right (offset by the rounded screen width), or the new left column when
      // moving left.
      if (i != tiledBgLastX >> 4)
      {
        drawX = ((stepX >> 4) << 4);
        drawY = (stepY & ~0xf);
        mapIdx = (y >> 4) * Game.tiledBgWidth + (x >> 4);
        if (x > Game.tiledBgLastX)
        {
          drawX += (WorldCup.SCREEN_WIDTH & 0xffff0);
          if (drawX >= (WorldCup.SCREEN_WIDTH & 0xffff0) + 16)
          {
            drawX -= (WorldCup.SCREEN_WIDTH & 0xffff0) + 16;
          }
          mapIdx += (WorldCup.SCREEN_WIDTH & 0xffff0) >> 4;
        }
        mapIdx -= Game.tiledBgWidth;
        m = ((WorldCup.SCREEN_HEIGHT & 0xffff0) + 16) >> 4;
        while (m > 0)
        {
          mapIdx += Game.tiledBgWidth;
          n = (Game.tiledBgMap[mapIdx] & 0xFF) << 4;
          m--;

          screen.setClip(drawX, drawY, 16, 16);
          screen.drawImage(chars, drawX - ((n >> 8) << 4), drawY - (n & 0xFF), Graphics.TOP | Graphics.LEFT);
          drawY += 16;

          if (drawY >= (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16)
          {
            drawY = 0;
          }
        }
      }
      i = y >> 4;
      // The same for a new tile row: the bottom row is filled when moving down and the top row
      // when moving up.
      if (i != tiledBgLastY >> 4)
      {
        drawX = ((stepX >> 4) << 4);
        drawY = (stepY & ~0xf);
        mapIdx = (y >> 4) * Game.tiledBgWidth + (x >> 4);
        if (y > Game.tiledBgLastY)
        {
          drawY += (WorldCup.SCREEN_HEIGHT & 0xffff0);
          if (drawY >= (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16)
          {
            drawY -= (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16;
          }
          mapIdx += ((WorldCup.SCREEN_HEIGHT & 0xffff0) >> 4) * Game.tiledBgWidth;
        }
        mapIdx--;
        m = ((WorldCup.SCREEN_WIDTH & 0xffff0) + 16) >> 4;
        while (m > 0)
        {
          mapIdx++;
          n = (Game.tiledBgMap[mapIdx] & 0xFF) << 4;
          m--;

          screen.setClip(drawX, drawY, 16, 16);
          screen.drawImage(chars, drawX - ((n >> 8) << 4), drawY - (n & 0xFF), Graphics.TOP | Graphics.LEFT);
          drawX += 16;
          if (drawX >= (WorldCup.SCREEN_WIDTH & 0xffff0) + 16)
          {
            drawX = 0;
          }
        }
      }
    }
    // The parts of the buffer that wrap past its right or bottom edge appear through the copies
    // placed one buffer width or height further on.
    g.drawImage(Game.tiledBgImg, -stepX, -stepY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Game.tiledBgImg, -stepX + (WorldCup.SCREEN_WIDTH & 0xffff0) + 16, -stepY, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Game.tiledBgImg, -stepX, -stepY + (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16, Graphics.TOP | Graphics.LEFT);
    g.drawImage(Game.tiledBgImg, -stepX + (WorldCup.SCREEN_WIDTH & 0xffff0) + 16, -stepY + (WorldCup.SCREEN_HEIGHT & 0xffff0) + 16, Graphics.TOP | Graphics.LEFT);
    Game.tiledBgLastX = x;
    Game.tiledBgLastY = y;
  }

  /**
   * Returns the direction of the vector (ax, bx) as a byte angle 0-255 read from atantab. The
   * signs, and which component is larger, select one of eight 64-entry octant tables: oct gets
   * 0x100 for negative ax, 0x80 for negative bx and 0x40 when |ax| > |bx|. The smaller component
   * over the larger, scaled by 64, selects the entry. Equal magnitudes use the diagonal entries at
   * 512 + oct / 64. Example: (1, 4) stays unswapped and reads atantab[(1 << 6) / 4] = atantab[16].
   */
  public static int atanRout(int ax, int bx)
  {
    int oct = 0;

    if (ax < 0)
    {
      oct |= 0x100;
      ax = -ax;
    }
    if (bx < 0)
    {
      oct |= 0x80;
      bx = -bx;
    }
    if (ax == bx)
    {
      return (Game.atantab[(512 + (oct >> 6))] & 0xff);
    }
    if (bx < ax)
    {
        oct |= 0x40;
        int d = ax;
        ax = bx;
        bx = d;
    }
    if(bx == 0)
    {
      return (Game.atantab[oct] & 0xff);
    }

    int tableIdx = (ax << 6) / bx;
    return (Game.atantab[oct + tableIdx] & 0xff);
  }

  /**
   * Integer square root by Newton's method. It starts from the value itself and stops once an
   * estimate no longer decreases. Example: 100 goes 50, 26, 14, 10, 10 and returns 10. Zero and
   * negative input return 1.
   */
  public static int sqrtRout(int value)
  {
    if(value <= 0)
    {
      return 1;
    }
    int j = value;
    int i = 0;
    do
    {
      i = j;
      j = (j + (value / j)) >> 1;
    } while ((j < i) && (j > 0));
    return j;
  }

  /**
   * Builds the 17-byte score line in teamNameBuff: team 0's short name in bytes 0-4, the home
   * team's score from byte 6, a space, the other score, a space, then team 1's short name. The
   * names are bytes 1-5 of each menuShortTeamNames entry. Scores of 10 or more take two digits and
   * push the rest right: 3 and 12 put the second name at 11-15, and 12 and 12 put it at 12-16.
   */
  public static void updateScores()
  {
    int i = Game.theTeams[Game.matchHomeTeam][4];
    int j = Game.theTeams[Game.matchHomeTeam ^ 1][4];
    for(int ptr = 0; ptr < 17; ptr++)
    {
      Game.teamNameBuff[ptr] = ' ';
    }
    int pos = 6;
    if (i > 9)
    {
      Game.teamNameBuff[pos++] = (byte)((i / 10)+48);
    }
    Game.teamNameBuff[pos++] = (byte)((i % 10)+48);

    pos++;
    if (j > 9)
    {
      Game.teamNameBuff[pos++] = (byte)((j / 10)+48);
    }
    Game.teamNameBuff[pos++] = (byte)((j % 10)+48);

    pos++;
    for (int k = 0, ptr = pos; k < 5; k++, ptr++)
    {
      Game.teamNameBuff[k] = Game.menuSystem.menuShortTeamNames[0][k + 1];
      Game.teamNameBuff[ptr] = Game.menuSystem.menuShortTeamNames[1][k + 1];
    }
  }

  /**
   * Draws a white ring beside each side of the score line. It fills a ring in red for a team with
   * a player off the pitch (theTeams[t][5]), but only while the counter thePlayers[0][0][8]
   * exceeds 8. gameDrawGame adds 2 to that counter each frame modulo 16, so the fill shows on 3
   * frames in 8 and blinks. The right ring moves 6 pixels further when either score has two
   * digits.
   */
  public static void drawScores(Graphics g, int x, int y)
  {
    g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    g.setColor(0xffffff);
    g.drawArc(x - 7, y + 0, 4, 4, 0, 360);

    int offs = 0;
    if ((Game.theTeams[0][4] > 9) || (Game.theTeams[1][4] > 9))
    {
      offs = 6;
    }
    g.drawArc(x + offs + 16 * 5 - 3, y + 0, 4, 4, 0, 360);
    if (Game.thePlayers[0][0][8] > 8)
    {
      g.setColor(0xFF0000);
      if (Game.theTeams[(Game.matchHomeTeam ^ 1)][5] > 0)
      {
        g.fillArc(x + offs + 16 * 5 - 3 + 1, y + 1, 3, 3, 0, 360);
      }
      if (Game.theTeams[Game.matchHomeTeam][5] > 0)
      {
        g.fillArc(x - 6, y + 1, 3, 3, 0, 360);
      }
    }
    Game.drawString(g, Game.teamNameBuff, 0, 17, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Sets the team's index and side, clears its state, initialises all six player records and
   * writes the formation base positions. formationInstSetIdealPositions writes to theTeams[t], so
   * team should be that same array.
   */
  public static void Team_Init(int[] team, int t, int home)
  {
    team[0] = t;
    team[3] = home;
    team[1] = 0;

    for(int i = 0; i < 6; i++)
    {
      Game.Player_Init(Game.thePlayers[t][i], team, i);
    }

    Game.formationInstSetIdealPositions(t);
  }

  /**
   * Returns the lowest outfield slot, from 1 upward, whose player has no sent-off timer.
   */
  public static int Team_FindPlayer(int t, int pstate)
  {
    int i = 0;
    while (Game.thePlayers[t][++i][31] != 0)
    {
      if (i == 6)
      {
        return 0;
      }
    }

    return i;
  }

  /**
   * Sends outfield players 1-5 towards their formation base (team[6 + 4p]) for a restart. In team
   * state 6 the possessing team's base y is shifted 100 units, with the sign taken from team[3].
   * gameAdjustExclusionZone pushes the non-possessing team's positions clear of the ball in every
   * state, and both teams' positions in state 8, where zone type 1 also keeps y out of the end
   * strips.
   */
  public static void Team_SetExclusionRunPos(int[][] players, int[] team)
  {
    int zoneType = 0;
    int i = team[0];
    if(team[1] == 8)
    {
      zoneType = 1;
    }
    else if(team[1] == 6)
    {
      zoneType = 2;
    }

    // 100 units in 16.16, negated for a team whose side flag is 1.
    int offside = 25 * 65536 * 4;
    if(team[3] == 1)
    {
      offside = -offside;
    }
    for(int p = 1; p < 6; p++)
    {
      Game.tempStore[0] = team[6 + p * 4 + 0];
      Game.tempStore[1] = team[6 + p * 4 + 1];
      if ((zoneType == 2) && (i == Game.nPossesion))
      {
        Game.tempStore[1] += offside;
      }
      if ((p != 0) && ((Game.nPossesion != i) || (zoneType == 1)))
      {
        gameAdjustExclusionZone(Game.tempStore, zoneType);
      }
      Game.Player_SetState(players[p], team, Game.tempStore[0], Game.tempStore[1], 4);
    }
  }

  /**
   * Puts a whole team into a phase. It records the state in team[1], adds 4096 to each player's
   * stamina, resets team[2] to the number of players off the pitch, then gives each player a role.
   * Several cases depend on nPossesion and theBall being set first, and case 2 on
   * nScoredPlayerNum. The states handled are 0 walk to kick-off, 1 kick-off, 2 after a goal, 3
   * idle, 6 keeper restart, 7 free kick, 8 penalty and 10 sending off.
   */
  public static void Team_SetState(int[] team, int state, boolean keepPossession)
  {
    team[1] = state;

    int n = 0;
    int i = team[0];
    int[][] players = Game.thePlayers[i];

    int offset = i * 4 * 5;

    for(int p = 0; p < 6; p++)
    {
      // The 4096 top-up is not capped here. The 65536 cap is applied where standing players
      // recover in movePlayersAndCollideWithBall.
      Game.playersStamina[offset + p] = (Game.playersStamina[offset + p] + 4096);
      if(players[p][31] != 0)
      {
        n++;
      }
    }

    team[2] = n;

    switch (state)
    {
      case 0:
        Game.playerMain[i] = players[5];
        break;

      case 1:
        // The possessing team's player 5 gets state 1 with pass target 4, and updatePlayer makes
        // that pass on its next update. When the human side kicks off, slot 4 is also marked as
        // the short-pass target.
        Game.ResetPassingTargets();
        if (Game.nPossesion == i)
        {
          Game.Player_SetState(players[4], team, 0, 0, 6);
          Game.Player_SetState(players[5], team, 0, 0, 1);
          players[5][28] = 4;
          if (Game.nPossesion == 0)
          {
            Game.shortPassTarget = 4;
          }
        }
        Game.playerMain[i] = players[5];

        break;
      case 2:
        // The scorer and any of slots 3-5 still on the pitch run either to the scorer's spot
        // (rolls 129-255, 127 of 256) or to a point on the end line (y 1, or 319 for side 1). That
        // point is 1-51 units in from the side line nearer the scorer. Subtracting each slot
        // number from its move countdown staggers the arrivals.
        int v = Game.nScoredPlayerNum;
        n = Game.getRandom() & 0xFF;
        int tx, ty;

        if(n > 128)
        {
          tx = players[v][0] >> 16;
          ty = players[v][1] >> 16;
        }
        else
        {
          n = n * 100 >> 8;
          if(players[v][0] < 25 * 65536 * 4)
          {
            tx = 1 + n;
          }
          else
          {
            tx = 199 - n;
          }

          ty = 1;
          if (team[3] == 1)
          {
            ty = 320 - ty;
          }
        }
        tx <<= 16;
        ty <<= 16;

        Game.Player_SetState(players[v], team, tx, ty, 4);
        players[v][6] -= v;

        for(int p = 3; p < 6; p++)
        {
          if(players[p][31] == 0)
          {
            Game.Player_SetState(players[p], team, tx, ty, 4);
            players[p][6] -= p;
          }
        }

        break;
      case 3:
        // keepPossession true starts the loop at 0, so the keeper goes idle as well.
        for(int p = keepPossession ? 0 : 1; p < 6; p++)
        {
          Game.Player_SetState(players[p], team, 0, 0, 3);
        }

        break;
      case 6:
        Game.Team_SetExclusionRunPos(players, team);

        // The keeper of the possessing team takes the restart in state 19, 3 units off the ball on
        // the y axis, on the side given by team[3].
        if((Game.nPossesion == i) && (keepPossession))
        {
          int vv = 3 * 65536;
          if (team[3] == 0)
          {
            vv = -vv;
          }

          Game.setPeiceTimer = 0;
          Game.Player_SetState(players[0], team, Game.theBall[0], Game.theBall[1] - vv, 19);

          Game.playerMain[i] = players[0];
        }
        break;
      case 7:
        Game.Team_SetExclusionRunPos(players, team);
        if(Game.nPossesion != i)
        {
          break;
        }

        // A free kick goes to the lowest outfield slot still on the pitch, placed on the ball in
        // state 21.
        v = Game.Team_FindPlayer(i, 3);

        Game.setPeiceTimer = 0;
        Game.Player_SetState(players[v], team, Game.theBall[0], Game.theBall[1], 21);

        Game.playerMain[i] = players[v];
        break;
      case 8:
        Game.Team_SetExclusionRunPos(players, team);
        if(Game.nPossesion != i)
        {
          break;
        }
        v = Game.Team_FindPlayer(i, 3);
        // Penalty: the taker stands 5 units off the ball, and the opposing keeper moves to the
        // ball's x on the end line nearer it (y 0 or 320).
        int vv = 5 * 65536;
        if(team[3] == 1)
        {
          vv = -vv;
        }
        Game.Player_SetState(players[v], team, Game.theBall[0], Game.theBall[1] + vv, 23);
        Game.Player_SetState(Game.thePlayers[i ^ 1][0], Game.theTeams[i ^ 1], Game.theBall[0], Game.theBall[1] >> 16 > 160 ? 320 * 65536 : 0, 23);

        Game.playerMain[i] = players[v];
        break;
      case 10:
        for (int p = 0; p < 6; p++)
        {
          for (int t = 0; t < 2; t++)
          {
            Game.Player_SetState(Game.thePlayers[t][p], team, 0, 0, 3);
          }
        }
        if(Game.sentOffTeam == i)
        {
          Game.Player_SetState(players[Game.sentOffPlayer], team, -5 * 65536, 160 * 65536, 4);
          Game.playersStamina[(Game.sentOffTeam * 5 * 4 + Game.sentOffPlayer)] = (65536);
        }
        break;
    }
  }

  /**
   * Clears fields 0-30 and keeps 31 upward: the sent-off timer, roster id, foul count and the
   * ability fields written by copyPlayerStats. player[7] becomes 1 << ((5 - num) × 2 + team), so
   * the 12 players get 12 distinct moveBitArray bits; team 1's keeper is 1 << 11 and team 0's slot
   * 5 is 1 << 0. player[26] is +1 for side 1 and -1 otherwise, and signs the direction tests used
   * by the AI.
   */
  public static void Player_Init(int[] player, int[] team, int num)
  {
    for (int i = 0; i < 31; i++)
    {
      player[i] = 0;
    }

    player[12] = num;
    player[18] = team[3];
    player[7] = (1 << (((5 - num) * 2) + team[0]));
    player[26] = (player[18] == 1) ? 1 : -1;
  }

  /**
   * Cancels any charging or pending pass or shot and returns both meters to the resting value 10.
   * Called wherever possession or the phase of play changes, so a half-charged press does not
   * carry over.
   */
  public static void ResetPassingTargets()
  {
    Game.passingSettingPower = false;
    Game.shootingSettingPower = false;
    Game.passingTriggered = false;
    Game.shootingTriggered = false;
    Game.shortPassTarget = -1;

    Game.shotPower = 10;
    Game.passPower = 10;
  }

  /**
   * Switches a player to a state, applies that state's table entry, then runs the fixed extras
   * below. playerStateTable has four bytes per state: [0] animation frame (kept if negative), [1]
   * copied to player[16], [2] the follow-on state in player[11], used when the move countdown
   * ends, and [3] flag bits. The flags are: 1 run to (x, y), 2 stop moving, 4 count towards
   * team[2], 8 face 8 (x < 100) or 24, 16 face by side, 32 freeze 15 frames, and 64 store
   * matchTimer in player[21].
   */
  public static void Player_SetState(int[] player, int[] team, int x, int y, int state)
  {
    // A sent-off player accepts only state 4, the plain move, which walks him off the pitch and
    // back on.
    if ((player[31] != 0) && (state != 4))
    {
      return;
    }

    // The human team never chases on its own: states 15 and 16 become 9 for team 0.
    if(team[0] == 0)
    {
      if((state == 15) || (state == 16))
      {
        state = 9;
      }
    }

    if (state == -1)
    {
      state = 3;
    }

    int data = state * 4;

    int old = player[12];

    player[10] = state;
    if(playerStateTable[data + 0] >= 0)
    {
      player[17] = playerStateTable[data + 0];
    }
    player[16] = playerStateTable[data + 1];
    player[11] = playerStateTable[data + 2];
    player[22] = 0;
    player[8] = 0;

    int v = playerStateTable[(data + 3)];

    if ((v & 0x1) != 0)
    {
      Game.Player_RunTo(player, x, y, team[0]);
    }

    if((v & 0x2) != 0)
    {
      Game.moveBitArray &= ~player[7];
    }

    if((v & 0x4) != 0)
    {
      team[2]++;
    }

    if((v & 0x8) != 0)
    {
      if(player[0] < 25 * 65536 * 4)
      {
        player[27] = 8;
      }
      else
      {
        player[27] = 24;
      }
    }

    if((v & 0x10) != 0)
    {
      if(player[18] == 0)
      {
        player[27] = 16;
      }
      else
      {
        player[27] = 0;
      }
    }

    if((v & 0x20) != 0)
    {
      player[22] = 15;
    }

    if((v & 0x40) != 0)
    {
      player[21] = Game.matchTimer;
    }

    // Idle players face the ball. Within 6 units they face by side. Otherwise they face 16 when
    // the ball's sector ((atan + 16) & 224) >> 5 is 3-6, and 0 for the other sectors.
    if (state == 3)
    {
      int ox = (Game.theBall[0] - player[0]) >> 16;
      int oy = (Game.theBall[1] - player[1]) >> 16;

      if (((ox * ox) + (oy * oy)) < 36)
      {
        if (player[18] == 0)
        {
          v = 4;
        }
        else
        {
          v = 0;
        }
      }
      else
      {
        v = (Game.atanRout(ox, oy) + 16) & 224;
        v >>= 5;
        if((v > 2) && (v <= 6))
        {
          v = 4;
        }
        else
        {
          v = 0;
        }
      }

      player[27] = (v << 2);
    }

    if((state == 28) || (state == 29))
    {
      // Diving goalkeeper moves at double speed
      int vv = player[37];
      player[37] <<= 1;
      player[40] = 32768 / player[37];
      Player_RunTo(player, x, y, player[12]);
      player[37] = vv;
      player[40] = 32768 / player[37];
    }

    if(state == 13)
    {
      Game.Player_RunTo(player, Game.theBall[0], Game.theBall[1], team[0]);
    }
    if(state == 0)
    {
      Game.Player_RunTo(player, x, y, team[0]);
    }

    if(state == 6)
    {
      player[21] = 40;
    }

    // Taking the ball resets the dribble counters and pass targets. The human player stops and
    // waits for input. The AI keeps moving along player[26] and gets a random 0-9 allowance in
    // player[30] for its shooting distance.
    if(state == 7)
    {
      player[21] = 0;
      player[29] = 0;
      player[6] = 10000;
      player[28] = -1;
      player[13] = 1;
      player[3] = 0;
      player[2] = 0;
      player[5] = 0;

      Game.ResetPassingTargets();

      if(team[0] == 0)
      {
        joystick &= ~KEY_NUMPAD_FIRE;
        Game.moveBitArray &= ~player[7];
        player[17] = 46;
        player[4] = 0;
      }
      else
      {
        Game.moveBitArray |= player[7];
        player[30] = (Game.getRandom() & 0xFF) % 10;
        player[4] = ((player[26] * player[37]) << 9);
      }

      player[23] = 0;
      // The ball is offset 15 units along y, in the direction of player[26]; dribbling places it
      // at half this offset.
      player[24] = ((player[26] * 15) << 16);

      if(player[18] == 0)
      {
        player[27] = 16;
      }
      else
      {
        player[27] = 0;
      }
    }

    // A human marker stops unless already moving. An AI marker runs to where the ball holder will
    // be 16 frames ahead, or to the holder himself if he is standing still, and caches the
    // holder's facing in player[20].
    if(state == 9)
    {
      if(team[0] == 0)
      {
        player[6] = 10000;

        if ((Game.moveBitArray & player[7]) == 0)
        {
          joystick &= ~KEY_NUMPAD_FIRE;
          player[17] = 46;
          Game.moveBitArray &= ~player[7];
          player[3] = 0;
          player[4] = 0;

          if(player[18] == 0)
          {
            player[27] = 16;
          }
          else
          {
            player[27] = 0;
          }
        }
      }
      else
      {
        int[] me = Game.playerMain[team[0] ^ 1];
        int pf, pa;

        if ((Game.moveBitArray & me[7]) != 0)
        {
          pf = me[0] + (me[3] * 16);
          pa = me[1] + (me[4] * 16);
        }
        else
        {
          pf = me[0];
          pa = me[1];
        }

        player[20] = me[27];
        Game.Player_RunTo(player, pf, pa, team[0]);
      }
    }

    // Chasers aim 4 frames ahead of a loose ball (15) or 16 frames ahead of a moving holder (16).
    // They get a 100-frame countdown, a large starting distance in player[20] and 8 frames in
    // player[21] before updatePlayer re-aims.
    if ((state == 15) || (state == 16))
    {
      if(state == 15)
      {
        if(Game.theBall[11] == 0)
        {
          x = Game.theBall[0] + (Game.theBall[3] * 4);
          y = Game.theBall[1] + (Game.theBall[4] * 4);
        }
        else
        {
          x = Game.theBall[0];
          y = Game.theBall[1];
        }
      }
      else
      {
        int[] me = Game.playerMain[team[0] ^ 1];

        if ((Game.moveBitArray & me[7]) != 0)
        {
          x = me[0] + (me[3] * 16);
          y = me[1] + (me[4] * 16);
        }
        else
        {
          x = me[0];
          y = me[1];
        }
      }

      Game.Player_RunTo(player, x, y, team[0]);

      player[6] = 100;
      player[20] = 40000;
      player[21] = 8;
    }

    // Slide: the velocity is locked to the current facing at half the running velocity (>> 8
    // instead of >> 7) for 15 frames.
    if(state == 25)
    {
      Game.moveBitArray |= player[7];
      v = player[27] << 3;
      player[3] = ((Game.sintab[v] * player[37]) >> 8);
      player[4] = ((Game.sintab[(v + 64 & 255)] * player[37]) >> 8);
      player[6] = 15;
    }

    // A keeper holding the ball who goes idle while his team has possession is sent at once into
    // restart state 19 beside the ball.
    if ((state == 3) && (old == 0) && (player[13] != 0) && (Game.nPossesion == team[0]))
    {
      v = 3 * 65536;
      if(team[3] == 0)
      {
        v = -v;
      }

      Game.setPeiceTimer = 0;
      Game.Player_SetState(player, team, Game.theBall[0], Game.theBall[1] - v, 19);
      Game.playerMain[Game.nPossesion] = player;
    }

    if(state == 32)
    {
      player[22] = 10 * 16;
    }

    // Losing the ball freezes the player for 80 frames and costs 25 × player[41] stamina. Half the
    // time, by a random roll, the frame switches to 46.
    if(state == 17)
    {
      player[13] = 0;
      player[22] = 5 * 16;
      Game.playersStamina[(team[0] * 5 * 4 + old)] -= (5 * 5 * player[41]);
      if ((Game.getRandom() & 0xff) < 128)
      {
        player[17] = 46;
      }
    }

    // States 22 and 24, which updatePlayer handles as set-piece takers, restart the 20-frame
    // gameTimer that GetSetPeiceTaker counts down.
    if ((state == 22) || (state == 24))
    {
      Game.gameTimer = 20;
    }
  }

  public static void Player_SetPosition(int[] player, int x, int y)
  {
    player[0] = x;
    player[1] = y;
  }

  /**
   * Aims a player at (x, y) and sets how many frames he moves. With speed s = player[37], the
   * per-frame velocity is s / 128 units along the angle, and player[40] = 32768 / s makes the
   * countdown distance × 128 / s frames, so he covers the distance. Example: s = 350 over 100
   * units gives a velocity of 179200 (about 2.73 units) for 100 × 93 >> 8 = 36 frames. Facing is
   * rounded to the nearest of eight directions, and a random animation phase is picked.
   */
  public static void Player_RunTo(int[] player, int x, int y, int t)
  {
    int dx = (x - player[0]) >> 16;
    int dy = (y - player[1]) >> 16;

    int distance = Game.sqrtRout(dx * dx + dy * dy);
    int angle = Game.atanRout(dx, dy);

    player[6] = ((distance * player[40]) >> 8);

    player[3] = (((Game.sintab[angle] * player[37]) >> 7));
    player[4] = (((Game.sintab[(angle + 64 & 255)] * player[37]) >> 7));
    player[8] = ((Game.getRandom() & 3) * 4);

    player[27] = ((angle + 16 & 224) >> 3);

    Game.moveBitArray |= player[7];
  }

  /**
   * Launches the ball along a byte angle at power / 128 units per frame, so power 600 gives 4.69
   * units, with no vertical speed; callers set theBall[5] afterwards for lift. The kicker's bit
   * goes into gameCollectID for 8 frames, so he cannot collect his own kick straight back, and the
   * ball is marked loose.
   */
  public static void Player_Kick(int[] player, int angle, int power)
  {
    Game.theBall[3] = ((Game.sintab[angle] * power) >> 7);
    Game.theBall[4] = ((Game.sintab[(angle + 64 & 255)] * power) >> 7);
    Game.theBall[5] = 0;
    Game.gameCollectTimer = 8;
    Game.gameCollectID = player[7];
    player[13] = 0;
    Game.theBall[11] = 0;

    Game.ResetPassingTargets();
  }

  /**
   * Kicks towards the end the player attacks and counts a shot in gdMatchStats[2 + t]. During a
   * penalty (gameState 13), initialShootY is used directly as the angle. Otherwise the target is
   * on the far end line (y 0 for side 0, 320 for side 1), initialShootY units beyond the goal
   * centre on the side away from the player. If the aim is more than 85 of 256 steps (about 120°)
   * off the player's facing and penalty is false, the shot follows the facing instead. Always
   * returns true.
   */
  public static boolean Player_Shoot(int[] player, int t, int initialShootY, boolean penalty, int power)
  {
    int distance, angle;
    boolean penaltyCam = (Game.gameState == 13);

    if (penaltyCam)
    {
      angle = initialShootY & 0xFF;
      distance = 10;
      Game.theBall[5] = 100 * 1024;
    }
    else
    {
      int targetx = (50 * 2) - (player[0] >> 16);
      if (targetx > 0)
      {
        targetx += initialShootY;
      }
      else
      {
        targetx -= initialShootY;
      }
      int targety;
      if (player[18] == 0)
      {
        // Side 0 shoots towards y = 0. Within 3 units of that line the target moves 20 units
        // beyond it; side 1 adds 5 units in the same situation.
        targety = -(player[1] >> 16);
        if (targety > -3)
        {
          targety -= 4 * 5;
        }
      }
      else
      {
        targety = 160 * 2 - (player[1] >> 16);
        if (targety < 3)
        {
          targety += 5;
        }
      }

      distance = Game.sqrtRout(targety * targety + targetx * targetx);
      angle = Game.atanRout(targetx, targety);

      int testAngle = angle - (player[27] << 3);

      if (testAngle < 0)
      {
        testAngle = -testAngle;
      }
      if (testAngle > 128)
      {
        testAngle = 256 - testAngle;
      }

      if (!penalty)
      {
        if (testAngle > 85)
        {
          angle = player[27] << 3;
        }
      }
    }

    menuSystem.gdMatchStats[2 + t]++;
    Game.Player_Kick(player, angle, power);

    // A ball below 2 units (131072) gets a fixed upward speed of 100 × 1024 per frame.
    if (Game.theBall[2] < 131072)
    {
      Game.theBall[5] = 100 * 1024;
    }

    if (penaltyCam)
    {
      if(((Game.getRandom() & 0xFF) < 168) && (power > 75))
      {
        Game.theBall[5] += 8192 + power;
      }
    }
    else if (power > 1000)
    {
      // (distance << 14) / ((distance << 6) >> 4) equals 4096 for any distance of 1 or more. So
      // speed is 4864, sx = 4864 × 12288 >> 9 = 116736, and theBall[5] = 116736 + 7296 = 124032,
      // about 1.9 units a frame upward.
      int speed = ((distance << 14) / ((distance << 6) >> 4));

      speed += 768;

      int sx = ((speed * 12 * 1024) >> 9);
      Game.theBall[5] = (sx + (sx >> 4));
    }

    Game.theBall[12] = 0;

    return true;
  }

  /**
   * Kicks from the ball towards the receiving team-mate and puts the receiver into state 6,
   * waiting for the ball. theBall[12] = 1 marks a pass in flight, so AIMain does not send a
   * chaser. Over 50 units the lift grows with distance over power; 20-50 units get a fixed 8192;
   * shorter passes get none. Example: 80 units at power 600 gives (80 << 14) / 600 = 2184, then
   * 2184 × 12288 >> 9 = 52416.
   */
  public static void Player_Pass(int[] player, int t, int power, int recieveTarget)
  {
    // A pass while team 1 has possession resets team 0's defender selection, so the next fire
    // press re-ranks the defenders.
    if (Game.nPossesion == 1)
    {
      Game.selectHumanDefenceTimer = -1;
    }

    int[] recieve = Game.thePlayers[t][recieveTarget];

    int dx = (recieve[0] - Game.theBall[0]) >> 16;
    int dy = (recieve[1] - Game.theBall[1]) >> 16;
    int angle = Game.atanRout(dx, dy);
    int distance = dx * dx + dy * dy;

    int lift = 0;
    if (distance > 50 * 50)
    {
      lift = ((Game.sqrtRout(distance) << 14) / power * 12 * 1024) >> 9;
    }
    else if(distance > 20 * 20)
    {
      lift = 8 * 1024;
    }

    Game.Player_Kick(player, angle, power);
    Game.theBall[5] = (lift);

    Game.Player_SetState(recieve, Game.theTeams[t], 0, 0, 6);

    Game.theBall[12] = 1;
  }

  /**
   * Fills the ability fields 35-38, 40 and 41. Team 0 reads five bytes per slot from
   * playerStatsTable. Team 1 uses half of the away team's quality byte for every player. Each
   * value is scaled by a percentage: pass 900, thru 100, stam 350, spd 200. A team-1 average of
   * 100 gives player[36] 900, player[35] 100, base speed 350 and player[41] 200. player[37] starts
   * at the base speed player[38], and player[40] = 32768 / player[37] feeds Player_RunTo.
   */
  public static void copyPlayerStats(int team, boolean att)
  {
    int avg = ((SmallMenuSystem.teamQuality[menuSystem.gdAwayTeam] & 255) >> 1);
    int stam = 350, spd = 200, pass = 900, thru = 100;

    if(team == 0)
    {
      for(int i = 0; i < 6; i++)
      {
        int[] p = Game.thePlayers[team][i];
        int s = 5 * i;

        p[36] = (SmallMenuSystem.playerStatsTable[s + 2] & 0xff) * pass / 100;
        p[35] = (SmallMenuSystem.playerStatsTable[s + 1] & 0xff) * thru / 100;

        p[38] = (SmallMenuSystem.playerStatsTable[s + 4] & 0xff) * stam / 100;
        p[41] = (SmallMenuSystem.playerStatsTable[s + 3] & 0xff) * spd / 100;
        p[37] = p[38];
        p[40] = 32768 / p[37];
      }
    }
    else
    {
      for(int i = 0; i < 6; i++)
      {
        int[] p = Game.thePlayers[team][i];
        p[36] = (avg & 0xff) * pass / 100;
        p[35] = (avg & 0xff) * thru / 100;

        p[38] = (avg & 0xff) * stam / 100;
        p[41] = (avg & 0xff) * spd / 100;
        p[37] = p[38];
        p[40] = 32768 / p[37];
      }
    }
  }

  /**
   * Resets the half, scores and all 26 stamina slots, and assigns sides: team 0 gets homeTeam as
   * its side flag and team 1 the other value.
   */
  public static void startMatch(int myTeam, int oTeam, int homeTeam)
  {
    Game.matchHalf = 0;
    Game.matchHomeTeam = homeTeam;
    Game.theTeams[0][4] = 0;
    Game.theTeams[1][4] = 0;

    Game.theTeams[0][3] = homeTeam;
    Game.theTeams[1][3] = homeTeam ^ 1;

    for (int y = 0 ; y < 5 * 2 + 16; y++)
    {
      Game.playersStamina[y] = 65536;
    }
  }

  /**
   * Patches one palette into a raw PNG byte buffer and decodes the buffer. The palettes blob
   * starts with an 8-byte header: bytes 0-1 give the little-endian offset of the palette inside
   * imgBuff, and bytes 4-5 the palette length. Palette pal follows at 8 + length × pal. imgBuff is
   * modified in place.
   */
  public static Image PNG_SetPalette(byte[] imgBuff, byte[] palettes, int totalSize, int pal)
  {
    int palSize = (palettes[4] & 255) | ((palettes[5] & 255) << 8);
    System.arraycopy(palettes, 8 + palSize * pal, imgBuff, (palettes[0] & 255) | ((palettes[1] & 255) << 8), palSize);
    return Image.createImage(imgBuff, 0, totalSize);
  }

  /**
   * Switches the top-level screen and runs its entry work; paint() dispatches on masterState.
   * Values: 0 logos, 1 loading the menu, 2, 3 and 6 menu, 4 loading the match, 5 playing, 8 exit
   * (handled in run()). 6 (half time) and 7 (full time) do their bookkeeping and move straight on
   * to 1. Clearing joystick on every switch stops a held key from leaking into the new screen.
   */
  public static void setMasterState(int state)
  {
    Game.joystick = 0;
    Game.masterState = state;

    switch(state)
    {
      case 0:
        {
          Game.gameTimer = (int)System.currentTimeMillis();
          Game.gameState = 0;
        }
        break;

      case 1:
      case 4:
        {
          // A five-frame delay, so the loading screen is painted before the first heavy load step.
          Game.gameLoadTimer = 5;
        }
        break;

      case 3:
        {
          // The in-match menu opens on menu 8, or on menu 9 at the start of a new half.
          int state2 = 8;
          if(Game.matchNewHalf)
          {
            state2 = 9;
          }
          Game.menuSystem.Menu_SetMenu(state2, 0);
        }
        break;

      case 5:
        {
          // New half: ball, teams, kick-off positions and AI bookkeeping are rebuilt from scratch.
          // When resuming a paused half this block is skipped and only the clock base below is
          // recomputed.
          if(Game.matchNewHalf)
          {
            Game.moveBitArray = 0;
            for(int i  = 0; i < 17; i++)
            {
              Game.theBall[i] = 0;
            }
            Game.theBall[0] = 100 * 65536;
            Game.theBall[1] = 160 * 65536;

            Game.matchTimer = 0;
            // The team given by matchHalf ^ matchHomeTeam kicks off, so possession at kick-off
            // alternates between halves.
            Game.nPossesion = Game.matchHalf ^ Game.matchHomeTeam;
            int away = Game.nPossesion ^ 1;

            // Sides are derived from the kicking-off team, so they swap at half time together with
            // possession.
            Game.Team_Init(Game.theTeams[0], 0, away);
            Game.Team_Init(Game.theTeams[1], 1, away ^ 1);

            Game.formationInstSetKickOffPositions(false);

            Game.canShoot = true;
            Game.canPass = true;
            Game.gameTimer = 20;
            Game.gameState = 1;

            Game.canCollectBall = false;
            Game.ballfree = true;
            Game.selectHumanDefenceTimer = -1;

            Game.gameCollectTimer = 1000;
            Game.gameCollectID = -1;

            Game.setPeiceTarget = -1;
            Game.setPeiceTimer = 0;

            Game.updatePlayer = 1;
            Game.radialConcern = 0;

            for(int i = 0; i < 6; i++)
            {
              Game.comfortGridIdxs    [0][i] = -1;
              Game.comfortGridIdxs    [1][i] = -1;
              Game.radialPassPlayerIdxs[i] = -1;
              Game.radialPlayerIdxs   [i] = -1;
            }

            for(int i = 0; i < 8; i++)
            {
              Game.radials[i] = 0;
            }

            for(int i = 0; i < 8 * 4; i++)
            {
              Game.radialsPass[i] = 0;
            }

            for(int i = 0; i < 24 * 16; i++)
            {
              Game.comfortGrid[0][i] = 0;
              Game.comfortGrid[1][i] = 0;
            }

            Game.playerMain[0] = Game.thePlayers[0][5];
            Game.playerMain[1] = Game.thePlayers[1][5];

            Game.specialMovePower      = 0;
            Game.specialMoveActivated  = false;
            Game.specialMoveBarReduceRate = 10 * 16;
            Game.matchNewHalf          = false;
          }

          // matchTimerCount is the current time minus the minutes already played. gameUpdateGame's
          // (now - matchTimerCount) / matchTimerMinute therefore continues from matchTimer after a
          // pause.
          Game.matchTimerCount = ((int)System.currentTimeMillis() - (Game.matchTimer * Game.matchTimerMinute));
        }
        break;

      case 6:
        {
          masterPrevState = 6;
          masterNextState = 3;
          // Half time: sent-off return minutes refer to matchTimer, which restarts at 0, so 20
          // (one half) is subtracted. A return at minute 22 becomes minute 2 of the second half,
          // and any value below 20 clears the timer.
          Game.matchHalf ^= 1;
          Game.matchNewHalf = true;
          Game.matchTimer = 0;

          for (int player = 0; player < 6; player++)
          {
            for (int team = 0; team < 2; team++)
            {
              int off = Game.thePlayers[team][player][31];
              if (off >= 10 * 2)
              {
                off -= 10 * 2;
                Game.thePlayers[team][player][31] = off;
              }
              else
              {
                Game.thePlayers[team][player][31] = 0;
              }
            }
          }

          // Goes through the menu loader with masterNextState 3, so the in-match menu opens next.
          setMasterState(1);
        }
        break;

      case 7:
        {
          // Counts one match for each of team 0's six roster ids. masterPrevState 7 later makes
          // loadMenuUpdate call Menu_FromMatch.
          for (int i = 0; i < 6; i++)
          {
            Game.numMatchesPlayed[Game.thePlayers[0][i][32]]++;
          }

          masterNextState = 2;
          masterPrevState = 7;
          Game.setMasterState(1);
        }
        break;
    }
  }

  /**
   * Stops the previously played effect, then plays the requested one once. Nothing plays when
   * sound is switched off or the player failed to load. Player exceptions are caught so they do
   * not reach the game loop.
   */
  public static void playSound(int i)
  {
    if (Game.soundFx[i] == null || SmallMenuSystem.gdSound == 0)
    {
      return;
    }
    try
    {
      if (Game.prevSound >= 0)
      {
        Game.soundFx[Game.prevSound].stop();
      }
    }
    catch (Exception ex)
    {}
    try
    {
      Game.soundFx[i].setLoopCount(1);
      Game.soundFx[i].start();
    }
    catch (Exception ex)
    {}

    Game.prevSound = i;
  }

  /**
   * Handles a goal; b is 2 for the y = 0 end and 3 for the y = 319 end. The ball is moved 2.25
   * units (147456) into the goal and stopped. The conceding team t is found from the end and team
   * 0's side flag, and the score and stats are updated. If t had possession, play goes to
   * gameState 9 and the scoring team idles. Otherwise gameState 8 shows the goal, the scoring team
   * takes team state 2 and t gets possession for the kick-off. Both branches wait 40 frames.
   */
  public static void Ball_InGoal(int b)
  {
    int old = Game.nPossesion;

    if(b == 2)
    {
      Game.theBall[1] -= 147456;
      b = 1;
    }
    else
    {
      Game.theBall[1] += 147456;
      b = 0;
    }

    int t = b ^ Game.theTeams[0][3];

    Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = 0;

    Game.playSound(0);

    menuSystem.gdMatchStats[t ^ 1] += 1;
    Game.theTeams[t^1][4] += 1;
    Game.updateScores();
    // nScoredPlayerNum is a slot number. gameUpdateGame's state 8 and Team_SetState case 2 look it
    // up in the scoring team.
    Game.nScoredPlayerNum = Game.nLastTouchPlayerNum;
    int nextState;

    if(old == t)
    {
      Game.gameState = 9;
      nextState = 3;
    }
    else
    {
      Game.gameState = 8;
      nextState = 2;
      Game.nPossesion = t;
      menuSystem.gdMatchStats[4 + (t ^ 1)] += 1;
      if(old == 0)
      {
        // Only team 0's scorers are counted in the roster statistics.
        Game.numGoalsScored[Game.thePlayers[0][Game.nLastTouchPlayerNum][32]]++;
      }
    }
    Game.gameTimer = 40;
    Game.Team_SetState(Game.theTeams[t ^ 1], nextState, false);
    Game.Team_SetState(Game.theTeams[t], 3, false);
  }

  /**
   * Moves a restart position, given in 16.16 in positions[0-1], out of the ball's area. Zone types
   * 1 and 2 first keep y at least 59 units from the end the ball is nearer (y 59 or 261). A point
   * closer than 24 units is then placed on the 24-unit circle around the ball along its own
   * direction. If that falls off the pitch, the angle turns 55 of 256 steps (about 77°) at a time
   * until the point lies inside 4-200 by 8-320. For zone type 0 the turning direction depends on
   * the ball's quadrant.
   */
  public static void gameAdjustExclusionZone(int[] positions, int zoneType)
  {
    int ballX = Game.theBall[0] >> 16;
    int ballY = Game.theBall[1] >> 16;
    int pX = positions[0];
    int pY = positions[1];

    int dir = 55;

    if((zoneType == 1) || (zoneType == 2))
    {
      if(ballY < 160)
      {
        if(pY < 59 * 65536)
        {
          pY = 59 * 65536;
        }
      }
      else
      {
        if(pY > 261 * 65536)
        {
          pY = 261 * 65536;
        }
      }
    }
    else
    {
      if(ballX > 100)
      {
        dir = -dir;
      }
      if(ballY > 160)
      {
        dir = -dir;
      }
    }

    int distX = (pX - Game.theBall[0]) >> (16);
    int distY = (pY - Game.theBall[1]) >> (16);

    if ((distX * distX + distY * distY) < 24 * 24)
    {
      // Push the position out to 24 units from the ball, rotating until it is on the pitch
      int angle = Game.atanRout(distX, distY);
      do
      {
        pX = Game.sintab[(angle & 255)] * 24 + Game.theBall[0];
        pY = Game.sintab[(angle + 64 & 255)] * 24 + Game.theBall[1];
        if ((pX > 4 * 65536 && pX < 200 * 65536) && (pY > 8 * 65536 && pY < 320 * 65536))
        {
          break;
        }
        angle += dir;
        if (angle >= 256)
        {
          angle -= 256;
        }
        if (angle < 0)
        {
          angle += 256;
        }
      } while (true);
    }

    positions[0] = pX;
    positions[1] = pY;
  }

  /**
   * Awards a foul to team t: p is the player who fouled and bp the player who was fouled.
   * Possession goes to t, and both teams enter the restart chosen here. A foul inside the box at
   * t's attacking end (y < 55, within 59 of the centre) gives a penalty, gameState 13, with the
   * ball 38 units from that end (y 283 for side 1). Otherwise, on a 200/256 roll when p is in slot
   * 1-3 or has no earlier foul, the foul is counted in p[33]. A second count sends p off
   * (gameState 11, gate starts), a first gives gameState 12, and without a count it is a free kick
   * (gameState 5).
   */
  public static void gameSetFouled(int t, int[] p, int[] bp)
  {
    Game.ResetPassingTargets();

    menuSystem.gdMatchStats[6 + (t ^ 1)] ++;
    Game.gameSetNoPossesion();

    Game.nPossesion = t;
    Game.gameTimer = 20;
    int x = (bp[0] >> 16) - 100;
    int y = bp[1] >> 16;

    if (Game.theTeams[t][3] == 1)
    {
      y = 320 - y;
    }

    Game.playSound(0);
    Game.theBall[2] = 0;
    Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = 0;

    int state = 0;
    if((y < 55) && (x > -59) && (x < 59))
    {
      // Foul inside the box: penalty
      Game.theBall[0] = 100 * 65536;
      if (Game.theTeams[t][3] == 0)
      {
          Game.theBall[1] = 38 * 65536;
      }
      else
      {
          Game.theBall[1] = 283 * 65536;
      }
      Game.theBall[2] = 0;
      Game.gameState = 13;
      state = 8;
    }
    else
    {
      int i = Game.getRandom() & 255;
      int j = (p[12]);
      if ((i < 200) && ((j < 4 && j != 0) || (p[33] == 0)))
      {
        Game.gameTimer = 40;
        Game.nLastTouchPlayer = p[34];
        p[33]++;
        if (p[33] == 2)
        {
          Game.sentOffPlayer = j;
          Game.sentOffTeam = (t ^ 1);
          Game.gameState = 11;
          state = 10;
          Game.gateHeightAccel = 9;
          Game.gateHeight = 1;
        }
        else
        {
          Game.gameState = 12;
          state = 3;
        }
      }
      else
      {
        Game.gameState = 5;
        state = 7;
      }
    }
    Game.Team_SetState(Game.theTeams[0], state, false);
    Game.Team_SetState(Game.theTeams[1], state, false);
  }

  /**
   * Gives the ball to this player and returns the new ballfree value. It refuses, returning
   * ballfree unchanged, for a player off the pitch, during gameStates 5, 11 and 12, and for
   * outfield players while the keeper holds the ball (gameState 4). An airborne outfield player
   * meeting a ball higher than 1.5 units volleys it at once, and the method returns true. A
   * keeper's catch puts both teams into team state 6, keeping the ball with the keeper unless he
   * was diving (states 28-31). An outfield player starts dribbling (state 7) unless player[16] is
   * 1.
   */
  public static boolean gameSetPossesion(int[] player, int team)
  {
    if((player[31] != 0) || (Game.gameState == 12) || (Game.gameState == 11) || (Game.gameState == 5))
    {
      return Game.ballfree;
    }

    int i = player[12];

    if ((i != 0) && (Game.gameState == 4))
    {
      return Game.ballfree;
    }

    boolean volley = ((i != 0) && (player[2] != 0) && (Game.theBall[2] > (96 * 1024)));

    Game.theBall[14] = 0;
    Game.nLastTouchPlayer = player[34];
    Game.nLastTouchPlayerNum = i;

    Game.gameCollectID = -1;
    Game.nPossesion = team;
    Game.theBall[11] = 1;
    Game.theBall[12] = 0;
    Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = 0;

    player[13] = 1;
    Game.playerMain[team] = player;
    Game.ResetPassingTargets();

    if(volley)
    {
      // Airborne outfield player meets a high ball: volley it at goal
      Game.Player_Shoot(player, team, 23 * (Game.getRandom() % 2 - 1), true, player[36]);
      Game.Player_SetState(player, Game.theTeams[team], 0, 0, 3);

      return true;
    }
    Game.theBall[2] = 0;

    if(i == 0)
    {
      boolean b = (player[10] < 28) || (player[10] > 31);
      Game.Team_SetState(Game.theTeams[0], 6, b);
      Game.Team_SetState(Game.theTeams[1], 6, b);
      Game.gameState = 4;
    }
    else if (player[16] != 1)
    {
      Game.Player_SetState(player, Game.theTeams[team], 0, 0, 7);
    }
    return false;
  }

  /**
   * Releases a held ball where it lies. Velocities and the held flag are cleared, and the last
   * holder cannot recollect for 7 frames through gameCollectID.
   */
  public static void gameSetNoPossesion()
  {
    if (Game.theBall[11] == 1)
    {
      int old = (Game.nPossesion);
      Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = Game.theBall[11] = 0;
      Game.playerMain[old][13] = 0;
      Game.gameCollectTimer = 7;
      Game.gameCollectID = (Game.playerMain[old][7]);
    }
  }

  /**
   * Draws frame idx from a sheet described by 4-byte records (clip width, clip height, source x,
   * source y). The clip is the frame's box at (x, y), and the sheet is shifted so that frame's
   * pixels land inside it.
   */
  public static void DrawSprite(Graphics g, Image i, byte[] data, int idx, int x, int y)
  {
    idx <<= 2;
    g.setClip(x, y, data[idx] & 255, data[idx + 1] & 255);
    g.drawImage(i, x - (data[idx + 2] & 255), y - (data[idx + 3] & 255), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * As DrawSprite, but the record size is given by offset (6 for poff.bin); the first four bytes
   * of each record are read the same way.
   */
  public static void DrawSprite2(Graphics g, Image i, byte[] data, int idx, int x, int y, int offset)
  {
    idx *= offset;
    g.setClip(x, y, data[idx] & 255, data[idx + 1] & 255);
    g.drawImage(i, x - (data[idx + 2] & 255), y - (data[idx + 3] & 255), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * As DrawSprite with short records, 4 entries each when small and 6 otherwise. The values are
   * used signed, without masking.
   */
  public static void DrawSprite3(Graphics g, Image i, short[] data, int idx, int x, int y, boolean small)
  {
    if(small)
    {
      idx <<= 2;
    }
    else
    {
      idx *= 6;
    }

    g.setClip(x, y, data[idx], data[idx + 1]);
    g.drawImage(i, x - data[idx + 2], y - data[idx + 3], Graphics.TOP | Graphics.LEFT);
  }

  public static void HumanSelectPlayer()
  {
    Game.cyclePlayerSelectIndex = 1;
    Game.selectHumanDefenceTimer = 5 * 4;
    int i = 1;

    Game.cyclePlayerSelectArray[0] = 500;

    int bx = (Game.theBall[0] >> 16);
    int by;
    if (Game.thePlayers[0][0][26] < 0)
    {
      by = (Game.theBall[1] >> 16) - 5 * 2;
    }
    else
    {
      by = (Game.theBall[1] >> 16) + 5 * 2;
    }

    for (int t = 1; t < 6; t++)
    {
      int p[] = Game.thePlayers[0][t];
      if ((p[31] == 0) && (p[22] == 0))
      {
        Game.cyclePlayerSelectIDs[i] = t;
        Game.cyclePlayerSelectArray[i] = ((p[0] >> 16) - bx) * ((p[0] >> 16) - bx) + ((p[1] >> 16) - by) * ((p[1] >> 16) - by);
        i++;
      }
    }

    Game.cyclePlayerSelectMaxIndex = i;
    if(i <= 2)
    {
      return;
    }

    Game.InsertionSort(i, Game.cyclePlayerSelectArray, Game.cyclePlayerSelectIDs);
  }

  public static void InsertionSort(int count, int[] sort1, int[] sort2)
  {
    for (int i = 2; i < count; i++)
    {
      int j = sort1[i];
      int k = sort2[i];
      int m = i - 1;
      while ((m > 0) && (sort1[m] > j))
      {
        sort1[(m + 1)] = sort1[m];
        sort2[(m + 1)] = sort2[m];
        m--;
      }
      sort1[(m + 1)] = j;
      sort2[(m + 1)] = k;
    }
  }

  public static boolean intersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    int nume = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3));
    int denom = ((y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1));
    if(denom == 0)
    {
      return false;
    }
    int num = (nume << 8) / denom;
    Game.IntersectionRoutineX = x1 + ((num * (x2 - x1)) >> 8);
    Game.IntersectionRoutineY = y1 + ((num * (y2 - y1)) >> 8);

    return true;
  }

  public static void CalcSetPeiceTarget(int t, int taker, int joystick)
  {
    Game.setPeiceTimer++;
    if (Game.setPeiceTimer < 20)
    {
      Game.setPeiceTarget = -1;
      return;
    }

    if(Game.setPeiceTimer == 20)
    {
      int x = Game.thePlayers[t][taker][0];
      if((t == 1) && ((Game.getRandom() & 0xff) > 64))
      {
        x = 100 * 65536;
      }
      int y = Game.thePlayers[t][taker][1];
      int v = 0;
      int dd = Integer.MAX_VALUE;
      for(int i = 1; i < 6; i++)
      {
        if ((i == taker) || (Game.thePlayers[t][i][31] != 0))
        {
          continue;
        }
        int dx = (Game.thePlayers[t][i][0] - x) >> 16;
        int dy = (Game.thePlayers[t][i][1] - y) >> 16;
        int d = dx * dx + dy * dy;
        if(d < dd)
        {
          v = i;
          dd = d;
        }
      }

      Game.setPeiceTarget = v;
    }
    else if((joystick & 0xf) != 0)
    {
      // Move the target to the nearest team mate in the pressed direction
      int v = Game.setPeiceTarget;
      int x = Game.thePlayers[t][v][0] >> 16;
      int y = Game.thePlayers[t][v][1] >> 16;
      int vx = 1;
      int vy = 1;
      boolean useY = false;
      if(joystick == KEY_NUMPAD_LEFT)
      {
        vx = -4;
      }
      else if(joystick == KEY_NUMPAD_RIGHT)
      {
        vx = 4;
      }
      else if(joystick == KEY_NUMPAD_UP)
      {
        useY = true;
        vy = -4;
      }
      else if(joystick == KEY_NUMPAD_DOWN)
      {
        useY = true;
        vy = 4;
      }
      v = -1;
      int dd = Integer.MAX_VALUE;
      for(int i = 1; i < 6; i++)
      {
        if ((i == taker) || (i == Game.setPeiceTarget) || (Game.thePlayers[t][i][31] != 0))
        {
          continue;
        }

        int dx = ((Game.thePlayers[t][i][0] >> 16) - x) / vx;
        int dy = ((Game.thePlayers[t][i][1] >> 16) - y) / vy;

        int b = (!useY) ? dx : dy;

        if(b <= 0)
        {
          continue;
        }

        int d = dx * dx + dy * dy;
        if(d < dd)
        {
          v = i;
          dd = d;
        }
      }

      if(v != -1)
      {
        Game.setPeiceTarget = v;
      }
    }
  }

  public static int GetSetPeiceTaker(int[] player, int team, int delay)
  {
    Game.gameTimer--;
    int result = -1;

    if ((Game.gameTimer <= 0) && (!refereeOn))
    {
      if (team == 0)
      {
        Game.markerPlr = player[12];
        Game.CalcSetPeiceTarget(0, markerPlr, Game.joystick);
        if ((Game.joystick & KEY_NUMPAD_FIRE) != 0)
        {
          result = (Game.setPeiceTarget);
        }
        else if((Game.joystick & KEY_NUMPAD_PASS) != 0)
        {
          result = (-5);
        }
        Game.joystick = 0;
      }
      else
      {
        Game.CalcSetPeiceTarget(1, player[12], 0);
        if(((Game.theTeams[0][2] + Game.theTeams[1][2]) >= delay))
        {
          result = (Game.setPeiceTarget);
        }
      }
    }
    return result;
  }

  public static void SetChaseOrChallenge(int team, int me, int reposition)
  {
    if (me != -1)
    {
      if (Game.playerMain[team][12] != me)
      {
        if (Game.playerMain[team][22] == 0)
        {
          Game.Player_SetState(Game.playerMain[team], Game.theTeams[team], 0, 0, 3);
        }
        Game.playerMain[team] = Game.thePlayers[team][me];
      }
      int st = Game.playerMain[team][10];

      if((st != 9) && (st != 10) && (st != 15) && (st != 16))
      {
        Game.Player_SetState(Game.playerMain[team], Game.theTeams[team], 0, 0, reposition);
      }
    }
  }

  public static void HumanDirectionalControl(int[] player, boolean turbo)
  {
    short dirToSet;

    if ((Game.joystick & 0xf) != 0)
    {
      if (Game.controlWait > 0)
      {
        Game.controlWait--;
      }
      if ((Game.controlWait <= 0) || (Game.controlDir != (Game.joystick & 0xf)))
      {
        dirToSet = humanControl[(Game.joystick & 0xf)];

        int curDir = player[27] >> 2;
        if ((Game.moveBitArray & player[7]) != 0)
        {
          // A reversal turns only one step per control tick
          int turn = dirToSet - curDir;
          if ((dirToSet == 0) && (curDir == 6))
          {
            turn = 2;
          }
          if ((dirToSet == 6) && (curDir == 0))
          {
            turn = -2;
          }
          int testSpin = turn;
          if (testSpin < 0)
          {
            testSpin = -testSpin;
          }
          if (testSpin == 2)
          {
            int nextDir;
            if (turn > 0)
            {
              nextDir = curDir + 1;
            }
            else
            {
              nextDir = curDir - 1;
            }
            dirToSet = (short)(nextDir & 7);
            Game.controlWait = 6/2;
            Game.controlDir = Game.joystick & 0xf;
          }

        }
        player[6] = 10 * 1000;
        if (((Game.moveBitArray & player[7]) == 0) || (dirToSet != curDir))
        {
          int v = dirToSet << 5;
          player[27] = (v >> 3);

          player[3] = ((Game.sintab[v] * player[37]) >> 7);
          player[4] = ((Game.sintab[(v + 64 & 255)] * player[37]) >> 7);

          player[17] = 22;

          if (turbo)
          {
            int mul = 15;

            if ((Game.moveBitArray & player[7]) == 0)
            {
              mul = 13;
            }

            player[23] = (Game.sintab[v] * mul);
            player[24] = (Game.sintab[(v + 64 & 255)] * mul);
          }

          Game.moveBitArray |= player[7];
        }
      }
    }

  }

  public static void GoalieWatchBall(int[] player, int t, int prevX, int prevY)
  {
    if(player[10] == 4)
    {
      return;
    }

    int ballx = Game.theBall[0] + (2 * Game.theBall[3]);
    int bally = Game.theBall[1] + (2 * Game.theBall[4]);

    if(bally < 0)
    {
      bally = -bally;
    }
    if(Game.theTeams[t][3] == 0)
    {
      bally = (320 * 65536) - bally;
    }
    ballx = 32768 * (ballx >> 16) + 50 * 65536;
    bally = 18432 * (bally >> 16);

    if(Game.theTeams[t][3] == 0)
    {
      bally = (320 * 65536) - bally;
    }

    if(player[9] != bally)
    {
      player[9] = (bally);
      Game.Player_SetState(player, Game.theTeams[t], ballx, bally, 4);
    }
  }

  public static void UpdateBall()
  {
    boolean b = Game.theBall[11] == 0;

    int x = Game.oldballx >> 16;
    int y = Game.oldbally >> 16;

    if(Game.gameState == 0)
    {
      if(x < 0)
      {
        x = 0;
        Game.theBall[0] = 0;
      }
      else if(x >= 50 * 4 - 1)
      {
        x = 50 * 4 - 1;
        Game.theBall[0] = (x << 16) - 1;
      }

      if(y < 0)
      {
        y = 0;
        Game.theBall[1] = 0;
      }
      else if (y >= 80 * 4 - 1)
      {
        y = 80 * 4 - 1;
        Game.theBall[1] = (y << 16) - 1;
      }
    }

    if(b)
    {
      Game.theBall[5] -= (3 * 4 * 1024);
      Game.theBall[0] += Game.theBall[3];
      Game.theBall[1] += Game.theBall[4];
      Game.theBall[2] += Game.theBall[5];
      if(Game.theBall[2] <= 0)
      {
        Game.theBall[2] = 0;
        Game.theBall[5] = -((Game.theBall[5] * 11) >> 4);
      }
      if(Game.theBall[2] == 0)
      {
        Game.theBall[3] = (Game.theBall[3] * 60) >> 6;
        Game.theBall[4] = (Game.theBall[4] * 60) >> 6;
      }
    }

    int xx = (Game.theBall[0] >> 16) - 100;
    int yy = Game.theBall[1] >> 16;

    if((yy < 0) && (y >= 0) || (yy >= 80 * 4 - 1) && (y < 80 * 4 - 1))
    {
      if((xx > (- 9 * 3)) && (xx < 9 * 3) && (Game.theBall[2] < 20 * 65536))
      {
        if(Game.gameState == 0)
        {
          Ball_InGoal(yy < 0 ? 2 : 3);
        }
      }
      else
      {
        if(b)
        {
          Game.theBall[3] = (Game.theBall[3] * 3) >> 2;
          Game.theBall[4] = -((Game.theBall[4] * 3) >> 2);
        }
      }

      if(yy < 0)
      {
        Game.theBall[1] = 0;
      }
      else
      {
        Game.theBall[1] = 319 * 65536;
      }
    }

    xx = Game.theBall[0] >> 16;

    if((xx < 0) && (x >= 0) || (xx >= 50 * 4 - 1) && (x < 50 * 4 - 1))
    {
      if(b)
      {
        Game.theBall[4] = (Game.theBall[4] * 3) >> 2;
        Game.theBall[3] = -((Game.theBall[3] * 3) >> 2);
      }
      if(xx < 0)
      {
        Game.theBall[0] = 0;
      }
      else
      {
        Game.theBall[0] = 199 * 65536;
      }
    }

    if(Game.theBall[1] > 160 * 65536)
    {
      Game.theBall[13] = 0;
    }
    else
    {
      Game.theBall[13] = 1;
    }
  }

  public static void updatePenaltyAim()
  {
    Game.penaltyAimX = Game.penaltyAimX + Game.PenaltyAimXVelocity;

    if((penaltyAimX < 75 * 65536) || (penaltyAimX >= 125 * 65536))
    {
        Game.PenaltyAimXVelocity = -Game.PenaltyAimXVelocity;
    }
    Game.joystick &= ~(KEY_NUMPAD_DOWN | KEY_NUMPAD_LEFT | KEY_NUMPAD_RIGHT | KEY_NUMPAD_UP);
  }

  public static void AIMain()
  {
    int closestHTargetOpponent = -1;
    int closestATargetOpponent = -1;
    int closestTeamMate = -1;
    int hTargetDist = 40000;
    int aTargetDist = 40000;
    int minCurrPlrDist = 40000;
    int minPossesionsTargetDist = 40000;
    int ballx = Game.theBall[0];
    int bally = Game.theBall[1];
    int bestPassScore = 0;

    if (Game.searchPass >= 0)
    {
      Game.playerMain[Game.nPossesion][28] = -1;
    }

    for (int rp = 5; rp >= 1; rp--)
    {
      for (int tt = 0; tt < 2; tt++)
      {
        int[] recieve = Game.thePlayers[tt][rp];
        if (recieve[31] != 0)
        {
          continue;
        }
        if (recieve[10] == 27)
        {
          Game.Player_SetState(recieve, Game.theTeams[tt], 0, 0, 3);
        }
        int x = recieve[0];
        int y = recieve[1];
        int idx;

        // Keep the team's occupancy grid up to date
        if ((idx = Game.comfortGridIdxs[tt][rp]) >= 0)
        {
          Game.comfortGrid[tt][idx]--;
        }

        if ((x >= 0) && (y >= 0))
        {
          idx = (y >> 19 << 4) + (x >> 19);
          if (idx >= (24 * 16))
          {
            idx = ((24 * 16) - 1);
          }
          Game.comfortGrid[tt][idx]++;
        }
        else
        {
          idx = -1;
        }

        Game.comfortGridIdxs[tt][rp] = (idx);

        int dx = (x - ballx) >> 16;
        int dy = (y - bally) >> 16;
        int d = dx * dx + dy * dy;

        if (tt == Game.nPossesion)
        {
          if(Game.searchPass >= 0)
          {
            if(Game.playerMain[tt][12] != rp)
            {
              int v = Game.atanRout(dx, dy);
              int testAngle = v - Game.dribbleDir;
              if (testAngle < 0)
              {
                testAngle = -testAngle;
              }
              if (testAngle > 128)
              {
                testAngle = 256 - testAngle;
              }
              if (testAngle <= 64)
              {
                int slot = (v + 4) >> 3 & 31;
                int score = 128 - testAngle;

                if (tt == 0)
                {
                  if ((Game.radialsPass[slot] == 0) && (Game.radialsPass[slot + 1 & 31] == 0) && (Game.radialsPass[slot - 1 & 31] == 0))
                  {
                    score += 20;
                  }

                  if ((d < 60 * 60) && (score > bestPassScore))
                  {
                    bestPassScore = score;
                    Game.playerMain[tt][28] = rp;
                  }
                }
                else
                {
                  int gridX = (recieve[0] >> 16) / 14;
                  int gridY = (recieve[1] >> 16) / 14;

                  if ((gridX >= 0) && (gridY >= 0))
                  {
                    int cell = (gridY << 4) + gridX;
                    int o = tt ^ 1;
                    if ((4 - (Game.comfortGrid[o][cell] + Game.comfortGrid[o][cell + 1] + Game.comfortGrid[o][cell + 16] + Game.comfortGrid[o][cell + 17]) << 6) > Game.comfortNeeded
                        && (Game.radialsPass[slot] == 0) && (Game.radialsPass[slot + 1 & 31] == 0) && (Game.radialsPass[slot - 1 & 31] == 0)
                        && ((slot < 2500) || !Game.canShoot)
                        && ((score > bestPassScore) || !Game.canShoot))
                    {
                      bestPassScore = score;
                      Game.playerMain[tt][28] = rp;
                    }
                  }
                }
              }
            }
          }
          else if ((rp != 0) && (recieve[22] == 0) && (d < minPossesionsTargetDist))
          {
            minPossesionsTargetDist = d;
            closestTeamMate = rp;
          }
        }
        else
        {
          if (d < minCurrPlrDist)
          {
            minCurrPlrDist = d;
          }

          if ((rp != 0) && (recieve[22] == 0))
          {
            if (((dy * recieve[26]) < 0))
            {
              if (d < hTargetDist)
              {
                hTargetDist = d;
                closestHTargetOpponent = rp;
              }
            }
            else
            {
              if (d < aTargetDist)
              {
                aTargetDist = d;
                closestATargetOpponent = rp;
              }
            }
          }

          int s;
          if ((s = Game.radialPlayerIdxs[rp]) >= 0)
          {
            Game.radialPlayerIdxs[rp] = -1;
            Game.radialConcern -= Game.radialConcernLevels[s];
            Game.radials[s]--;
          }
          if ((s = Game.radialPassPlayerIdxs[rp]) >= 0)
          {
            Game.radialPassPlayerIdxs[rp] = -1;
            Game.radialsPass[s]--;
          }

          if (d < 45 * 45)
          {
            int v = (Game.atanRout(dx, dy) + 4) >> 3 & 31;

            Game.radialsPass[v]++;
            Game.radialPassPlayerIdxs[rp] = (v);

            if (d < 20 * 20)
            {
              v = (((dx + 2) >> 2) & 7);
              Game.radialConcern += Game.radialConcernLevels[v];
              Game.radials[v]++;
              Game.radialPlayerIdxs[rp] = (v);
            }
          }
        }
      }
    }

    if(Game.gameState == 0)
    {
      int chaseOrChallenge = -1;
      int target;
      if (Game.ballfree)
      {
        chaseOrChallenge = 15;
        if (hTargetDist < aTargetDist)
        {
          target = closestHTargetOpponent;
        }
        else
        {
          target = closestATargetOpponent;
        }
        if (Game.theBall[12] == 0)
        {
          Game.SetChaseOrChallenge(Game.nPossesion, closestTeamMate, chaseOrChallenge);
        }
      }
      else
      {
        int py;
        if (Game.playerMain[Game.nPossesion][18] == 0)
        {
          py = Game.playerMain[Game.nPossesion][1] >> 16;
        }
        else
        {
          py = 320 - (Game.playerMain[Game.nPossesion][1] >> 16);
        }

        target = -1;
        if(py < 40)
        {
          target = closestHTargetOpponent;
          chaseOrChallenge = 9;
        }

        if(target == -1)
        {
          if (aTargetDist < (hTargetDist >> 2))
          {
            chaseOrChallenge = 16;
            target = closestATargetOpponent;
          }
          else
          {
            chaseOrChallenge = 9;
            target = closestHTargetOpponent;
          }
        }
      }

      if(Game.nPossesion == 0)
      {
        Game.SetChaseOrChallenge(Game.nPossesion ^ 1, target, chaseOrChallenge);
      }
    }
    Game.playerMain[Game.nPossesion][19] = minCurrPlrDist;
  }

  public static void movePlayersAndCollideWithBall()
  {
    int numContacts = 0;
    int bx = (Game.theBall[0]);
    int by = (Game.theBall[1]);

    int moveBits = Game.moveBitArray;

    Game.theTeams[1][5] = 0;
    Game.theTeams[0][5] = 0;

    for(int i = 5; i >= 0; i--)
    {
      for(int t = 0; t < 2; t++)
      {
        int player[] = Game.thePlayers[t][i];
        int gameState = player[10];

        int sittingID = t * 20 + i;

        if ((player[39] == 1) && (!Game.specialMoveActivated || (Game.playerMain[0] != null && player[12] != Game.playerMain[0][12])))
        {
          Game.Player_stopSprint(player, t);
        }

        if((Game.playersStamina[sittingID] < 0) && (gameState != 32) && (i != 0))
        {
          if(gameState == 7)
          {
            Game.Player_Kick(player, (player[27] << 3), 3 * 200);
          }
          Game.Player_SetState(player, Game.theTeams[t], 0, 0, 32);
        }
        else if(gameState == 32)
        {
          if(Game.playersStamina[sittingID] > 7865)
          {
            Game.Player_SetState(player, Game.theTeams[t], 0, 0, 3);
          }
          else
          {
            Game.playersStamina[(sittingID)] += 1300;
          }
        }

        if(player[31] != 0)
        {
          int x = player[0] >> 16;
          int y = player[1] >> 16;

          Game.theTeams[t][5] = 1;
          if(Game.matchTimer == player[31])
          {
            player[0] = -39 * 65536;
            Game.gateHeightAccel = 9;
            Game.gateHeight = 0;
          }
          else if(Game.matchTimer > player[31])
          {
            Game.Player_SetState(player, Game.theTeams[t], 1 * 65536, player[1], 4);
            if (Game.gateHeight == 0)
            {
              Game.gateHeight = 1;
            }
            if(Game.gateHeightAccel < 0)
            {
              Game.gateHeightAccel = 0;
            }

            if (x > 0)
            {
              player[31] = 0;
            }
          }
          else
          {
            if((x < -40) || (x > 200 + 1) || (y < -1) || (y > 320 + 1))
            {
              continue;
            }
          }
        }

        if(player[22] > 0)
        {
          player[22]--;
          if(player[22] == 0)
          {
            Game.Player_SetState(player, Game.theTeams[t], 0, 0, (player[11]));
          }
          else if(i != 0)
          {
            continue;
          }
        }

        if((moveBits & player[7]) != 0)
        {
          int xa = player[0];
          int ya = player[1];

          player[0] += player[3];
          player[1] += player[4];

          if(player[31] == 0)
          {
            if((player[0] <= 0) || (player[0] >= (199 * 65536)))
            {
              player[0] = xa;
            }
            if((player[1] <= 0) || (player[1] >= (319 * 65536)))
            {
              player[1] = ya;
            }
          }
          if(player[6]-- <= 0)
          {
            Game.Player_SetState(player, Game.theTeams[t], 0, 0, (player[11]));
          }
        }
        else
        {
          Game.playersStamina[sittingID] += 1300;

          if(Game.playersStamina[sittingID] > 65536)
          {
            Game.playersStamina[sittingID] = 65536;
          }
        }

        if((player[5] != 0) || (player[2] != 0))
        {
          player[2] += player[5];
          if(player[2] < 0)
          {
            player[2] = 0;
            player[5] = 0;
          }
          player[5] -= 8;
        }

        if(gameState == 7)
        {
          Game.theBall[0] = player[0] + (player[23] >> 1);
          Game.theBall[1] = player[1] + (player[24] >> 1);
          Game.theBall[2] = 0;
        }

        if(Game.ballfree)
        {
          int prx = (player[0] - bx) >> 8;
          int pry = (player[1] - by) >> 8;
          int reachX = ((player[10] != 25) && ((player[10] < 28) || (player[10] > 31))) ? 1536 : 2304;
          int reachY = 750;
          {
            if((prx < -reachX) || (prx > reachX) || (pry < -reachY) || (pry >= reachY))
            {
              continue;
            }

            int aheight;
            int abon = 0;

            if(i == 0)
            {
              aheight = (player[2] + 6 * 65536) & 0x3fffffff;
            }
            else
            {
              aheight = (Game.sintab[player[2]] << 1) + 3 * 65536;
            }

            if((Game.canCollectBall) && (player[7] != Game.gameCollectID) && (Game.theBall[2] <= aheight) && ((player[22] == 0) || (i == 0)))
            {
              if(i == 0)
              {
                // Goalkeeper only holds slow balls unless his handling wins the roll
                if((Game.theBall[2] >= abon) && (((((Game.theBall[3] >> 8) * (Game.theBall[3] >> 8)) + ((Game.theBall[4] >> 8) * (Game.theBall[4] >> 8))) < (16 * 16 * 1024)) || (player[41] > (Game.getRandom() & 0xff))))
                {
                  if((player[10] < 28) || (player[10] > 31))
                  {
                    Game.Player_SetState(player, Game.theTeams[t], 0, 0, 3);
                  }
                  if(Game.nPossesion != t)
                  {
                    menuSystem.gdMatchStats[4 + (t ^ 1)] ++;
                  }

                  player[20] = 0;
                  Game.ballfree = gameSetPossesion(player, t);
                  if(!Game.ballfree)
                  {
                    numContacts++;
                    if(Game.nPossesion == 0)
                    {
                      Game.numGoalsSaved[player[32]]++;
                    }
                  }

                  Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = 0;
                }
              }
              else
              {
                Game.ballfree = gameSetPossesion(player, t);
                if(!Game.ballfree)
                {
                  numContacts++;
                }
              }
            }
          }
        }
        else if(player[13] != 0)
        {
          numContacts++;
        }
      }
    }

    if((Game.theBall[11] == 1) && (numContacts == 0))
    {
      Game.theBall[11] = 0;
    }

    if(numContacts > 1)
    {
      for(int i = 0; i < 12; i++)
      {
        Game.thePlayers[i & 1][i >> 1][13] = 0;
        if (Game.thePlayers[i & 1][i >> 1][10] == 7)
        {
          Game.Player_SetState(Game.thePlayers[i & 1][i >> 1], Game.theTeams[i & 1], 0, 0, 3);
        }
      }
      Game.theBall[11] = 0;
    }
  }

  public static void gameDrawGame(Graphics g)
  {
    boolean iconEdge = true;
    // World coordinates (16.16) map to screen pixels at 1.5 pixels per unit (65536 / 43690)
    Game.drawCamXpos = ((Game.drawCamXpos << 16) - 3276800) / 43690 + 50;
    Game.drawCamYpos = ((Game.drawCamYpos << 16) - 4194304) / 43690 + 64;

    int w2 = WorldCup.SCREEN_WIDTH >> 1;
    int h2 = WorldCup.SCREEN_HEIGHT >> 1;
    int cx = Game.drawCamXpos - w2;
    int cy = Game.drawCamYpos - h2;
    int int1;
    int int2;

    if(Game.lastCamXPos != 0x40000000)
    {
      int1 = (cx - Game.lastCamXPos);
      int2 = (cy - Game.lastCamYPos);
      if (int1 > 4 * 4)
      {
        int1 = 4 * 4;
      }
      if (int2 > 4 * 4)
      {
        int2 = 4 * 4;
      }
      if (int1 < (- 4 * 4))
      {
        int1 = -4 * 4;
      }
      if(int2 < (- 4 * 4))
      {
        int2 = -4 * 4;
      }
      cx = (Game.lastCamXPos += int1);
      cy = (Game.lastCamYPos += int2);
    }
    else
    {
      Game.lastCamXPos = cx;
      Game.lastCamYPos = cy;
    }

    if(cx < 0)
    {
      cx = 0;
    }
    if(cy < 0)
    {
      cy = 0;
    }
    if(cx > 400 - (WorldCup.SCREEN_WIDTH & 0xffff0))
    {
      cx = 400 - (WorldCup.SCREEN_WIDTH & 0xffff0) - 1;
    }
    if(cy > 608 - (WorldCup.SCREEN_HEIGHT & 0xffff0))
    {
      cy = 608 - (WorldCup.SCREEN_HEIGHT & 0xffff0) - 1;
    }
    Game.tiledBackgroundDraw(cx, cy, g);

    if(Game.gateHeight < 10)
    {
      int1 = 16 - cx;
      int2 = 288 - cy;
      g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
      g.drawImage(Game.gateImage, int1 - Game.gateHeight, int2, Graphics.TOP | Graphics.LEFT);
    }

    int cy2 = cy * 43690;
    int cx2 = cx * 43690;

    if(Game.gameState == 13)
    {
      if(Game.nPossesion == 0)
      {
        int1 = (Game.penaltyAimX + 2184500 - cx2) / 43690;
        int2 = ((Game.theBall[1] < 10485760 ? 2992768 : 23571072) - cy2) / 43690;

        Game.penaltyAimBar.setPosition(int1 - 5, int2);
        Game.penaltyAimBar.draw(g);
      }
    }

    int[] holder = Game.playerMain[Game.nPossesion];

    if(holder[13] == 1)
    {
      if((holder[27] > 8) && (holder[27] < 24))
      {
        Game.theBall[15] = -2;
      }
      else
      {
        Game.theBall[15] = 2;
      }
    }
    else
    {
      Game.theBall[15] = 0;
    }

    for(int t = 0; t < 6; t++)
    {
      if(Game.starSpawnTimers[t] <= 0)
      {
        int1 = ((Game.starSpawnPositions[t >> 1] << 16) + 2796160 - cy2) / 43690;
        if((int1 >= 0) && (int1 < (WorldCup.SCREEN_HEIGHT + 5)))
        {
          int2 = ((Game.starSpawnPositions[3] * (-1 + ((t & 1) * 2)) + 100 << 16) + 2184500 - cx2) / 43690 - 7;

          Game.starImageBar.setPosition(int2, int1 - 8);

          Game.starImageBar.draw(g);

          if (Game.playerMain[0] != null)
          {
            int x = (Game.playerMain[0][0] >> 16) - (Game.starSpawnPositions[3] * (-1 + ((t & 1) * 2)) + 100);
            int y = (Game.playerMain[0][1] >> 16) - Game.starSpawnPositions[t >> 1];

            if(x * x + y * y < 9 * 9)
            {
              Game.starSpawnTimers[t] = getRandom() & 1023;

              Game.specialMovePower += (64 * 20 * 4);

              if (Game.specialMovePower > 256 * 100)
              {
                Game.specialMovePower = 256 * 100;
              }
              Game.gameSpecialMoveBar.setPower(Game.specialMovePower >> 8);
            }
          }
        }
      }
      else
      {
        Game.starSpawnTimers[t]--;
      }
    }

    int bx = (Game.theBall[0] + 2184500 - cx2) / 43690;

    int by = (Game.theBall[1] + 2796160 - cy2) / 43690;

    int size = 5;

    int ptr;
    if((by >= 0) && (by < (WorldCup.SCREEN_HEIGHT + 5)))
    {
      g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);

      g.setColor(Game.shadowColour);
      g.fillArc(bx - 2, by, size, size, 0, 360);

      ptr = (by >> 2) + Game.theBall[15];
      if(ptr < 0)
      {
        ptr = 0;
      }

      while(Game.spriteSortTable[ptr] >= 0)
      {
        if(by >= (WorldCup.SCREEN_HEIGHT >> 1))
        {
          ptr--;
        }
        else
        {
          ptr++;
        }
      }
      Game.spriteSortTable[ptr] = 22;
    }

    for (int i = 5; i >= 0; i--)
    {
      for (int t = 0; t < 2; t++)
      {
        int[] player = Game.thePlayers[t][i];
        if (player[31] != 0)
        {
          if (player[0] < -15 * 65536)
          {
            continue;
          }
        }

        player[8] = (((player[8] + 2) & 15));

        int sx = (player[0] + 2184500 - cx2) / 43690;
        int sy = (player[1] + 2796160 - cy2) / 43690;

        if((sx < -8) || (sx >= WorldCup.SCREEN_WIDTH + 8) || (sy < 0) || (sy >= WorldCup.SCREEN_HEIGHT + 16))
        {
          continue;
        }

        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
        g.setColor(Game.shadowColour);
        g.fillArc(sx - 5, sy - 1, 12, 3, 0, 360);

        ptr = (sy >> 2);
        while(Game.spriteSortTable[ptr] >= 0)
        {
          if(sy > WorldCup.SCREEN_HEIGHT >> 1)
          {
            ptr--;
          }
          else
          {
            ptr++;
          }
        }
        Game.spriteSortTable[ptr] = ((byte)(i << 1 | t));
      }
    }

    // Draw sprites in screen-row order
    for(int z = 0; z < ((WorldCup.SCREEN_HEIGHT + 16 + 3) >> 2); z++)
    {
      int i = Game.spriteSortTable[z] & 255;
      if(i == 255)
      {
        continue;
      }
      Game.spriteSortTable[z] = -1;

      if(i < 12)
      {
        int p[] = Game.thePlayers[i & 1][(i >> 1)];
        int sx = (p[0] + 2184500 - cx2) / 43690;
        int sy = (p[1] + 2796160 - cy2) / 43690;

        int sz;
        int frame;

        if(p[2] > 0)
        {
          sz = Game.sintab[p[2] + 70 & 255] >> 13;
          if(sz < 0)
          {
            sz = -sz;
          }

          sy -= sz & 255;
        }

        frame = p[17];
        int plrY;

        if(frame == 22)
        {
          frame = ((p[27] * 3) >> 2) + 22 + Game.runpingpong[p[8] >> 2];
        }
        else if(frame == 46)
        {
          frame = (p[27] >> 3) + 46;
        }
        else if(frame == 50)
        {
          frame = (p[27] >> 2) + 50;
        }
        else if(frame == 2)
        {
          frame = 2 + (p[27] >> 3);
        }
        else if(frame == 18)
        {
          frame = 18 + ((p[27] >> 3) << 1);
          if(p[8] > 8)
          {
            frame++;
          }
        }
        else if(frame == 6)
        {
          frame = 6 + (1 - p[18]) * 6;
          if(p[2] > 5)
          {
            frame++;
          }
          else if(p[10] == 30)
          {
            frame += 2;
          }
        }
        else if(frame == 9)
        {
          frame = 9 + (1 - p[18]) * 6;
          if(p[2] > 5)
          {
            frame++;
          }
          else if(p[10] == 31)
          {
            frame += 2;
          }
        }

        if ((i & 1) == 0)
        {
          if (i >> 1 == Game.markerPlr)
          {
            if ((p[10] == 32) && (p[8] > 8))
            {
              Game.gamePlrHealthBar.colourBackground = 0xFF0000;
            }
            else
            {
              Game.gamePlrHealthBar.colourBackground = 0xffffff;
            }
            Game.gamePlrHealthBar.setPosition(sx - 5, sy - (7 + Game.plrImageOffset[209]));
            Game.gamePlrHealthBar.setPower(Game.playersStamina[(i & 1) * 20 + (i >> 1)] * 100 >> 16);
            Game.gamePlrHealthBar.draw(g);
          }

          if (((Game.nPossesion == 0 && (Game.setPeiceTarget == i >> 1)) || (Game.shortPassTarget == i >> 1)) && (p[8] > 8))
          {
            Game.gamePlrHealthBar.setPosition(sx - 5, sy - (7 + Game.plrImageOffset[209]));
            Game.gamePlrHealthBar.setPower(Game.playersStamina[(i & 1) * 20 + (i >> 1)] * 100 >> 16);
            Game.gamePlrHealthBar.draw(g);
          }
        }

        int drawOffsetX = (Game.plrImageOffset[(frame * 6 + 4)]);
        sx -= drawOffsetX;

        int offsetDeltaY = (Game.plrImageOffset[(frame * 6 + 5)]);
        plrY = (sy - offsetDeltaY);

        if(i >> 1 == 0)
         Game.DrawSprite2(g, goalieImage, Game.plrImageOffset, frame, sx, plrY, 6);
        else if ((i & 1) == 0)
          Game.DrawSprite2(g, plr1Image, Game.plrImageOffset, frame, sx, plrY, 6);
        else Game.DrawSprite2(g, plr2Image, Game.plrImageOffset, frame, sx, plrY, 6);
      }
      else if(i == 22)
      {
        bx = (Game.theBall[0] + 2184500 - cx2) / 43690;
        by = (Game.theBall[1] + 2796160 - cy2) / 43690;

        // Offset the ball sprite from its shadow by its height, away from the pitch centre
        int height = Game.theBall[2] >> 16;
        int speed = (height << 1) + 10485760;

        int ballY = by - (height * ((10485760 - Game.theBall[1]) / (10485760 + speed >> 16)) >> 16);
        int ballX = bx - (height * ((6553600 - Game.theBall[0]) / (6553600 + (speed >> 1) >> 16)) >> 16);
        if ((Game.theBall[2] >> 16) > 8)
        {
          int bsx = ballX - 4;
          int bsy = ballY - 4;
          g.setClip(bsx, bsy, 9, 9);
          g.drawImage(ball_spr, bsx - 6, bsy, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          int bsx = ballX - 3;
          int bsy = ballY - 3;
          g.setClip(bsx, bsy, 6, 6);
          g.drawImage(ball_spr, bsx, bsy, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    Game.gamePowerBar.setPower(Game.shootingSettingPower ? (Game.shotPower > 10 ? Game.shotPower : 0) : (Game.passPower > 10) ? (Game.passPower) : (0));
    Game.gamePowerBar.draw(g);
    //GATE
    if(Game.gateHeight >= 10)
    {
        int1 = 16 - cx;
        int2 = 288 - cy;
        g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
        g.drawImage(Game.gateImage, int1 - Game.gateHeight, int2, Graphics.TOP | Graphics.LEFT);
    }
    if(Game.gameSpecialMoveBar.powerLevel == 100)
    {
      Game.SP_IconBar.colourBackground = 0xFF0000;
      iconEdge = !(playerMain[0][8] >= 8);
    }
    else
    {
      Game.SP_IconBar.colourBackground = 0x00ABBCCC;
      iconEdge = true;
    }
    if(Game.specialMoveActivated && (playerMain[0][8] < 8))
    {
      Game.gameSpecialMoveBar.colourEdge = Game.gameSpecialMoveBar.colourFill = 0xff0000;
    }
    else
    {
      Game.gameSpecialMoveBar.colourEdge = 0x00ABBCCC;
      Game.gameSpecialMoveBar.colourFill = 0x00CFAB06;
    }
    Game.gameSpecialMoveBar.draw(g);
    Game.SP_IconBar.setUseEdge(iconEdge);
    Game.SP_IconBar.graphicsFrame = Game.inGameplayersSpecials[Game.playerMain[0][12]];
    Game.SP_IconBar.draw(g);

    if(Game.gameState == 0)
    {
      if(!Game.canShoot && (Game.nPossesion == 0))
      {
        if(playerMain[0][8] > 8)
        {
          if(holder[12] > 0)
          {
            g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
            g.drawImage(Game.noShootingImage, WorldCup.SCREEN_WIDTH >> 1, WorldCup.SCREEN_HEIGHT - ((WorldCup.SCREEN_HEIGHT >> 5) + 7 - 1), Graphics.HCENTER | Graphics.VCENTER);
          }
        }
      }
    }
    Game.drawScores(g, 8, 2);
    Game.drawMatchTime(g);
    Game.Referee(g);
  }

  public static void drawMatchTime(Graphics g)
  {
    g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    int time = Game.matchTimer + (Game.matchHalf * 20);

    tempDataBuff[0] = (byte)(time / 10 + 48);
    tempDataBuff[1] = (byte)(time % 10 + 48);

    Game.drawString(g, Game.tempDataBuff, 0, 2, WorldCup.SCREEN_WIDTH - 2 - (fontImageOffsets[272] * 2), 3, Graphics.TOP | Graphics.LEFT);
  }

  public static void Referee(Graphics g)
  {
    if(gameState == 3)
    {
      Game.drawString(g, Game.menuSystem.menuEndPeriodNames[Game.matchHalf], 1, Game.menuSystem.menuEndPeriodNames[Game.matchHalf][0] & 255, (WorldCup.SCREEN_WIDTH) / 2, (WorldCup.SCREEN_HEIGHT) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    Game.refereeOn = false;
    if((Game.gameState >= 8) && (Game.gameState <= 13))
    {
      Game.refereeTimer++;
      if ((Game.refereeTimer > 10) && (Game.refereeTimer < 40))
      {
        Game.refereeOn = true;
      }
      else
      {
        Game.refereeOn = false;
      }
      if(Game.refereeOn)
      {
        Game.menuSystem.drawReferee(g, Game.gameState, Game.nLastTouchPlayer);
      }

    }
    else
    {
      Game.refereeTimer = 0;
      Game.refereeOn = false;
    }

    Game.menuSystem.drawPlayerName(g, playerMain[0][12]);
  }

  public static void gameUpdateGame()
  {
    Game.canCollectBall = true;
    Game.ballfree = Game.theBall[11] == 0;

    Game.selectHumanDefenceTimer--;
    Game.oldballx = Game.theBall[0];
    Game.oldbally = Game.theBall[1];
    Game.oldballz = Game.theBall[2];

    if((Game.gameState == 0) || (Game.gameState == 4))
    {
      Game.matchTimer = ((int)System.currentTimeMillis() - Game.matchTimerCount) / Game.matchTimerMinute;
      menuSystem.gdMatchStats[10 + Game.nPossesion] += 1;
    }
    else
    {
      Game.matchTimerCount = ((int)System.currentTimeMillis() - (Game.matchTimer * Game.matchTimerMinute));
      Game.canCollectBall = false;
    }
    if(Game.gameState >= 0)
    {
      Game.gameCollectTimer--;
      if(Game.gameCollectTimer <= 0)
      {
        Game.gameCollectTimer = 1000;
        Game.gameCollectID = -1;
      }
    }

    Game.drawCamXpos = ((Game.theBall[0] + 3276800) >> 16);
    Game.drawCamYpos = ((Game.theBall[1] + 4194304) >> 16);

    switch(Game.gameState)
    {
      case 0:
        {
          Game.updatePlayerFormations();
          if(Game.nPossesion != 0)
          {
            Game.updatePlayerSelections();
          }

          if(!Game.ballfree)
          {
            Game.drawCamXpos = ((Game.playerMain[Game.nPossesion][0] + 3276800) >> 16);
            Game.drawCamYpos = ((Game.playerMain[Game.nPossesion][1] + 4194304) >> 16);
          }

          if(Game.matchTimer >= 20)
          {
            Game.playSound(1);
            Game.joystick = 0;

            Game.ResetPassingTargets();

            Game.gameTimer = 80;
            Game.Team_SetState(Game.theTeams[0], 3, true);
            Game.Team_SetState(Game.theTeams[1], 3, true);

            Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = 0;
            Game.gameState = 3;
          }
        }
        break;
      case 1:
        {
          Game.gameTimer--;

          if(Game.gameTimer < 0)
          {
            Game.Team_SetState(Game.theTeams[0], 1, false);
            Game.Team_SetState(Game.theTeams[1], 1, false);
            Game.gameState = 0;
            Game.gameBallInPlay = 0;
            Game.playSound(1);
          }
        }
        break;
      case 2:
      case 9:
        {
          Game.gameTimer--;
          if(Game.gameTimer < 0)
          {
            Game.theBall[0] = 100 * 65536;
            Game.theBall[1] = 160 * 65536;

            Game.theBall[2] = Game.theBall[3] = Game.theBall[4] = Game.theBall[5] = 0;
            Game.formationInstSetKickOffPositions(true);
            Game.Team_SetState(Game.theTeams[0], 0, false);
            Game.Team_SetState(Game.theTeams[1], 0, false);
            Game.gameState = 6;
          }
        }
        break;
      case 3:
        Game.gameTimer--;

        if((Game.gameTimer < 0) || ((Game.gameTimer < 60) && (Game.joystick != 0)))
        {
          if(Game.matchHalf == 1)
          {
            Game.setMasterState(7); //FULL TIME
          }
          else
          {
            Game.setMasterState(6); //HALF TIME
          }
        }
        return;

      case 6:
        if(Game.joystick != 0)
        {
          Game.formationInstSetKickOffPositions(false);
          Game.drawCamXpos = ((Game.thePlayers[Game.nPossesion][5][0] + 3276800) >> 16);
          Game.drawCamYpos = ((Game.thePlayers[Game.nPossesion][5][1] + 4194304) >> 16);
        }
        if((Game.theTeams[0][2] + Game.theTeams[1][2]) >= 6 * 2)
        {
          Game.gameTimer = 20;
          Game.gameState = 1;
        }
        break;
      case 8:
        Game.drawCamXpos = ((Game.thePlayers[Game.nPossesion ^ 1][Game.nScoredPlayerNum][0] + 3276800) >> 16);
        Game.drawCamYpos = ((Game.thePlayers[Game.nPossesion ^ 1][Game.nScoredPlayerNum][1] + 4194304) >> 16);

        Game.gameTimer--;
        if(Game.gameTimer < 0)
        {
          Game.gameState = 2;
        }
        break;
      case 12:
        Game.gameTimer--;
        if(Game.gameTimer < 0)
        {
          Game.Team_SetState(Game.theTeams[0], 7, false);
          Game.Team_SetState(Game.theTeams[1], 7, false);
          Game.gameState = 5;
          Game.gameTimer = 20;
        }
        break;
      case 13:
        Game.updatePenaltyAim();
        break;
	  default:
        if(Game.matchTimer >= 20)
        {
          Game.gameState = 0;
        }
    }
    if((Game.gameState != 13) && (Game.nPossesion == 0) && (Game.setPeiceTarget != -1) && (Game.setPeiceTimer >= 20))
    {
      Game.drawCamXpos = ((Game.thePlayers[0][Game.setPeiceTarget][0] + 3276800) >> 16);
      Game.drawCamYpos = ((Game.thePlayers[0][Game.setPeiceTarget][1] + 4194304) >> 16);
    }

    if((Game.gameState == 0) || (Game.gameState == 13) || (Game.gameState == 4))
    {
      if(Game.specialMoveActivated)
      {
        Game.specialMovePower -= Game.specialMoveBarReduceRate;
        if(Game.specialMovePower <= 0)
        {
          Game.gameSpecialMoveBar.setPower(0);
          Game.specialMoveActivated = false;
        }
        else
        {
          Game.gameSpecialMoveBar.setPower(Game.specialMovePower >> 8);
          if(Game.inGameplayersSpecials[Game.playerMain[0][12]] == 4)
          {
            Game.playersStamina[Game.playerMain[0][12]] = 65536;
          }
        }
      }
      else if((Game.gameSpecialMoveBar.powerLevel == 100) && (((Game.joystick & KEY_NUMPAD_PASS) != 0) || ((Game.joystick & KEY_NUMPAD_FIRE) != 0)))
      {
        Game.specialMoveActivated = true;
        Game.joystick &= ~(KEY_NUMPAD_FIRE | KEY_NUMPAD_PASS);
      }
    }
    else
    {
      Game.specialMoveActivated = false;
    }

    if ((Game.gameState == 0) || (Game.gameState == 7) || (Game.gameState == 5) || (Game.gameState == 4) || (Game.gameState == 13))
    {
      Game.updateCurrentGoalie();

      Game.dribbleDir = 0;
      Game.searchPass = -1;
      Game.comfortNeeded = 1000;
      Game.markerPlr = -1;

      for (int t = 0; t < 2; t++)
      {
        Game.updatePlayer(Game.playerMain[t], t);
      }
    }

    if ((Game.gameState == 0) || (Game.gameState == 7))
    {
      Game.AIMain();
    }

    if(Game.gameState != 11)
    {
      Game.movePlayersAndCollideWithBall();
    }
    else
    {
      Game.RemoveRedCardedPlayerFromPitch();
    }

    Game.UpdateBall();

    if(Game.gateHeight > 0)
    {
        Game.gateHeight += Game.gateHeightAccel;
    }
    if(Game.gateHeightAccel == 0)
    {
        if(Game.gameState != 11)
        {
            Game.gateHeightAccel -= 1;
        }
    }
    else
    {
        Game.gateHeightAccel -= 1;
    }
    if(Game.gateHeight < 0)
    {
        Game.gateHeight = 0;
    }
  }

  public static void RemoveRedCardedPlayerFromPitch()
  {
    int[] p = Game.thePlayers[Game.sentOffTeam][Game.sentOffPlayer];
    int x = p[0] >> 16;
    p[0] += p[3];
    p[1] += p[4];
    if(x < (-40))
    {
      p[31] = (matchTimer + (2 * 2));
      Game.Team_SetState(Game.theTeams[0], 7, false);
      Game.Team_SetState(Game.theTeams[1], 7, false);
      Game.gameState = 5;
      Game.gameTimer = 20;
    }
  }

  public static void Player_stopSprint(int[] p, int team)
  {
    int energy = playersStamina[team * 20 + p[12]];
    int v = p[38];
    p[39] = 0;
    if (energy > 26214 / 2)
    {
      p[37] = (v * (energy >> 8)) >> 8;
      p[40] = 32768 / p[37];
    }
  }

  public static void updatePlayer(int[] player, int team)
  {
    int gameState = player[10];
    int px, py;
    int v;

    int cxi = (Game.theBall[0] >> 16) / 14;
    int cyi = (Game.theBall[1] >> 16) / 14;

    int newGameState = -1;

    if((gameState == 7) || (gameState == 9) || (gameState == 15) || (gameState == 16))
    {
      // Running speed scales with stamina
      int energy = playersStamina[team * 20 + player[12]];
      int speed = (player[38]);

      if((Game.specialMoveActivated) && (team == 0) && (Game.inGameplayersSpecials[player[12]] == 2))
      {
        speed = (player[38]) << 1;
        energy++;
        player[39] = 1;
      }

      if(energy > 26214 / 2)
      {
        player[37] = (speed * (energy >> 8)) >> 8;
        player[40] = 32768 / player[37];
      }
    }

    switch (gameState)
    {
      case 1:
        Game.Player_Pass(player, team, 3 * 200 + player[35], player[28]);
        Game.playerMain[team] = Game.thePlayers[team][player[28]];
        newGameState = player[11];

        if(team == 1)
        {
          Game.selectHumanDefenceTimer = -1;
        }
        break;
      case 6:
        if (player[13] == 1)
        {
          newGameState = 7;
          player[21] = 0;
          break;
        }
        if (!Game.ballfree)
        {
          newGameState = 3;
          player[21] = 0;
          break;
        }
        if (--player[21] < 0)
        {
          Game.theBall[12] = 0;
          newGameState = 15;
          player[21] = 0;
          break;
        }
        if (team == 0)
        {
          Game.markerPlr = player[12];
          if ((Game.joystick & KEY_NUMPAD_FIRE) != 0)
          {
            player[5] = 20;
            Game.joystick = 0;
          }
        }
        break;
      case 7:
        Game.theBall[11] = 1;
        Game.comfortNeeded = 0;
        v = (Game.theBall[0] >> 16) - 100;
        int w = Game.theBall[1] >> 16;

        if (Game.theTeams[team][3] == 1)
        {
          w = (320) - w;
        }
        if ((Game.menuSystem.gdShootInArea == 0) && (w < (55)) && (v > -59) && (v < 59))
        {
          Game.canShoot = false;
        }
        else
        {
          Game.canShoot = true;
        }

        if(team == 0)
        {
          Game.markerPlr = player[12];

          player[29]++;
          Game.searchPass = (player[12]);
          Game.HumanDirectionalControl(player, true);
          if (((Game.joystick & KEY_NUMPAD_PASS) != 0) && (Game.canShoot))
          {
            Game.shootingSettingPower = true;
            Game.shotPower += 20 >> 1;
            if ((Game.shotPower > 20 * 5) || (Game.specialMoveActivated && (Game.inGameplayersSpecials[player[12]] == 1)))
            {
              Game.shotPower = 20 * 5;
            }
          }
          else if(Game.shotPower > 10)
          {
            Game.shootingTriggered = true;
          }
          if(((Game.joystick & KEY_NUMPAD_FIRE) != 0) && (Game.canPass))
          {
              Game.passingSettingPower = true;
              Game.passPower += 10;
              if(Game.passPower > 20 * 5)
              {
                Game.passPower = 20 * 5;
              }
          }
          else if(Game.passPower > 10)
          {
            Game.passingTriggered = true;
          }
          if (!Game.passingSettingPower)
          {
            Game.shortPassTarget = -1;
          }
          if (!Game.passingSettingPower && !Game.shootingSettingPower)
          {
            Game.shortPassTarget = (player[28]);
          }

          if(Game.passingTriggered && Game.canPass)
          {
            if(Game.shortPassTarget != -1)
            {
              Game.playerMain[team] = Game.thePlayers[team][Game.shortPassTarget];
              Game.Player_Pass(player, team, 3 * 200 + player[35] * 10, Game.shortPassTarget);
              newGameState = 3;
            }
            else if(player[29] > 4)
            {
              Game.Player_Kick(player, (player[27] << 3), 3 * 100 + Game.passPower << 2);
              newGameState = 15;
            }
            Game.joystick &= ~KEY_NUMPAD_FIRE;
            Game.passPower = 10;
            Game.passingSettingPower = false;
            Game.passingTriggered = false;
          }
          else if(((Game.canShoot) && (Game.shootingTriggered)))
          {
            Game.Player_Shoot(player, team, 23, false, (player[36] + (10 * Game.shotPower >> 1)));
            if((Game.specialMoveActivated) && (Game.inGameplayersSpecials[player[12]] == 1))
            {
              Game.theBall[5] = 2 * 65536;
            }
            Game.shotPower = 10;
            Game.shootingSettingPower = false;
            Game.shootingTriggered = false;
            Game.gameForceHumanPlayerSelect = true;
            newGameState = 15;
            Game.joystick &= ~KEY_NUMPAD_PASS;
          }
        }
        else //team == 1
        {
          if(player[21] > 0)
          {
            player[21]--;
          }

          int radialMask = (Game.radialLineX[cxi] | Game.radialLineY[cyi]);
          int concern = Game.radialConcern;
          if(radialMask != 0)
          {
            concern += 100;
          }
          int nearest = player[19];
          if(nearest < 100)
          {
            concern += (100 - nearest);
            if(concern > 256)
            {
              concern = 256;
            }
          }
          Game.comfortNeeded = 256 - (((concern * (player[35] / 10)) / 10));

          if(player[18] == 0)
          {
            py = (player[1]) >> 16;
          }
          else
          {
            py = (320) - (player[1] >> 16);
          }
          int tx;
          if(py > 30)
          {
            v = (player[12] << 2) + 2;
            tx = (player[0] - (Game.theTeams[team][6 + v] & 255)) >> 16;
          }
          else
          {
            tx = (player[0] >> 16) - 100;
          }

          int desiredDir;

          if (player[18] == 0)
          {
            if ((tx > -13) && (tx < 13))
            {
              desiredDir = 4;
            }
            else if(tx < 0)
            {
              desiredDir = 3;
            }
            else
            {
              desiredDir = 5;
            }
          }
          else
          {
            if(tx > -13 && tx < 13)
            {
              desiredDir = 0;
            }
            else if(tx < 0)
            {
              desiredDir = 1;
            }
            else
            {
              desiredDir = 7;
            }
          }

          int px2 = (player[0] >> 16) - 100;
          if(px2 < 0)
          {
            px2 = -px2;
          }
          player[29]++;
          if(player[29] > 1)
          {
            Game.searchPass = (player[12]);
            if(py < (2 * 3))
            {
              // At the goal line: force a pass to a random team mate
              Game.canShoot = false;
              int pick;
              do
              {
                pick = (Game.getRandom() & 3) + 2;
              } while ((pick == player[12]) || (Game.thePlayers[1][pick][31] != 0));
              py = 30 * 3;
              player[28] = pick;
            }

            if((px2 < 80) && (py < (30 * 3) - player[30]) && Game.canShoot)
            {
              if((Game.canShoot) && Game.Player_Shoot(player, team, 23, false, player[36]))
              {
                newGameState = 3;
              }
            }
            else
            {
              if(player[28] != -1)
              {
                Game.Player_Pass(player, team, 3 * 200 + player[35], player[28]);
                Game.playerMain[team] = Game.thePlayers[team][player[28]];
                newGameState = 3;
                Game.selectHumanDefenceTimer = -1;
              }
              else if((nearest < 576) && (player[21] == 0))
              {
                // Opponent close: steer away from blocked directions
                int playerdir = player[27] >> 2;
                int fallbackDir;
                if(player[18] == 0)
                {
                  fallbackDir = 4;
                }
                else
                {
                  fallbackDir = 0;
                }
                if((Game.radials[playerdir] != 0) || (radialMask & 1 << playerdir) != 0)
                {
                  int newDir;
                  if ((Game.radials[(desiredDir)] == 0) && ((radialMask & 1 << desiredDir)) == 0)
                  {
                    newDir = (desiredDir);
                  }
                  else if((Game.radials[(fallbackDir)] == 0) && ((radialMask & 1 << fallbackDir)) == 0)
                  {
                    newDir = (fallbackDir);
                  }
                  else if((Game.radials[((playerdir + 1) & 7)] == 0) && ((radialMask & 1 << ((playerdir + 1) & 7))) == 0)
                  {
                    newDir = ((playerdir + 1) & 7);
                  }
                  else if((Game.radials[((playerdir - 1) & 7)] == 0) && ((radialMask & 1 << ((playerdir - 1) & 7))) == 0)
                  {
                    newDir = (((playerdir - 1) & 7));
                  }
                  else if((Game.radials[((playerdir + 2) & 7)] == 0) && ((radialMask & 1 << ((playerdir + 2) & 7))) == 0)
                  {
                    newDir = ((playerdir + 2) & 7);
                  }
                  else if((Game.radials[((playerdir - 2) & 7)] == 0) && ((radialMask & 1 << ((playerdir - 2) & 7))) == 0)
                  {
                    newDir = (((playerdir - 2) & 7));
                  }
                  else
                  {
                    newDir = ((playerdir + 4) & 7);
                  }

                  player[21] = (8);
                  player[27] = (newDir << 2);
                  v = newDir << 5;
                  player[3] = ((Game.sintab[v & 255] * player[37]) >> 7);
                  player[4] = ((Game.sintab[((v + 64) & 255)] * player[37]) >> 7);
                  player[23] = ((Game.sintab[v]) * 15);
                  player[24] = ((Game.sintab[((v + 64) & 255)]) * 15);
                }
              }
              else if((((player[27] >> 2)) != desiredDir) && (Game.radials[desiredDir] == 0) && (radialMask & 1 << desiredDir) == 0 && (player[21] == 0))
              {
                player[21] = (8);
                player[27] = (desiredDir << 2);

                v = desiredDir << 5;
                player[3] = ((Game.sintab[v & 255] * player[37]) >> 7);
                player[4] = ((Game.sintab[((v + 64) & 255)] * player[37]) >> 7);
                player[23] = ((Game.sintab[v & 255]) * 15);
                player[24] = ((Game.sintab[((v + 64) & 255)]) * 15);
              }
            }
          }
        }
        Game.dribbleDir = (player[27] << 3);
        break;
      case 9:
        int[] other = Game.playerMain[team ^ 1];
        px = (player[0] - other[0]) >> 16;
        py = (player[1] - other[1]) >> 16;
        int d = (px * px) + (py * py);
        if(team == 0)
        {
          Game.markerPlr = player[12];
          Game.HumanDirectionalControl(player, false);
          if ((Game.joystick & KEY_NUMPAD_PASS) != 0)
          {
            newGameState = 25;
            Game.joystick &= ~KEY_NUMPAD_PASS;
            break;
          }
          if((d < (9 * 9)) && (Game.playerMain[team ^ 1][13] == 1))
          {
            if((Game.specialMoveActivated) && (Game.inGameplayersSpecials[player[12]] == 3))
            {
              Game.Player_SetState(other, Game.theTeams[team ^ 1], 0, 0, 17);
              other[13] = 0;
              other[22] = (20 * 16);
              other[17] = 2;
              Game.ballfree = Game.gameSetPossesion(player, team);
            }
            else
            {
              if ((d < 9 * 9) && (other[13] == 1))
              {
                v = (Game.getRandom() & 0xff);
                if (v < player[41])
                {
                  other[13] = 0;
                  Game.Player_SetState(other, Game.theTeams[team ^ 1], 0, 0, 17);
                  Game.ballfree = Game.gameSetPossesion(player, team);
                }
              }
            }
          }
        }
        else
        {
          if (player[26] > 0)
          {
            py = (-py);
          }
          if(other[13] == 0)
          {
            newGameState = 15;
          }
          else if(py < 0)
          {
            newGameState = 16;
          }
          else
          {
            if ((d > 12 * 12) && (player[20] != other[27]))
            {
              int px2, py2;
              if ((Game.moveBitArray & other[7]) != 0)
              {
                px2 = other[0] + (other[3] * 16);
                py2 = other[1] + (other[4] * 16);
              }
              else
              {
                px2 = other[0];
                py2 = other[1];
              }
              player[20] = other[27];
              Game.Player_RunTo(player, px2, py2, team);
            }
            else if(d < 7 * 7)
            {
              if(((Game.getRandom() & 0xff) < (player[41])))
              {
                newGameState = 25;
              }
              else
              {
                other[13] = 0;
                Game.Player_SetState(other, Game.theTeams[team ^ 1], 0, 0, 17);
                Game.ballfree = Game.gameSetPossesion(player, team);
                Game.gameForceHumanPlayerSelect = true;
              }
            }
          }
        }
        break;
      case 10:
        other = Game.playerMain[team ^ 1];
        px = (player[0] - other[0]) >> 16;
        py = (player[1] - other[1]) >> 16;
        d = (px * px) + (py * py);
        if (player[26] > 0)
        {
          py = (-py);
        }
        if ((py < 0) || (other[13] == 0))
        {
          newGameState = 3;
        }
        else
        {
          if((team == 0) && (d < 49))
          {
            if ((Game.specialMoveActivated) && ((Game.inGameplayersSpecials[player[12]] == 3) || (Game.inGameplayersSpecials[player[12]] == 0)))
            {
              other[13] = 0;
              Game.Player_SetState(other, Game.theTeams[team ^ 1], 0, 0, 17);
              other[22] = (20 * 16);
              other[17] = 2;
              Game.ballfree = Game.gameSetPossesion(player, team);
              if(team == 1)
              {
                Game.gameForceHumanPlayerSelect = true;
              }
            }
          }
          else if(d < 5 * 5)
          {
            other[13] = 0;
            Game.Player_SetState(other, Game.theTeams[team ^ 1], 0, 0, 17);
            Game.ballfree = Game.gameSetPossesion(player, team);
            if(team == 1)
            {
              Game.gameForceHumanPlayerSelect = true;
            }
          }
          else if((d >= 12 * 12))
          {
            if(player[20] != other[27])
            {
              newGameState = 9;
            }
          }
        }
        break;
      case 14:
        player[28] = Game.recievePlayer;
        Game.playerMain[team] = Game.thePlayers[team][player[28]];
        Game.Player_Pass(player, team, 3 * 200 + player[35], Game.recievePlayer);
        Game.Player_SetState(player, Game.theTeams[team], 0, 0, 3);
        player[22] = (2 * 10);
        Game.selectHumanDefenceTimer = -1;
        Game.gameState = 0;
        break;
      case 15:
        px = (player[0] - Game.theBall[0]) >> 16;
        py = (player[1] - Game.theBall[1]) >> 16;
        d = (px * px) + (py * py);
        if (!Game.ballfree)
        {
          if(player[26] > 0)
          {
            py = (-py);
          }

          if(team == Game.nPossesion)
          {
            newGameState = 3;
          }
          else if(py > 0)
          {
            newGameState = 9;
          }
          else
          {
            newGameState = 16;
          }
        }
        else
        {
          if((player[21]-- <= 0) || (d > player[20]))
          {
            Game.Player_RunTo(player, (Game.theBall[0] + (Game.theBall[3] * 4)), (Game.theBall[1] + (Game.theBall[4] * 4)), team);
            player[21] = (2 * 4);
          }
          player[20] = d;
        }
        break;
      case 16:
        other = Game.playerMain[team ^ 1];
        px = (player[0] - other[0]) >> (16);
        py = (player[1] - other[1]) >> 16;
        d = ((px * px) + (py * py));
        if ((Game.ballfree))
        {
          newGameState = 15;
        }
        else
        {
          if(player[26] > 0)
          {
            py = (-py);
          }

          if(team == Game.nPossesion)
          {
            newGameState = 3;
          }
          else if(py > 0)
          {
            newGameState = 9;
          }
          else
          {
            if((player[21]-- <= 0) || (d > player[20]))
            {
              Game.Player_RunTo(player, other[0], other[1], team);
              player[21] = (2 * 4);
            }
            if(d < (3 * 3))
            {
              // Tackle chance grows when this team is behind on goals
              px = Game.theTeams[team ^ 1][4] - Game.theTeams[team][4];
              if (px < 0)
              {
                px = 0;
              }
              px = (32 + (px << 5));
              if(((Game.moveBitArray & other[7]) == 0))
              {
                other[13] = 0;
                Game.Player_SetState(other, Game.theTeams[team ^ 1], 0, 0, 17);
                Game.ballfree = Game.gameSetPossesion(player, team);
                Game.gameForceHumanPlayerSelect = true;
              }
              else if((Game.getRandom() & 255) < px)
              {
                newGameState = 25;
              }
            }
          }
          player[20] = d;
        }
        break;
      case 20:
        int taker = Game.GetSetPeiceTaker(player, team, 8);
        if(taker >= 0)
        {
          Game.recievePlayer = taker;
          Game.setPeiceTarget = -1;
          newGameState = 14;
        }
      case 19:
        v = player[27] << 3;
        Game.theBall[2] = 0;
        break;
      case 22:
        taker = Game.GetSetPeiceTaker(player, team, 8);
        if((taker >= 0) || (taker == -5))
        {
          Game.nLastTouchPlayer = player[34];
          Game.nLastTouchPlayerNum = player[12];
          if(player[18] == 0)
          {
            py = (player[1] >> 16);
          }
          else
          {
            py = (320) - (player[1] >> 16);
          }
          if((team == 1) && ((Game.getRandom() & 0xff) < 196) && (py < 240) || (taker == -5))
          {
            Game.Player_Shoot(player, team, ((Game.getRandom() & 2) * 27), false, player[36]);
          }
          else
          {
            player[28] = taker;
            Game.playerMain[team] = Game.thePlayers[team][player[28]];
            Game.Player_Pass(player, team, 3 * 200 + player[35], taker);
          }
          newGameState = 3;
          Game.gameState = 0;
          Game.ResetPassingTargets();
          Game.setPeiceTarget = -1;
          Game.selectHumanDefenceTimer = -1;
        }
        break;
      case 24:
        if(!Game.refereeOn)
        {
          boolean b = false;
          int shootAngle = 0;
          if(team == 0)
          {
            if((Game.joystick & KEY_NUMPAD_PASS) != 0)
            {
              Game.shotPower += 10;
              if(Game.shotPower > 100)
              {
                Game.shotPower = 100;
              }
            }
            else if(Game.shotPower > 10)
            {
              Game.shootingTriggered = true;
              Game.markerPlr = player[12];
              shootAngle = (Game.atanRout(Game.penaltyAimX - Game.theBall[0], ((Game.theBall[1] < 160 * 65536) ? (3 * 65536) : (317 * 65536)) - Game.theBall[1]));
              b = true;
            }
            Game.gameTimer = 10 * 4;
          }
          else
          {
            int numReady = (Game.theTeams[0][2] + Game.theTeams[1][2]);
            shootAngle = (Game.atanRout(100 * 65536 - Game.getRandom() % (50 * 65536) - Game.theBall[0], ((Game.theBall[1] < 160 * 65536) ? (3 * 65536) : (317 * 65536)) - Game.theBall[1]));
            Game.shotPower = 20;
            if(numReady >= 10)
            {
              b = true;
            }
          }
          if(b == true)
          {
            Game.nLastTouchPlayer = player[34];
            Game.nLastTouchPlayerNum = player[12];
            Game.Player_SetState(Game.thePlayers[team ^ 1][0], Game.theTeams[team ^ 1], 0, 0, 3);
            Game.Player_Shoot(player, team, shootAngle, false, player[36] + ((10 * Game.shotPower) >> 1));
            newGameState = 3;
            Game.gameState = 0;
          }
        }
        break;
      case 25:
        int[] goalie = Game.playerMain[team ^ 1];
        px = (player[0] - Game.theBall[0]) >> 16;
        py = (player[1] - Game.theBall[1]) >> 16;
        d = (px * px) + (py * py);
        if ((d < 12 * 12) && (goalie[13] == 1))
        {
          if((Game.specialMoveActivated) && ((Game.inGameplayersSpecials[Game.playerMain[0][12]] == 3) || (Game.inGameplayersSpecials[Game.playerMain[0][12]] == 0)))
          {
            goalie[13] = 0;
            Game.Player_SetState(goalie, Game.theTeams[team ^ 1], 0, 0, 17);
            goalie[22] = (20 * 16);
            goalie[17] = 2;
            Game.ballfree = Game.gameSetPossesion(player, team);
            if(team == 1)
            {
              Game.gameForceHumanPlayerSelect = true;
            }
          }
          else
          {
            if(d < 7 * 7 && (Game.playerMain[team ^ 1][13] == 1))
            {
              int r = (Game.getRandom() & 255);
              if(!(r < 140 || Game.menuSystem.gdFouls == 0))
              {
                Game.gameSetFouled(Game.nPossesion, player, Game.playerMain[team ^ 1]);
                break;
              }
              Game.playerMain[team ^ 1][13] = 0;
              Game.Player_SetState(Game.playerMain[team ^ 1], Game.theTeams[team ^ 1], 0, 0, 17);
              Game.ballfree = Game.gameSetPossesion(player, team);
              if(team == 1)
              {
                Game.gameForceHumanPlayerSelect = true;
              }
            }
          }
        }
        break;
    }

    if(newGameState != -1)
    {
      Game.Player_SetState(player, Game.theTeams[team], 0, 0, newGameState);
    }
  }

  public static void updatePlayerSelections()
  {
    if(((Game.joystick & KEY_NUMPAD_FIRE) != 0) || Game.gameForceHumanPlayerSelect)
    {
      if ((Game.selectHumanDefenceTimer < 0) || Game.gameForceHumanPlayerSelect)
      {
        Game.HumanSelectPlayer();
      }

      if(Game.gameState == 0)
      {
        Game.SetChaseOrChallenge(0, Game.cyclePlayerSelectIDs[Game.cyclePlayerSelectIndex], 15);
        Game.cyclePlayerSelectIndex++;
        if(Game.cyclePlayerSelectIndex > (3 + (-1)))
        {
          Game.cyclePlayerSelectIndex = 1;
        }
      }
    }
    Game.joystick &= ~KEY_NUMPAD_FIRE;
    Game.gameForceHumanPlayerSelect = false;
  }

  public static void updateCurrentGoalie()
  {
    int side = Game.theBall[13];

    if(Game.theTeams[0][3] == 1)
    {
      side ^= 1;
    }

    if ((Game.thePlayers[side ^ 1][0][10] != 3))
    {
      Game.Player_SetState(Game.thePlayers[side ^ 1][0], Game.theTeams[side ^ 1], 0, 0, 3);
    }

    int[] goalie = Game.thePlayers[side][0];
    if (goalie[22] != 0)
    {
      return;
    }

    if(goalie[10] == 33)
    {
      if(goalie[13] != 0)
      {
        Game.Team_SetState(Game.theTeams[0], 6, true);
        Game.Team_SetState(Game.theTeams[1], 6, true);
        Game.gameState = 4;
      }
      else
      {
        Game.Player_SetState(goalie, Game.theTeams[side], 0, 0, 3);
      }
    }

    if(goalie[16] == 0)
    {
      Game.GoalieWatchBall(goalie, side, goalie[0] >> 16, goalie[1] >> 16);
      if(Game.gameState != 13)
      {
        int i = side ^ 1;
        if(Game.playerMain[i][13] == 1)
        {
          int dx = (goalie[0] - Game.playerMain[i][0]) >> 16;
          int dy = (goalie[1] - Game.playerMain[i][1]) >> 16;
          if((dx * dx + dy * dy) < 10 * 10)
          {
            goalie[20] = 0;
            Game.playerMain[i][13] = 0;

            Game.Player_SetState(Game.playerMain[i], Game.theTeams[i], 0, 0, 3);
            Game.ballfree = Game.gameSetPossesion(goalie, side);

            return;
          }
        }
        if(Game.theBall[4] * goalie[26] <= 0)
        {
          // Ball heading for goal: predict where it crosses the keeper's line
          int bx2, by2;
          if (Game.ballfree)
          {
            bx2 = ((Game.theBall[0] + (10 * (Game.theBall[3]))) >> 16);
            by2 = ((Game.theBall[1] + (10 * (Game.theBall[4]))) >> 16);
          }
          else
          {
            bx2 = ((Game.theBall[0] + (10 * (Game.playerMain[i][3]))) >> 16);
            by2 = ((Game.theBall[1] + (10 * (Game.playerMain[i][4]))) >> 16);
          }
          if(Game.intersection((Game.theBall[0] >> 16), (Game.theBall[1] >> 16), bx2, by2, goalie[0] >> 16, goalie[1] >> 16, ((goalie[0] >> 16) + 10), (goalie[1] >> 16)))
          {
            int distFromMidle = Game.IntersectionRoutineX - 100;
            int deltaY = Game.IntersectionRoutineX - (goalie[0] >> 16);
            int dist = Game.theBall[1] - goalie[1];
            int time;
            if (Game.theBall[4] != 0)
            {
              time = dist / Game.theBall[4];
            }
            else
            {
              time = 6;
            }
            if (time < 0)
            {
              time = -time;
            }

            if ((distFromMidle < 35) && (distFromMidle > -35))
            {
              if((deltaY <= -8) && (deltaY > -25) && (time < 5))
              {
                Game.Player_SetState(goalie, Game.theTeams[side], (Game.IntersectionRoutineX << 16), goalie[1], 28);
                goalie[5] = 40;
              }
              else if((deltaY > 8) && (deltaY < 25) && (time < 5))
              {
                Game.Player_SetState(goalie, Game.theTeams[side], (Game.IntersectionRoutineX << 16), goalie[1], 29);
                goalie[5] = 40;
              }
              else
              {
                Game.Player_SetState(goalie, Game.theTeams[side], (Game.IntersectionRoutineX << 16), goalie[1], 4);
              }
            }
          }
        }
      }
    }
  }

  public static void Team_SetPenaltiesRunPos(int[][] players, int[] team)
  {
    int t = team[0];
    for(int i = 0; i < 6; i++)
    {
      if(i != 0)
      {
        Game.tempStore[0] = 50 * 65536;
        Game.tempStore[1] = 160 * 65536;

        Game.Player_SetState(players[i], team, Game.tempStore[0], Game.tempStore[1], 4);
      }
      else
      {
        if (t == Game.nPossesion)
        {
          Game.tempStore[0] = 33 * 65536;
        }
        else
        {
          Game.tempStore[0] = 100 * 65536;
        }
        Game.tempStore[1] = 318 * 65536;

        Game.Player_SetPosition(players[i], Game.tempStore[0], Game.tempStore[1]);
        Game.Player_SetState(players[i], team, Game.tempStore[0], Game.tempStore[1], 3);
        players[i][26] = -1;
        players[i][18] = 0;
      }
    }
  }

  public void run()
  {
    while (fifaThread != null)
    {
      try
      {
        if (masterState == 5)
        {
          Thread.sleep(35);
        }
        else if ((masterState == 2) || (masterState == 3))
        {
          Thread.sleep(35 * 2);
        }
        Thread.yield();
      }
      catch (Exception ex)
      {}

      if (masterState == 5)
      {
        if ((goIntoPause) || (!isShown()))
        {
          goIntoPause = false;
          masterNextState = 3;
          masterPrevState = 5;
          setMasterState(1);
        }
      }
      else
      {
        if (masterState == 4)
        {
          if (!isShown())
          {
            goIntoPause = true;
          }
        }
        else
        {
          goIntoPause = false;

          if (!isShown())
          {
            menuSystem.menuRefreshCount = 1;
          }
        }
      }

      repaint();
      serviceRepaints();

      if (masterState == 8)
      {
        stop();
        parent.notifyDestroyed();
      }
    }
  }

  public void hideNotify()
  {
    goIntoPause = true;
  }

  public void showNotify()
  {
    start();

    Game.joystick = 0;
    goIntoPause = true;

    if(Game.menuSystem != null)
    {
      Game.menuSystem.menuRefreshCount = 10;
    }

    if(masterState == 0)
    {
      Game.gameTimer = (int)System.currentTimeMillis();
    }
  }

  public void paint(Graphics g)
  {
    switch (masterState)
    {
      case 0:
        logoUpdate(g);
        break;
      case 1:
        loadMenuUpdate(g);
        break;
      case 2:
      case 3:
      case 6:
        Game.menuSystem.update(g, Game.joystick);
        Game.joystick = 0;
        break;
      case 4:
        loadGameUpdate(g);
        break;
      case 5:
        if (tiles != null)
        {
          if (((Game.joystick & KEY_NUMPAD_PAUSE) != 0) || (goIntoPause))
          {
              goIntoPause = true;
          }
          else
          {
            gameUpdateGame();
            if ((masterState == 5) && (!goIntoPause))
            {
              gameDrawGame(g);
            }
          }
        }
        break;
    }

    if ((WorldCup.aAD != null) && (drawAD))
    {
      g.drawImage(WorldCup.aAD.getImage(), this.getWidth() / 2, yPostion, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public static void drawLoadingText(Graphics g)
  {
    g.setColor(6732561);
    g.setColor(14417924);
    g.setClip(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    g.fillRect(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    g.setColor(0x000000);
    g.drawString("Loading...", (WorldCup.SCREEN_WIDTH / 2), (WorldCup.SCREEN_HEIGHT / 2), Graphics.BOTTOM | Graphics.HCENTER);

    PowerBar pb = new PowerBar();
    pb.init(WorldCup.SCREEN_WIDTH - 10, (WorldCup.SCREEN_HEIGHT >> 4), 5, ((WorldCup.SCREEN_HEIGHT >> 1) + 20), 0xFCE400, 0xFFFFFF, 0x000000);
    pb.setPower(Game.gameLoadSection * (100 / 4));
    pb.draw(g);

    pb = null;
    System.gc();
  }

  public static void loadGameUpdate(Graphics g)
  {
    drawLoadingText(g);

    boolean load;
    Game.gameLoadTimer--;
    if(Game.gameLoadTimer < 0)
    {
      if (Game.gameLoadSection == 0)
      {
        Game.menuSystem.unload();
      }

      if ((masterPrevState == 3) || (masterPrevState == 6))
      {
        load = Game.loadGame(false, Game.gameLoadSection);
        masterNextState = 5;
      }
      else
      {
        load = Game.loadGame(true, Game.gameLoadSection);
      }

      if(load)
      {
        Game.setMasterState(masterNextState);
      }
    }
  }

  public static void loadMenuUpdate(Graphics g)
  {
    drawLoadingText(g);

    Game.gameLoadTimer--;
    if(Game.gameLoadTimer < 0)
    {
      Game.unloadGame(masterNextState != 3);
      Game.menuSystem.load();
      if (masterPrevState == 7)
      {
        Game.menuSystem.Menu_FromMatch();
      }
      System.gc();
      Game.setMasterState(masterNextState);
    }
  }

  public void keyReleased(int k)
  {
    Game.joystick = 0;
  }

  public void keyPressed(int k)
  {
    boolean adShown = drawAD;
    drawAD = false;

    if (((k == KEY_NUM1) || (k == KEY_NUM3) || (k == KEY_NUM7) || (k == KEY_NUM9) ||
      (k == KEY_POUND) || (k == KEY_STAR)) && (masterState != 5))
    {
      if (adShown)
      {
        doAdLink();
      }
      return;
    }
    Game.joystick = keyMap[k & 255] & 0xff;
  }

  public static void logoUpdate(Graphics g)
  {
    g.setGrayScale(255);
    g.fillRect(0, 0, WorldCup.SCREEN_WIDTH, WorldCup.SCREEN_HEIGHT);
    g.drawImage(Game.logoImages[Game.gameState], WorldCup.SCREEN_WIDTH >> 1, WorldCup.SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);

    if ((int)System.currentTimeMillis() - Game.gameTimer > 2000)
    {
      Game.gameTimer = (int)System.currentTimeMillis();
      Game.gameState++;
      if(Game.gameState == 3)
      {
        for(int i = 0; i < 3; i++)
        {
          Game.logoImages[i] = null;
        }

        Game.logoImages = null;
        System.gc();
        Game.menuSystem.load();
        Game.setMasterState(2);
      }
    }
  }

  public static void updatePlayerFormations()
  {
    Game.formationResetArrays(0);
    Game.formationResetArrays(1);

    for(int t = 0; t < 2; t++)
    {
      int[] p = Game.thePlayers[t][Game.updatePlayer];
      int v = Game.theTeams[t][6 + (p[12] << 2) + 2];
      int w = Game.theTeams[t][6 + (p[12] << 2) + 3];

      if((p[16] == 0) && (p[9] != v) && (p[10] != 4))
      {
        p[9] = v;
        Game.Player_SetState(p, Game.theTeams[t], v, w, 4);
      }
    }
    Game.updatePlayer++;
    if(Game.updatePlayer > 5)
    {
      Game.updatePlayer = 1;
    }
  }

  public static void formationStorePositions(int x, int y, int vx, int vy)
  {
    int[] a = Game.formAlignmentArray;
    int[] r = Game.formRowArray;
    if(x < a[vx])
    {
      a[vx] = x;
    }
    if(x > a[vx + 1])
    {
      a[vx + 1] = x;
    }
    if(y < r[vy])
    {
      r[vy] = y;
    }
    if(y > r[vy + 1])
    {
      r[vy + 1] = y;
    }
  }

  public static void formationResetArrays(int t)
  {
    for(int i = 0; i < 12; i += 2)
    {
      Game.formRowArray[i] = 320 * 65536;
      Game.formRowArray[i + 1] = 0;
      Game.formAlignmentArray[i] = 200 * 65536;
      Game.formAlignmentArray[i + 1] = 0;
    }

    for (int i = 1; i < 4; i++)
    {
      int[] p = Game.thePlayers[t][i];
      int v = 6 + (p[12] << 2);
      int x = Game.theTeams[t][v + 2];
      if((p[16] != 0) || (p[9] == x))
      {
        formationsetTargetPosition(p, t, (t == Game.nPossesion));
      }
      else
      {
        formationStorePositions(x, Game.theTeams[t][v + 3], (p[15] << 1) + (t * 3 * 2), (p[14] - 1 << 1) + (t * 3 * 2));
      }
    }

    for (int i = 1; i < 6; i++)
    {
      formationsetTargetPosition(Game.thePlayers[t][i], t, (t == Game.nPossesion));
    }
  }

  public static void formationsetTargetPosition(int[] p, int t, boolean attacking)
  {
    int[] team = Game.theTeams[t];

    boolean homeTeam = ((Game.theTeams[t][3] == 1));

    int position = p[14];

    int v = ((position - 1) << 1) + (t * 3 * 2);
    int posIdx = 6 + (p[12] << 2);

    int ax = team[posIdx + 0];
    int ay = team[posIdx + 1];

    int px = Game.theBall[0] + 45 * 65536;
    int py;
    int ayy;
    if(((homeTeam) && (attacking)) || ((!homeTeam) && (!attacking)))
    {
      py = ay + (8 * 5 * 65536);
      ayy = Game.theBall[1] + ((320 * 65536 - Game.theBall[1]) >> 1);
    }
    else
    {
      py = ay - (8 * 5 * 65536);
      ayy = Game.theBall[1] - (Game.theBall[1] >> 1);
    }

    if(px < ax - 4369066)
    {
      px = ax - 4369066;
    }
    if(px > ax + 4369066)
    {
      px = ax + 4369066;
    }

    if(ayy > py + (80 * 65536))
    {
      ayy = py + (80 * 65536);
    }
    if(ayy < py - (80 * 65536))
    {
      ayy = py - (80 * 65536);
    }

    // Keep each row of the formation apart from its neighbours
    if(homeTeam)
    {
      switch (position)
      {
        case 1:
          if(ayy > 319 * 65536)
          {
            ayy = 319 * 65536;
          }

          if(ayy < Game.formRowArray[v + 3] + (30 * 65536))
          {
            ayy = Game.formRowArray[v + 3] + (30 * 65536);
          }
          break;
        case 2:
          if(ayy > Game.formRowArray[v - 2] - (30 * 65536))
          {
            ayy = Game.formRowArray[v - 2] - (30 * 65536);
          }

          if(ayy < Game.formRowArray[v + 3] + (30 * 65536))
          {
            ayy = Game.formRowArray[v + 3] + (30 * 65536);
          }
          break;
        case 3:
          if(ayy < 1)
          {
            ayy = 1;
          }

          if(ayy > Game.formRowArray[v - 2] - (30 * 65536))
          {
            ayy = Game.formRowArray[v - 2] - (30 * 65536);
          }
          break;
      }
    }
    else
    {
      switch (position)
      {
        case 1:
          if(ayy < 1)
          {
            ayy = 1;
          }

          if(ayy > Game.formRowArray[v + 2] - (30 * 65536))
          {
            ayy = Game.formRowArray[v + 2] - (30 * 65536);
          }
          break;
        case 2:
          if(ayy > Game.formRowArray[v + 2] - (30 * 65536))
          {
            ayy = Game.formRowArray[v + 2] - (30 * 65536);
          }

          if(ayy < Game.formRowArray[v - 1] + (30 * 65536))
          {
            ayy = Game.formRowArray[v - 1] + (30 * 65536);
          }
          break;
        case 3:
          if(ayy > 319 * 65536)
          {
            ayy = 319 * 65536;
          }

          if(ayy < Game.formRowArray[v - 1] + (30 * 65536))
          {
            ayy = Game.formRowArray[v - 1] + (30 * 65536);
          }
          break;
      }
    }
    int rowIdx = v;
    v = (p[15] << 1) + (t * 3 * 2);

    switch (p[15])
    {
      case 0:
        if(px < (15 * 65536))
        {
          px = (15 * 65536);
        }

        if(px > Game.formAlignmentArray[v + 2] - (45 * 65536))
        {
          px = Game.formAlignmentArray[v + 2] - (45 * 65536);
        }
        break;
      case 1:
        if(px < Game.formAlignmentArray[v - 1] + (45 * 65536))
        {
          px = Game.formAlignmentArray[v - 1] + (45 * 65536);
        }

        if(px > Game.formAlignmentArray[v + 2] - (45 * 65536))
        {
          px = Game.formAlignmentArray[v + 2] - (45 * 65536);
        }
        break;
      case 2:
        if(px < Game.formAlignmentArray[v - 1] + (45 * 65536))
        {
          px = Game.formAlignmentArray[v - 1] + (45 * 65536);
        }

        if(px > 185 * 65536)
        {
          px = 185 * 65536;
        }
        break;
    }
    formationStorePositions(px, ayy, v, rowIdx);
    team[posIdx + 2] = px;
    team[posIdx + 3] = ayy;
  }

  public static void formationInstSetKickOffPositions(boolean instant)
  {
    int x = 0;
    int y = 0;
    boolean b;

    for(int t = 0; t < 2; t++)
    {
      b = (Game.theTeams[t][3] == 1);
      for(int i = 0; i < 6; i++)
      {
        switch (i)
        {
          case 0:
          case 3:
            x = 100 * 65536;
            break;
          case 1:
          case 4:
            x = 50 * 65536;
            break;
          case 2:
          case 5:
            x = 150 * 65536;
            break;
        }
        switch (i)
        {
          case 0:
            y = 10;
            break;
          case 1:
          case 2:
            y = 60;
            break;
          case 3:
            y = 100;
            break;
          case 4:
          case 5:
            y = 140;
            break;
        }
        if ((t == Game.nPossesion) && ((i == 4) || (i == 5)))
        {
          if (i == 4)
          {
            x = 86 * 65536;
          }
          else
          {
            x = 100 * 65536;
          }
          y = 160;
        }

        if(!instant)
        {
          Game.thePlayers[t][i][0] = x;
          Game.thePlayers[t][i][1] = (b ? y : (320 - y)) << 16;
        }
        else
        {
          Game.Player_SetState(Game.thePlayers[t][i], Game.theTeams[t], x, (b ? y : (320 - y)) << 16, 0);
        }
      }

      if(!instant)
      {
        Game.Team_SetState(Game.theTeams[t], 3, true);
      }
    }
  }

  public static void formationInstSetIdealPositions(int t)
  {
    int x = 0;
    int y = 0;

    boolean homeTeam = (Game.theTeams[t][3] == 1);
    for(int i = 0; i < 6; i++)
    {
      switch (i)
      {
        case 0:
        case 3:
          x = 1;
          break;
        case 1:
        case 4:
          x = 0;
          break;
        case 2:
        case 5:
          x = 2;
          break;
      }

      Game.thePlayers[t][i][15] = x;

      switch (i)
      {
        case 0:
          x = 0;
          break;
        case 1:
        case 2:
          x = 1;
          break;
        case 3:
          x = 2;
          break;
        case 4:
        case 5:
          x = 3;
          break;
      }

      Game.thePlayers[t][i][14] = x;

        switch (i)
        {
          case 0:
          case 3:
            x = 100 * 65536;
            break;
          case 1:
          case 4:
            x = 50 * 65536;
            break;
          case 2:
          case 5:
            x = 150 * 65536;
            break;
        }
        switch (i)
        {
          case 0:
            y = 40;
            break;
          case 1:
          case 2:
            y = 115;
            break;
          case 3:
            y = 210;
            break;
          case 4:
          case 5:
            y = 275;
            break;
        }

        Game.theTeams[t][6 + (i << 2) + 0] = (x);
        Game.theTeams[t][6 + (i << 2) + 1] = (homeTeam ? y : (320 - y)) << (16);
    }
  }

  public static WorldCup parent;

  public static volatile Thread fifaThread;
  public static boolean        goIntoPause;

  public static byte[] map;
  public static Image tiles;

  public static Image plr1Image;
  public static Image plr2Image;
  public static byte[] plrImageOffset;
  public static Image goalieImage;

  public static Image ball_spr;
  public static Image marker_spr;

  public static Image fontImage;
  public static Image[] logoImages;
  public static Image noShootingImage;
  public static Image gateImage;
  public static int gateHeight;
  public static int gateHeightAccel;
  public static Image refHandImage;

  public static byte[] markerImageOffset;
  public static byte[] fontImageOffsets;

  public static int[] tempStore;

  public static byte[] playerStateTable;

  public static int lastCamXPos;
  public static int lastCamYPos;

  public static int drawCamXpos;
  public static int drawCamYpos;

  public static int[] formRowArray;
  public static int[] formAlignmentArray;

  public static int comfortNeeded;

  public static int searchPass;
  public static int dribbleDir;

  public static byte[] currLineUp = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
  public static byte[] storeLineUp = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
  public static byte[] inGameplayersSpecials;

  public static byte[] pitchColours;
  public static int[] shadowColours = {0x456788, 0x786745, 0x457856, 0x566778, 0x886767};
  public static int shadowColour;

  public static byte[] playersSpecials;

  public static int[] runpingpong = {0,1,0,2};
  public static int[] starSpawnPositions = {127, 159, 190, 70};
  public static int[] starSpawnTimers;

  public static int[] playersStamina        = null;
  public static int penaltyAimX             = 0;
  public static int PenaltyAimXVelocity     = 0;
  public static int specialMoveBarReduceRate= 0;
  public static int specialMovePower        = 0x0;
  public static boolean specialMoveActivated= false;

  public static boolean gameForceHumanPlayerSelect;

  public static MultiGraphicsBar SP_IconBar;
  public static GraphicsBar starImageBar;

  public static int[] theBall;
  public static int oldballx;
  public static int oldbally;
  public static int oldballz;

  public static int cyclePlayerSelectIndex;
  public static int cyclePlayerSelectMaxIndex;
  public static int[] cyclePlayerSelectArray;
  public static int[] cyclePlayerSelectIDs;

  public static int[][] theTeams;
  public static int[][][] thePlayers;

  public static byte[][] comfortGrid;
  public static int[][] comfortGridIdxs;

  public static int[] radialPlayerIdxs;
  public static byte[] radials;

  public static int[] radialPassPlayerIdxs;
  public static byte[] radialsPass;

  public static byte[] radialLineX;
  public static byte[] radialLineY;

  public static byte[] spriteSortTable;

  public static int nPossesion;

  public static byte[] tempDataBuff;
  public static byte[] teamNameBuff;

  public static int recievePlayer;

  public static int shortPassTarget;
  public static int updatePlayer;
  public static int markerHumanControlPlayerXpos;
  public static int markerHumanControlPlayerYpos;
  public static int markerHumanControlPlayerDir;

  public static boolean shootingSettingPower;
  public static boolean shootingTriggered;
  public static boolean passingSettingPower;
  public static boolean passingTriggered;

  public static int moveBitArray;

  public static int masterState;
  public static int masterNextState;
  public static int masterPrevState;

  public static int gameState;
  public static int gameTimer;
  public static int gameNextState;
  public static int gameNextTState;

  public static int gameLoadTimer;
  public static int gameLoadSection;

  public static PowerBar gameSpecialMoveBar, gamePowerBar, gamePlrHealthBar;
  public static PowerBar penaltyAimBar;

  public static int gameCollectTimer;
  public static int gameCollectID;

  public static int[][] playerMain;

  public static int selectHumanDefenceTimer;
  public static int scrollOffsetX;
  public static int scrollOffsetY;
  public static int controlWait;
  public static int controlDir;

  public static int markerPlr;

  public static int sentOffPlayer;
  public static int sentOffTeam;

  public static boolean canCollectBall;
  public static boolean canShoot;
  public static boolean canPass;

  public static byte[] keyMap;

  public static int     joystick;
  public static int radialConcern;

  public static byte[] radialConcernLevels = {50, 50, 30, 10, 10, 10, 30, 50};
  public static byte[] preProcessTileList = {65, 66, 67, 70, 71, 73, 74, 78, 79, 80, 81, 87};
  public static byte[] humanControl = {0,6,2,0,4,5,3,0,0,7,1,0,0,0,0,0};

  public static long randseed = -739132197L;

  public static int gameBallInPlay;

  public static int nLastTouchPlayer;
  public static int nLastTouchPlayerNum;
  public static int nScoredPlayerNum;

  public static boolean ballfree;

  public static int matchTimer;

  public static int matchTimerCount;
  public static int matchTimerMinute;

  public static int matchHalf;
  public static int matchHomeTeam;
  public static boolean matchNewHalf;

  public static int shotPower;
  public static int passPower;

  public static int[] numGoalsScored;
  public static int[] numGoalsSaved;
  public static int[] numMatchesPlayed;

  public static int refereeTimer;
  public static boolean refereeOn;

  public static int setPeiceTarget;
  public static int setPeiceTimer;

  /**
   * Joystick bit flags.
   */
  static final int KEY_NUMPAD_LEFT  = 1;
  static final int KEY_NUMPAD_RIGHT = 2;
  static final int KEY_NUMPAD_UP    = 4;
  static final int KEY_NUMPAD_DOWN  = 8;
  static final int KEY_NUMPAD_FIRE  = 16;
  static final int KEY_NUMPAD_PASS  = 32;
  static final int KEY_NUMPAD_PAUSE = 64;

  public static int IntersectionRoutineX;
  public static int IntersectionRoutineY;

  public static int[] sintab;
  public static byte[] atantab;

  public static byte[] soundWhistle = {2, 'J', ':', -128, '@', 0, -79, -51, -88, -78, 44, 0, 0};
  public static byte[] soundHorn = {2, 'J', ':', -128, '@', 0, -79, -51, -88, -94, 'h', 0, 0};

  private static Player[] soundFx;
  private static int prevSound;

  public static SmallMenuSystem menuSystem;

  public static byte[] tiledBgMap;
  public static Image tiledBgChars;
  public static Image tiledBgImg;
  public static Graphics tiledBgGraphics;
  public static int tiledBgWidth;
  public static int tiledBgHeight;
  public static int tiledBgLastX;
  public static int tiledBgLastY;
}
