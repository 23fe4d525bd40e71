/*
 * Builds a NavigationControl model from a JSON object whose "htaskbar" object holds background
 * image URLs with their MD5 values, an element count and an items array. Each of the first count
 * items becomes a MenuItem. Items named "ad" carry only ad settings and go into the menu list
 * alone, while every other item gets screen and image fields and is added to both the menu list
 * and the ad-free list. On success the model is marked complete and passed through the injected
 * TestingHelper; on a JSONException it is left partly filled.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationControlParser implements Parser<NavigationControl> {

    @Inject
    TestingHelper testingHelper;

    @Override
    public NavigationControl parse(String jsonData) {

        NavigationControl navigationControl = new NavigationControl();

        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                navigationControl.setJsonData(jsonData);

                // Polling is given in seconds and stored in milliseconds, so 15 becomes 15000. An
                // absent value gives 0, and an absent URL gives an empty string.
                navigationControl.setPollingTime(jsonObject.optInt("polling", 0) * 1000);
                navigationControl.setPollingUrl(jsonObject.optString("polling_url", ""));

                // Unlike the polling keys, "htaskbar" is required, and so is every field read from
                // it with getString or getInt; a missing one throws and ends the parse.
                JSONObject taskbarObject = jsonObject.getJSONObject("htaskbar");
                navigationControl.setElementCount(taskbarObject.getInt("count"));
                navigationControl.setDisplayTime(taskbarObject.getInt("display_time"));

                navigationControl.setBackgroundUrl(taskbarObject.getString("nav_cntrl_bg_url"));
                navigationControl.setBackgroundMd5(taskbarObject.getString("nav_cntrl_bg_md5"));
                
                navigationControl.setSemiBackgroundUrl(taskbarObject.getString("nav_cntrl_semi_open_bg_url"));
                navigationControl.setSemiBackgroundMd5(taskbarObject.getString("nav_cntrl_semi_open_bg_md5"));
                
                navigationControl.setCloseBackgroundUrl(taskbarObject.getString("nav_cntrl_close_bg_url"));
                navigationControl.setCloseBackgroundMd5(taskbarObject.getString("nav_cntrl_close_bg_md5"));
                
                navigationControl.setControlBackgroundUrl(taskbarObject.getString("nav_cntrl_control_bg_url"));
                navigationControl.setControlBackgroundMd5(taskbarObject.getString("nav_cntrl_control_bg_md5"));

                JSONArray arrayWithItems = taskbarObject.getJSONArray("items");
                // The loop runs to the declared count, not the array length. With count 3 and five
                // items only the first three are read. With count 6 and five items, get(5) throws
                // and the parse stops before load complete is set.
                for (int i = 0; i < navigationControl.getElementCount(); i++) {
                    JSONObject itemObject = (JSONObject) arrayWithItems.get(i);
                    String name = itemObject.getString("name");
                    // Ad entries go only into getMenuItems, so after the first ad, an item's
                    // position in getMenuItemsWithoutAd differs from its position in getMenuItems.
                    if (name.equals("ad")) {
                        MenuItem item = new MenuItem();
                        item.setName(itemObject.getString("name"));

                        item.setAdHeight(itemObject.getString("ad_height"));
						item.setAdWidth(itemObject.getString("ad_width"));
						item.setAdParameters(itemObject.getString("ad_parameters"));
						item.setAdPartnerId(itemObject.getString("ad_partner_id"));
						item.setAdSiteId(itemObject.getString("ad_site_id"));

                        navigationControl.getMenuItems().add(item);
                    } else {
                        MenuItem item = new MenuItem();
                        item.setName(itemObject.getString("name"));
                        item.setNextScreenTitle(itemObject.getString("nxt_scrn_title"));

                        // Collects the names of image states whose URL is empty for the single log
                        // line below. It does not stop the item from being added.
                        String errors = "";
                        boolean hasEnabled;
                        String enabledUrl = itemObject.getString("enabled_url");
                        String enabledMd5 = itemObject.getString("enabled_md5");
                        if (!TextUtils.isEmpty(enabledUrl)) {
                            item.setEnableUrl(enabledUrl);
                            item.setEnableMd5(enabledMd5);
                            hasEnabled = true;
                        } else {
                            errors += "Enabled";
                            hasEnabled = false;
                        }
                        String focusUrl = itemObject.getString("focus_url");
                        if (!TextUtils.isEmpty(focusUrl)) {
                            item.setFocusUrl(focusUrl);
                            item.setFocusMd5(itemObject.getString("focus_md5"));
                        } else {
                            errors += " Focus";
                            // When an enabled image is present, an empty focus URL takes the
                            // enabled URL and MD5. For example, focus_url "" with enabled_url
                            // "a.png" gives a focus URL of "a.png". Without an enabled image the
                            // focus fields stay unset.
                            if (hasEnabled) {
                                item.setFocusUrl(enabledUrl);
                                item.setFocusMd5(enabledMd5);
                            }
                        }
                        String disabledUrl = itemObject.getString("disabled_url");
                        if (!TextUtils.isEmpty(disabledUrl)) {
                            item.setDisabledUrl(disabledUrl);
                            item.setDisabledMd5(itemObject.getString("disabled_md5"));
                        } else {
                            errors += " Disabled";
                            // The disabled image follows the same rule as focus: an empty URL
                            // takes the enabled URL and MD5 when there is one.
                            if (hasEnabled) {
                                item.setDisabledUrl(enabledUrl);
                                item.setDisabledMd5(enabledMd5);
                            }
                        }

                        if (!TextUtils.isEmpty(errors)) {
                            LogFactory.get().e(SplashActivity.class, "Parse navigation controll - no urls(" + errors + "). Item Index=" + i
                                    + ", item=" + itemObject);
                        }

                        // The next screen URL is required, while view_scrn and view_type become
                        // empty strings when absent.
                        item.setNextScreenUrl(itemObject.getString("nxt_scrn_url"));
                        item.setViewScreen(itemObject.optString("view_scrn"));
                        item.setViewType(itemObject.optString("view_type"));
                        navigationControl.getMenuItems().add(item);
                        navigationControl.getMenuItemsWithoutAd().add(item);
                    }
                }
                navigationControl.setLoadComplete(true);
                // Reached only when every item parsed. The model returned by prepareModelData
                // replaces the local one.
                navigationControl = testingHelper.prepareModelData(navigationControl);
            } catch (JSONException e) {
                // A failure only prints the stack trace, and the partly filled model is returned
                // with load complete unset.
                e.printStackTrace();
            }

        }
		System.gc();
        return navigationControl;
    }
}
