import java.util.Vector;

public class EventPump
extends Thread {
    static Vector queue;
    static boolean running = false;
    static boolean idle = false;
    static int tick = 0;

    public static void enqueue(int event) {
        if (queue == null) {
            queue = new Vector(1, 1);
        }
        // This branch is empty, so enqueueing behaves the same whether or not the pump is idle.
        if (EventPump.idle) {
        }
        queue.addElement(new Integer(event));
    }

    public static void forward(int event) {
        if (event >= 0) {
            GameMidlet.processEvent(event);
        }
    }

    public void run() {
        while (true) {
            try {
                while (true) {
                    ++tick;
                    idle = false;
                    running = true;
                    int count = 0;
                    if (queue != null) {
                        count = queue.size();
                    }
                    if (count > 0 && !GameMidlet.paused) {
                        // Only the events queued at the start of the pass are handled; events
                        // added meanwhile wait for the next pass. Each event is removed before its
                        // handlers run, so one that throws is not retried.
                        for (int i = 0; i < count; ++i) {
                            int event = ((Integer)queue.elementAt(0)).intValue();
                            queue.removeElementAt(0);
                            GameMidlet.handleEvent(event);
                            GameMidlet.afterEvent(event);
                        }
                    }
                    // While paused, queued events are kept and handled after the pause ends.
                    if (GameMidlet.paused) {
                        GameMidlet.updatePaused();
                    }
                    idle = true;
                    // Sleeps about 60 ms between passes; any exception ends the inner loop and the
                    // outer loop restarts it.
                    Thread.sleep(60);
                }
            }
            catch (Exception exception) {
            }
        }
    }
}
