/*
 * Checks StorageDAO as the app's RoboGuice injector builds it. The tests use AlarmSetup and Ticker
 * as stored models. One test checks that restores with nothing kept give the parser's empty model,
 * and that backing up null, or removing after two backups, leaves nothing kept. The other stores
 * models in temp under several keys, lists them by StationLoaderHelper's pattern, and removes them
 * one at a time.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.Ticker;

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

    @Before
    public void setUp() {
        // The first assertions of each test rely on nothing being kept when the test starts.
        storageDAO = RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class);
    }

    /** Nothing kept: restores give the parser's empty model, never null, and hasEmptyRestore* say so. */
    @Test
    public void emptyRestoreRules() {
        assertTrue(storageDAO.hasEmptyRestore(AlarmSetup.class));
        AlarmSetup fresh = storageDAO.restoreData(AlarmSetup.class);
        // An empty AlarmSetup has hour -1, which the test later tells apart from a stored hour of
        // 7.
        assertEquals(-1, fresh.getAlarmHour());
        // Ticker is restored through the variant that takes an extra argument; with nothing kept,
        // its size is 0.
        assertEquals(0, storageDAO.restoreDataWithParam(Ticker.class, 5).getSize());
        assertTrue(storageDAO.hasEmptyRestoreInTemp("StationProfile_Master"));
        assertNotNull(storageDAO.restoreDataFromTemp(AlarmSetup.class, "StationProfile_Master"));
        assertNotNull(storageDAO.restoreDataFromPersistence(AlarmSetup.class, "CurrentMaster.AdInterstital"));

        // A null model is kept as nothing.
        storageDAO.backupData(Ticker.class, null);
        // A null backup leaves Ticker with nothing kept, rather than with a null entry that counts
        // as kept.
        assertTrue(storageDAO.hasEmptyRestore(Ticker.class));

        // Kept twice (so a previous version exists), then removed: nothing comes back.
        storageDAO.backupData(AlarmSetup.class, fresh);
        fresh.setAlarmHour(7);
        storageDAO.backupData(AlarmSetup.class, fresh);
        storageDAO.removeData(AlarmSetup.class);
        assertTrue(storageDAO.hasEmptyRestore(AlarmSetup.class));
        // -1 is both the default and the hour of the first backup, so only hasEmptyRestore above
        // shows that removeData dropped the earlier version too.
        assertEquals(-1, storageDAO.restoreData(AlarmSetup.class).getAlarmHour());
    }

    /** StationLoaderHelper.clearStatinProfilesCache: list the cached profiles in temp and remove each. */
    @Test
    public void keysInTempListedAndRemoved() {
        AlarmSetup model = new AlarmSetup();
        // The listing below expects "StationProfile_Master", so this constant is asserted to be
        // that key.
        storageDAO.backupDataToTemp(StationLoaderHelper.MASTER_STATION_KEY, model);
        storageDAO.backupDataToTemp("StationProfile_id2", model);
        model.setAlarmHour(8);
        // Backing up the same key twice still lists it only once.
        storageDAO.backupDataToTemp("StationProfile_id2", model);
        // "Other" does not match the station-profile pattern; it should be neither listed nor
        // removed.
        storageDAO.backupDataToTemp("Other", model);

        List<String> keys = storageDAO.getKeysInTemp(StationLoaderHelper.REG_EXP_STATION_PROFILE, 0);
        // The order of getKeysInTemp is not relied on, so the keys are sorted before the list is
        // compared.
        Collections.sort(keys);
        assertEquals(Arrays.asList("StationProfile_Master", "StationProfile_id2"), keys);

        for (String key : keys) {
            storageDAO.removeKeyInTemp(key);
        }
        assertTrue(storageDAO.getKeysInTemp(StationLoaderHelper.REG_EXP_STATION_PROFILE, 0).isEmpty());
        assertTrue(storageDAO.hasEmptyRestoreInTemp("StationProfile_id2"));
        // Only keys returned by the listing were removed, so "Other" is still kept.
        assertFalse(storageDAO.hasEmptyRestoreInTemp("Other"));
    }
}
