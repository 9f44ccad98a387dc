package com.welvelor.client.boot.tools;

import java.io.File;
import java.io.FileFilter;
import java.util.stream.Stream;

/**
 * Repository handling tools
 *
 */
public class RepositoryManager {
    /**
     * Deletes all subdirectories of the repository except the one named "repository"
     */
    public static void clean(File repository) {
        // listFiles returns null when the repository is missing or not a readable directory, so
        // nothing is deleted then.
        File[] pluginFiles = repository.listFiles(directoryFilter);
        if (pluginFiles != null) {
            Stream.of(pluginFiles)
                    .filter(File::isDirectory)
                    .forEach(RepositoryManager::deleteDirectory);
        }
    }

    /**
     * Deletes all subdirectories of the repository
     */
    public static void cleanAll(File repository) {
        File[] pluginFiles = repository.listFiles(allDirectories);
        if (pluginFiles != null) {
            Stream.of(pluginFiles)
                    .filter(File::isDirectory)
                    .forEach(RepositoryManager::deleteDirectory);
        }
    }

    /**
     * Recursively deletes directories
     */
    protected static boolean deleteDirectory(File dir) {
        // list() is null for anything that is not a readable directory; that case counts as
        // success.
        if (dir != null && dir.list() != null) {
            for (String element : dir.list()) {
                // Stops at the first child that fails, leaving later entries and this directory in
                // place.
                if (!deleteDirectory(new File(dir, element))) {
                    return false;
                }
            }
            // Removed last, since delete only succeeds once its entries are gone.
            return dir.delete();
        } else {
            return true;
        }
    }

    /**
     * Accepts all directories except the one named "repository"
     */
    protected static FileFilter directoryFilter = (File file) -> {
        // Accept all directories, leave the "repository" directory
        return file.isDirectory() && !file.getName().equals("repository");
    };


    /**
     * returns only directories
     */
    protected static FileFilter allDirectories = (File file) -> file.isDirectory();
}
