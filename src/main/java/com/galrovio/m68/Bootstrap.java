/*
 * Brings the installed app up to the newest version on a background thread before the game starts.
 * run fills the static paths from the Context, then BootstrapRunnable loads app.json into
 * AppConfig, fetches the server config and the version map, totals the bytes still to fetch, and
 * checks Wi-Fi and free disk space. If the local config was unusable or the release differs from
 * the server's, it installs the latest release package first, then applies patches one at a time
 * until AppConfig.version equals the map's latest version. Each package is downloaded with resume
 * and an MD5 check, LZMA-decoded to a zip, and split into assets, native libs and a rebuilt
 * base_apk archive, with progress shown through Dialog.
 */
package com.galrovio.m68;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

// 版本更新器
public class Bootstrap {
    /**
     * Static paths filled in by run; they stay null until run is called, and every step of the
     * runnable reads them through Bootstrap.
     */
    public static String baseApkPath;
    public static String downloadDirectory;
    public static String installApkPath;
    public static String libraryDirectory;
    public static String localDirectory;

    /**
     * Must be called before anything reads the static paths. The update itself runs on a new
     * thread, so this returns at once and completion is reported only through successCallback.
     */
    public static void run(Context context, SuccessCallback successCallback) {
        libraryDirectory = context.getFilesDir().getPath() + "/libs";
        localDirectory = context.getExternalFilesDir(null).getPath() + "/local";
        downloadDirectory = context.getExternalFilesDir(null).getPath() + "/download";
        baseApkPath = localDirectory + "/base_apk";
        installApkPath = context.getPackageCodePath();
        LogManager.init(context);

        // 放到子线程中运行
        new Thread(new BootstrapRunnable(context, successCallback)).start();
    }

    /**
     * Invoked on the update thread, not the UI thread, once the update work has ended.
     */
    public interface SuccessCallback {
        void onCompleted();
    }

    private static class BootstrapRunnable implements Runnable {
        private Context context;
        private SuccessCallback successCallback;
        /**
         * Set by initEnv; zero means nothing is left to fetch, which runImpl uses to pick its
         * closing message.
         */
        private long totalBytes2Download;
        /**
         * Null until downloadVersionMap runs; every later step dereferences it.
         */
        private VersionMap versionMap = null;

        // 每下载一个字节需要预留的磁盘空间倍数
        private final long DISK_SPACE_FACTOR = 5;

        public BootstrapRunnable(Context context, SuccessCallback successCallback) {
            this.context = context;
            this.successCallback = successCallback;
            this.totalBytes2Download = 0;
        }

        @Override
        public void run() {
            // Errors of any kind end in Misc.fatalError, using the code carried by
            // ExceptionHelper.Exception or UNKNOWN_UPDATE_ERROR for anything else.
            try {
                runImpl();
            } catch (ExceptionHelper.Exception e) {
                String errorInfo = ExceptionHelper.getExceptionInfo(e);
                Misc.fatalError(context, e.getErrorCode(), "更新失败, 请重新下载安装", errorInfo);
            } catch (Throwable e) {
                String errorInfo = ExceptionHelper.getExceptionInfo(e);
                Misc.fatalError(context, ErrorCode.UNKNOWN_UPDATE_ERROR, "更新失败, 请重新下载安装", errorInfo);
            }

            // Reached after the catch blocks as well, so the callback fires whenever
            // Misc.fatalError returns.
            if (successCallback != null) {
                successCallback.onCompleted();
            }
        }

        /**
         * initEnv must come first because it loads AppConfig and versionMap, which both install
         * steps read. The download directory is created up front so downloadPackage can write into
         * it, and deleted only after every package is applied, so an interrupted run leaves
         * partial files that the next run resumes.
         */
        private void runImpl() throws Exception, ExceptionHelper.Exception {
            Dialog.setProgress(0);
            Dialog.setText("初始化中...");
            FileHelper.checkAndCreateDirectory(Bootstrap.downloadDirectory, false);

            // 根据server以及apk版本, 算出patch列表
            boolean must_install_release = initEnv();

            LogManager.upload(context);

            // 安装release版本
            if (must_install_release) {
                installReleasePackage();
            }

            // 安装补丁
            updatePatchPackages();
            FileHelper.deleteDirectory(Bootstrap.downloadDirectory);

            // 更新完毕
            if (totalBytes2Download > 0) {
                Dialog.setText("完成更新");
            } else {
                Dialog.setText("已经是最新版本");
                // The 1500 ms pause keeps the up-to-date message readable before the callback
                // moves on.
                Misc.sleep(1500);
            }

            Dialog.setProgress(1);
        }

