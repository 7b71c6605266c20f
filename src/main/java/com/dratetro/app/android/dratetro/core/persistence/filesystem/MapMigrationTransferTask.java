/*
 * Moves map files from the old "map" folder under the cache root into each map's MAPS cache
 * directory. Each file name is parsed into a map number and a tag, and CacheUtils supplies the
 * target directory and file name. The file is renamed there unless a copy with an equal or newer
 * timestamp already exists. The old folder is then deleted if possible, and onPostExecute shows a
 * toast when the result is true.
 */
package com.dratetro.app.android.dratetro.core.persistence.filesystem;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;

import java.io.File;

/**
 * Migrates Map file to cache location V2
 */
public class MapMigrationTransferTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;

    public MapMigrationTransferTask(Context context) {
        this.context= context;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        File deleteMapDirectory= new File(CacheUtils.getCacheRootDirectory(context), "map");
        // Starts false, so a missing or empty folder yields false and no toast.
        boolean ans= false;
        File[] mapfiles= deleteMapDirectory.listFiles();
        if (mapfiles != null &&  mapfiles.length > 0) {
            ans= true;
            for (File mapfile : mapfiles) {
                String filename= mapfile.getName();

                int index= filename.indexOf("_");
                int idx= filename.indexOf(".");

                // Names must look like "<mapname>_<maptag>.<ext>", e.g. "12_3.ext" gives mapname
                // 12 and maptag 3. Other names are skipped and left in the old folder.
                if (index < 0 || idx <= index) {
                    continue;
                }
                long mapname;
                int maptag;
                try {
                    // Parts that are not whole numbers, such as "a_3.ext", throw and the file is
                    // skipped without changing ans.
                    mapname= Long.parseLong(filename.substring(0, index));
                    maptag= Integer.parseInt(filename.substring(index + 1, idx));
                } catch (NumberFormatException e) {
                    continue;
                }

                File mapDirectory= CacheUtils.getCacheDirectories(mapname, context).get(DataHub.DirectoryName.MAPS);
                File newFile= new File(mapDirectory, CacheUtils.getMapFileName(mapname, maptag));

                // Move only if new or newer version
                if (!newFile.exists() || newFile.lastModified() < mapfile.lastModified()) {
                    // A single failed rename makes the result false for good; skipped files and
                    // files not moved leave it unchanged.
                    ans&= mapfile.renameTo(newFile);
                }
            }
        }

        // delete folder if migrated or outdated
        if (ans || deleteMapDirectory.listFiles() == null || deleteMapDirectory.listFiles().length == 0) {
            // File.delete removes only an empty directory, so any file left behind keeps the
            // folder in place.
            deleteMapDirectory.delete();
        }
        return ans;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            Toast.makeText(context, "Successfully migrated map files", Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(result);
    }
}
