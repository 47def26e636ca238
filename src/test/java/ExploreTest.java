import org.junit.Test;
public class ExploreTest
{
	static int[] ball() { return (int[]) Phone.get("Game", "theBall"); }
	static int[][] teams() { return (int[][]) Phone.get("Game", "theTeams"); }
	static int[][][] players() { return (int[][][]) Phone.get("Game", "thePlayers"); }
	static void log(String what) {
		int[] b = ball(); int[][] t = teams(); int[][][] p = players();
		StringBuilder sb = new StringBuilder();
		for (int tt = 0; tt < 2; tt++) for (int i = 0; i < 6; i++) sb.append(p[tt][i][10]).append(tt==0&&i==5?" | ":" ");
		System.out.println(what + " ms=" + Phone.i("Game","masterState") + " gs=" + Phone.i("Game","gameState") + " poss=" + Phone.i("Game","nPossesion")
			+ " score=" + t[0][4] + ":" + t[1][4] + " t=" + Phone.i("Game","matchTimer") + " half=" + Phone.i("Game","matchHalf")
			+ " ball=" + (b[0]>>16) + "," + (b[1]>>16) + "," + (b[2]>>16) + " free=" + b[11] + " ready=" + t[0][2] + "+" + t[1][2] + " states " + sb);
	}
	@Test
	public void explore() throws Exception
	{
		Phone.startMatch();
		Phone.set("Game", "matchTimerMinute", 3000); Phone.set("SmallMenuSystem", "gdFouls", 1);
		for (int k = 0; k < 70; k++) {
			log("" + k);
			if (Phone.i("Game","gameState") == 4 && Phone.i("Game","nPossesion") == 0) { Phone.key(Phone.FIRE); log("fire"); }
			else if (Phone.i("Game","gameState") == 0 && Phone.i("Game","nPossesion") == 0 && ball()[11] == 1) {
				Phone.hold(teams()[0][3] == 1 ? Phone.DOWN : Phone.UP, 1500); log("up"); Phone.hold(Phone.RIGHT_SOFT, 600); log("shot"); }
			else if (Phone.i("Game","gameState") == 0 && Phone.i("Game","nPossesion") == 1) { Phone.key(Phone.FIRE); log("select"); Phone.hold(teams()[0][3] == 1 ? Phone.UP : Phone.DOWN, 800); Phone.key(Phone.RIGHT_SOFT); log("tackle"); }
			Thread.sleep(300); }
	}
}
