/*
 * Holds the classpath paths of the menu screen images in one shared array that other code reads by
 * position.
 */
package unnamed;

public interface MenuImagePaths {

	/**
	 * There are 29 entries, indices 0 to 28. The trailing numbers mark indices, so inserting or
	 * reordering an entry shifts every later index.
	 */
	public static final String[] menuImagePaths = new String[] {
			"/MenuUI/a_00.png",
			"/MenuUI/a_01.png",//1
			"/MenuUI/a_02.png",//2
			"/MenuUI/a_03.png",//3
			"/MenuUI/a_04.png",//4
			"/MenuUI/a_05.png",//5
			"/MenuUI/a_06.png",//6
			"/MenuUI/a_07.png",//7
			"/MenuUI/a_08.png",//8
			"/MenuUI/a_09.png",//9
			"/MenuUI/chara_last_cg.png",
			"/MenuUI/chara_sel_bg.png",
			"/MenuUI/c_11.png",
			"/MenuUI/c_12.png",
			"/MenuUI/c_13.png",
			"/MenuUI/mm_4.png",
			"/MenuUI/mm_5.png",
			"/MenuUI/shop_bg.png",
			"/MenuUI/shop_itemname.png",
			"/MenuUI/shop_text.png",
			"/MenuUI/title_ball1.png",
			"/MenuUI/title_ball2.png",
			"/MenuUI/UI_BG.png",
			"/MenuUI/UI_CHARA.png",
			"/MenuUI/UI_item1.png",
			"/MenuUI/UI_item2.png",
			"/MenuUI/UI_lock.png",
			"/MenuUI/u_3.png",
			"/MenuUI/u_4.png",
 
	};

}
