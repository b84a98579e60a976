// Builds the stand-in update server's folder (see UpdateServer): server_config.json, version_map.json,
// a release package and a chain of patch packages, each a zip LZMA-compressed by the app's own Lzma.
package host;

import com.galrovio.m68.Device;
import com.galrovio.m68.FileHelper;
import com.galrovio.m68.Lzma;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ServerFolder {
    // The port of server_config_url in src/main/assets/app.json.
    public static final int PORT = 18068;
    public static final String URL = "http://127.0.0.1:" + PORT;

    // versions[0] is the release; each later version is a patch from the one before it.
    public static void write(File folder, String... versions) throws Throwable {
        System.loadLibrary("lzma");
        folder.mkdirs();
        JSONObject servers = new JSONObject()
                .put("res_server_url", URL)
                .put("auth_server_ip", "127.0.0.1").put("auth_server_port", PORT + 1)
                .put("game_server_ip", "127.0.0.1").put("game_server_port", PORT + 2)
                .put("game_server_name", "local")
                .put("global_server_ip", "127.0.0.1").put("global_server_port", PORT + 3)
                .put("log_server_url", URL + "/log")
                .put("app_store_url", URL + "/app_store");
        FileHelper.writeText(folder + "/server_config.json", new JSONObject()
                .put("app_store_version", "0.0.0").put("common", servers).put("app_store_test", servers).toString(2));

        JSONObject versionMap = new JSONObject().put("latest_version", versions[versions.length - 1]);
        for (int i = 0; i < versions.length; ++i) {
            String key = i == 0 ? "latest_release_version" : versions[i - 1];
            String name = (i == 0 ? "release_" + versions[0] : "patch_" + key + "_to_" + versions[i]).replace('.', '_') + ".apk";
            File file = new File(folder, name);
            writePackage(file, versions[0], versions[i]);
            versionMap.put(key, versions[i] + "|" + FileHelper.md5(file.getPath()) + "|" + file.length());
        }
        FileHelper.writeText(folder + "/version_map.json", versionMap.toString(2));
    }

    private static void writePackage(File file, String releaseVersion, String version) throws Throwable {
        File zip = new File(file.getPath() + ".zip");
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 500; ++i) {
            data.append("version ").append(version).append(" line ").append(i * 7919 % 1000).append('\n');
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            put(out, "assets/assets/app.json", new JSONObject().put("version", version)
                    .put("release_version", releaseVersion)
                    .put("server_config_url", URL + "/server_config.json").toString());
            put(out, "assets/assets/data_" + version + ".txt", data.toString());
            put(out, "lib/" + Device.getCpuArch() + "/libgame_" + version + ".so", data.toString());
            put(out, "res/raw/base_" + version + ".txt", data.toString());
        }
        Lzma.encodeFile(zip.getPath(), file.getPath());
        zip.delete();
    }

    private static void put(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
