/*
 * Holds one issue's catalog data, purchase state, images in memory and a list of external
 * subscription tokens, mostly as plain getter and setter pairs. The token list can be filled in
 * two ways: from subscription objects, which appends and skips duplicates, or from a
 * comma-separated string, which replaces the list. getExtTokens joins the list back into such a
 * string. The token field and its accessors carry @JsonIgnore, so Jackson leaves them out of
 * serialization.
 */
package it.quariza.entities;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;

import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.utils.DLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Magazine {
    /**
     * Ownership level of the issue; this class only stores it and never derives or checks it.
     */
    public enum MagazineOwnership { NOT_OWNED, PREVIEW, OWNED };

    public void setIsOnStore(boolean value) { isOnStore = value; }
    public boolean getIsOnStore() { return isOnStore; }

    public MagazineOwnership getOwnership() { return ownership; }
    public void setOwnership(MagazineOwnership newValue) { ownership = newValue; }

    public String getMetatags() { return metatags; }
    public void setMetatags(String newValue) { metatags = newValue; }

    private boolean isOnStore;
    private MagazineOwnership ownership;
    private String metatags;

    private String issueID;
    private String title;
    private String coverText;
    private String description;
    private String icon;
    private String cover;
    private String price;
    private String issuePackage;
    private String groupID;
    private String receipt;
    private boolean purchased;
    private int order;
    private String promocode;
    private String previewID;
    private Date pubDate;
    private Date insertDate;

    private boolean free;

    /**
     * Decoded images kept beside the cover and icon strings; nothing in this class fills them from
     * those strings.
     */
    private Bitmap coverBitmap;
    private Bitmap iconBitmap;

    /**
     * Starts as an empty list and is never replaced, so the setters below can add to it and clear
     * it without null checks; entries are token strings, not subscription objects.
     */
    @JsonIgnore
    private List<String> extTokens = new ArrayList<String>();


    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
        // Logs only when the flag becomes true; clearing it is silent.
        if (purchased) DLog.i("Magazine", "PURCHASED SET: " + getIssueID());
    }

    public String getPreviewID() {
        return previewID;
    }

    public void setPreviewID(String previewID) {
        this.previewID = previewID;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    @Override
    public String toString(){
        // Either bitmap may be null; a missing bitmap is printed as "null".
        return String.format("Issue ID: %s - Title: %s - Insertdate: %s - Cover Test: %s - Description: %s - Price: %s - Cover:%s - Cover Bitmap: %s - Icon: %s - Icon Bitmap: %s - free: %s - Pubdate: %s - Package: %s - GroupID: %s"
                , issueID, title, insertDate, coverText, description, price, cover, coverBitmap, icon,
                iconBitmap, (free ? "yes" : "no"), pubDate, issuePackage, groupID);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getIssuePackage() {
        return issuePackage;
    }

    public void setIssuePackage(String issuePackage) {
        this.issuePackage = issuePackage;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getIssueID() {
        return issueID;
    }

    public void setIssueID(String issueID) {
        this.issueID = issueID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverText() {
        return coverText;
    }

    public void setCoverText(String coverText) {
        this.coverText = coverText;
    }

    public String getDescription() {
        // Null is mapped to an empty string so callers can use the description without a null
        // check; the field itself still holds null.
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }

    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public String getPromocode() { return promocode; }
    public void setPromocode(String promocode) { this.promocode = promocode; }

    @JsonIgnore
    public void setExtTokens(List<ExternalSubscription> token_list) {
        // Appends to the stored tokens instead of clearing them first, and skips any token already
        // present: with [x] stored, subscriptions with tokens y and x leave [x, y].
        for (ExternalSubscription token : token_list) {
            if (extTokens.contains(token.getToken()))
                continue;
            extTokens.add(token.getToken());
        }
    }

    @JsonIgnore
    public void setExtTokens(String tokens) {
        // A null string leaves the current tokens untouched, while any non-null value replaces
        // them.
        if( tokens == null )
            return;

        extTokens.clear();

        // split keeps surrounding spaces and drops trailing empty parts, so "a, b," gives ["a", "
        // b"].
        List<String> token_list = Arrays.asList(tokens.split(","));
        if( token_list == null || token_list.isEmpty() )
            return;

        extTokens.addAll(token_list);
    }

    @JsonIgnore
    public String getExtTokens() { return getExtTokens(","); }

    @JsonIgnore
    public String getExtTokens(String separator) {
        // Puts the separator between tokens but not after the last one: tokens [a, b, c] with ";"
        // give "a;b;c". With no tokens the loop never runs and the initial value is returned.
        String tokens = "";
        int i = 0;

        for (String token : extTokens) {
            // i tracks the position, so only the token at size - 1 gets no trailing separator.
            tokens += i == extTokens.size() - 1 ? String.format("%s", token)
                    : String.format("%s%s", token, separator);

            i++;
        }

        return tokens;
    }
}
