/*
 * Holds one scene at a time for the host screen, chosen by the stage number, and forwards the
 * host's update, step, render, collision, input and pause or resume calls to it. A forwarded call
 * is ignored unless a scene exists and the stage is 0 to 3. nextStage moves through stages 0 to 3,
 * rebuilding the scene while keeping the host's lives, and finish returns to stage 0.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.HitBox;

public final class SceneManager {
    int stage;
    GameState currentScene;
    private GameScreen host;
    private int savedLives;

    public SceneManager(GameScreen host) {
        this.host = host;
    }

    public final void update() {
        if (!isStageValid()) return;
        currentScene.update();
    }

    public final boolean checkCollision(HitBox ball, HitBox previous) {
        if (!isStageValid()) return false;
        return currentScene.collides(ball, previous);
    }

    public final void pause() {
        if (!isStageValid()) return;
        currentScene.leave();
    }

    public final void step() {
        if (!isStageValid()) return;

        currentScene.step();
        if (currentScene instanceof UfoStage) {
            if (GameScreen.getState() == 24) {
                UfoStage ufoStage = (UfoStage) currentScene;
                ufoStage.dropEnemies();
            }
        }
    }

    public final void resume() {
        if (!isStageValid()) return;
        currentScene.start();
    }

    public final void restart() {
        // createScene uses the stage value from before the reset below, and it already calls
        // enter, so enter runs a second time below.
        createScene();
        stage = 0;
        if (!isStageValid()) return;
        currentScene.enter();
    }

    public final void stop() {
        if (isStageValid()) {
            currentScene.exit();
            currentScene = null;
        }
        currentScene = null;
    }

    public final void finish() {
        if (isStageValid()) {
            currentScene.exit();
            currentScene = null;
            // resetPlayer is called only when a scene existed to exit.
            host.resetPlayer();
        }
        // The stage is set back to 0 before createScene, so the rebuilt scene is a RaceState.
        stage = 0;
        createScene();
    }

    /**
     * A stage outside 0 to 4 matches no case and leaves currentScene as it was before enter and
     * resetTimer are called.
     */
    private void createScene() {
        switch (this.stage) {
            case 1:
                currentScene = new BossBattle(host);
                break;
            case 2:
                currentScene = new BossStage(host);
                break;
            case 3:
                currentScene = new BossBattle2(host);
                break;
            case 4:
                currentScene = new UfoStage(host);
                break;
            case 0:
                currentScene = new RaceState(host);
        }
        currentScene.enter();
        currentScene.resetTimer();
    }

    public final void render(Graphics g, int x, int y) {
        if (!isStageValid()) return;
        currentScene.render(g, x, y);
    }

    public final void start() {
        if (!isStageValid()) return;
        currentScene.reset();
    }

    /**
     * From stage 0 with 3 lives, the stage becomes 1, a BossBattle is built, lives are set back to
     * 3 and the host state becomes 20. From stage 3, the stage becomes 4 and nothing else changes,
     * so later forwarded calls are ignored.
     */
    public final void nextStage() {
        stage++;
        if (stage < 4) {
            // Lives are saved before resetPlayer and written back after createScene, so the count
            // carries over to the next stage.
            savedLives = host.lives;
            currentScene.exit();
            currentScene = null;
            host.resetPlayer();
            createScene();
            host.lives = savedLives;
            host.setState(20);
        }
    }

    /**
     * Returns the scene's timer, or 0 when there is no valid scene.
     */
    public final int getProgress() {
        if (isStageValid()) {
            return currentScene.timer;
        } else {
            return 0;
        }
    }

    public final boolean handleInput(int keyCode) {
        if (isStageValid()) {
            return currentScene.canMove(keyCode);
        }
        return false;
    }

    // Calls reach the scene only for stages 0..3 with a live scene.
    private boolean isStageValid() {
        if (currentScene == null || stage < 0 || stage > 3) {
            return false;
        }
        return true;
    }
}
