/**
 * Runs one loading stage on its own thread. The constructor switches the canvas to state 5,
 * publishes itself in GameCanvas.loadingTask, resets progress and starts; run loads the stage,
 * sets progress to 100, waits, clears loadingTask and reports the callback index to GameMidlet
 * unless it is -1.
 */
public class DelayedTask
extends Thread {
    GameCanvas canvas;
    int callbackIndex;
    int mode;
    static int progress;

    public DelayedTask(GameCanvas canvas, int mode, int callbackIndex) {
        this.callbackIndex = -1;
        this.mode = -1;
        GameCanvas.setState(5);
        GameCanvas.loadingTask = this;
        this.canvas = canvas;
        this.mode = mode;
        this.callbackIndex = callbackIndex;
        progress = 0;
        this.start();
    }

    public void run() {
        synchronized (this) {
            this.canvas.loadStage(this.mode);
            progress = 100;
            try {
                // Keeps the finished state visible for half a second; an interruption only ends
                // the wait early.
                Thread.sleep(500);
            }
            catch (Exception exception) {}
            // in mode 0 the task lasts at least three seconds after the load start time
            if (System.currentTimeMillis() <= GameCanvas.loadStartTime + 3000 && this.mode == 0) {
                try {
                    Thread.sleep(GameCanvas.loadStartTime + 3000 - System.currentTimeMillis());
                }
                catch (Exception exception) {}
            }
            GameCanvas.loadingTask = null;
            if (this.callbackIndex != -1) {
                GameMidlet.onTaskFinished(this.callbackIndex);
            }
            return;
        }
    }
}
