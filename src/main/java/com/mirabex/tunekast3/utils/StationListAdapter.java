/*
 * Binds MultistationItem entries to reused row views: getView fills the text fields at once,
 * clears the icon and asks AtlasCache for the icon, which arrives later on handlerWrapper's
 * handler. setProperties must run before the first getView, because getView uses the inflater,
 * cache, handler and click listener that it sets.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MultistationItem;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.utils.StringUtils;

import java.net.URLEncoder;
import java.util.List;

/**
 * Station rows (icon, name, description) for the station lists. A row click goes to the listener
 * given in setProperties; the row's tag is its ViewHolder, which carries the station id.
 */
public class StationListAdapter extends ArrayAdapter<MultistationItem> {

	private int layoutResource;
	private HandlerWrapper handlerWrapper;
	private LayoutInflater layoutInflater;
	private View.OnClickListener rowClick;
	private AtlasCache atlasCache;

	public StationListAdapter(Context context, int layoutResource, List<MultistationItem> items) {
		super(context, layoutResource, items);
		// Kept because getView inflates rows itself instead of using ArrayAdapter's own view
		// creation.
		this.layoutResource = layoutResource;
	}

	public void setProperties(HandlerWrapper handlerWrapper, LayoutInflater layoutInflater,
			View.OnClickListener rowClick, AtlasCache atlasCache) {
		this.handlerWrapper = handlerWrapper;
		this.layoutInflater = layoutInflater;
		this.rowClick = rowClick;
		this.atlasCache = atlasCache;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MultistationItem station = getItem(position);
		View row = convertView;
		final ViewHolder holder;
		if (row == null) {
			// Inflated without a parent, once per new row; the three child views are looked up
			// only here, and reused rows get them back through the tag.
			row = layoutInflater.inflate(layoutResource, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) row.findViewById(R.id.select_station_item_icon);
			holder.label = (TextView) row.findViewById(R.id.select_station_item_label);
			holder.description = (TextView) row.findViewById(R.id.select_station_item_descr);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		holder.stationId = station.getStationId();
		holder.label.setText(station.getDisplayStationName());
		holder.description.setText(station.getDescription());
		// Set on every bind; one shared listener tells rows apart through the ViewHolder tag and
		// its stationId.
		row.setOnClickListener(rowClick);

		// The recycled row may still show another station's icon until this one arrives.
		holder.icon.setImageDrawable(null);
		final String iconUrl = station.getIcon();
		// Written even when the url is empty, so a late callback for the row's previous station no
		// longer matches and is dropped.
		holder.iconUrl = iconUrl;
		// Both the url and the MD5 are needed; with either missing the icon stays cleared.
		if (!StringUtils.isEmpty(iconUrl) && !StringUtils.isEmpty(station.getIconMd5())) {
			// The int cast truncates the dimensions to whole pixels.
			int width = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_width);
			int height = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_height);
			// Same cache name as the icon preload in StationLoaderHelper, so the stored file is
			// used.
			atlasCache.loadOrGetDrawable(iconUrl, URLEncoder.encode(iconUrl), station.getIconMd5(), width,
					height, true, null, new AtlasCache.LoadDrawableCallback() {
						@Override
						public void loaded(Drawable drawable, Object context) {
							// Dropped when the row has been bound to another station meanwhile.
							if (drawable != null && iconUrl.equals(holder.iconUrl)) {
								holder.icon.setImageDrawable(drawable);
							}
						}
					}, handlerWrapper.getHandler());
		}
		return row;
	}

	public static class ViewHolder {
		public int stationId;
		public ImageView icon;
		public TextView label;
		public TextView description;
		public String iconUrl;
	}
}
