package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.TestSupport;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.parsers.ParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** StorageDAO as the app's injector builds it, keeping the first commit's models. */
@RunWith(RobolectricTestRunner.class)
public class StorageDAOTest {

    private StorageDAO storageDAO;
    private ParserFactory parserFactory;

    @Before
    public void setUp() {
        storageDAO = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
        parserFactory = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(ParserFactory.class);
    }

    /** The ticker as StationLoaderHelper loads and keeps it, read back as MainActivity reads it, in every area. */
    @Test
    public void tickerFromTheStationFeedComesBackEqualFromEveryArea() throws Exception {
        TestSupport.startServer();
        Ticker loaded = (Ticker) parserFactory.getParserWithParams(Ticker.class)
                .parseWithParams("http://127.0.0.1:18080/rss/1.xml", 5);
        assertTrue(loaded.getSize() > 2);

        storageDAO.backupData(Ticker.class, loaded);
        storageDAO.backupDataToTemp("Ticker_1", loaded);
        storageDAO.backupDataToPersistence("Ticker_1", loaded);

        assertSameItems(loaded, storageDAO.restoreDataWithParam(Ticker.class, 5));
        assertSameItems(loaded, storageDAO.restoreDataFromTempWithParam(Ticker.class, "Ticker_1", 5));
        assertSameItems(loaded, storageDAO.restoreDataFromPersistence(Ticker.class, "Ticker_1"));
        // The headline count kept is what the caller asks for now.
        assertEquals(2, storageDAO.restoreDataWithParam(Ticker.class, 2).getSize());
    }

    /** MainActivity.onLoad: restore the alarm, change it, keep it, and the next restore sees the change. */
    @Test
    public void alarmSetupKeptAndRestoredEqual() {
        AlarmSetup alarm = storageDAO.restoreData(AlarmSetup.class);
        alarm.setAlarmHour(6);
        alarm.setAlarmMinute(45);
        alarm.setAlarmSet(true);
        alarm.setAlarmVolume(0.5f);
        alarm.setShutdownDelay(-1);
        storageDAO.backupData(AlarmSetup.class, alarm);

        assertFalse(storageDAO.hasEmptyRestore(AlarmSetup.class));
        AlarmSetup restored = storageDAO.restoreData(AlarmSetup.class);
        assertEquals(alarm.getJsonData(), restored.getJsonData());
        assertEquals(6, restored.getAlarmHour());
        assertTrue(restored.isAlarmSet());
    }

    /** Nothing kept: restores give the parser's empty model, never null, and hasEmptyRestore* say so. */
    @Test
    public void emptyRestoreRules() {
        assertTrue(storageDAO.hasEmptyRestore(AlarmSetup.class));
        AlarmSetup fresh = storageDAO.restoreData(AlarmSetup.class);
        assertEquals(-1, fresh.getAlarmHour());
        assertEquals(0, storageDAO.restoreDataWithParam(Ticker.class, 5).getSize());
        assertTrue(storageDAO.hasEmptyRestoreInTemp("StationProfile_Master"));
        assertNotNull(storageDAO.restoreDataFromTemp(AlarmSetup.class, "StationProfile_Master"));
        assertNotNull(storageDAO.restoreDataFromPersistence(AlarmSetup.class, "CurrentMaster.AdInterstital"));

        // A null model is kept as nothing.
        storageDAO.backupData(Ticker.class, null);
        assertTrue(storageDAO.hasEmptyRestore(Ticker.class));

        // Kept twice (so a previous version exists), then removed: nothing comes back.
        storageDAO.backupData(AlarmSetup.class, fresh);
        fresh.setAlarmHour(7);
        storageDAO.backupData(AlarmSetup.class, fresh);
        storageDAO.removeData(AlarmSetup.class);
        assertTrue(storageDAO.hasEmptyRestore(AlarmSetup.class));
        assertEquals(-1, storageDAO.restoreData(AlarmSetup.class).getAlarmHour());
    }

    /** StationLoaderHelper.clearStatinProfilesCache: list the cached profiles in temp and remove each. */
    @Test
    public void keysInTempListedAndRemoved() {
        AlarmSetup model = new AlarmSetup();
        storageDAO.backupDataToTemp(StationLoaderHelper.MASTER_STATION_KEY, model);
        storageDAO.backupDataToTemp("StationProfile_id2", model);
        model.setAlarmHour(8);
        storageDAO.backupDataToTemp("StationProfile_id2", model);
        storageDAO.backupDataToTemp("Other", model);

        List<String> keys = storageDAO.getKeysInTemp(StationLoaderHelper.REG_EXP_STATION_PROFILE, 0);
        Collections.sort(keys);
        assertEquals(Arrays.asList("StationProfile_Master", "StationProfile_id2"), keys);

        for (String key : keys) {
            storageDAO.removeKeyInTemp(key);
        }
        assertTrue(storageDAO.getKeysInTemp(StationLoaderHelper.REG_EXP_STATION_PROFILE, 0).isEmpty());
        assertTrue(storageDAO.hasEmptyRestoreInTemp("StationProfile_id2"));
        assertFalse(storageDAO.hasEmptyRestoreInTemp("Other"));
    }

    private static void assertSameItems(Ticker expected, Ticker actual) {
        assertEquals(expected.getSize(), actual.getSize());
        for (int i = 0; i < expected.getSize(); i++) {
            RssItem e = expected.getRssItem(i);
            RssItem a = actual.getRssItem(i);
            assertEquals(e.getTitle(), a.getTitle());
            assertEquals(e.getLink(), a.getLink());
            assertEquals(e.getPubDate(), a.getPubDate());
            assertEquals(e.getRssUrl(), a.getRssUrl());
        }
    }
}
