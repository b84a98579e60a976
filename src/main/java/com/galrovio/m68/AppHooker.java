/*
 * Boots the game. It puts an extracted native library directory for the device's CPU architecture
 * at the front of the app class loader's native search path, using reflection. The code chosen
 * depends on the API level. It then loads the hookapp library and passes four paths to its native
 * Run. Any failure goes to Misc.fatalError with an error code. release calls the native Release
 * and so needs the library to have been loaded by run.
 */
package com.galrovio.m68;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppHooker {
    public static void run(Context context) {
        try {
            runImpl(context);
        } catch (ExceptionHelper.Exception e) {
            // ExceptionHelper.Exception carries its own error code, and every other Throwable is
            // reported as UNKNOWN_BOOTSTRAP_ERROR with its details.
            Misc.fatalError(context, e.getErrorCode(), "启动游戏失败", e.getMessage());
        }  catch (Throwable e) {
            Misc.fatalError(context, ErrorCode.UNKNOWN_BOOTSTRAP_ERROR, "启动游戏失败", ExceptionHelper.getExceptionInfo(e));
        }
    }

    public static void release(Context context) {
        Release();
    }

    /**
     * Both natives bind only after System.loadLibrary("hookapp") has succeeded.
     */
    public static native void Release();
    public static native void Run(String injectApkPath, String nativeLibDir, String appArchiveFile, String nativeLibArchiveDir);

    private static void runImpl(Context context) throws ExceptionHelper.Exception, InvocationTargetException, IllegalAccessException {
        String injectApkPath = Bootstrap.installApkPath;
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        String appArchiveFile = Bootstrap.baseApkPath;
        // The archive directory is Bootstrap.libraryDirectory plus "/" plus the CPU architecture
        // string.
        String nativeLibArchiveDir = Bootstrap.libraryDirectory + "/" + Device.getCpuArch();

        // This must come before loadLibrary so the class loader's library lookup searches the
        // archive directory ahead of the installed nativeLibraryDir.
        addLibraryPath(context, nativeLibArchiveDir);
        System.loadLibrary("hookapp");
        Run(injectApkPath, nativeLibDir, appArchiveFile, nativeLibArchiveDir);
    }

    private static void addLibraryPath(Context context, String newLibraryPath) throws ExceptionHelper.Exception, InvocationTargetException, IllegalAccessException {
        // && binds tighter than ||, so a preview build of API 25 or any API above 25 takes the 25
        // path. API 23 to 25 releases take the 23 path, 14 to 22 take the 14 path, and anything
        // lower raises UNSUPPORT_SDK_VERSION.
        if (Device.getAndroidApiLevel() == Build.VERSION_CODES.N_MR1 && Device.getPreviewApiLevel() != 0 || Device.getAndroidApiLevel() > Build.VERSION_CODES.N_MR1) {
            addLibraryPath25(context, newLibraryPath);
        } else if (Device.getAndroidApiLevel() >= Build.VERSION_CODES.M) {
            addLibraryPath23(context, newLibraryPath);
        } else if (Device.getAndroidApiLevel() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addLibraryPath14(context, newLibraryPath);
        } else {
            ExceptionHelper.raiseException(ErrorCode.UNSUPPORT_SDK_VERSION, "Android sdk version not support. sdk version=" + Device.getAndroidApiLevel());
        }
    }

    private static void addLibraryPath14(Context context, String newLibraryPath) throws ExceptionHelper.Exception, InvocationTargetException, IllegalAccessException {
        ClassLoader classLoader = context.getClassLoader();
        // pathList is the class loader's internal path list object, and its fields are read by
        // name through ReflectHelper.
        Object pathList = ReflectHelper.findField(classLoader, "pathList").get(classLoader);
        Field nativeLibraryDirectories = ReflectHelper.findField(pathList, "nativeLibraryDirectories");
        File[] libDirs = (File[])nativeLibraryDirectories.get(pathList);

        File newLibDirFile = new File(newLibraryPath);
        // The new directory goes first and equal existing entries are dropped. For example, [A, B]
        // becomes [N, A, B], and [A, N] becomes [N, A].
        List<File> newLibraryDirs = new ArrayList<>(libDirs.length + 1);
        newLibraryDirs.add(0, newLibDirFile);
        for (int i = 0; i < libDirs.length; i++) {
            File originalLibDir = libDirs[i];
            if (!originalLibDir.equals(newLibDirFile)) {
                newLibraryDirs.add(originalLibDir);
            }
        }

        // The array field is swapped for a fresh array; at this API level the lookup reads this
        // array directly.
        nativeLibraryDirectories.set(pathList, newLibraryDirs.toArray(new File[0]));
    }

    private static void addLibraryPath23(Context context, String newLibraryPath) throws ExceptionHelper.Exception, InvocationTargetException, IllegalAccessException {
        ClassLoader classLoader = context.getClassLoader();
        Object pathList = ReflectHelper.findField(classLoader, "pathList").get(classLoader);
        Field nativeLibraryDirectories = ReflectHelper.findField(pathList, "nativeLibraryDirectories");
        // Here the directories are a List, and lookups use nativeLibraryPathElements, so editing
        // the list alone is not enough and the elements are rebuilt below.
        List<File> libDirs = (List<File>)nativeLibraryDirectories.get(pathList);
        if (libDirs == null) {
            libDirs = new ArrayList<>(2);
        }

        File newLibDirFile = new File(newLibraryPath);
        // remove if exist object
        for (Iterator<File> iterator = libDirs.iterator(); iterator.hasNext(); ) {
            File file = iterator.next();
            if (file.equals(newLibDirFile)) {
                iterator.remove();
                break;
            }
        }

        libDirs.add(0, newLibDirFile);

        Field systemNativeLibraryDirectories = ReflectHelper.findField(pathList, "systemNativeLibraryDirectories");
        List<File> systemLibDirs = (List<File>)systemNativeLibraryDirectories.get(pathList);
        if (systemLibDirs == null) {
            systemLibDirs = new ArrayList<>(2);
        }
        // The rebuilt search order is app directories, with the new one first, followed by system
        // directories.
        List<File> allLibDirs = new ArrayList<>(libDirs.size() + systemLibDirs.size() + 1);
        allLibDirs.addAll(libDirs);
        allLibDirs.addAll(systemLibDirs);

        Method makePathElements = ReflectHelper.findMethod(pathList, "makePathElements", List.class, File.class, List.class);
        // This three-argument form takes a null optimized directory and a list that collects
        // suppressed IOExceptions, which is then discarded.
        Object[] newNativeLibraryPathElements = (Object[])makePathElements.invoke(pathList, allLibDirs, null, new ArrayList<IOException>());

        Field nativeLibraryPathElements = ReflectHelper.findField(pathList, "nativeLibraryPathElements");
        nativeLibraryPathElements.set(pathList, newNativeLibraryPathElements);
    }

    private static void addLibraryPath25(Context context, String newLibraryPath) throws ExceptionHelper.Exception, InvocationTargetException, IllegalAccessException {
        ClassLoader classLoader = context.getClassLoader();
        Object pathList = ReflectHelper.findField(classLoader, "pathList").get(classLoader);
        Field nativeLibraryDirectories = ReflectHelper.findField(pathList, "nativeLibraryDirectories");
        List<File> libDirs = (List<File>)nativeLibraryDirectories.get(pathList);
        if (libDirs == null) {
            libDirs = new ArrayList<>(2);
        }

        File newLibDirFile = new File(newLibraryPath);
        // remove if exist object
        for (Iterator<File> iterator = libDirs.iterator(); iterator.hasNext(); ) {
            File file = iterator.next();
            if (file.equals(newLibDirFile)) {
                iterator.remove();
                break;
            }
        }

        libDirs.add(0, newLibDirFile);

        Field systemNativeLibraryDirectories = ReflectHelper.findField(pathList, "systemNativeLibraryDirectories");
        List<File> systemLibDirs = (List<File>)systemNativeLibraryDirectories.get(pathList);
        if (systemLibDirs == null) {
            systemLibDirs = new ArrayList<>(2);
        }
        List<File> allLibDirs = new ArrayList<>(libDirs.size() + systemLibDirs.size() + 1);
        allLibDirs.addAll(libDirs);
        allLibDirs.addAll(systemLibDirs);

        // The same rebuild as the 23 path, but through the one-argument makePathElements form.
        Method makePathElements = ReflectHelper.findMethod(pathList, "makePathElements", List.class);
        Object[] newNativeLibraryPathElements = (Object[])makePathElements.invoke(pathList, allLibDirs);

        Field nativeLibraryPathElements = ReflectHelper.findField(pathList, "nativeLibraryPathElements");
        nativeLibraryPathElements.set(pathList, newNativeLibraryPathElements);
    }
}
