/*
 * Runs the whole update against a temporary folder served by UpdateServer, launching
 * BootstrapActivity through Host. It checks what lands in the external local folder, the native
 * libraries under files/libs/<abi>, the base_apk entries, the dialogs and the exit status. Each
 * test gets a fresh server folder and an ExitTrap, and both permissions are granted so no request
 * interrupts the launch; tearDown removes the trap and stops the HTTP server. Launches within one
 * test share the installed state, which several tests rely on.
 */
package com.galrovio.m68;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Lighting.YLCS.R;
import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.ServerFolder;
import host.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File server;
    private HttpServer http;
    private ExitTrap exits;
    private BootstrapActivity activity;
    private Intent started;
    private String local;
    private String libs;

    @Before public void setUp() throws Exception {
        server = temp.newFolder();
        // The server listens on ServerFolder.PORT, the port the app's configuration points at.
        http = UpdateServer.start(server, ServerFolder.PORT);
        exits = ExitTrap.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        local = app.getExternalFilesDir(null) + "/local";
        libs = app.getFilesDir() + "/libs/" + Device.getCpuArch();
    }

    @After public void tearDown() {
        exits.remove();
        http.stop(0);
    }

    // Starts the app as the launcher does and runs it until it hands over or exits; returns the dialogs.
    private List<String> launch(boolean deviceClassLoader) throws Exception {
        List<String> dialogs = new ArrayList<>();
        // With true, the activity's loader is a PathClassLoader that has a pathList;
        // handOffWithoutPathListIsFatal passes false to leave it without one.
        ActivityController<? extends BootstrapActivity> controller = Host.launch(deviceClassLoader);
        activity = controller.get();
        try {
            controller.setup();
            started = Host.run(activity, dialogs, () -> exits.status != null, false);
        } catch (SecurityException exit) {
            dialogs.add(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        }
        // Destroying the activity lets a second launch in the same test start fresh over the
        // installed files.
        controller.pause().stop().destroy();
        return dialogs;
    }

    private String screen() {
        return ((TextView) activity.findViewById(R.id.textView)).getText() + " "
                + ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
    }

    private String version() throws Exception {
        return JsonHelper.readJson(local + "/assets/app.json").getString("version");
    }

    @Test public void firstRunInstallsReleaseAndPatchesThenHandsOver() throws Throwable {
        ServerFolder.write(server, "1.0.0", "1.0.1", "1.0.2");
        List<String> dialogs = launch(true);
        // The only dialog is the prompt to confirm updating off wifi, which run taps.
        assertEquals("[当前版本需要更新, 确认在非wifi环境下更新?]", dialogs.toString());
        // 1000 is the bar's maximum, reached when the update completes.
        assertEquals("完成更新 1000", screen());
        // The version ends at the last patch, 1.0.2, while the 1.0.1 data file and the 1.0.2
        // library show that each patch was applied in turn.
        assertEquals("1.0.2", version());
        assertTrue(new File(local + "/assets/data_1.0.1.txt").isFile());
        assertTrue(new File(libs + "/libgame_1.0.2.so").isFile());
        try (ZipFile baseApk = new ZipFile(local + "/base_apk")) {
            for (String version : new String[] {"1.0.0", "1.0.1", "1.0.2"}) {
                assertNotNull(baseApk.getEntry("res/raw/base_" + version + ".txt"));
            }
        }
        assertNull(exits.status);

        // libs/<abi> leads the class loader's native library path, then the engine's activity starts.
        Object pathList = ReflectHelper.findField(activity.getClassLoader(), "pathList").get(activity.getClassLoader());
        List<?> directories = (List<?>) ReflectHelper.findField(pathList, "nativeLibraryDirectories").get(pathList);
        assertEquals(new File(libs), directories.get(0));
        Object[] elements = (Object[]) ReflectHelper.findField(pathList, "nativeLibraryPathElements").get(pathList);
        // The path elements' text must hold the libs path in quotes.
        assertTrue(Arrays.toString(elements).contains("\"" + libs + "\""));
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
    }

    @Test public void secondRunFindsNothingNew() throws Throwable {
        ServerFolder.write(server, "1.0.0", "1.0.1");
        launch(true);
        // The second launch shows no dialogs, because everything is current.
        assertEquals("[]", launch(true).toString());
        assertEquals("已经是最新版本 1000", screen());
    }

    @Test public void partialDownloadIsResumed() throws Throwable {
        ServerFolder.write(server, "1.0.0");
        byte[] release = FileHelper.readBytes(server + "/release_1_0_0.apk");
        byte[] head = Arrays.copyOf(release, release.length / 2);
        // Half of the package is placed in the download folder, as if an earlier download had
        // stopped there.
        FileHelper.writeBytes(app.getExternalFilesDir(null) + "/download/release_1_0_0.apk", head);
        // The server's first half is spoiled: only a resumed download passes the MD5 check.
        System.arraycopy(new byte[head.length], 0, release, 0, head.length);
        FileHelper.writeBytes(server + "/release_1_0_0.apk", release);
        launch(true);
        assertNull(exits.status);
        assertEquals("1.0.0", version());
    }

    @Test public void packageWithWrongMd5IsFatal() throws Throwable {
        ServerFolder.write(server, "1.0.0");
        try (RandomAccessFile file = new RandomAccessFile(server + "/release_1_0_0.apk", "rw")) {
            file.seek(file.length() / 2);
            // Inverting the middle byte keeps the size, so only the MD5 check can catch the
            // damage.
            file.write(~file.read());
        }
        List<String> dialogs = launch(true);
        assertEquals(Integer.valueOf(1), exits.status);
        // The last dialog is taken because the wifi prompt comes first.
        assertEquals("更新失败, 重新安装, 错误码=" + ErrorCode.PACKAGE_MD5_VERIFY_FAILED, dialogs.get(dialogs.size() - 1));
    }

    @Test public void packageThatDoesNotDecodeIsFatal() throws Throwable {
        ServerFolder.write(server, "1.0.0");
        String release = server + "/release_1_0_0.apk";
        byte[] bytes = FileHelper.readBytes(release);
        // The package is cut by 8 bytes.
        FileHelper.writeBytes(release, Arrays.copyOf(bytes, bytes.length - 8));
        // The latest_release_version entry is rewritten as version|md5|size with the cut file's
        // MD5 and length, so download and MD5 pass and only decoding fails.
        FileHelper.writeText(server + "/version_map.json", JsonHelper.readJson(server + "/version_map.json")
                .put("latest_release_version", "1.0.0|" + FileHelper.md5(release) + "|" + (bytes.length - 8)).toString());
        List<String> dialogs = launch(true);
        assertEquals("更新失败, 请重新下载安装, 错误码=" + ErrorCode.UNCOMPRESS_FILE_FAILED, dialogs.get(dialogs.size() - 1));
    }

    @Test public void brokenLocalConfigIsLoggedAndReinstalled() throws Throwable {
        ServerFolder.write(server, "1.0.0", "1.0.1");
        launch(true);
        // The local app.json is corrupted after a good first install.
        FileHelper.writeText(local + "/assets/app.json", "{broken");
        List<String> dialogs = launch(true);
        // The first dialog is the notice that the local file is broken, and the reinstall restores
        // 1.0.1.
        assertEquals("本地版本文件破损, 自动重新安装, 异常码=" + ErrorCode.APP_CONFIG_FILE_NOT_VALID, dialogs.get(0));
        assertEquals("1.0.1", version());
        // The log is uploaded and then removed locally; the server keeps it under log/<device id>,
        // and it records the JSONException.
        assertFalse(new File(app.getExternalFilesDir(null) + "/log/app_java.log").exists());
        File[] uploads = new File(server, "log/" + AndroidID.get(app)).listFiles();
        assertTrue(FileHelper.readText(uploads[0].getPath()).contains("JSONException"));
    }

    @Test public void newReleaseReplacesTheOldOne() throws Throwable {
        ServerFolder.write(server, "1.0.0", "1.0.1");
        launch(true);
        // The new release is written into the same folder; the old patch data, the old library and
        // the old base_apk entries must all be gone.
        ServerFolder.write(server, "2.0.0");
        launch(true);
        assertEquals("2.0.0", version());
        assertFalse(new File(local + "/assets/data_1.0.1.txt").exists());
        assertFalse(new File(libs + "/libgame_1.0.0.so").exists());
        try (ZipFile baseApk = new ZipFile(local + "/base_apk")) {
            assertNull(baseApk.getEntry("res/raw/base_1.0.0.txt"));
            assertNotNull(baseApk.getEntry("res/raw/base_2.0.0.txt"));
        }
    }

    @Test public void entryOf2GiBIsCopiedWhole() throws Throwable {
        // 2^31 is 2147483648 bytes, one more than Integer.MAX_VALUE; the test passes if copyFile
        // returns without throwing.
        final long size = 1L << 31;
        InputStream entry = new InputStream() {
            private long left = size;
            @Override public int read() {
                // The stream yields zero bytes until the count left reaches zero, then -1.
                return left-- > 0 ? 0 : -1;
            }
            @Override public int read(byte[] buffer, int offset, int length) {
                // The cast cannot overflow, because count is at most length.
                int count = (int) Math.min(length, left);
                left -= count;
                return count > 0 ? count : -1;
            }
        };
        // The null stream discards the bytes, so 2 GiB is never held in memory.
        ZipHelper.copyFile(entry, OutputStream.nullOutputStream(), size);
    }

    @Test public void handOffWithoutPathListIsFatal() throws Throwable {
        ServerFolder.write(server, "1.0.0");
        // Without a pathList, handing over to the game fails with CLASS_FIELD_NOT_FOUND and the
        // app exits with 1.
        List<String> dialogs = launch(false);
        assertEquals(Integer.valueOf(1), exits.status);
        assertEquals("启动游戏失败, 错误码=" + ErrorCode.CLASS_FIELD_NOT_FOUND, dialogs.get(dialogs.size() - 1));
    }
}
