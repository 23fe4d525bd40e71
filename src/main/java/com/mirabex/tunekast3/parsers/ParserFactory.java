/*
 * Maps a model class to the parser that turns text into that model. Each parser is a field filled
 * by Guice injection, one per model type, 25 in all. Callers therefore receive those injected
 * instances, whose own @Inject fields are populated, such as the TestingHelper used by the
 * breaking-news and navigation parsers. getParser selects by exact class, and getParserWithParams
 * narrows the same lookup to parsers that also implement ParserWithParams; both return null when
 * nothing matches.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.InitMaster;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.LyricsHelperData;
import com.mirabex.tunekast3.models.MultistationItem;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PodcastItem;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TextStation;
import com.mirabex.tunekast3.models.Ticker;
import com.google.inject.Inject;

public class ParserFactory {
    /**
     * These fields are set only when the factory itself comes from the injector; a factory made
     * with new returns null for every type.
     */
    @Inject
    private InitMasterParser initMasterParser;
    @Inject
    private StationProfileParser stationProfileParser;
    @Inject
    private NavigationControlParser navigationControlParser;
    @Inject
    private CurrentMasterParser currentMasterParser;
    @Inject
    private CurrentMasterItemParser currentMasterItemParser;
    @Inject
    private TickerParser tickerParser;
    @Inject
    private SliderMasterParser sliderMasterParser;
    @Inject
    private PlaylistParser playlistParser;
    @Inject
    private LyricsParser lyricsParser;
    @Inject
    private SongInfoParser songInfoParser;
    @Inject
    private PodcastParser podcastParser;
    @Inject
    private PodcastEpisodeParser podcastEpisodeParser;
    @Inject
    private PodcastItemParser podcastItemParser;
    @Inject
    private EpisodeParser episodeParser;
    @Inject
    private ScheduleParser scheduleParser;
    @Inject
    private PrerollAudioParser prerollAudioParser;
    @Inject
    private TextStationParser textStationParser;
    @Inject
    private LyricsHelperDataParser lyricsHelperDataParser;
    @Inject
    private AlarmSetupParser alarmSetupParser;
    @Inject
    private MultistationMasterParser multistationMasterParser;
    @Inject
    private MultistationItemParser multistationItemParser;
    @Inject
    private AdInterstitialDataParser adInterstitialDataParser;
    @Inject
    private BreakingNewsParser breakingNewsParser;
    @Inject
    private DownloadMasterParser downloadMasterParser;
    @Inject
    private DownloadItemParser downloadItemParser;


    /**
     * Compares each class with ==, so a subclass of a model type, like any unlisted type, matches
     * nothing and yields null.
     */
    public Parser<?> getParser(Class<?> dataType) {
        Parser<?> result = null;
        if (dataType == InitMaster.class) {
            // Callers cast the result back to the concrete model type themselves.
            result = initMasterParser;
        } else if (dataType == StationProfile.class) {
            result = stationProfileParser;
        } else if (dataType == NavigationControl.class) {
            result = navigationControlParser;
        } else if (dataType == CurrentMaster.class) {
            result = currentMasterParser;
        } else if (dataType == CurrentMasterItem.class) {
            result = currentMasterItemParser;
        } else if (dataType == Ticker.class) {
            result = tickerParser;
        } else if (dataType == SliderMaster.class) {
            result = sliderMasterParser;
        } else if (dataType == Playlist.class) {
            result = playlistParser;
        } else if (dataType == Lyrics.class) {
            result = lyricsParser;
        } else if (dataType == SongInfo.class) {
            result = songInfoParser;
        } else if (dataType == Podcast.class) {
            result = podcastParser;
        } else if (dataType == PodcastEpisode.class) {
            result = podcastEpisodeParser;
        } else if (dataType == PodcastItem.class) {
            result = podcastItemParser;
        } else if (dataType == Episode.class) {
            result = episodeParser;
        } else if (dataType == Schedule.class) {
            result = scheduleParser;
        } else if (dataType == PrerollAudio.class) {
            result = prerollAudioParser;
        } else if (dataType == TextStation.class) {
            result = textStationParser;
        } else if (dataType == LyricsHelperData.class) {
            result = lyricsHelperDataParser;
        } else if (dataType == AlarmSetup.class) {
            result = alarmSetupParser;
        } else if (dataType == MultistationMaster.class) {
            result = multistationMasterParser;
        } else if (dataType == MultistationItem.class) {
            result = multistationItemParser;
        } else if (dataType == AdInterstitialData.class) {
            result = adInterstitialDataParser;
        } else if (dataType == BreakingNews.class) {
            result = breakingNewsParser;
        } else if (dataType == DownloadMaster.class) {
            result = downloadMasterParser;
        } else if (dataType == DownloadItem.class) {
            result = downloadItemParser;
        }

        return result;
    }

    /**
     * Returns the same parser as getParser, but only if it also implements ParserWithParams, and
     * null otherwise. An unknown type also gives null, since instanceof is false for null.
     */
    public ParserWithParams<?> getParserWithParams(Class<?> dataType) {
        ParserWithParams<?> result = null;
        Parser<?> parser = getParser(dataType);

        if (parser instanceof ParserWithParams) {
            result = (ParserWithParams<?>) parser;
        }
        return result;
    }
}
