/*
 * Stand-in for the station backend (the web service behind getStationPrflMaster.php and every
 * feed its profiles point to), which can't be had. A small HTTP server on 127.0.0.1 (plain JDK,
 * no dependencies) that holds a few stations' data as files under stubs/stationserver/data/ and
 * answers each request from them, doing the server's work: profiles, the station list (sorted by
 * distance when lat/lon are sent) and its md5, the menu, now playing by the clock, ticker RSS,
 * breaking news, preroll audio, podcasts and their episodes, playlists, song info, the schedule by
 * day, replies to texts, images, episode audio and the live MP3 stream with ICY metadata.
 *
 * Start: java -cp <classes> stationserver.StationServer [port]   (port 18080 by default; the data
 * directory is stubs/stationserver/data under the working directory, or -Dstationserver.data=DIR).
 * Every URL it hands out is built from the Host the request came to. The app appends its own query
 * parameters (sid, lts, radio, lat, lon, ...), so stations are named in the path, never by sid.
 *
 * Paths ({id} = station id):
 *   /ws/master                          master station profile (master<sgrpid>.json if there, else master.json;
 *                                       station = sid if known, else the file's)
 *   /ws/station/{id}                    a station's profile
 *   /ws/stations                        station list with genres and cities; lat+lon: nearest first;
 *                                       data=md5: only {"list_md5"}
 *   /ws/navctrl/{id}                    navigation menu
 *   /ws/current/{id}                    now playing (moves on by the clock)
 *   /ws/preroll/{id}                    preroll audio; /ws/track/{id}/{prerollId} is its tracking URL
 *   /ws/breaking/{id}                   breaking news (XML)
 *   /rss/{id}.xml                       ticker headlines (RSS 2.0)
 *   /stream/{id}.pls, /stream/{id}.mp3  live stream (icy-metaint when asked with Icy-MetaData: 1)
 *   /ws/playlist/{id}/recent            recently played (pages: /recent/{at}/{page})
 *   /ws/playlist/{id}/most              most played in the last 24 hours
 *   /ws/songinfo/{id}/{songId}          song info
 *   /ws/podcasts/{id}, /ws/videos/{id}  podcast and video shows; /ws/episodes/{id}/{showId} their episodes
 *   /ws/schedule/{id}                   programme by day (sel=localTime with lts: in the listener's time)
 *   /ws/text/{id}                       "text the station" (msg, email, c_datetime)
 *   /site/{id}, /alarm/{id}             the station's web page and its alarm page (HTML)
 *   /img/..., /audio/..., /video/...    files (Content-Length; Range: bytes=N- honoured)
 */
package stationserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each request runs on a pooled thread. handle splits the path, calls the builder for it and sends
 * the result as JSON, XML, HTML or raw bytes. NotFound becomes a 404, any other runtime error a
 * 500, and a client that went away gets its exchange closed. Builders share station(), which reads
 * and merges the station's files again on every request, and the playAt clock, so now playing,
 * playlists, stream titles and pages agree for the same second. Only trackingHits is kept between
 * requests.
 */
public class StationServer implements HttpHandler {

    public static final int DEFAULT_PORT = 18080;
    /** Audio bytes between two ICY metadata blocks. */
    static final int ICY_METAINT = 4096;
    /** Seconds of stream sent at once on connect, so a player can start at once; then real time. */
    static final int STREAM_BURST_SECONDS = 3;
    static final int RECENT_PAGE_SIZE = 9;
    static final int RECENT_PAGES = 3;