        /**
         * Returns true when the release package must be installed: either the local app.json was
         * missing or broken, so AppConfig came from the APK copy, or the local release version
         * differs from the map's latestReleaseVersion.
         */
        private boolean initEnv() throws IOException, JSONException, ExceptionHelper.Exception {
            boolean configFileNotValid = loadApplicationConfig();
            downloadServerConfig();
            downloadVersionMap();

            totalBytes2Download = calculateTotalBytes2Download(configFileNotValid);
            if (totalBytes2Download > 0) {
                // On mobile data the user is told an update is needed before anything is
                // downloaded.
                if (!Device.isWifiConnected(context)) {
                    Misc.messageInfo(context, "当前版本需要更新, 确认在非wifi环境下更新?");
                }

                // 判断磁盘空间是否足够
                if (Device.getExternalDiskFreeSpace() <= totalBytes2Download * DISK_SPACE_FACTOR) {
                    // Example: with 40 MB still to fetch, more than 200 MB must be free on
                    // external storage; exactly 200 MB also fails because the test is
                    // less-or-equal.
                    Misc.fatalError(context, ErrorCode.DISK_SPACE_NOT_ENOUGH, "磁盘空间不足", "Not enough disk space");
                }
            }

            if (configFileNotValid) {
                return true;
            }

            return !AppConfig.releaseVersion.equals(versionMap.latestReleaseVersion);
        }

        // 安装release版本
        private void installReleasePackage() throws Exception, ExceptionHelper.Exception {
            // base_apk is deleted first so unzip builds a fresh archive from the release package
            // alone, with no entries merged from an older one.
            FileHelper.checkAndCreateDirectory(Bootstrap.libraryDirectory, true);
            FileHelper.checkAndCreateDirectory(Bootstrap.localDirectory, true);
            FileHelper.deleteFile(Bootstrap.baseApkPath);
            // "latest_release_version" is used as a version key in the map, the same key
            // calculateTotalBytes2Download starts from.
            unzip(downloadPackage("latest_release_version"));
            // Reloaded so AppConfig.version reflects the release just installed, which is where
            // updatePatchPackages starts.
            loadApplicationConfig();
        }

        // 安装补丁包
        private void updatePatchPackages() throws Exception, ExceptionHelper.Exception {
            // Each pass fetches the package keyed by the current version and reloads app.json from
            // it; the loop depends on each package's app.json carrying the next version in the
            // chain.
            while (!AppConfig.version.equals(versionMap.latestVersion)) {
                unzip(downloadPackage(AppConfig.version));
                loadApplicationConfig();
            }
        }

        private void uncompress(String srcPath, String desPath) throws Exception, ExceptionHelper.Exception {
            // LZMA decoding fills progress 0 to 0.8; unzip uses 0.8 to 1.0 for copying entries.
            Lzma.decodeFile(srcPath, desPath,
                new Lzma.OnProgressDelegate() {
                    @Override
                    public void onProgress(float progress) {
                        Dialog.setProgress(Misc.lerp(0, 0.8f, progress));
                    }
                }
            );
        }

