// The start: Android's launcher and the user, played under Robolectric (the host here). It builds
// the stand-in server's folder in target/server, serves it with UpdateServer on the port that
// app.json names, starts BootstrapActivity from the launcher intent with a device-like class loader,
// grants the permissions it asks for, taps OK on each dialog and prints the loading screen as it
// changes, until the game's activity is started. Not a test: it asserts nothing.
// Run: mvn -q test -Dtest=HostLauncher -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galrovio.m68.BootstrapActivity;
import com.galrovio.m68.FileHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    @Test public void start() throws Throwable {
        File folder = new File("target/server");
        FileHelper.deleteDirectory(folder.getPath());
        ServerFolder.write(folder, "1.0.0", "1.0.1", "1.0.2");
        HttpServer server = UpdateServer.start(folder, ServerFolder.PORT);
        System.out.println("UpdateServer: serving " + folder + " on " + ServerFolder.URL);
        try {
            BootstrapActivity activity = Host.launch(true).setup().get();
            String reason = Host.tapOk();
            if (reason != null) {
                System.out.println("dialog: " + reason + " [OK]");
                System.out.println("permissions granted: "
                        + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
                Host.grantRequestedPermissions(activity);
            }
            Intent started = Host.run(activity, new ArrayList<>(), () -> false, true);
            System.out.println("started activity: " + (started == null ? "none" : started.getComponent().getClassName()));
        } finally {
            server.stop(0);
        }
    }
}
