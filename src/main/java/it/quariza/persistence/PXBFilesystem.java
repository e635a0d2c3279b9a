/*
 * Works out where the app keeps magazine files on external storage. It uses a visible data folder
 * named after the package, with an Archive subfolder and one subfolder per issue ID, plus a hidden
 * older folder named after the app that can be moved there by renaming. The path getters go
 * through createAndGetDataFolderPath, so asking for a path also creates the data folder and a
 * .nomedia file inside it. A magazine counts as present when its issue folder contains a file
 * whose name ends in .pxb, and the first such file listed is the one returned. Bundled magazines
 * are listed from the Archive folder of the app's assets.
 */
package it.quariza.persistence;

import android.content.Context;
import android.content.res.AssetManager;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gives access to the application's files in the file system.
 *
 */
public class PXBFilesystem {
    /**
     * Shared instance; only the first caller's context is kept, as its application context.
     */
    private static PXBFilesystem instance;
    private Context mContext;

    private PXBFilesystem(Context ctx) {
        this.mContext=ctx.getApplicationContext();
    }

    public static PXBFilesystem getInstance(Context ctx) {
        if(instance == null) {
            instance = new PXBFilesystem(ctx);
        }
        return instance;
    }

    private String getExternalPath() {
        return Utils.IO.getExternalStoragePath();
    }

    private String getAppname(){
        return mContext.getResources().getString(R.string.app_name);
    }

    private String getAppPackage(){
        return mContext.getPackageName();
    }

    private String getHiddenExternalFolderPath() {
        // Gives "<external path>/.<app name>", a dot-prefixed folder, next to the visible
        // "<external path>/<package name>".
        return getExternalPath() + "/." + getAppname();
    }

    private String getVisibleExternalFolderPath(){
        return getExternalPath() + "/" + getAppPackage();
    }

    public boolean applicationNeedMigrationFromExternalFolderNotVisibleToExternalFolderVisible(){
        String hiddenFolderPath = getHiddenExternalFolderPath();

        File f = new File(hiddenFolderPath);

        return f.exists() && f.isDirectory();
    }

    public void migrateFromExternalFolderNotVisibleToExternalFolderVisible() {
        // Runs only while the hidden folder exists as a directory.
        if (applicationNeedMigrationFromExternalFolderNotVisibleToExternalFolderVisible()){
            File hiddenDirectory = new File(getHiddenExternalFolderPath());
            File visibleDirectory = new File(getVisibleExternalFolderPath());

            if (visibleDirectory.exists()){
                // File.delete removes a directory only when it is empty. If renameTo then returns
                // false, the hidden folder stays in place and the migration check keeps reporting
                // true.
                visibleDirectory.delete();
            }
            hiddenDirectory.renameTo(visibleDirectory);
        }
    }

    /**
     * Make sure that this folder exist and is created and return the path as a String.
     *
     * @return the path to the data folder. Does not end with a slash. Never null.
     */
    public String createAndGetDataFolderPath(){

        String folder = getVisibleExternalFolderPath();

        File f = new File(folder);

        if (!f.exists()) {
            f.mkdirs();
        }

        // A .nomedia file tells Android's media scanner not to index this folder's contents.
        File g = new File(f + "/.nomedia");

        if (!g.exists()) {
            try {
                // A failure to create the marker is ignored; the folder path is still returned.
                g.createNewFile();
            } catch (IOException e) { }
        }

        return getVisibleExternalFolderPath();
    }

    public void clearAllPXBFilesystem() {

        // Makes sure the data folder is there
        String path = createAndGetDataFolderPath();

        Utils.IO.cleanDataFolder(path, "SKU_PREVIEW");

        // Calls this to make sure AGAIN that we have not accidentally
        // deleted the data folder
        createAndGetDataFolderPath();
    }

    public String getArchiveFolderPath() {
        String path = createAndGetDataFolderPath();
        // Only the data folder is created; the Archive subfolder itself is not.
        path += "/Archive";
        return path;
    }

    public String getMagazineFolderPath(Magazine mag) {
        if (mag == null)
            return null;

        return getMagazineFolderPathForIssueID(mag.getIssueID());
    }

    public String getMagazineFolderPathForIssueID(String issueID) {
        if (issueID == null)
            return null;

        String path = createAndGetDataFolderPath();
        // The issue folder is not created here; callers get a path that may not exist yet.
        path += ("/" + issueID);

        return path;
    }

    private File firstPXB(Magazine mag) {
        if (mag == null)
            return null;

        return firstPXB(mag.getIssueID());
    }

    private File firstPXB(String issueID) {
        File result = null;

        if (issueID != null) {

            String path = getMagazineFolderPathForIssueID(issueID);

            File f = new File(path);

            if (f.exists() && f.isDirectory()) {
                // The filter matches names ending in ".pxb", case-sensitively.
                File[] files = f.listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(File file, String s) {
                                if (s.endsWith(".pxb"))
                                    return true;
                                return false;
                            }
                        });

                if (files.length > 0) {

                    // listFiles gives no fixed order, so if a folder holds several .pxb files,
                    // which one is returned is not determined.
                    result = files[0];

                }
            }
        }

        return result;
    }

    public boolean isMagazineWithCodeOnFS(String code){
        return firstPXB(code)!=null;
    }

    public boolean isMagazineOnFS(Magazine mag){
        return firstPXB(mag)!=null;
    }

    public String getPXBPath(Magazine mag) {
        File f = getPXBFile(mag);
        return f!=null ? f.getAbsolutePath() : null;
    }

    public File getPXBFile(Magazine mag) {
        return firstPXB(mag);
    }

    public int numberOfBundledMagazinesInAssets(){
        return fileNamesForBundledMagazinesInAssets().size();
    }

    public List<String> fileNamesForBundledMagazinesInAssets(){
        AssetManager assets = mContext.getAssets();
        try {
            String[] files = assets.list("Archive");
            List<String> l = new ArrayList<String>();
            for(String s : files){
                // Each name is prefixed with "Archive/" so it can be opened from the asset root.
                l.add("Archive/"+s);
            }
            return l;
        } catch (IOException e) {
            //lets return an empty list and report that something bad happened
            DLog.e("tag", e.getMessage());
            // On failure the list is empty, so numberOfBundledMagazinesInAssets reports 0.
            return new ArrayList<String>();
        }
    }

}
