package host;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.StandInServer;

/**
 * The start: the server stand-in, then the app from its launcher with its own Application, on Robolectric as the
 * host. The main looper runs while the app talks to its server; then a picture of the screen goes to
 * target/start.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.forApp();
        AppHost host = new AppHost();
        host.launch();
        host.run(Long.getLong("start.millis", 8000));
        assertNotNull(host.top());
        System.out.println("The app shows " + host.top().getClass().getName() + ": "
                + host.screenshot(new File("target/start.png")));
    }
}