        /**
         * Takes a downloaded package path, decodes it to a zip, then writes assets, libs and the
         * remaining entries to their places, merging with the previous base_apk.
         */
        private void unzip(String srcPackage) throws Exception, ExceptionHelper.Exception {
            Dialog.setText(String.format("正在解压%s", FileHelper.getFileName(srcPackage)));
            Dialog.setProgress(0);

            // The decoded zip sits beside the package in the download directory and goes away when
            // runImpl deletes that directory.
            String zipFilePath = srcPackage + ".zip";
            uncompress(srcPackage, zipFilePath);

            // Both base_apk and app.json are written to .temp paths and copied over the real ones
            // only after every entry is done, so a failure part-way leaves the existing files in
            // place.
            String destBaseApkPath = Bootstrap.baseApkPath + ".temp";
            String destAppConfigFilePath = Bootstrap.localDirectory + "/assets/app.json";
            String destTempAppConfigFilePath = destAppConfigFilePath + ".temp";

            ZipFile zipFile = null;
            ZipFile localZipFile = null;
            FileOutputStream baseApkOutputStream = null;
            ZipOutputStream zipOutputStream = null;
            try {
                zipFile = new ZipFile(zipFilePath);
                baseApkOutputStream = new FileOutputStream(destBaseApkPath);
                zipOutputStream = new ZipOutputStream(baseApkOutputStream);

                if (FileHelper.isFileExist(Bootstrap.baseApkPath)) {
                    localZipFile = new ZipFile(Bootstrap.baseApkPath);
                }

                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
                // counter is bumped before the directory and duplicate checks, so totalCount
                // counts every entry of both archives. Example: 30 new and 70 old entries give
                // 100; after the 15th new entry progress is lerp(0.8, 1.0, 0.15) = 0.83.
                int zipCount = zipFile.size(), localZipCount = (localZipFile != null ? localZipFile.size() : 0);
                int counter = 0, totalCount = zipCount + localZipCount;
                while (zipEntries.hasMoreElements()) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    ++counter;
                    if (zipEntry.isDirectory()) {
                        continue;
                    }
                    InputStream zipEntryInputStream = zipFile.getInputStream(zipEntry);
                    // The package's app.json is held back in a temp file so the new version number
                    // appears only after all other files are written.
                    if (zipEntry.getName().equals("assets/assets/app.json")) {
                        ZipHelper.copyFile(zipEntryInputStream, destTempAppConfigFilePath, zipEntry.getSize());
                    } else if (zipEntry.getName().startsWith("assets/assets")) {
                        // Other files under assets/assets go beneath localDirectory and lib
                        // entries beneath libraryDirectory; resolveInside rejects any name that
                        // would land outside those folders.
                        ZipHelper.copyFile(zipEntryInputStream, resolveInside(Bootstrap.localDirectory, FileHelper.getRelativePath(zipEntry.getName(), "assets")), zipEntry.getSize());
                    } else if (zipEntry.getName().startsWith("lib")) {
                        ZipHelper.copyFile(zipEntryInputStream, resolveInside(Bootstrap.libraryDirectory, FileHelper.getRelativePath(zipEntry.getName(), "lib")), zipEntry.getSize());
                    } else {
                        // Everything that is neither an asset nor a lib goes into the new base_apk
                        // archive.
                        zipOutputStream.putNextEntry(new ZipEntry(zipEntry.getName()));
                        ZipHelper.copyFile(zipEntryInputStream, zipOutputStream, zipEntry.getSize());
                    }

                    Dialog.setProgress(Misc.lerp(0.8f, 1.0f, (float)counter / totalCount));
                }

                // Entries from the old base_apk are carried over unless the new package has one
                // with the same name, so package files replace old ones while untouched files
                // survive.
                if (localZipFile != null) {
                    Enumeration<? extends ZipEntry> localZipEntries = localZipFile.entries();
                    while (localZipEntries.hasMoreElements()) {
                        ZipEntry localZipEntry = localZipEntries.nextElement();
                        ++counter;
                        if (localZipEntry.isDirectory()) {
                            continue;
                        }
                        if (zipFile.getEntry(localZipEntry.getName()) != null) {
                            continue;
                        }

                        InputStream localZipEntryInputStream = localZipFile.getInputStream(localZipEntry);
                        zipOutputStream.putNextEntry(new ZipEntry(localZipEntry.getName()));
                        ZipHelper.copyFile(localZipEntryInputStream, zipOutputStream, localZipEntry.getSize());

                        Dialog.setProgress(Misc.lerp(0.8f, 1.0f, (float)counter / totalCount));
                    }
                }
            } finally {
                if (localZipFile != null) {
                    localZipFile.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
                // Closing zipOutputStream writes the zip's central directory and also closes
                // baseApkOutputStream beneath it.
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (baseApkOutputStream != null) {
                    baseApkOutputStream.close();
                }
            }

            // Copy then delete rather than rename, replacing base_apk only now that the temp
            // archive is complete.
            FileHelper.copyFile(destBaseApkPath, Bootstrap.baseApkPath);
            FileHelper.deleteFile(destBaseApkPath);

            FileHelper.copyFile(destTempAppConfigFilePath, destAppConfigFilePath);
            FileHelper.deleteFile(destTempAppConfigFilePath);
            Dialog.setProgress(1);
        }

