/*
 * Static helpers for creating parent folders, deleting files and creating empty files; each
 * reports failure through a result value or, in deleteFileOrThrow, an IOException.
 */
package com.jalvibex.library.util;

import com.jalvibex.library.serverapi.data.event.Scope;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils
{
    public enum CreateFolderResult
    {
        Success,
        FileExists,
        CouldNotCreate
    }

    private static final String sLogTag = FileUtils.class.getSimpleName();

    /**
     * A file without a parent path gives null, which new File rejects with a NullPointerException.
     */
    public static CreateFolderResult createFoldersForFile(File file, boolean canOverwrite)
    {
        return createFolders(file.getParent(), canOverwrite);
    }

    /**
     * Success when the path is already a directory. Otherwise a non-directory at that path blocks
     * creation with FileExists, unless canOverwrite lets it be deleted first.
     */
    public static CreateFolderResult createFolders(String path, boolean canOverwrite)
    {
        CreateFolderResult result;

        File file = new File(path);

        if (file.exists() && file.isDirectory())
        {
            result = CreateFolderResult.Success;
        }
        else
        {
            if (canOverwrite && file.exists())
            {
                file.delete();
            }

            if (file.exists())
            {
                result = CreateFolderResult.FileExists;
            }
            else
            {
                file.mkdirs();
                // Success is judged by existence after mkdirs, since its return value is ignored.
                result = file.exists() ? CreateFolderResult.Success : CreateFolderResult.CouldNotCreate;
            }
        }

        return result;
    }

    public static boolean deleteFile(String filePath)
    {
        return deleteFile(new File(filePath));
    }

    /**
     * True whenever the file is absent afterwards, including when it never existed.
     */
    public static boolean deleteFile(File file)
    {
        boolean result = true;

        if(file.exists())
        {
            file.delete();
            if (file.exists())
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Makes sure the parent folder exists, replacing a plain file in its place, before deleting;
     * either failure throws IOException.
     */
    public static void deleteFileOrThrow(String filePath) throws IOException
    {
        CreateFolderResult createFoldersResult = createFoldersForFile(new File(filePath), true);
        if (createFoldersResult != CreateFolderResult.Success)
        {
            throw new IOException("Couldn't create folder for file [" + filePath + "]");
        }

        if (!deleteFile(filePath))
        {
            throw new IOException("Couldn't delete file [" + filePath + "]");
        }
    }

    /**
     * Replaces any existing file with a new empty one. Returns false if the old file can't be
     * deleted, the folders can't be made, or creation throws.
     */
    public static boolean createNewFileSilently(File file, boolean createFolders) {
        boolean result = false;

        if (!file.exists() || deleteFile(file.getPath())) {
            try {
                if (createFolders
                        && createFoldersForFile(file, true) != FileUtils.CreateFolderResult.Success)
                {
                    return result;
                }

                file.createNewFile();
            } catch (IOException e) {
                LogWrapper.logException(sLogTag, "createNewFile failed for path [" + file.getPath() + "]", e, Scope.Generation);
                return result;
            }

            result = file.exists();
        }

        return result;
    }

    private FileUtils() { }

    /**
     * Null is a no-op, and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ioe)
            {
                // ignore
            }
        }
    }
}
