/*
 * Holds station-wide ad and preroll audio settings, an ordered list of CurrentMasterItem entries,
 * an items checksum string, and the polling interval and URL, all set through plain setters.
 * Separately it keeps a raw JSON string and a load-complete flag for the JsonStorable contract.
 * These are stored exactly as given and are neither derived from nor checked against the other
 * fields. The needRefresh flag and the overloaded equals work together: two instances compare
 * equal only when every setting and item matches and neither is flagged for refresh.
 */
package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CurrentMaster implements Serializable, JsonStorable {

    private static final long serialVersionUID = 1L;

    private String preRollAudioUrl;
    private String preRollAudioInterval;
    private String adSiteId;
    private String adPartherId;
    private String adParameters;
    private String adWidth;
    private String adHeight;
    private String adPoll;
    private String adInterstitialImageSiteId;
    private String adInterstitialImagePartnerId;
    private String adInterstitialImageParameters;
    private String adInterstitialImageWidth;
    private String adInterstitialImageHeight;
    private String itemsMd5;
    private List<CurrentMasterItem> currentMasterItems;
    private int pollingTime;
    private String pollingURL;

    private boolean needRefresh = false;

    /**
     * Stays null until setJsonData is called; getJsonData returns it unchanged.
     */
    private String jsonData;
    private boolean isLoadComplete;

    /**
     * The item list starts empty, so the add, size and index helpers work on a new instance;
     * setCurrentMasterItems can later replace it with another list, including null.
     */
    public CurrentMaster() {
        currentMasterItems = new ArrayList<>();
    }

    @Override
    public boolean getLoadComplete() {
        return isLoadComplete;
    }

    @Override
    public void setLoadComplete(boolean isLoadComplete) {
        this.isLoadComplete = isLoadComplete;
    }

    @Override
    public String getJsonData() {
        return jsonData;
    }

    @Override
    public void setJsonData(String data) {
        jsonData = data;
    }

    public String getPreRollAudioUrl() {
        return preRollAudioUrl;
    }

    public void setPreRollAudioUrl(String preRollAudioUrl) {
        this.preRollAudioUrl = preRollAudioUrl;
    }

    public String getPreRollAudioInterval() {
        return preRollAudioInterval;
    }

    public void setPreRollAudioInterval(String preRollAudioInterval) {
        this.preRollAudioInterval = preRollAudioInterval;
    }

    public String getAdSiteId() {
        return adSiteId;
    }

    public void setAdSiteId(String adSiteId) {
        this.adSiteId = adSiteId;
    }

    public String getAdPartherId() {
        return adPartherId;
    }

    public void setAdPartherId(String adPartherId) {
        this.adPartherId = adPartherId;
    }

    public String getAdParameters() {
        return adParameters;
    }

    public void setAdParameters(String adParameters) {
        this.adParameters = adParameters;
    }

    public String getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(String adWidth) {
        this.adWidth = adWidth;
    }

    public String getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(String adHeight) {
        this.adHeight = adHeight;
    }

    public String getAdPoll() {
        return adPoll;
    }

    public void setAdPoll(String adPoll) {
        this.adPoll = adPoll;
    }

    public String getAdInterstitialImageSiteId() {
        return adInterstitialImageSiteId;
    }

    public void setAdInterstitialImageSiteId(String adInterstitialImageSiteId) {
        this.adInterstitialImageSiteId = adInterstitialImageSiteId;
    }

    public String getAdInterstitialImagePartnerId() {
        return adInterstitialImagePartnerId;
    }

    public void setAdInterstitialImagePartnerId(String adInterstitialImagePartnerId) {
        this.adInterstitialImagePartnerId = adInterstitialImagePartnerId;
    }

    public String getAdInterstitialImageParameters() {
        return adInterstitialImageParameters;
    }

    public void setAdInterstitialImageParameters(String adInterstitialImageParameters) {
        this.adInterstitialImageParameters = adInterstitialImageParameters;
    }

    public String getAdInterstitialImageWidth() {
        return adInterstitialImageWidth;
    }

    public void setAdInterstitialImageWidth(String adInterstitialImageWidth) {
        this.adInterstitialImageWidth = adInterstitialImageWidth;
    }

    public String getAdInterstitialImageHeight() {
        return adInterstitialImageHeight;
    }

    public void setAdInterstitialImageHeight(String adInterstitialImageHeight) {
        this.adInterstitialImageHeight = adInterstitialImageHeight;
    }

    public String getItemsMd5() {
        return itemsMd5;
    }

    public void setItemsMd5(String itemsMd5) {
        this.itemsMd5 = itemsMd5;
    }

    /**
     * Returns the live list, not a copy, so edits made through it change this instance.
     */
    public List<CurrentMasterItem> getCurrentMasterItems() {
        return currentMasterItems;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here and in equals.
     */
    public void setCurrentMasterItems(List<CurrentMasterItem> currentMasterItems) {
        this.currentMasterItems = currentMasterItems;
    }

    /**
     * Silently adds nothing when the list has been set to null; duplicates are appended as they
     * are.
     */
    public void addCurrentMasterItem(CurrentMasterItem currentMasterItem) {
        if (currentMasterItems != null)
            currentMasterItems.add(currentMasterItem);
    }

    /**
     * Reports 0 for a null list as well as for an empty one.
     */
    public int getSize() {
        int size = 0;
        if (currentMasterItems != null)
            size = currentMasterItems.size();
        return size;
    }

    /**
     * Returns null instead of throwing for a null list or an out-of-range index; with three items,
     * index 3 or -1 yields null.
     */
    public CurrentMasterItem getCurrentMasterItem(int index) {
        CurrentMasterItem item = null;
        if (currentMasterItems != null) {
            if (index >= 0 && index < currentMasterItems.size()) item = currentMasterItems.get(index);
        }
        return item;
    }

    @Override
    public String toString() {
        // Leaves out pollingTime, pollingURL, needRefresh and the raw JSON; items are printed
        // through the list's own toString.
        return "CurrentMaster [preRollAudioUrl=" + preRollAudioUrl + ", preRollAudioInterval="
                + preRollAudioInterval
                + ", adSiteId=" + adSiteId + ", adPartherId=" + adPartherId + ", adParameters=" + adParameters
                + ", adWidth=" + adWidth + ", adHeight=" + adHeight + ", adPoll=" + adPoll
                + ", adInterstitialImageSiteId=" + adInterstitialImageSiteId
                + ", adInterstitialImagePartnerId=" + adInterstitialImagePartnerId
                + ", adInterstitialImageParameters=" + adInterstitialImageParameters
                + ", adInterstitialImageWidth=" + adInterstitialImageWidth
                + ", adInterstitialImageHeight=" + adInterstitialImageHeight
                + ", itemsMd5=" + itemsMd5 + ", currentMasterItems=" + currentMasterItems
                + "]";
    }

    public int getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public String getPollingURL() {
        return pollingURL;
    }

    public void setPollingURL(String pollingURL) {
        this.pollingURL = pollingURL;
    }

    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /**
     * Overloads rather than overrides Object.equals, so it runs only when the argument's static
     * type is CurrentMaster, while hash-based collections and List.contains still use identity.
     * The chain stops at the first differing field. Each string field of this instance must be
     * non-null or String.equals throws NullPointerException, whereas a null in the argument just
     * counts as a mismatch. jsonData and isLoadComplete take no part in the comparison.
     */
    public boolean equals(CurrentMaster cm) {
        boolean result = true;
        if (!preRollAudioUrl.equals(cm.getPreRollAudioUrl()))
            result = false;
        else if (!preRollAudioInterval.equals(cm.getPreRollAudioInterval()))
            result = false;
        else if (!adSiteId.equals(cm.getAdSiteId()))
            result = false;
        else if (!adPartherId.equals(cm.getAdPartherId()))
            result = false;
        else if (!adHeight.equals(cm.getAdHeight()))
            result = false;
        else if (!adInterstitialImageHeight.equals(cm.getAdInterstitialImageHeight()))
            result = false;
        else if (!adInterstitialImageParameters.equals(cm.getAdInterstitialImageParameters()))
            result = false;
        else if (!adInterstitialImagePartnerId.equals(cm.getAdInterstitialImagePartnerId()))
            result = false;
        else if (!adInterstitialImageSiteId.equals(cm.getAdInterstitialImageSiteId()))
            result = false;
        else if (!adInterstitialImageWidth.equals(cm.getAdInterstitialImageWidth()))
            result = false;
        else if (!adParameters.equals(cm.getAdParameters()))
            result = false;
        else if (!adPoll.equals(cm.getAdPoll()))
            result = false;
        else if (!adWidth.equals(cm.getAdWidth()))
            result = false;
        else if (!itemsMd5.equals(cm.getItemsMd5()))
            result = false;
        else if (pollingTime != cm.getPollingTime())
            result = false;
        else if (!pollingURL.equals(cm.getPollingURL()))
            result = false;
        else if (currentMasterItems.size() != cm.getCurrentMasterItems().size())
            result = false;
        else {
            // Items are compared position by position through their toString output, so the same
            // items in a different order are unequal; the loop keeps running after a mismatch, but
            // the result stays false.
            for (int i = 0; i < currentMasterItems.size(); i++) {
                if (!currentMasterItems.get(i).toString().equals(cm.getCurrentMasterItems().get(i).toString()))
                    result = false;
            }
        }

        // A pending refresh on either instance forces false even when every value matches, so a
        // flagged instance never equals any other.
        if (needRefresh || cm.isNeedRefresh())
            result = false;

        return result;
    }

}