        /**
         * Canonicalises both paths and requires the target to lie strictly beneath the base, so
         * "../x", or a path resolving to the base itself, throws IOException. The returned string
         * is the plain joined path, not the canonical one.
         */
        private static String resolveInside(String baseDirectory, String relativePath) throws IOException {
            File base = new File(baseDirectory).getCanonicalFile();
            File target = new File(base, relativePath).getCanonicalFile();
            if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Invalid entry path: " + relativePath);
            }
            return baseDirectory + "/" + relativePath;
        }

        /**
         * Returns false when the local app.json loads, and true when AppConfig had to come from
         * the copy inside the installed APK, which tells initEnv the release must be reinstalled.
         * A broken local file is reported, then the fallback runs; if that also fails, fatalError
         * is called and true is still returned should it come back.
         */
        private boolean loadApplicationConfig() throws IOException {
            String configPath = Bootstrap.localDirectory + "/assets/app.json";
            if (FileHelper.isFileExist(configPath)) {
                try {
                    AppConfig.load(JsonHelper.readJson(configPath));
                    return false;
                } catch (Throwable e) {
                    String errorInfo = ExceptionHelper.getExceptionInfo(e);
                    Misc.messageInfo(context, ErrorCode.APP_CONFIG_FILE_NOT_VALID, "本地版本文件破损, 自动重新安装", errorInfo);
                }
            }

            ZipFile zipFile = null;
            InputStream inputStream = null;
            try {
                zipFile = new ZipFile(Bootstrap.installApkPath);
                // A missing entry gives null and the next calls throw, which lands in the catch
                // below.
                ZipEntry zipEntry = zipFile.getEntry("assets/app.json");
                inputStream = zipFile.getInputStream(zipEntry);
                String content = ZipHelper.readText(inputStream, zipEntry.getSize());
                AppConfig.load(new JSONObject(content));
            } catch (Throwable e) {
                String errorInfo = ExceptionHelper.getExceptionInfo(e);
                Misc.fatalError(context, ErrorCode.APP_CONFIG_FILE_NOT_VALID, "更新失败, 请重新安装", errorInfo);
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            }
            return true;
        }

        /**
         * Reads AppConfig.serverConfigUrl, so AppConfig must already be loaded; the whole response
         * is held in memory before being turned into JSON.
         */
        private void downloadServerConfig() throws ExceptionHelper.Exception, IOException, JSONException {
            ByteArrayOutputStream serverConfigOutputStream = new ByteArrayOutputStream();
            downloadHttpFile(AppConfig.serverConfigUrl, serverConfigOutputStream, 0);
            JSONObject serverJSONObject = JsonHelper.restoreFrom(serverConfigOutputStream.toString("UTF-8"));
            ServerConfig.load(serverJSONObject);
            serverConfigOutputStream.close();
        }

        /**
         * Builds its URL from ServerConfig.resServerUrl, so downloadServerConfig must have run
         * first.
         */
        private void downloadVersionMap() throws ExceptionHelper.Exception, IOException, JSONException {
            ByteArrayOutputStream mapConfigOutputStream = new ByteArrayOutputStream();
            downloadHttpFile(ServerConfig.resServerUrl + "/version_map.json", mapConfigOutputStream, 0);
            JSONObject mapJSONObject = JsonHelper.restoreFrom(mapConfigOutputStream.toString("UTF-8"));
            versionMap = new VersionMap(mapJSONObject);
            mapConfigOutputStream.close();
        }

        /**
         * Polls the request every 10 ms, mirroring its progress and byte counts into Dialog;
         * offset asks the request to continue from that byte. A failed request is rethrown as an
         * ExceptionHelper exception with the request's own code.
         */
        private void downloadHttpFile(String resUrl, OutputStream outputStream, long offset) throws ExceptionHelper.Exception {
            WebRequest.HttpRequest request = (WebRequest.HttpRequest)WebRequest.httpGet(resUrl, outputStream, offset);
            while (!request.isDone()) {
                Dialog.setProgress(request.progress());
                Dialog.setText(getDownloadTextTitle(request.getWww(), request.getTotalBytes2Read(), request.getContentLength()));
                Misc.sleep(10);
            }

            if (request.hasError()) {
                ExceptionHelper.raiseException(request.getErrorCode(), request.getErrorInfo());
            }

            Dialog.setProgress(1);
            Dialog.setText(getDownloadTextTitle(request.getWww(), request.getTotalBytes2Read(), request.getContentLength()));
        }

