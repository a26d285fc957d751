/**
 * Holds the game's data as public static tables: story lines, items, places, partner, money, the
 * alchemist, units, skills, enemies and event flags. Any code can replace the non-final arrays and
 * money, and can overwrite the elements of every array, final ones included.
 */
public final class GameData {

	// 剧情对白
	public static final String[] storyLines = { "结束了魔法学校的课程，我回到了故乡……",
			"家中仍然只有我一人，什么都没有改变……", "我的父母?我不知道他们在何方，是生或死", "因为在我幼年的时候，他们便已经失踪了",
			"据说贤者之石拥有令时光倒流的力量，于是", "我，玛丽，平凡而又思念双亲的炼金术士" };
	// 道具名
	public static final String[] itemNames = { "星之片", "红药", "火砂", "水" };
	/**
	 * One flag per item, in the same index order as itemNames.
	 */
	public static int[] unlockFlags = { 0, 1, 1, 1 };
	/**
	 * One row per item in itemNames order, each holding two strings.
	 */
	public static String[][] recipes = { { "0", "4" }, { "CD", "12" },
			{ "0", "3" }, { "1", "10" } };
	public static int[][] itemStats = { { 6, 5, 0 }, { 1, 1, 1 }, { 1, 0, 4 },
			{ 1, 0, 4 } };
	public static final String[] placeNames = { "小树林", "湖泊", "", "", "" };
	public static final String[] placeCodes = { "0", "1", "2", "3", "4" };
	/**
	 * Five entries, matching placeNames and placeCodes.
	 */
	public static int[] travelDays = { 1, 0, 0, 0, 0 };
	public static final String[] partnerNames = { "路温", };
	public static int money = 3000;
	public static int[] alchemistStats = { 1, 100, 0, 20, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Two rows of seven values each.
	 */
	public static int[][] unitStats = { { 1, 120, 20, 30, 30, 0, 0 },
			{ 4, 200, 200, 50, 25, 1, 200 } };
	public static String[] skillNames = { "星月光辉", "剑士的尊严" };
	/**
	 * Rows follow skillNames order, four values per skill.
	 */
	public static int[][] skillStats = { { 2, 50, 15, 0 }, { 1, 80, 20, 0 } };

	static {
		// 名称表仅被创建，未被保存
		String[] enemyNames = { "史莱姆" };
	}

	public static int[][] enemyStats = { { 1, 80, 10, 40, 10 } };
	/**
	 * [0] is set once the tutorial has played, [1] once the partner is hired.
	 */
	public static int[] eventFlags = new int[2];
}
