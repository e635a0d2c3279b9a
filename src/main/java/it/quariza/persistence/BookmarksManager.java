/*
 * Stores each issue's bookmarked page numbers in the app's default SharedPreferences as one
 * semicolon-joined string, under a key made of a fixed prefix plus the issue ID. Reads parse that
 * string back into a set of Integers. The one write path rebuilds the string from the whole set,
 * commits it, and then calls the listeners registered for that issue with a freshly re-read sorted
 * list. Listeners are held through weak references paired with an issue ID, so registering one
 * does not keep it alive. getInstance creates a shared instance lazily, though the constructor is
 * also public.
 */
package it.quariza.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BookmarksManager {
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * A single Editor is obtained at construction and reused for every write; each put is followed
     * by a commit.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor;
    private static BookmarksManager instance;
    private final String bookmarkPrefix = "bkmrk_";
    /**
     * Each entry pairs an issue ID, matched ignoring case when notifying, with a weakly held
     * listener. Adding the same listener twice makes it be called once per entry.
     */
    private List<Pair<String, WeakReference<BookmarksChangedListener>>> listenerList;

    public BookmarksManager(Context ctx) {
        // The application context is stored so the manager does not hold on to whatever Activity
        // was passed in.
        mContext = ctx.getApplicationContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSharedPreferencesEditor = mSharedPreferences.edit();
        listenerList = new ArrayList<Pair<String, WeakReference<BookmarksChangedListener>>>();
    }

    /**
     * Only the ctx of the first call is used; later ctx arguments are ignored once the instance
     * exists.
     */
    public static BookmarksManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BookmarksManager(ctx);
        }
        return instance;
    }

    public interface BookmarksChangedListener {
        void onBookmarksChanged(BookmarksManager bm, List<Integer> newBookmarkedPages);
    }

    public boolean isPageBookmarked(String issueID, Integer pageNumber) {
        if (issueID==null || pageNumber==null)
            return false;

        Set<Integer> bkrmk = getSetOfIntegerOfBookmarkedPages(issueID);
        return bkrmk.contains(pageNumber);
    }

    public List<Integer> getPagesBookmarkedSortedList(String issueID) {
        List<Integer> retList = new ArrayList<Integer>();
        if (issueID==null)
            return retList;

        Set<Integer> bkrmk = getSetOfIntegerOfBookmarkedPages(issueID);

        for (Integer integer : bkrmk)
            retList.add(integer);

        // The set's iteration order is arbitrary, so the list is sorted ascending. For example, a
        // stored "12;3;7" returns [3, 7, 12].
        Collections.sort(retList);

        return retList;
    }

    public void emptySavedBookmarksForIssueID(String issueID) {
        if (issueID==null)
            return;

        Set<Integer> retSet = new HashSet<Integer>();

        // Writing an empty set stores the empty string, which reads back as no bookmarks.
        // Listeners for the issue are still notified.
        setSetOfBookmarkedPages(issueID, retSet);
    }

    /**
     * Synchronized on the instance, so two calls of this method cannot interleave their
     * read-modify-write of the stored string.
     */
    public synchronized void setPageBookmarked(String issueID, Integer pageNumber, boolean addOrRemove) {
        if (issueID == null || pageNumber == null)
            return;

        Set<Integer> bookmarkSet = getSetOfIntegerOfBookmarkedPages(issueID);

        // Adding a page that is already present changes nothing in the set. Removing a page that
        // is absent still rewrites the value and notifies listeners.
        if (addOrRemove)
            bookmarkSet.add(pageNumber);
        else if (bookmarkSet.contains(pageNumber))
            bookmarkSet.remove(pageNumber);

        setSetOfBookmarkedPages(issueID, bookmarkSet);
    }

    public void setBookmarksChangedListener(BookmarksChangedListener listener, String issueID) {
        if (listener != null) {
            // An entry with a null issueID is kept but never notified, because notifyListeners
            // skips null keys.
            Pair<String, WeakReference<BookmarksChangedListener>> pair = Pair.create(issueID, new WeakReference<BookmarksChangedListener>(listener));
            listenerList.add(pair);
        }
    }

    public void removeBookmarksChangedListener(BookmarksChangedListener listener) {
        if (listener != null) {
            // Also drops entries whose listener has already been collected
            Iterator<Pair<String, WeakReference<BookmarksChangedListener>>> iterator = listenerList.iterator();
            while (iterator.hasNext()) {
                BookmarksChangedListener reference = iterator.next().second.get();
                // Uses equals, so every entry for this listener is dropped, whatever issue ID it
                // was registered for.
                if (reference == null || reference.equals(listener)) {
                    iterator.remove();
                }
            }
        }
    }

    private void setSetOfBookmarkedPages(String issueID, Set<Integer> bookmarkSet) {
        if (issueID!=null && bookmarkSet != null) {
            StringBuilder builder = new StringBuilder();

            boolean firstElement = true;

            // The order follows the HashSet, so the stored string is not sorted; {3, 12} may be
            // saved as "3;12" or "12;3".
            for (Integer integer : bookmarkSet) {
                if (!firstElement)
                    builder.append(";");

                builder.append(integer);

                firstElement=false;
            }

            String prefString = builder.toString();

            mSharedPreferencesEditor.putString(bookmarkPrefix + issueID, prefString);

            // commit writes synchronously before listeners run, so the list they are given,
            // re-read from preferences, already holds the new value.
            mSharedPreferencesEditor.commit();

            notifyListeners(issueID);
        }
    }

    private void notifyListeners(String issueID) {
        for (Pair<String, WeakReference<BookmarksChangedListener>> pair : listenerList) {
            if (pair.first != null) {
                // The comparison ignores case, so a listener registered for "ABC" is called for a
                // write to "abc", while the preference keys themselves are case-sensitive.
                if (pair.first.equalsIgnoreCase(issueID)) {
                    BookmarksChangedListener listener = pair.second.get();
                    // Each matching listener receives its own list, rebuilt from preferences for
                    // the written issue ID.
                    if (listener != null)
                        listener.onBookmarksChanged(this, getPagesBookmarkedSortedList(issueID));
                }
            }
        }

    }

    private Set<Integer> getSetOfIntegerOfBookmarkedPages(String issueID) {
        Set<String> stringSet = getSetOfStringsOfBookmarkedPages(issueID);
        Set<Integer> retSet = new HashSet<Integer>();

        for (String s : stringSet) {
            // A stored piece that is not a number makes Integer.valueOf throw
            // NumberFormatException, which propagates to the caller.
            retSet.add(Integer.valueOf(s));
        }

        return retSet;
    }

    private Set<String> getSetOfStringsOfBookmarkedPages(String issueID) {
        Set<String> retSet = new HashSet<String>();

        if (mSharedPreferences!=null && issueID!=null) {
            String prefKey = bookmarkPrefix + issueID;
            // A missing key yields null, which splitBookmarkString turns into an empty set.
            String entireString = mSharedPreferences.getString(prefKey, null);
            retSet = splitBookmarkString(entireString);
        }

        return retSet;
    }

    private Set<String> splitBookmarkString(String bookmarkString) {
        Set<String> retSet = new HashSet<String>();

        // The empty-string check matters because "".split(";") would return [""], and that piece
        // would then fail integer parsing.
        if ( bookmarkString!=null && bookmarkString.length()!=0) {
            String[] stringArray = bookmarkString.split(";");

            if (stringArray!=null && stringArray.length!=0) {
                for (int i = 0; i < stringArray.length; i++) {
                    String s = stringArray[i];

                    if (s!=null)
                        retSet.add(s);
                }

            }

        }

        return retSet;
    }



}
