/*
 * A singleton that routes each call to one of three FileStorage instances, all opened in the
 * constructor under the same "storage" directory name with the application context. Writes go
 * through store, reads through parse or parseWithParam, which look up the parser on every call.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.ParserFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;

/**
 * Keeps models as the text of their getJsonData() and gives them back through the parser that
 * ParserFactory has for their class. There are three areas: main (internal storage, one key per
 * model class, named after the class), temp (the cache directory, free keys) and persistence
 * (files directory, free keys).
 *
 * A restore never returns null: a missing key parses "" and gives the parser's empty model. A null
 * model is kept as an empty value. hasEmptyRestore* tell whether anything was kept.
 */
@Singleton
public class StorageDAO {

    private static final String DIRECTORY = "storage";

    /**
     * The constructor does not use it; it is set by injection after construction.
     */
    @Inject
    private ParserFactory parserFactory;

    private FileStorage mainStorage = new FileStorage();
    private FileStorage tempStorage = new FileStorage();
    private FileStorage persistenceStorage = new FileStorage();

    @Inject
    public StorageDAO(Context context) {
        Context appContext = context.getApplicationContext();
        mainStorage.tryToInitialize(DIRECTORY, appContext, FileStorage.TYPE_INTERNAL);
        tempStorage.tryToInitialize(DIRECTORY, appContext, FileStorage.TYPE_TEMP);
        persistenceStorage.tryToInitialize(DIRECTORY, appContext, FileStorage.TYPE_FILES);
    }

    // ------------------- main -------------------

    public void backupData(Class<?> dataType, JsonStorable data) {
        store(mainStorage, getKey(dataType), data);
    }

    public <T> T restoreData(Class<T> dataType) {
        return parse(dataType, mainStorage.restore(getKey(dataType), ""));
    }

    public <T> T restoreDataWithParam(Class<T> dataType, Object param) {
        return parseWithParam(dataType, mainStorage.restore(getKey(dataType), ""), param);
    }

    public boolean hasEmptyRestore(Class<?> dataType) {
        // Reads the whole stored text only to test it for emptiness.
        return TextUtils.isEmpty(mainStorage.restore(getKey(dataType), ""));
    }

    public void removeData(Class<?> dataType) {
        mainStorage.removeKey(getKey(dataType));
    }

    // ------------------- temp -------------------

    public void backupDataToTemp(String key, JsonStorable data) {
        store(tempStorage, key, data);
    }

    public <T> T restoreDataFromTemp(Class<T> dataType, String key) {
        return parse(dataType, tempStorage.restore(key, ""));
    }

    public <T> T restoreDataFromTempWithParam(Class<T> dataType, String key, Object param) {
        return parseWithParam(dataType, tempStorage.restore(key, ""), param);
    }

    public boolean hasEmptyRestoreInTemp(String key) {
        return TextUtils.isEmpty(tempStorage.restore(key, ""));
    }

    public ArrayList<String> getKeysInTemp(String regExpFilter, int patternFlags) {
        // Both arguments go to FileStorage.listKeys unchanged.
        return tempStorage.listKeys(regExpFilter, patternFlags);
    }

    public void removeKeyInTemp(String key) {
        tempStorage.removeKey(key);
    }

    // ------------------- persistence -------------------

    public void backupDataToPersistence(String key, JsonStorable data) {
        store(persistenceStorage, key, data);
    }

    public <T> T restoreDataFromPersistence(Class<T> dataType, String key) {
        return parse(dataType, persistenceStorage.restore(key, ""));
    }

    // ------------------- helpers -------------------

    private static String getKey(Class<?> dataType) {
        // Simple name only, so two model classes with the same simple name in different packages
        // share one main key.
        return dataType.getSimpleName();
    }

    private static void store(FileStorage storage, String key, JsonStorable data) {
        storage.store(key, data == null ? null : data.getJsonData());
    }

    @SuppressWarnings("unchecked")
    private <T> T parse(Class<T> dataType, String json) {
        // The cast is unchecked: a parser that returns another type fails with ClassCastException
        // where the caller assigns the result, not here.
        return (T) parserFactory.getParser(dataType).parse(json);
    }

    @SuppressWarnings("unchecked")
    private <T> T parseWithParam(Class<T> dataType, String json, Object param) {
        // Uses the parser registered for parameterised parsing, which is a separate lookup from
        // getParser; param is handed to it along with the text.
        return (T) parserFactory.getParserWithParams(dataType).parseWithParams(json, param);
    }
}
