/*
 * Keeps the process-wide set of owned issues: a cached list loaded from the database, the issue
 * folders under the data folder, and two notification channels. Extraction deletes the issue's
 * folders, recreates the folder and unzips a file path or stream into it. On completion the insert
 * variants write the issue to the database, reload the cache, notify update observers, call the
 * caller's delegate and finally tell add listeners. Removal deletes the database row first
 * (reloading and notifying), then the folders, then tells remove listeners.
 */
package it.quariza.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import it.quariza.entities.Magazine;
import it.quariza.persistence.DatabaseHelper;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.utils.MyUnZipper;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Library {

    private EventNotifier eventNotifier;
    private Context mContext;
    private DatabaseHelper mHelper;
    /**
     * Cache of the database query; null until first needed, reloaded after every insert, removal
     * or refresh, and handed as-is to update observers.
     */
    private List<Magazine> ownedMagazines;
    private UpdateObservable updateObservable;

    /**
     * Single instance for the process, created by the first getInstance call.
     */
    private static Library instance;

    // Callbacks
    public interface LibraryUpdatedCallback {
        public void libraryUpdated(Library _library, List<Magazine> newObj);
    }

    public class UpdateObservable {
        /**
         * Weak references let an observer be garbage-collected without removing itself; cleared
         * references are pruned on each add, remove and notify.
         */
        private List<WeakReference<LibraryUpdatedCallback>> mObservers;

        public UpdateObservable() {
            mObservers = new ArrayList<WeakReference<LibraryUpdatedCallback>>();
        }

        /**
         * Null observers are ignored; there is no duplicate check, so an observer added twice is
         * notified twice.
         */
        public Library addObserver(LibraryUpdatedCallback obs) {
            if (obs != null) {
                mObservers.add(new WeakReference<LibraryUpdatedCallback>(obs));
            }
            cleanUpUnreferenced();

            return Library.this;
        }

        public Library removeObserver(LibraryUpdatedCallback obs) {
            //controlla se e' gia' presente
            int found = -1;
            for (int i = 0; i < mObservers.size(); i++) {
                // Compares by identity and removes only the first match, so an observer added
                // twice needs two calls.
                if (mObservers.get(i).get() == obs) {
                    found = i;
                    break;
                }
            }

            if (found >= 0) {
                mObservers.remove(found);
            }

            cleanUpUnreferenced();

            return Library.this;
        }

        private void cleanUpUnreferenced() {
            // Dead references are collected first and removed afterwards, because removing inside
            // the for-each loop would throw ConcurrentModificationException.
            List<WeakReference<LibraryUpdatedCallback>> toDelete = new ArrayList<>();

            for (WeakReference<LibraryUpdatedCallback> wo : mObservers) {
                if (wo.get() == null) {
                    toDelete.add(wo);
                }
            }

            mObservers.removeAll(toDelete);
        }

        private void notifyObservers() {
            // Iterates a copy so an observer can add or remove observers from inside its callback.
            for (WeakReference<LibraryUpdatedCallback> obsReference : new ArrayList<>(mObservers)) {
                if (obsReference.get() != null) {
                    // Observers receive the freshly reloaded cached list itself, not a copy.
                    obsReference.get().libraryUpdated(Library.this, ownedMagazines);
                }
            }
            cleanUpUnreferenced();
        }
    }

    public interface LibraryExtractionDelegate {
        public void operationFinished(String folder_path, String zip_path, String issueID);
    }

    public interface LibraryEventListener {
        public void onMagazineDidAdd(Magazine mag);
        public void onMagazineDidRemove(Magazine mag);
    }

    public class EventNotifier {
        /**
         * Listeners are held strongly and stay registered until removeNotifier is called; the same
         * listener can be added more than once.
         */
        private List<LibraryEventListener> mListeners;

        public EventNotifier() {
            mListeners = new ArrayList<>();
        }

        public Library addListener(LibraryEventListener listener) {
            if (listener != null) {
                mListeners.add(listener);
            }

            return Library.this;
        }

        public Library removeNotifier(LibraryEventListener listener) {
            //controlla se e' gia' presente
            int found = mListeners.indexOf(listener);

            if (found >= 0) {
                mListeners.remove(found);
            }

            return Library.this;
        }

        private void notifyDidAdd(Magazine mag) {
            for (LibraryEventListener listener : mListeners) {
                listener.onMagazineDidAdd(mag);
            }
        }

        private void notifyDidRemove(Magazine mag) {
            for (LibraryEventListener listener : mListeners) {
                listener.onMagazineDidRemove(mag);
            }
        }
    }

    /**
     * Keeps only the application context, so the singleton does not hold on to an Activity.
     */
    private Library(Context ctx) {
        updateObservable = new UpdateObservable();
        eventNotifier = new EventNotifier();
        mContext = ctx.getApplicationContext();
        mHelper = DatabaseHelper.getInstance(mContext);
    }

    public static Library getInstance(Context ctx) {
        if (ctx instanceof Activity)
            ctx = ctx.getApplicationContext();
        // Contexts passed after the first call are ignored, since the existing instance is
        // returned.
        if (instance == null)
            instance = new Library(ctx);
        return instance;
    }

    public List<Magazine> getOwnedMagazines() {
        List<Magazine> mag_arr;

        // Loads lazily. On IOException an empty list is returned but not cached, so the next call
        // tries the database again.
        if (ownedMagazines == null) {
            try {
                ownedMagazines = arrayOfMagazinesInDb();
                mag_arr = ownedMagazines;
            }
            catch (IOException e){
                DLog.e(Library.class.getSimpleName(), "IOException!!!");
                mag_arr = new ArrayList<>();
            }
        }
        else {
            mag_arr = ownedMagazines;
        }

        return mag_arr;
    }

    public List<Magazine> getOwnedMagazinesInStorageAndInDB() {
        List<Magazine> result = new ArrayList<>();
        // Keeps only cached issues whose ID is found in the cache and whose files PXBFilesystem
        // reports as present.
        for (Magazine mag : this.getOwnedMagazines())
            if (isMagazineInDBAndOnFS(mag))
                result.add(mag);
        return result;
    }

    public Magazine magazineAtIndex(int index) {
        // Returns null for any index outside 0..size-1: with three issues, index 3 or -1 gives
        // null.
        if (getOwnedMagazines() != null && index < getOwnedMagazines().size() && index >= 0) {
            return getOwnedMagazines().get(index);
        }

        return null;
    }

    private List<Magazine> arrayOfMagazinesInDb() throws IOException {
        List<Magazine> mag_arr;

        mag_arr = mHelper.getMagazinesFromDatabase(mContext, true);

        return mag_arr;
    }

    public boolean isMagazineInDB(Magazine _obj) {
        boolean flag = false;

        if (_obj != null) {
            try {
                // An IOException while loading the cache is reported as not present.
                flag = isMagazineWithCodeInDB(_obj.getIssueID());
            } catch (IOException e) {
                return false;
            }
        }

        return flag;
    }

    public boolean isMagazineWithCodeInDB(String issid) throws IOException {
        boolean flag = false;

        if (issid != null) {
            // Fills the cache on first use. The lookup reads the cache, not the database, so rows
            // written without this class are seen only after refresh.
            if (ownedMagazines == null)
                ownedMagazines =arrayOfMagazinesInDb();
            for (Magazine mag : ownedMagazines) {
                if (mag.getIssueID().equals(issid)) {
                    flag = true;
                    break;
                }
            }
        }

        return flag;
    }

    public boolean isMagazineOnFS(Magazine _obj) {
        return PXBFilesystem.getInstance(mContext).isMagazineOnFS(_obj);
    }

    public boolean isMagazineWithCodeOnFS (String issueid) {
        return PXBFilesystem.getInstance(mContext).isMagazineWithCodeOnFS(issueid);
    }

    public boolean isMagazineWithCodeInDBAndOnFS (String issueid) {
        boolean presentInDb = false;
        try {
            // A database load failure counts as absent, which makes the combined result false.
            presentInDb = isMagazineWithCodeInDB(issueid);
        } catch (IOException e) {
        }
        boolean presentInStorage = isMagazineWithCodeOnFS(issueid);
        return presentInDb && presentInStorage;
    }

    public boolean isMagazineInDBAndOnFS (Magazine _obj) {
        boolean fdb = isMagazineInDB(_obj);
        boolean ffs = isMagazineOnFS(_obj);

        return fdb && ffs;
    }

    public void extractMagazine (Magazine _obj, String zip, LibraryExtractionDelegate delegate) {
        if (_obj == null)
            return;

        // A null delegate makes the private overload return without extracting anything.
        extractMagazine(_obj.getIssueID(), zip, delegate);
    }

    public void extractMagazine(Magazine _obj, InputStream is, LibraryExtractionDelegate delegate) {
        if (_obj == null || is == null)
            return;

        extractMagazine(_obj.getIssueID(), is, delegate);
    }

    /**
     * Returns true when the folder already exists or was created, and false only when mkdirs
     * fails.
     */
    synchronized private boolean createFolder(String data_folder_path, String folder_name) {
        String folderPath = data_folder_path + "/" + folder_name;
        File f = new File(folderPath);
        if (!f.exists() && !f.mkdirs()) {
            return false;
        }
        return true;
    }

    private void extractMagazine (final String issueID, InputStream is, final LibraryExtractionDelegate delegate) {
        // All three arguments are required; if any is null nothing is extracted and no callback
        // fires.
        if( issueID == null || is == null || delegate == null ) {
            return;
        }

        String data_folder_path = PXBFilesystem.getInstance(mContext).createAndGetDataFolderPath();
        String folder_name = issueID;
        // For example, data folder /d and issue 42 give /d/42.
        final String folder_path = data_folder_path + "/" + folder_name;

        // Earlier files of the issue and its thumbnails are deleted before extracting, so they do
        // not mix with the new content. The call returns true in every case, so extraction always
        // goes ahead.
        if (removeMagazineWithCodeFromFS(issueID)) {
            createFolder(data_folder_path, folder_name);
            MyUnZipper unZipper = MyUnZipper.getInstance();


            unZipper.extractAssetsTo(is, folder_path, new MyUnZipper.MyUnZipperDelegate() {
                @Override
                public void unZipperFinishedExtracting(String filename, String destinationPath) {
                    DLog.d(Library.class.getSimpleName(), "Extraction complete");
                    if (delegate != null) {
                        // The delegate receives the unzipper's filename and destination path,
                        // along with the issue ID captured here.
                        delegate.operationFinished(filename, destinationPath, issueID);
                    }
                }
            });
        }
    }

    private void extractMagazine (final String issueID, String zip, final LibraryExtractionDelegate delegate) {
        if( issueID == null || zip == null || delegate == null ) {
            return;
        }

        String data_folder_path = PXBFilesystem.getInstance(mContext).createAndGetDataFolderPath();
        String folder_name = issueID;
        final String folder_path = data_folder_path + "/" + folder_name;

        if (removeMagazineWithCodeFromFS(issueID)) {
            createFolder(data_folder_path, folder_name);
            MyUnZipper unZipper = MyUnZipper.getInstance();

            unZipper.extractFileTo(zip, folder_path, new MyUnZipper.MyUnZipperDelegate() {
                @Override
                public void unZipperFinishedExtracting(String filename, String destinationPath) {
                    DLog.d(Library.class.getSimpleName(), "Extraction complete");
                    if (delegate != null) {
                        delegate.operationFinished(filename, destinationPath, issueID);
                    }
                }
            });

        }
    }


    /**
     * Deletes the folders of every cached issue but leaves the database rows and the cache
     * unchanged.
     */
    synchronized public void removeAllMagazineFromFS() {
        List<Magazine> mags = getOwnedMagazines();
        for (Magazine mag : mags) {
            removeMagazineFromFS(mag);
        }
    }


    synchronized public void removeMagazine(Magazine obj) {
        // The database goes first, so observers see the shortened list before the files are
        // deleted; remove listeners are told last.
        removeMagazineInDB(obj);
        removeMagazineFromFS(obj);
        getEventNotifier().notifyDidRemove(obj);
    }

    synchronized private void removeMagazineFromFS(Magazine obj) {
        removeMagazineWithCodeFromFS(obj.getIssueID());
    }

    synchronized private boolean removeMagazineWithCodeFromFS(String issueid) {

        String data_folder_path = PXBFilesystem.getInstance(mContext)
                .createAndGetDataFolderPath();
        String folder_name =  issueid;
        String folder_path = data_folder_path + "/" + folder_name;

        // Thumbnails live in a parallel thumbs/ folder under the same issue ID.
        String thumbFolderPath = data_folder_path + "/thumbs/" + folder_name;

        Utils.IO.deleteFile(folder_path, "SKU_PREVIEW");
        Utils.IO.deleteFile(thumbFolderPath, "SKU_PREVIEW");
        return true;
    }

    synchronized private void removeMagazineInDB(Magazine mag) {
        DatabaseHelper mHelper = DatabaseHelper.getInstance(mContext);
        mHelper.removeMagazine(mag);
        // Also drops the reader's saved last-page entry for this issue.
        Utils.Preferences.deletePreferenceForKey(mContext, ReaderActivity.lastPagePreferenceKey(mag.getIssueID()));

        try {
            // Reloads the whole list from the database instead of editing the cache; on
            // IOException the old cache stays and observers are not notified.
            ownedMagazines = arrayOfMagazinesInDb();
            getUpdateObservable().notifyObservers();
        }
        catch (IOException e) {
            DLog.e(Library.class.getSimpleName(), "IOException!!!");
        }
    }

    public void insertMagazineInDB(Magazine mag) {
        DatabaseHelper mHelper = DatabaseHelper.getInstance(mContext);
        mHelper.insertMagazine(mag);
        // Clearing the saved last page on insert means a re-added issue carries no stored position
        // from an earlier copy.
        Utils.Preferences.deletePreferenceForKey(mContext, ReaderActivity.lastPagePreferenceKey(mag.getIssueID()));

        try {
            ownedMagazines = arrayOfMagazinesInDb();
            getUpdateObservable().notifyObservers();
        }
        catch (IOException e) {
            DLog.e(Library.class.getSimpleName(), "IOException!!!");
        }
    }

    public void extractAndInsertMagazine(final Magazine mag, String zip, final LibraryExtractionDelegate delegate) {
        extractMagazine(mag, zip, new LibraryExtractionDelegate() {
            @Override
            public void operationFinished(String folder_path, String zip_path, String issueID) {
                // Inside the callback the database insert and observer notification come first,
                // then the caller's delegate, then the add listeners.
                Library.this.insertMagazineInDB(mag);
                if (delegate != null) {
                    delegate.operationFinished(folder_path, zip_path, issueID);
                }

                Library.this.getEventNotifier().notifyDidAdd(mag);
            }
        });
    }

    public void extractAndInsertMagazine(String assetName, final Magazine mag, final LibraryExtractionDelegate delegate) {
        AssetManager manager = mContext.getAssets();
        try {
            // If the asset cannot be opened, the exception is swallowed and the delegate is never
            // called.
            InputStream is = manager.open(assetName);
            extractAndInsertMagazine(mag, is, delegate);
        } catch (Exception ex) {
        }
    }

    public void extractAndInsertMagazine(final Magazine mag, InputStream is, final LibraryExtractionDelegate delegate) {
        extractMagazine(mag, is, new LibraryExtractionDelegate() {
            @Override
            public void operationFinished(String folder_path, String zip_path, String issueID) {
                Library.this.insertMagazineInDB(mag);
                if (delegate != null) {
                    delegate.operationFinished(folder_path, zip_path, issueID);
                }

                Library.this.getEventNotifier().notifyDidAdd(mag);
            }
        });
    }

    /**
     * Forces a reload of the cache from the database and notifies observers; this is needed after
     * the database changes without going through this class.
     */
    public void refresh() {
        try {
            ownedMagazines = arrayOfMagazinesInDb();
            getUpdateObservable().notifyObservers();
        }
        catch (IOException e) {
            DLog.e(Library.class.getSimpleName(), "IOException!!!");
        }
    }

    public UpdateObservable getUpdateObservable() {
        return updateObservable;
    }

    public EventNotifier getEventNotifier() {
        return eventNotifier;
    }
}
