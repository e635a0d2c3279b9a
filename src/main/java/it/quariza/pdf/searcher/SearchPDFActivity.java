/*
 * Declares an Android Activity subclass that adds no behaviour to Activity.
 */
package it.quariza.pdf.searcher;

import android.app.Activity;

public class SearchPDFActivity extends Activity
{
}