        /**
         * Package info holds the file name at 0, MD5 at 2 and size at 3. A file already on disk
         * supplies the resume offset; if its length equals the expected size the download is
         * skipped. The MD5 is always checked, and on mismatch the file is deleted so the next run
         * starts over.
         */
        private String downloadPackage(String version) throws ExceptionHelper.Exception, Exception {
            Object[] args = versionMap.getPackageInfos(version);
            String fileName = (String)args[0];
            String packageMd5 = (String)args[2];
            long packageSize = (long)args[3];
            String resUrl = ServerConfig.resServerUrl + "/" + fileName;
            String downloadPath = resolveInside(Bootstrap.downloadDirectory, fileName);

            long offset = 0;
            FileOutputStream downloadFileOutputStream = null;
            try {
                File downloadFile = new File(downloadPath);
                if (downloadFile.exists()) {
                    offset = downloadFile.length();
                }

                // 文件没有下载完成
                if (offset != packageSize) {
                    // Append mode so resumed bytes follow the part already on disk.
                    downloadFileOutputStream = new FileOutputStream(downloadPath, true);
                    downloadHttpFile(resUrl, downloadFileOutputStream, offset);
                }
            } finally {
                if (downloadFileOutputStream != null) {
                    downloadFileOutputStream.close();
                }
            }

            // MD5校验
            String downloadMd5 = FileHelper.md5(downloadPath);
            if (!downloadMd5.equals(packageMd5)) {
                FileHelper.deleteFile(downloadPath);

                String errorInfo = "Download package failed.";
                errorInfo += " downloadPath=" + downloadPath;
                errorInfo += ", md5=" + downloadMd5;
                errorInfo += ", packageMd5=" + packageMd5;

                Misc.fatalError(context, ErrorCode.PACKAGE_MD5_VERIFY_FAILED, "更新失败, 重新安装", errorInfo);
            }
            return downloadPath;
        }

        /**
         * Walks the chain from the start version to latestVersion, following index 1 of each
         * package info as the next version, and sums what is still missing. Example: packages of
         * 10 MB and 5 MB with 4 MB of the first already on disk give 11 MB.
         */
        private long calculateTotalBytes2Download(boolean configFileNotValid) throws JSONException {
            long totalBytes2Download = 0;

            String targetVersion = "latest_release_version";
            // The chain starts at the release key when the release differs or the config was
            // invalid, matching what runImpl will install.
            if (AppConfig.releaseVersion.equals(versionMap.latestReleaseVersion) && !configFileNotValid) {
                targetVersion = AppConfig.version;
            }
            while (!targetVersion.equals(versionMap.latestVersion)) {
                Object[] packageInfo = versionMap.getPackageInfos(targetVersion);
                String fileName = (String)packageInfo[0];
                String nextTargetVersion = (String)packageInfo[1];
                long packageSize = (long)packageInfo[3];
                String downloadPath = Bootstrap.downloadDirectory + "/" + fileName;

                File downloadFile = new File(downloadPath);
                long downloadFileSize = downloadFile.exists() ? downloadFile.length() : 0;
                totalBytes2Download += (packageSize - downloadFileSize);

                targetVersion = nextTargetVersion;
            }
            return totalBytes2Download;
        }

        /**
         * Picks the unit from the total: 1 MiB and up in M, 1 KiB and up in K, otherwise bytes.
         * Example: 1572864 of 3145728 bytes shows 1.50M/3.00M.
         */
        private String getDownloadTextTitle(String resUrl, long totalBytes2Read, long contentLength) {
            String title = String.format("正在下载%s", FileHelper.getFileName(resUrl));
            if (contentLength >= 1024 * 1024) {
                return String.format("%s: %.2fM/%.2fM", title, (float)totalBytes2Read / (1024 * 1024), (float)contentLength / (1024 * 1024));
            } else if (contentLength < 1024 * 1024 && contentLength >= 1024) {
                return String.format("%s: %.2fK/%.2fK", title, (float)totalBytes2Read / 1024, (float)contentLength / 1024);
            } else {
                return String.format("%s: %.2fB/%.2fB", title, (float)totalBytes2Read, (float)contentLength);
            }
        }
    }
}
