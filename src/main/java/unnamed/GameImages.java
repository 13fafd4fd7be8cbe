/*
 * Holds the classpath paths of the game's interface images in one constant string array that every
 * implementer shares.
 */
package unnamed;

public interface GameImages {

    String[] imagePaths = {
        "/GameUI/bg.png",
        "/GameUI/ex_menu_0.png",
        "/GameUI/font_0.png",
        "/GameUI/font_1.png",
        "/GameUI/game_bg_frame.png",
        "/GameUI/life.png",
        "/GameUI/no_1.png",
        "/GameUI/win_or_lose.png"
    };
}