    private static final Pattern MD5_PLACEHOLDER = Pattern.compile("\\{md5:([^}]+)\\}");
    private static final DateTimeFormatter RFC_822 =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Integer> trackingHits = new ConcurrentHashMap<String, Integer>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StationServer stationServer = start(port);
        System.out.println("Station server: http://127.0.0.1:" + port + "/ws/master (data: "
                + stationServer.dataDir.getAbsolutePath() + ")");
    }

    public static StationServer start(int port) throws IOException {
        File dataDir = new File(System.getProperty("stationserver.data", "stubs/stationserver/data"));
        if (!new File(dataDir, "stations.json").isFile()) {
            throw new FileNotFoundException("no station data in " + dataDir.getAbsolutePath());
        }
        // Without TCP_NODELAY every small response waits ~40 ms for the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        return new StationServer(dataDir, port);
    }

    private StationServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** How often the tracking URL of a preroll ("{id}/{prerollId}") was requested. */
    public int getTrackingHits(String key) {
        Integer hits = trackingHits.get(key);
        return hits == null ? 0 : hits;
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
        String[] p = path.substring(1).split("/");
        try {
            if (path.equals("/ws/master")) {
                sendJson(ex, masterProfile(base, query));
            } else if (path.equals("/ws/stations")) {
                sendJson(ex, stationList(base, query));
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("station")) {
                sendJson(ex, profile(base, station(p[2])));
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("navctrl")) {
                sendJson(ex, navigation(base, station(p[2])));
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("current")) {
                sendJson(ex, currentMaster(base, station(p[2])));
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("preroll")) {
                sendJson(ex, preroll(base, station(p[2])));
            } else if (p.length == 4 && p[0].equals("ws") && p[1].equals("track")) {
                tracking(ex, station(p[2]), p[3]);
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("breaking")) {
                send(ex, 200, "text/xml; charset=utf-8", utf8(breakingNews(base, station(p[2]))));
            } else if (p.length == 2 && p[0].equals("rss") && p[1].endsWith(".xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", utf8(ticker(base, station(strip(p[1], ".xml")))));
            } else if (p.length == 2 && p[0].equals("stream") && p[1].endsWith(".pls")) {
                send(ex, 200, "audio/x-scpls", utf8(pls(base, station(strip(p[1], ".pls")))));
            } else if (p.length == 2 && p[0].equals("stream") && p[1].endsWith(".mp3")) {
                stream(ex, station(strip(p[1], ".mp3")));
            } else if (p.length >= 4 && p[0].equals("ws") && p[1].equals("playlist")) {
                sendJson(ex, playlist(base, station(p[2]), p));
            } else if (p.length == 4 && p[0].equals("ws") && p[1].equals("songinfo")) {
                sendJson(ex, songInfo(base, station(p[2]), p[3]));
            } else if (p.length == 3 && p[0].equals("ws") && (p[1].equals("podcasts") || p[1].equals("videos"))) {
                sendJson(ex, shows(base, station(p[2]), p[1]));
            } else if (p.length == 4 && p[0].equals("ws") && p[1].equals("episodes")) {
                sendJson(ex, episodes(base, station(p[2]), p[3]));
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("schedule")) {
                sendJson(ex, schedule(station(p[2]), query));
            } else if (p.length == 3 && p[0].equals("ws") && p[1].equals("text")) {
                sendJson(ex, textStation(station(p[2]), query));
            } else if (p.length == 2 && p[0].equals("site")) {
                send(ex, 200, "text/html; charset=utf-8", utf8(sitePage(base, station(p[1]))));
            } else if (p.length == 2 && p[0].equals("alarm")) {
                send(ex, 200, "text/html; charset=utf-8", utf8(alarmPage(station(p[1]), query)));
            } else if (p.length >= 2 && (p[0].equals("img") || p[0].equals("audio") || p[0].equals("video"))) {
                file(ex, path.substring(1));
            } else {
                throw new NotFound(path);
            }
        } catch (NotFound e) {
            send(ex, 404, "text/plain; charset=utf-8", utf8("Not found: " + e.getMessage() + "\n"));
        } catch (IOException e) {
            // the client went away
            ex.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", utf8("Server error: " + e + "\n"));
        }
    }

    private static class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotFound(String what) {
            super(what);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Profiles and the station list

    private Map<String, Object> masterProfile(String base, Map<String, String> query) throws IOException {
        // The app's station group (Config stationGroupId, sent as sgrpid) has its own master file
        // when there is one: master<group>.json.
        String group = "master" + query.get("sgrpid") + ".json";
        Map<String, Object> master = readJson(new File(dataDir, group).isFile() ? group : "master.json");
        String id = String.valueOf(master.get("station_id"));
        // The app sends its own station id (Config stationId) as sid.
        String sid = query.get("sid");
        if (sid != null && stationEntry(sid) != null) {
            id = sid;
        }
        Map<String, Object> station = station(id);
        Map<String, Object> profile = profile(base, station);
        profile.putAll(Json.parseObject(fill(Json.write(master.get("profile")), base, station)));
        return profile;
    }

    private Map<String, Object> profile(String base, Map<String, Object> station) throws IOException {
        return withAds(Json.parseObject(fill(readText("profile.json"), base, station)), station);
    }

    private Map<String, Object> stationList(String base, Map<String, String> query) throws IOException {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("list_md5", md5("stations.json"));
        if ("md5".equals(query.get("data"))) {
            return result;
        }
        Map<String, Object> list = readJson("stations.json");
        List<Map<String, Object>> stations = new ArrayList<Map<String, Object>>();
        TreeSet<String> genres = new TreeSet<String>();
        TreeSet<String> cities = new TreeSet<String>();
        Double lat = number(query.get("lat"));
        Double lon = number(query.get("lon"));
        for (Map<String, Object> entry : maps(list.get("stations"))) {
            String id = String.valueOf(entry.get("station_id"));
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("station_id", entry.get("station_id"));
            item.put("display_station_name", entry.get("display_station_name"));
            item.put("description", entry.get("description"));
            item.put("genre", entry.get("genre"));
            item.put("city", entry.get("city"));
            item.put("lat", String.valueOf(entry.get("lat")));
            item.put("lon", String.valueOf(entry.get("lon")));
            item.put("icon_url", base + "/img/icon" + id + ".png");
            item.put("icon_md5", md5("img/icon" + id + ".png"));
            item.put("nxt_scrn_url", base + "/ws/station/" + id);
            if (lat != null && lon != null) {
                double km = distanceKm(lat, lon, ((Number) entry.get("lat")).doubleValue(),
                        ((Number) entry.get("lon")).doubleValue());
                item.put("distance_km", Math.round(km * 10) / 10.0);
            }
            stations.add(item);
            genres.add(String.valueOf(entry.get("genre")));
            cities.add(String.valueOf(entry.get("city")));
        }
        if (lat != null && lon != null) {
            Collections.sort(stations, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Double.compare((Double) a.get("distance_km"), (Double) b.get("distance_km"));
                }
            });
        }
        result.put("cache_period", list.get("cache_period"));
        result.put("genres", new ArrayList<String>(genres));
        result.put("cities", new ArrayList<String>(cities));
        result.put("stations", stations);
        return result;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------------------------------
    // Menu

    private Map<String, Object> navigation(String base, Map<String, Object> station) throws IOException {
        Map<String, Object> nav = Json.parseObject(fill(readText("nav.json"), base, station));
        List<Object> items = new ArrayList<Object>();
        // A station whose file has "menu_ad" (ad_site_id, ad_partner_id, ad_parameters, ad_width,
        // ad_height) gets an ad slot as its first menu item.
        if (station.get("menu_ad") != null) {
            Map<String, Object> ad = new LinkedHashMap<String, Object>();
            ad.put("name", "ad");
            ad.putAll(map(station.get("menu_ad")));
            items.add(ad);
        }
        for (Map<String, Object> entry : maps(nav.get("items"))) {
            String image = "img/" + entry.get("image");
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("name", entry.get("name"));
            item.put("nxt_scrn_title", entry.get("title"));
            item.put("nxt_scrn_url", entry.get("url"));
            item.put("view_scrn", "");
            item.put("view_type", entry.containsKey("view_type") ? entry.get("view_type") : "");
            item.put("enabled_url", base + "/" + image + "_enabled.png");
            item.put("enabled_md5", md5(image + "_enabled.png"));
            item.put("focus_url", base + "/" + image + "_focused.png");
            item.put("focus_md5", md5(image + "_focused.png"));
            item.put("disabled_url", base + "/" + image + "_disabled.png");
            item.put("disabled_md5", md5(image + "_disabled.png"));
            items.add(item);
        }
        Map<String, Object> taskbar = new LinkedHashMap<String, Object>();
        taskbar.put("count", items.size());
        taskbar.put("display_time", nav.get("display_time"));
        for (String key : new String[] {"nav_cntrl_bg", "nav_cntrl_semi_open_bg", "nav_cntrl_close_bg",
                "nav_cntrl_control_bg"}) {
            taskbar.put(key + "_url", "");
            taskbar.put(key + "_md5", "");
        }
        taskbar.put("items", items);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("polling", 0);
        result.put("polling_url", "");
        result.put("htaskbar", taskbar);
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // The clock: the station plays its rotation over and over, from the epoch on.

    private static class Play {
        Map<String, Object> song;
        long start;
        long end;
    }

    private Play playAt(Map<String, Object> station, long second) {
        List<Map<String, Object>> rotation = new ArrayList<Map<String, Object>>();
        long cycle = 0;
        for (Object songId : (List<?>) station.get("rotation")) {
            Map<String, Object> song = song(station, String.valueOf(songId));
            rotation.add(song);
            cycle += ((Number) song.get("length")).longValue();
        }
        // With songs of 200 and 100 seconds the cycle is 300: second 1000 gives cycleStart 900,
        // and 1000 falls in the first song, 900 to 1100. A rotation whose lengths add up to zero
        // makes floorMod throw ArithmeticException.
        long cycleStart = second - Math.floorMod(second, cycle);
        long start = cycleStart;
        for (Map<String, Object> song : rotation) {
            long end = start + ((Number) song.get("length")).longValue();
            if (second < end) {
                Play play = new Play();
                play.song = song;
                play.start = start;
                play.end = end;
                return play;
            }
            start = end;
        }
        throw new IllegalStateException("rotation");
    }

    private Map<String, Object> song(Map<String, Object> station, String songId) {
        for (Map<String, Object> song : maps(station.get("songs"))) {
            if (songId.equals(song.get("id"))) {
                return song;
            }
        }
        throw new NotFound("song " + songId);
    }

    private Map<String, Object> album(Map<String, Object> station, Map<String, Object> song) {
        for (Map<String, Object> album : maps(station.get("albums"))) {
            if (album.get("title").equals(song.get("album"))) {
                return album;
            }
        }
        throw new NotFound("album " + song.get("album"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String streamTitle(Play play) {
        return play.song.get("artist") + " - " + play.song.get("title");
    }

    // ------------------------------------------------------------------------------------------
    // Now playing, preroll, breaking news, ticker

    private Map<String, Object> currentMaster(String base, Map<String, Object> station) throws IOException {
        long now = now();
        Play play = playAt(station, now);
        String id = String.valueOf(station.get("station_id"));
        String cover = (String) album(station, play.song).get("cover");
        int[] size = pngSize(cover);
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("slider_cell_id", play.song.get("id") + "-" + play.start);
        item.put("cell_img_url", base + "/" + cover);
        item.put("cell_img_md5", md5(cover));
        item.put("cell_img_width", String.valueOf(size[0]));
        item.put("cell_img_height", String.valueOf(size[1]));
        // The card is headed by the station's name.
        item.put("line1", station.get("display_station_name"));
        item.put("line2", play.song.get("title"));
        item.put("line3", play.song.get("artist"));
        item.put("line4", play.song.get("album"));
        item.put("cell_atm_type", "normal");
        item.put("cell_atm_url", base + "/ws/songinfo/" + id + "/" + play.song.get("id"));
        List<Object> items = new ArrayList<Object>();
        items.add(item);
        Map<String, Object> preroll = map(station.get("preroll"));

        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"ad_height", "ad_width", "ad_site_id", "ad_partner_id", "ad_parameters",
                "ad_poll", "ad_interstitial_image_site_id", "ad_interstitial_image_partner_id",
                "ad_interstitial_image_parameters", "ad_interstitial_image_width", "ad_interstitial_image_height"}) {
            result.put(key, "");
        }
        result.put("pre_roll_audio_url", base + "/ws/preroll/" + id);
        result.put("pre_roll_audio_interval", String.valueOf(preroll.get("interval")));
        result.put("items_md5", md5Hex(utf8(Json.write(items))));
        // Ask again when this song ends.
        result.put("get_curr_poll", Math.max(5, play.end - now));
        result.put("get_curr_url", base + "/ws/current/" + id);
        result.put("items", items);
        return withAds(result, station);
    }

    private Map<String, Object> preroll(String base, Map<String, Object> station) throws IOException {
        Map<String, Object> preroll = map(station.get("preroll"));
        String audio = (String) preroll.get("audio");
        List<Object> tracking = new ArrayList<Object>();
        tracking.add(base + "/ws/track/" + station.get("station_id") + "/" + preroll.get("id"));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("pre_roll_audio_id", preroll.get("id"));
        result.put("pre_roll_audio_url", base + "/" + audio);
        result.put("pre_roll_audio_md5", md5(audio));
        result.put("pre_roll_audio_tracking", tracking);
        result.put("pre_roll_audio_interval", preroll.get("interval"));
        return result;
    }

    private void tracking(HttpExchange ex, Map<String, Object> station, String prerollId) throws IOException {
        if (!prerollId.equals(map(station.get("preroll")).get("id"))) {
            throw new NotFound("preroll " + prerollId);
        }
        String key = station.get("station_id") + "/" + prerollId;
        int hits = trackingHits.merge(key, 1, Integer::sum);
        System.out.println("tracking: preroll " + key + " played, " + hits + " time(s)");
        send(ex, 200, "text/plain; charset=utf-8", utf8("ok\n"));
    }

    private String breakingNews(String base, Map<String, Object> station) throws IOException {
        Map<String, Object> news = map(station.get("breaking"));
        long interval = ((Number) news.get("interval")).longValue();
        // A new bulletin every interval (e.g. at the top of each hour).
        long issued = now() - Math.floorMod(now(), interval);
        String image = (String) news.get("image");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss><channel>\n");
        xml.append("<interval>").append(interval).append("</interval>\n<item>");
        xml.append("<audio_id>news-").append(station.get("station_id")).append('-').append(issued).append("</audio_id>");
        xml.append("<audio_url>").append(xml(base + "/" + news.get("audio"))).append("</audio_url>");
        xml.append("<img>").append(xml(base + "/" + image)).append("</img>");
        xml.append("<img_md5>").append(md5(image)).append("</img_md5>");
        xml.append("<timestamp>").append(issued).append("</timestamp>");
        for (Object line : (List<?>) news.get("lines")) {
            xml.append("<line>").append(xml(String.valueOf(line))).append("</line>");
        }
        xml.append("</item>\n</channel></rss>\n");
        return xml.toString();
    }

    private String ticker(String base, Map<String, Object> station) {
        String name = String.valueOf(station.get("display_station_name"));
        String link = base + "/site/" + station.get("station_id");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
        xml.append("<title>").append(xml(name)).append(" headlines</title><link>").append(xml(link))
                .append("</link><description>").append(xml(name)).append(" news</description>\n");
        for (Map<String, Object> headline : maps(station.get("headlines"))) {
            long minutesAgo = ((Number) headline.get("minutes_ago")).longValue();
            String date = RFC_822.format(Instant.ofEpochSecond(now() - minutesAgo * 60).atZone(ZoneOffset.UTC));
            xml.append("<item><title>").append(xml(String.valueOf(headline.get("title")))).append("</title><link>")
                    .append(xml(link)).append("</link><pubDate>").append(date).append("</pubDate></item>\n");
        }
        xml.append("</channel></rss>\n");
        return xml.toString();
    }

    // ------------------------------------------------------------------------------------------
    // The live stream

    private String pls(String base, Map<String, Object> station) {
        String id = String.valueOf(station.get("station_id"));
        return "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream/" + id + ".mp3\nTitle1="
                + station.get("display_station_name") + "\nLength1=-1\nVersion=2\n";
    }

    private void stream(HttpExchange ex, Map<String, Object> station) throws IOException {
        byte[] audio = readBytes((String) station.get("stream"));
        int bitrate = mp3Bitrate(audio);
        long bytesPerSecond = bitrate / 8;
        boolean metadata = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", "audio/mpeg");
        headers.set("Cache-Control", "no-cache");
        headers.set("icy-name", String.valueOf(station.get("display_station_name")));
        headers.set("icy-genre", String.valueOf(station.get("genre")));
        headers.set("icy-br", String.valueOf(bitrate / 1000));
        if (metadata) {
            headers.set("icy-metaint", String.valueOf(ICY_METAINT));
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        // A length of 0 makes the JDK server send the body chunked, with no end, until the client
        // disconnects.
        ex.sendResponseHeaders(200, 0);
        System.out.println("stream: station " + station.get("station_id") + " connected"
                + (metadata ? " (with metadata)" : ""));
        OutputStream out = ex.getResponseBody();
        long startedNs = System.nanoTime();
        long sent = 0;
        int position = 0;
        int untilMetadata = ICY_METAINT;
        try {
            while (true) {
                // The allowance is three seconds of audio plus the time since connecting. At 128
                // kbit/s, or 16000 bytes a second, 48000 bytes go out at once, then 16000 more
                // each second, checked every 100 ms.
                long allowed = bytesPerSecond * STREAM_BURST_SECONDS
                        + (System.nanoTime() - startedNs) * bytesPerSecond / 1000000000L;
                if (sent >= allowed) {
                    Thread.sleep(100);
                    continue;
                }
                // Each write is at most 1024 bytes and stops at the end of the file, which then
                // loops from 0. It also stays within the allowance and, with metadata, stops at
                // the next block boundary, so each metadata block follows exactly ICY_METAINT
                // audio bytes.
                int count = (int) Math.min(Math.min(1024, audio.length - position), allowed - sent);
                if (metadata) {
                    count = Math.min(count, untilMetadata);
                }
                out.write(audio, position, count);
                position = (position + count) % audio.length;
                sent += count;
                if (metadata) {
                    untilMetadata -= count;
                    if (untilMetadata == 0) {
                        out.write(icyMetadata("StreamTitle='" + streamTitle(playAt(station, now())) + "';"));
                        untilMetadata = ICY_METAINT;
                    }
                }
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("stream: station " + station.get("station_id") + " disconnected");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    /** One length byte (in 16-byte units), then the text padded with zeros. */
    static byte[] icyMetadata(String text) {
        byte[] bytes = utf8(text);
        // A 20-byte title gives (20 + 15) / 16 = 2 blocks, a 33-byte array whose first byte is 2.
        // The ICY length byte caps this at 255 blocks, so text past 4080 bytes is cut off.
        int blocks = Math.min(255, (bytes.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, Math.min(bytes.length, blocks * 16));
        return block;
    }

    /** Bits per second of a constant-bitrate MP3, from its first frame header. */
    static int mp3Bitrate(byte[] audio) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // Only the first frame sync with a usable bitrate index counts, and the layer bits are not
        // read. For the header FF FB 90, the version bits give MPEG-1 and index 9 gives 128, so
        // the result is 128000. A variable-bitrate file gets its first frame's rate.
        for (int i = 0; i + 2 < audio.length; i++) {
            if ((audio[i] & 0xff) == 0xff && (audio[i + 1] & 0xe0) == 0xe0) {
                boolean isMpeg1 = (audio[i + 1] & 0x18) == 0x18;
                int index = (audio[i + 2] & 0xf0) >> 4;
                if (index > 0 && index < 15) {
                    return (isMpeg1 ? mpeg1 : mpeg2)[index] * 1000;
                }
            }
        }
        throw new IllegalStateException("not an MP3");
    }

    // ------------------------------------------------------------------------------------------
    // Playlists and song info

    private Map<String, Object> playlist(String base, Map<String, Object> station, String[] p) {
        String id = String.valueOf(station.get("station_id"));
        String kind = p[3];
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        String nextUrl = "";
        if (kind.equals("recent")) {
            // The pages of one listing count back from the same moment: /recent/{at}/{page}.
            long at = p.length >= 6 ? Long.parseLong(p[4]) : now();
            int page = p.length >= 6 ? Integer.parseInt(p[5]) : 1;
            ZoneId zone = ZoneId.of((String) station.get("timezone"));
            Play play = playAt(station, at);
            // Page p walks back p * 9 plays from the moment at and keeps the last nine. Page 1
            // starts with the song playing at that moment, and page 2 covers plays 10 to 18.
            // Because at is fixed in the next URL, later pages do not shift as songs change.
            for (int i = 0; i < page * RECENT_PAGE_SIZE; i++) {
                if (i >= (page - 1) * RECENT_PAGE_SIZE) {
                    String time = CLOCK.format(Instant.ofEpochSecond(play.start).atZone(zone));
                    items.add(playlistItem(base, station, play.song, time));
                }
                play = playAt(station, play.start - 1);
            }
            if (page < RECENT_PAGES) {
                nextUrl = base + "/ws/playlist/" + id + "/recent/" + at + "/" + (page + 1);
            }
        } else if (kind.equals("most") && p.length == 4) {
            final Map<String, Integer> counts = new HashMap<String, Integer>();
            long now = now();
            Play play = playAt(station, now);
            // This walks back one play at a time until a play ended more than 24 hours ago,
            // counting each song id. Songs never reached count 0, and the stable sort keeps ties
            // in the file's order.
            while (play.end > now - 24 * 3600) {
                counts.merge((String) play.song.get("id"), 1, Integer::sum);
                play = playAt(station, play.start - 1);
            }
            List<Map<String, Object>> songs = new ArrayList<Map<String, Object>>(maps(station.get("songs")));
            Collections.sort(songs, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return counts.getOrDefault(b.get("id"), 0) - counts.getOrDefault(a.get("id"), 0);
                }
            });
            for (Map<String, Object> song : songs) {
                items.add(playlistItem(base, station, song, counts.getOrDefault(song.get("id"), 0) + " plays in 24 h"));
            }
        } else {
            throw new NotFound("playlist " + kind);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (String key : new String[] {"ad_list_site_id", "ad_list_partner_id", "ad_list_parameters", "ad_list_width",
                "ad_list_height", "ad_list_poll", "ad_interstitial_image_site_id", "ad_interstitial_image_partner_id",
                "ad_interstitial_image_parameters"}) {
            result.put(key, "");
        }
        result.put("nxt_list_url", nextUrl);
        result.put("eol", nextUrl.isEmpty() ? "1" : "0");
        result.put("items", items);
        return withAds(result, station);
    }

    private Map<String, Object> playlistItem(String base, Map<String, Object> station, Map<String, Object> song,
            String line3) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("cover_art", base + "/" + album(station, song).get("cover"));
        item.put("line1", song.get("title"));
        item.put("line2", song.get("artist"));
        item.put("line3", line3);
        item.put("nxt_scrn_url", base + "/ws/songinfo/" + station.get("station_id") + "/" + song.get("id"));
        return item;
    }

    private Map<String, Object> songInfo(String base, Map<String, Object> station, String songId) {
        Map<String, Object> song = song(station, songId);
        Map<String, Object> album = album(station, song);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("cover_art", base + "/" + album.get("cover"));
        result.put("line1", "Song");
        result.put("line2", song.get("title"));
        result.put("line3", "Artist");
        result.put("line4", song.get("artist"));
        result.put("line5", "Album");
        result.put("line6", song.get("album"));
        result.put("line7", "Songs on this album");
        result.put("audio_url", song.containsKey("sample") ? base + "/" + song.get("sample") : "");
        result.put("video_url", "");
        result.put("merc_song_url", "");
        result.put("songs", album.get("tracks"));
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Podcasts and videos

    private Map<String, Object> shows(String base, Map<String, Object> station, String kind) throws IOException {
        Map<String, Object> result = listAdFields();
        result.put("ad_list_poll", "");
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> show : maps(station.get(kind))) {
            String image = (String) show.get("image");
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("line1", show.get("title"));
            item.put("line2", show.get("subtitle"));
            item.put("line3", show.get("name"));
            item.put("img_url", base + "/" + image);
            item.put("img_md5", md5(image));
            item.put("nxt_scrn_url", base + "/ws/episodes/" + station.get("station_id") + "/" + show.get("id"));
            items.add(item);
        }
        result.put("items", items);
        return withAds(result, station);
    }

    private Map<String, Object> episodes(String base, Map<String, Object> station, String showId) throws IOException {
        Map<String, Object> show = null;
        for (String kind : new String[] {"podcasts", "videos"}) {
            for (Map<String, Object> candidate : maps(station.get(kind))) {
                if (showId.equals(candidate.get("id"))) {
                    show = candidate;
                }
            }
        }
        if (show == null) {
            throw new NotFound("show " + showId);
        }
        String image = (String) show.get("image");
        int[] size = pngSize(image);
        Map<String, Object> result = listAdFields();
        result.put("podcast_id", showId);
        result.put("line1", show.get("title"));
        result.put("line2", show.get("subtitle"));
        result.put("img_url", base + "/" + image);
        result.put("img_md5", md5(image));
        result.put("img_width", String.valueOf(size[0]));
        result.put("img_height", String.valueOf(size[1]));
        List<Object> items = new ArrayList<Object>();
        for (Map<String, Object> episode : maps(show.get("episodes"))) {
            String audio = (String) episode.get("audio");
            String video = (String) episode.get("video");
            String line2 = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
                    .format(LocalDate.parse((String) episode.get("date")));
            String duration = "";
            if (audio != null) {
                // Duration is bytes × 8 / bitrate: 960000 bytes at 128000 bit/s give 60 seconds,
                // shown as "1:00". This is exact only for constant bitrate.
                long seconds = readBytes(audio).length * 8L / mp3Bitrate(readBytes(audio));
                duration = String.valueOf(seconds);
                line2 = line2 + " \u00b7 " + (seconds / 60) + ":" + String.format("%02d", seconds % 60);
            }
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("id", episode.get("id"));
            item.put("line1", episode.get("title"));
            item.put("line2", line2);
            item.put("audio_url", audio != null ? base + "/" + audio : "");
            item.put("duration", duration);
            item.put("nxt_scrn_url", video != null ? base + "/" + video : "");
            item.put("vpodcast_id", video != null ? showId : "");
            item.put("vpodcast_episode_id", video != null ? episode.get("id") : "");
            item.put("premium_id", "");
            item.put("search_index", "");
            items.add(item);
        }
        result.put("items", items);
        return withAds(result, station);
    }

    /**
     * No ads unless the station has its own (withAds): the ids are empty. The list screens size
     * the banner slot from width and height (PodcastActivity reads them as numbers), so those give
     * the slot's shape.
     */
    private static Map<String, Object> listAdFields() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("ad_list_site_id", "");
        result.put("ad_list_partner_id", "");
        result.put("ad_list_parameters", "");
        result.put("ad_list_width", "320");
        result.put("ad_list_height", "50");
        result.put("ad_interstitial_image_site_id", "");
        result.put("ad_interstitial_image_partner_id", "");
        result.put("ad_interstitial_image_parameters", "");
        result.put("ad_interstitial_image_width", "");
        result.put("ad_interstitial_image_height", "");
        return result;
    }

    /** The ad settings of a station's file ("ads") replace the same keys of an answer. */
    private static Map<String, Object> withAds(Map<String, Object> answer, Map<String, Object> station) {
        if (station.get("ads") != null) {
            for (Map.Entry<String, Object> ad : map(station.get("ads")).entrySet()) {
                if (answer.containsKey(ad.getKey())) {
                    answer.put(ad.getKey(), ad.getValue());
                }
            }
        }
        return answer;
    }

    // ------------------------------------------------------------------------------------------
    // Schedule

    private Map<String, Object> schedule(Map<String, Object> station, Map<String, String> query) {
        ZoneId stationZone = ZoneId.of((String) station.get("timezone"));
        ZoneId zone = "localTime".equals(query.get("sel")) ? listenerZone(query, stationZone) : stationZone;
        LocalDate today = LocalDate.now(zone);
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        // Every show of the station's week (one day either side for the shift to the listener's
        // time), as instants, then put on the listener's days.
        List<Object[]> shows = new ArrayList<Object[]>();
        for (int d = -1; d <= 7; d++) {
            LocalDate date = monday.plusDays(d);
            String day = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toLowerCase(Locale.US);
            for (Map<String, Object> show : maps(station.get("schedule"))) {
                if (((List<?>) show.get("days")).contains(day)) {
                    ZonedDateTime start = ZonedDateTime.of(date, LocalTime.parse((String) show.get("start")), stationZone)
                            .withZoneSameInstant(zone);
                    shows.add(new Object[] {start, show});
                }
            }
        }
        Collections.sort(shows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((ZonedDateTime) a[0]).compareTo((ZonedDateTime) b[0]);
            }
        });
        List<Object> days = new ArrayList<Object>();
        for (int d = 0; d < 7; d++) {
            LocalDate date = monday.plusDays(d);
            DayOfWeek dayOfWeek = date.getDayOfWeek();
            List<Object> items = new ArrayList<Object>();
            for (Object[] entry : shows) {
                ZonedDateTime start = (ZonedDateTime) entry[0];
                if (start.toLocalDate().equals(date)) {
                    Map<String, Object> show = map(entry[1]);
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("time", CLOCK.format(start));
                    item.put("line1", show.get("title"));
                    item.put("line2", show.get("host"));
                    items.add(item);
                }
            }
            Map<String, Object> day = new LinkedHashMap<String, Object>();
            day.put("day", dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US).toLowerCase(Locale.US));
            day.put("title", DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US).format(date));
            day.put("items", items);
            days.add(day);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("days", days);
        return result;
    }

    /**
     * The listener's offset from UTC, from lts: their local time, as seconds since 1970 on their
     * clock or as "yyyy-MM-dd HH:mm:ss"; without it, from the longitude (15 degrees an hour).
     */
    private static ZoneId listenerZone(Map<String, String> query, ZoneId fallback) {
        String lts = query.get("lts");
        Long localSeconds = null;
        if (lts != null && lts.matches("\\d+")) {
            localSeconds = Long.valueOf(lts);
        } else if (lts != null && lts.matches("\\d{4}-\\d\\d-\\d\\d[ T]\\d\\d:\\d\\d(:\\d\\d)?")) {
            localSeconds = LocalDateTime.parse(lts.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
        }
        long offset;
        if (localSeconds != null) {
            // The clock difference is rounded to quarter hours: 19790 seconds ahead gives 22 × 900
            // = +05:30. A longitude of -74 gives round(-4.93) = -5 hours. Both are clamped to ±14
            // hours.
            offset = Math.round((localSeconds - now()) / 900.0) * 900;
        } else if (number(query.get("lon")) != null) {
            offset = Math.round(number(query.get("lon")) / 15.0) * 3600;
        } else {
            return fallback;
        }
        return ZoneOffset.ofTotalSeconds((int) Math.max(-14 * 3600, Math.min(14 * 3600, offset)));
    }

    // ------------------------------------------------------------------------------------------
    // Text the station, web pages

    private Map<String, Object> textStation(Map<String, Object> station, Map<String, String> query) {
        String message = query.get("msg") == null ? "" : query.get("msg").trim();
        String email = query.get("email") == null ? "" : query.get("email").trim();
        String sentAt = query.get("c_datetime");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (message.isEmpty()) {
            result.put("status", "0");
            result.put("message", "Your message was empty, so it was not sent.");
        } else if (!email.contains("@")) {
            result.put("status", "0");
            result.put("message", "Please give your e-mail address, so the station can answer you.");
        } else {
            System.out.println("text: station " + station.get("station_id") + " from " + email + " at " + sentAt
                    + ": " + message);
            result.put("status", "1");
            result.put("message", "Thank you! " + station.get("display_station_name") + " received your message \""
                    + message + "\" from " + email + (sentAt != null ? ", sent " + sentAt : "") + ".");
        }
        return result;
    }

    private String sitePage(String base, Map<String, Object> station) {
        String id = String.valueOf(station.get("station_id"));
        String name = xml(String.valueOf(station.get("display_station_name")));
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>\n<h1>"
                + name + "</h1>\n<p>" + xml(String.valueOf(station.get("description"))) + ", from "
                + xml(String.valueOf(station.get("city"))) + ".</p>\n<p>Now playing: "
                + xml(streamTitle(playAt(station, now()))) + "</p>\n<p><a href=\"" + base + "/stream/" + id
                + ".pls\">Listen live</a></p>\n</body></html>\n";
    }

    private String alarmPage(Map<String, Object> station, Map<String, String> query) {
        ZoneId zone = ZoneId.of((String) station.get("timezone"));
        String name = xml(String.valueOf(station.get("display_station_name")));
        String lat = query.get("lat");
        String lon = query.get("lon");
        String where = lat != null && !lat.isEmpty() && lon != null && !lon.isEmpty()
                ? "Your location: " + xml(lat) + ", " + xml(lon) + "." : "Your location was not shared.";
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>\n"
                + "<h1>Good morning from " + name + "</h1>\n<p>It is " + CLOCK.format(ZonedDateTime.now(zone))
                + " at the station.</p>\n<p>" + where + "</p>\n<p>Now playing: "
                + xml(streamTitle(playAt(station, now()))) + "</p>\n</body></html>\n";
    }

    // ------------------------------------------------------------------------------------------
    // Files

    private void file(HttpExchange ex, String relative) throws IOException {
        File file = dataFile(relative);
        String folder = new File(dataDir, relative.substring(0, relative.indexOf('/'))).getCanonicalPath();
        // The file must also lie in the folder named by the path's first segment.
        // "img/../audio/a.mp3" resolves into audio rather than img, so it gets a 404.
        if (!file.getPath().startsWith(folder + File.separator)) {
            throw new NotFound(relative);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        Headers headers = ex.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        // Only one range, "bytes=N-" or "bytes=N-M", is served with 206. A start at or past the
        // end, a suffix range "bytes=-N" or a list of ranges gets the whole file with 200, where
        // HTTP servers answer 416 or serve the suffix.
        if (m != null && m.matches() && Long.parseLong(m.group(1)) < bytes.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? bytes.length - 1 : (int) Math.min(bytes.length - 1, Long.parseLong(m.group(2)));
            byte[] part = new byte[to - from + 1];
            System.arraycopy(bytes, from, part, 0, part.length);
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            send(ex, 206, type, part);
        } else {
            send(ex, 200, type, bytes);
        }
    }

    private File dataFile(String relative) throws IOException {
        File file = new File(dataDir, relative).getCanonicalFile();
        // Canonical paths resolve ".." and links, so any path that ends up outside the data
        // directory, or is not a regular file, gets a 404.
        if (!file.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !file.isFile()) {
            throw new NotFound(relative);
        }
        return file;
    }

    private byte[] readBytes(String relative) throws IOException {
        return Files.readAllBytes(dataFile(relative).toPath());
    }

    private String readText(String relative) throws IOException {
        return new String(readBytes(relative), StandardCharsets.UTF_8);
    }

    private Map<String, Object> readJson(String relative) throws IOException {
        return Json.parseObject(readText(relative));
    }

    /** Hex MD5 of a data file's bytes. */
    private String md5(String relative) throws IOException {
        return md5Hex(readBytes(relative));
    }

    private int[] pngSize(String relative) throws IOException {
        byte[] png = readBytes(relative);
        return new int[] {readInt(png, 16), readInt(png, 20)};
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    // ------------------------------------------------------------------------------------------
    // Station data

    private Map<String, Object> stationEntry(String id) throws IOException {
        for (Map<String, Object> entry : maps(readJson("stations.json").get("stations"))) {
            if (String.valueOf(entry.get("station_id")).equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** The station's list entry together with its own file (stationN.json). */
    private Map<String, Object> station(String id) throws IOException {
        Map<String, Object> entry = stationEntry(id);
        if (entry == null) {
            throw new NotFound("station " + id);
        }
        Map<String, Object> station = readJson("station" + id + ".json");
        // Keys in the list entry overwrite the same keys from the station's own file.
        station.putAll(entry);
        return station;
    }

    /** Fills {base}, {id}, {name}, {call_sign} and then {md5:file} into a JSON template. */
    private String fill(String template, String base, Map<String, Object> station) throws IOException {
        String text = template.replace("{base}", Json.escape(base))
                .replace("{id}", String.valueOf(station.get("station_id")))
                .replace("{name}", Json.escape(String.valueOf(station.get("display_station_name"))))
                .replace("{call_sign}", Json.escape(String.valueOf(station.get("call_sign"))));
        Matcher m = MD5_PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A hex digest has no '$' or '\', so appendReplacement inserts it literally.
            m.appendReplacement(sb, md5(m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    /** Query parameters; empty pairs (the app sends "?&a=1") are skipped. */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder reads '+' as a space. A pair with a malformed percent escape makes it
                // throw IllegalArgumentException, and that pair is kept undecoded.
                result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException e) {
                result.put(name, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private static Double number(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object value) {
        return value == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) value;
    }

    private static String strip(String name, String suffix) {
        return name.substring(0, name.length() - suffix.length());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", utf8(Json.write(value)));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            // For HEAD, -1 tells the JDK server there is no body, so Content-Length is set by hand
            // to the size a GET would send.
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.flush();
        }
        ex.close();
    }
}
