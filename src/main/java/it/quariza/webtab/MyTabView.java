/*
 * Shows a tab's title and icon in a layout holding the texttab and icontab views; each setter
 * finds its child by id, so that layout must already be inflated.
 */
package it.quariza.webtab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.R;

public class MyTabView extends RelativeLayout {

    protected String title;
    protected int icon;

    public MyTabView(Context context) {
        super(context);
    }

    public MyTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the title and shows it upper-cased in the default locale; a null title throws.
     */
    public void setTitle(String title) {
        this.title = title;
        TextView tv = (TextView) findViewById(R.id.texttab);
        tv.setText(this.title.toUpperCase());
    }

    public void setIcon(int icon) {
        this.icon = icon;
        ImageView iv = (ImageView) findViewById(R.id.icontab);
        iv.setImageResource(this.icon);
    }

    /**
     * Parses the text as a float size in sp, so "12.5" gives 12.5 sp; non-numeric text throws
     * NumberFormatException.
     */
    public void setSize (String tab_text_size) {
        TextView tv = (TextView) findViewById(R.id.texttab);
        tv.setTextSize(Float.valueOf(tab_text_size).floatValue());
    }
}
