/*
 * Guice module that wires the atlas caches and their helpers: two named AtlasCache keys go to
 * concrete cache classes, and the image decoder, image loader, media preferences and media
 * notifications interfaces each go to one app implementation.
 */
package com.mirabex.tunekast3.utils.atlas;

import com.mirabex.media.IMediaNotifications;
import com.mirabex.media.IMediaPreferences;
import com.mirabex.tunekast3.settings.MediaNotifications;
import com.mirabex.tunekast3.settings.MediaPreferences;
import com.mirabex.tunekast3.utils.ImageDecoder;
import com.mirabex.tunekast3.utils.ImageLoader;
import com.mirabex.tunekast3.utils.TunekastImageDecoder;
import com.mirabex.tunekast3.utils.TunekastImageLoader;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public class AtlasModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(AtlasCache.class).annotatedWith(Names.named("podcasts_playlist")).to(PodcastsPlaylistAtlasCache.class);
        bind(AtlasCache.class).annotatedWith(Names.named("current_master")).to(CurrentMasterAtlasCache.class);

        bind(ImageDecoder.class).to(TunekastImageDecoder.class);
        bind(ImageLoader.class).to(TunekastImageLoader.class);

        bind(IMediaPreferences.class).to(MediaPreferences.class);
        bind(IMediaNotifications.class).to(MediaNotifications.class);
    }

}
