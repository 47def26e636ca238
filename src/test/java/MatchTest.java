/*
 * Drives one running match for all of its tests; the class setup starts it once and sets gdFouls
 * and gdShootInArea to 1. Positions are 16.16 fixed point, so pixel values are shifted by 16.
 * Helpers place players and the ball inside serially, so no frame runs mid-change. Keys are then
 * held until the game shows it has read them. Most tests first wait for open play with inPlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest
{
	@BeforeClass
	public static void start()
	{
		Phone.startMatch();
		Phone.set("SmallMenuSystem", "gdFouls", 1);
		Phone.set("SmallMenuSystem", "gdShootInArea", 1);
	}

	static int[][][] players()
	{
		// Returns the game's live array, so writes through it change the match.
		return (int[][][]) Phone.get("Game", "thePlayers");
	}

	static int[][] teams()
	{
		return (int[][]) Phone.get("Game", "theTeams");
	}

	static int[] ball()
	{
		return (int[]) Phone.get("Game", "theBall");
	}

	static int[] stats()
	{
		return (int[]) Phone.get("SmallMenuSystem", "gdMatchStats");
	}

	/** Waits for open play, taking the set pieces that wait for a key of team 0. */
	static void inPlay()
	{
		Phone.waitFor("open play", () -> {
			int state = Phone.i("Game", "gameState");
			if (Phone.i("Game", "masterState") == 5 && Phone.i("Game", "nPossesion") == 0)
			{
				// States 4 and 5 wait for FIRE from team 0. State 13 waits for a charged penalty,
				// so the key is held until the power passes 10 or the state moves on.
				if (state == 4 || state == 5)
				{
					Phone.key(Phone.FIRE);
				}
				else if (state == 13)
				{
					Phone.hold(Phone.RIGHT_SOFT, "the penalty's power", () -> Phone.i("Game", "shotPower") > 10 || Phone.i("Game", "gameState") != 13);
				}
			}
			// Open play is master state 5 with game state 0; team 1's set pieces are simply waited
			// out.
			return Phone.i("Game", "masterState") == 5 && state == 0;
		}, 20000);
	}

	/** Puts player i of team t at (x, y) with the ball at his feet, as when he collects it. */
	static void giveBall(int t, int i, int x, int y)
	{
		int[] p = players()[t][i];
		p[0] = x << 16;
		p[1] = y << 16;
		// The ball goes on the same fixed-point spot, with ball[2] and ball[11] cleared, before
		// gameSetPossesion hands it to him.
		ball()[0] = p[0];
		ball()[1] = p[1];
		ball()[2] = 0;
		ball()[11] = 0;
		Phone.call("Game", "gameSetPossesion", p, t);
	}

	/** The y of the goal line that team 0 attacks. */
	static int attackedGoal()
	{
		// If team 0's side value is 1, it attacks the goal line at y 320; otherwise it attacks the
		// one at y 0.
		return teams()[0][3] == 1 ? 320 : 0;
	}

	static int towards(int goal, int distance)
	{
		// Counts the distance from the goal line into the pitch: towards(320, 30) is 290, and
		// towards(0, 30) is 30.
		return goal == 0 ? distance : goal - distance;
	}

	/** Player 5 of team 0 turns to the goal and shoots once the game has charged the shot to power. */
	static void shoot(int goal, int power)
	{
		// Direction 16 faces the goal at y 0, and direction 0 faces the one at y 320.
		Phone.hold(goal == 0 ? Phone.UP : Phone.DOWN, "him to face the goal", () -> players()[0][5][27] == (goal == 0 ? 16 : 0));
		Phone.hold(Phone.RIGHT_SOFT, "the shot's power", () -> Phone.i("Game", "shotPower") >= power);
	}

	@Test
	public void yourTeamShootsAndScores()
	{
		inPlay();
		final int goal = attackedGoal();
		final int scored = teams()[0][4];
		Phone.serially(() -> {
			giveBall(0, 5, 100, towards(goal, 30));
			// Moves team 1's player 0 out to x 15, away from a shot taken from x 100.
			players()[1][0][0] = 15 << 16;
		});
		shoot(goal, 100);
		Phone.waitFor("the goal", () -> teams()[0][4] == scored + 1, 5000);
		// Game state 8 follows a goal, and the conceding side, team 1, then kicks off.
		assertEquals(8, Phone.i("Game", "gameState"));
		Phone.waitFor("the kick-off", () -> Phone.i("Game", "gameState") == 1, 15000);
		assertEquals(1, Phone.i("Game", "nPossesion"));
	}

	@Test
	public void theKeeperCatchesAShotAndRestartsWithAPass()
	{
		// The keeper's handling value is changed below and put back at the end.
		final int handling = players()[1][0][41];
		// Retries up to 12 times, until game state 4 is reached.
		for (int attempt = 0; attempt < 12 && Phone.i("Game", "gameState") != 4; attempt++)
		{
			inPlay();
			final int goal = attackedGoal();
			// stats[2] counts shots; its rise shows the ball is on its way, so the keeper is
			// placed in its path just once.
			final int shots = stats()[2];
			final boolean[] placed = {false};
			Phone.serially(() -> giveBall(0, 5, 100, towards(goal, 40)));
			shoot(goal, 30);
			Phone.waitFor("the shot", () -> {
				Phone.serially(() -> {
					if (!placed[0] && stats()[2] > shots)
					{
						int[] keeper = players()[1][0];
						keeper[0] = ball()[0] + 2 * ball()[3];   // in the ball's path, two frames ahead of it
						keeper[1] = ball()[1] + 2 * ball()[4];
						keeper[41] = 255;                        // his handling wins the roll for a fast ball
						placed[0] = true;
					}
				});
				return placed[0];
			}, 3000);
			// The attempt ends when either the state changes or ball[11] becomes 1.
			Phone.waitFor("the shot to end", () -> Phone.i("Game", "gameState") != 0 || ball()[11] == 1, 5000);
		}
		assertEquals(4, Phone.i("Game", "gameState"));
		assertEquals(1, Phone.i("Game", "nPossesion"));
		Phone.waitFor("the keeper's pass", () -> Phone.i("Game", "gameState") == 0, 10000);
		// playerMain[1][12] turns non-zero once a team-mate of the keeper has touched the pass.
		Phone.waitFor("a team-mate's touch", () -> ((int[][]) Phone.get("Game", "playerMain"))[1][12] != 0, 5000);
		players()[1][0][41] = handling;
	}

	@Test
	public void aSlideTackleCanBeAFoul()
	{
		int fouls = 0;
		// Up to 15 slides are tried, until the foul count stats[6] rises.
		for (int attempt = 0; attempt < 15 && fouls == 0; attempt++)
		{
			inPlay();
			Phone.serially(() -> {
				giveBall(1, 3, 100, 160);
				int ahead = players()[1][3][26];        // he runs down the pitch (1) or up (-1)
				int[] me = players()[0][3];
				me[0] = 100 << 16;
				me[1] = (160 + 8 * ahead) << 16;        // in his path
				Phone.call("Game", "SetChaseOrChallenge", 0, 3, 9);
				me[27] = ahead > 0 ? 16 : 0;            // facing him
				Phone.canvas("keyPressed", Phone.RIGHT_SOFT);   // on the event thread already
			});
			// Action 25 of team 0's player 3 is the slide; the wait also ends if play stops.
			Phone.waitFor("the slide", () -> players()[0][3][10] == 25 || Phone.i("Game", "gameState") != 0, 2000);
			Phone.release(Phone.RIGHT_SOFT);
			Phone.waitFor("the tackle", () -> players()[0][3][10] != 25 || Phone.i("Game", "gameState") != 0, 3000);
			fouls = stats()[6];
		}
		assertEquals(1, fouls);
		int state = Phone.i("Game", "gameState");
		assertTrue("foul state " + state, state == 5 || state == 12 || state == 11);
		Phone.waitFor("the free kick taken", () -> Phone.i("Game", "gameState") == 0, 20000);
	}

	/** A seed for Game.getRandom whose next value has v in its low byte. */
	static long seedFor(int v)
	{
		// Tries seeds from 0 upward through the same linear congruential step. For example,
		// seedFor(0) is 0, since (12345 >> 16) & 255 is 0.
		long seed = 0;
		while ((((1103515245L * seed + 12345L) >> 16) & 255) != v)
		{
			seed++;
		}
		return seed;
	}

	/**
	 * Puts player 4 of the fouled team on the ball's spot and fixes the next random byte, then
	 * lets gameSetFouled decide the outcome.
	 */
	static void foul(int fouled, int[] tackler, int ballX, int ballY, int random)
	{
		int[] carrier = players()[fouled][4];
		carrier[0] = ballX << 16;
		carrier[1] = ballY << 16;
		Phone.set("Game", "randseed", seedFor(random));
		Phone.call("Game", "gameSetFouled", fouled, tackler, carrier);
	}

	@Test
	public void aFoulGivesAFreeKickACardOrAPenalty()
	{
		inPlay();
		final int goal = attackedGoal();
		final int[] tackler = players()[1][2];
		// All the fouls run between two frames, so each call's resulting state is read before the
		// game reacts.
		Phone.serially(() -> {
			tackler[33] = 0;
			// With the same spot, the random byte alone picks the outcome: 200 gives no card, and
			// 199 gives a yellow, counted in tackler[33].
			foul(0, tackler, 100, 160, 200);       // no card
			assertEquals(5, Phone.i("Game", "gameState"));
			assertEquals(0, tackler[33]);
			foul(0, tackler, 100, 160, 199);       // first card: yellow
			assertEquals(12, Phone.i("Game", "gameState"));
			assertEquals(1, tackler[33]);
			int[] other = players()[1][4];
			other[33] = 1;
			foul(0, other, 100, 160, 0);           // 4 and 5 are booked once at most
			assertEquals(5, Phone.i("Game", "gameState"));
			// The same foul 30 pixels from the attacked goal line gives a penalty on the spot at y
			// 38 or y 283.
			foul(0, tackler, 100, towards(goal, 30), 255);   // in the box
			assertEquals(13, Phone.i("Game", "gameState"));
			assertEquals(goal == 0 ? 38 : 283, ball()[1] >> 16);   // the penalty spot
			// tackler[33] is already 1, so this card sends him off and team 0 keeps the ball.
			foul(0, tackler, 100, 160, 0);         // second card: red
			assertEquals(11, Phone.i("Game", "gameState"));
			assertEquals(2, Phone.i("Game", "sentOffPlayer"));
			assertEquals(1, Phone.i("Game", "sentOffTeam"));
			assertEquals(0, Phone.i("Game", "nPossesion"));
		});
		// tackler[31] becomes non-zero once he has left; play then waits in state 5.
		Phone.waitFor("the player to leave by the gate", () -> tackler[31] != 0, 10000);
		assertEquals(5, Phone.i("Game", "gameState"));
		inPlay();
	}

	@Test
	public void aBallOverTheGoalLineIsAGoalOrAnOwnGoal()
	{
		inPlay();
		final int goal = attackedGoal();
		Phone.serially(() -> {
			int[][] t = teams();
			int scored = t[0][4];
			int[] goals = (int[]) Phone.get("Game", "numGoalsScored");
			int scorer = players()[0][5][32];
			int before = goals[scorer];
			Phone.set("Game", "nPossesion", 0);
			Phone.set("Game", "nLastTouchPlayerNum", 5);
			// Code 2 is the goal at y 0 and code 3 the one at y 320, matching the side team 0
			// attacks.
			Phone.call("Game", "Ball_InGoal", goal == 0 ? 2 : 3);
			assertEquals(8, Phone.i("Game", "gameState"));
			assertEquals(scored + 1, t[0][4]);
			assertEquals(before + 1, goals[scorer]);
			assertEquals(1, Phone.i("Game", "nPossesion"));
			// After the first goal nPossesion is 1, so this is an own goal, state 9: team 0's
			// score rises but the scorer's tally does not.
			Phone.call("Game", "Ball_InGoal", goal == 0 ? 2 : 3);   // the defenders touched it last
			assertEquals(9, Phone.i("Game", "gameState"));
			assertEquals(scored + 2, t[0][4]);
			assertEquals(before + 1, goals[scorer]);
		});
	}

	@Test
	public void theFarKeeperGoesBackInGoalCountedForHisOwnTeam()
	{
		inPlay();
		Phone.serially(() -> {
			// Picks a side from ball[13] and the direction team 0 attacks; side ^ 1 is the far
			// keeper's team.
			int side = teams()[0][3] == 1 ? ball()[13] ^ 1 : ball()[13];
			int[] keeper = players()[side ^ 1][0];
			keeper[10] = 0;
			int[][] t = teams();
			int his = t[side ^ 1][2];
			int other = t[side][2];
			Phone.call("Game", "updateCurrentGoalie");
			// updateCurrentGoalie sets that keeper's action to 3 and adds one to t[..][2] of his
			// own team only.
			assertEquals(3, keeper[10]);
			assertEquals(his + 1, t[side ^ 1][2]);
			assertEquals(other, t[side][2]);
		});
	}

	@Test
	public void atanRoutPointsAlongSintab()
	{
		int[] sin = (int[]) Phone.get("Game", "sintab");
		for (int a = 0; a < 256; a++)
		{
			// sin[a] is the x step and sin[a + 64], a quarter turn on, is the y step; shifting by
			// 9 scales both down.
			int dx = sin[a] >> 9;
			int dy = sin[(a + 64) & 255] >> 9;
			int got = (Integer) Phone.call("Game", "atanRout", dx, dy);
			// Wraps the difference into -128..127, so 255 against 0 counts as -1: ((255 - 0 + 128)
			// & 255) - 128 = -1.
			int error = ((got - a + 128) & 255) - 128;
			assertTrue("direction " + a + " gave " + got, error >= -1 && error <= 1);
		}
	}

	@Test
	public void pauseAndResumeKeepTheScoreAndTakeSquadChanges()
	{
		inPlay();
		Phone.serially(() -> {
			teams()[0][4] = 2;
			teams()[1][4] = 1;
		});
		// LEFT_SOFT pauses the match; menu 8 is the pause menu.
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor("the pause menu", () -> Phone.i("Game", "masterState") == 3 && Phone.i("SmallMenuSystem", "menuCurrent") == 8, 10000);
		int minute = Phone.i("Game", "matchTimer");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(11, Phone.i("SmallMenuSystem", "menuCurrent"));
		// Changes the squad in menu 11, then backs out to the pause menu.
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, Phone.i("SmallMenuSystem", "menuCurrent"));
		Phone.key(Phone.FIRE);
		Phone.waitFor("the match again", () -> Phone.i("Game", "masterState") == 5, 10000);
		assertEquals(2, teams()[0][4]);
		assertEquals(1, teams()[1][4]);
		assertEquals(minute, Phone.i("Game", "matchTimer"));
		byte[] lineUp = (byte[]) Phone.get("Game", "currLineUp");
		// Resuming copies the line-up into each player's entry 32.
		assertEquals(lineUp[0], players()[0][0][32]);
		assertEquals(lineUp[1], players()[0][1][32]);
	}
}
