/*
 * Stores per-day activity records in a SQLite file under the app's files folder, with each record
 * keyed by date, typeID and userID. Callers must first pass an Activity to the singleton through
 * setCurrentActivity, which opens the database and lets Init create the Activities table or add
 * any missing columns. CacheActivity inserts a record or updates its serverData. Each Set method
 * sends one column to SetStringValue, which updates rows that already exist. Each Fetch method
 * first counts the matching rows, then reads one column from the n-th match or from the nearest
 * date. Every SQL statement is built by joining strings, and the private helpers double single
 * quotes in the values.
 */
package com.galnoza.fatigueassistant;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galnoza.fatigueassistant.utils.AppUtils;

import java.io.File;
import java.util.Objects;

/**
 * The interface class between the Fatigue Assistant Android code and the Fatigue Assistant
 * SQLite database of cached activities.
 */
public class FADataManager
{
    /**
     * Creates (if necessary) and returns the singleton object for this class.
     */
    public static FADataManager getInstance()
    {
        // The object is created on the first call, and every later call returns that same object.
        if (_sharedSelfInstance == null)
        {
            _sharedSelfInstance = new FADataManager();
        }

        return _sharedSelfInstance;
    }

    //
    // PUBLIC CLASS METHODS
    //

    public void setCurrentActivity(final Activity currentActivity)
    {
        // Replacing the activity does not reopen the database: _sqlDatabase is static, and once it
        // is open, Init is not called from here again.
        _currentActivity = currentActivity;

        if (_appUtils == null)
        {
            _appUtils = AppUtils.getInstance();
        }

        // Open the database on first use...
        if (_sqlDatabase == null)
        {
            // Init needs both the activity, for its files directory, and _appUtils, which is why
            // both are set above before this call.
            Init();
        }
    }

    public Activity getCurrentActivity()
    {
        return _currentActivity;
    }

    public void Init()
    {
        // If Init is called before setCurrentActivity, it does nothing and _sqlDatabase stays null
        // until a later call succeeds.
        if (_currentActivity == null || _appUtils == null)
        { // Bail if activity has not been set yet
            return;
        }

        // Open/Create the FatigueAssistant database...
        if (_sqlDatabase == null)
        {
            File dataFolder = FatigueAssistantDataFolder();
            // The file kDatabaseFileName is placed inside the folder from
            // FatigueAssistantDataFolder, and openOrCreateDatabase creates it when it is not there
            // yet.
            _sqlDatabase = SQLiteDatabase.openOrCreateDatabase(_appUtils.FileWithAppendedPath(dataFolder, kDatabaseFileName).getAbsoluteFile(), null);
        }

        // The table and index statements use IF NOT EXISTS, so Init can run again on an existing
        // file, and these two statements do not fail.
        _sqlDatabase.execSQL("CREATE TABLE IF NOT EXISTS Activities "
                                 + "(date TEXT, "
                                 + "typeID TEXT, "
                                 + "userID TEXT, "
                                 + "serverData TEXT, "
                                 + "kcalsBudget INTEGER, "
                                 + "finalKcalsUsed INTEGER, "
                                 + "resultFeeling TEXT, "
                                 + "kcalAdjustment INTEGER, "
                                 + "stepsOnDate INTEGER, "
                                 + "elevatedHeartRateMinutes INTEGER, "
                                 + "lastTimeChecked TEXT, "
                                 + "additionalStressKcalsSpent INTEGER);");
        // The index on date supports the date filters and orderings used by the previous and next
        // lookups.
        _sqlDatabase.execSQL("CREATE INDEX IF NOT EXISTS ActivitiesIndex on Activities (date DESC);");

        // each command will fail and throw an exception if its column already exists, so just ignore the exception!
        // Each statement runs on its own, so a column that exists does not stop the later ones.
        String[] addColumnStatements = {
                "ALTER TABLE Activities ADD COLUMN stepsOnDate INTEGER",
                "ALTER TABLE Activities ADD COLUMN elevatedHeartRateMinutes INTEGER",
                "ALTER TABLE Activities ADD COLUMN lastTimeChecked TEXT",
                "ALTER TABLE Activities ADD COLUMN additionalStressKcalsSpent INTEGER"};
        for (String addColumnStatement : addColumnStatements)
        {
            try
            {
                _sqlDatabase.execSQL(addColumnStatement);
            }
            catch (SQLiteException exc)
            {
                // Objects.requireNonNull throws NullPointerException when the exception has no
                // message, and that error is not caught by this catch.
                Log.d("FatigueAssistant", Objects.requireNonNull(exc.getMessage()));
            }
        }
    }

    public File FatigueAssistantDataFolder()
    {
        // This needs _currentActivity and _appUtils to be set already, and it returns the
        // FatigueAssistant folder inside the activity's files directory.
        File filesDir = _currentActivity.getFilesDir();
        File dataFolder = _appUtils.FileWithAppendedPath(filesDir, "FatigueAssistant");

        // mkdirs creates any missing parent folders, and its boolean result is not checked here.
        dataFolder.mkdirs();

        return dataFolder;
    }

    public void CacheActivity(final String dateString, final String typeID, final String userID, final String serverData)
    {
        // The count decides between insert and update, and a query that throws also counts as 0,
        // which sends the call to the insert path.
        if (FetchActivityCountForDateAndUser(dateString, typeID, userID) == 0)
        { // Insert a new date into the database...
            StringBuilder      columnsString = new StringBuilder(), valuesString = new StringBuilder();
            String             sqlString;

            // Insert values go through _sqlEncodeString, which doubles single quotes, and empty or
            // null values are left out of both lists; for example, an empty serverData gives the
            // columns date, typeID, userID and no serverData value.
            _appendSqlColumnAndValueString(columnsString, valuesString, "date", _sqlEncodeString(dateString));
            _appendSqlColumnAndValueString(columnsString, valuesString, "typeID", _sqlEncodeString(typeID));
            _appendSqlColumnAndValueString(columnsString, valuesString, "userID", _sqlEncodeString(userID));
            _appendSqlColumnAndValueString(columnsString, valuesString, "serverData", _sqlEncodeString(serverData));

            // "INSERT OR REPLACE INTO Activities (date, typeID, userID, serverData)
            // VALUES ('$dateString', '$typeID', '$userID', '$serverData');"
            sqlString = "INSERT OR REPLACE into Activities (" + columnsString.toString() + ") VALUES (" + valuesString.toString() + ");";
            _sqlDatabase.execSQL(sqlString);
        }
        else
        { // Update the existing date entry in the database, where appropriate...
            StringBuilder updateString = new StringBuilder();
            String        sqlString;

            // The key columns are set to the same values they are matched on, so only serverData
            // can actually change here.
            _appendSqlUpdateColumnAndValueString(updateString, "date", dateString);
            _appendSqlUpdateColumnAndValueString(updateString, "typeID", typeID);
            _appendSqlUpdateColumnAndValueString(updateString, "userID", userID);

            // An empty serverData keeps the cached value as it is instead of overwriting it with
            // blank text.
            if (serverData.length() > 0)
            {
                _appendSqlUpdateColumnAndValueString(updateString, "serverData", serverData);
            }

            if (updateString.length() > 0)
            { // Perform actual update in database...
                sqlString = "UPDATE Activities SET " + updateString.toString() + " WHERE date='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "';";
                _sqlDatabase.execSQL(sqlString);
            }
        }
    }

    public void SetDailyEnergyBudget(final String dateString, final String typeID, final String userID, final Integer kcalsBudget)
    {
        // Passing a null Integer here unboxes it and throws NullPointerException, and the same
        // holds for each setter that takes an Integer.
        SetStringValue(dateString, typeID, userID, "kcalsBudget", Integer.toString(kcalsBudget));
    }

    public void SetUserFeeling(final String dateString, final String typeID, final String userID, final String userFeelingString)
    {
        SetStringValue(dateString, typeID, userID, "resultFeeling", userFeelingString);
    }

    public void SetKcalsUsed(final String dateString, final String typeID, final String userID, final Integer kcalsUsed)
    {
        SetStringValue(dateString, typeID, userID, "finalKcalsUsed", Integer.toString(kcalsUsed));
    }

    public void SetKcalAdjustment(final String dateString, final String typeID, final String userID, final Integer kcalAdjustment)
    {
        SetStringValue(dateString, typeID, userID, "kcalAdjustment", Integer.toString(kcalAdjustment));
    }

    public void SetStepsOnDate(final String dateString, final String typeID, final String userID, final Integer stepCount)
    {
        SetStringValue(dateString, typeID, userID, "stepsOnDate", Integer.toString(stepCount));
    }

    public void SetElevatedHeartRateMinutes(final String dateString, final String typeID, final String userID, final Integer elevatedMinutes)
    {
        SetStringValue(dateString, typeID, userID, "elevatedHeartRateMinutes", Integer.toString(elevatedMinutes) );
    }

    public void SetLastTimeChecked(final String dateString, final String typeID, final String userID, final String lastTimeChecked)
    {
        SetStringValue(dateString, typeID, userID, "lastTimeChecked", lastTimeChecked);
    }

    public void SetAdditionalStressKcalsSpent(final String dateString, final String typeID, final String userID, final Integer stressKcals)
    {
        SetStringValue(dateString, typeID, userID, "additionalStressKcalsSpent", Integer.toString(stressKcals) );
    }

    public void SetStringValue(final String dateString, final String typeID, final String userID, final String fieldName, final String valueToSet)
    {
        StringBuilder updateString = new StringBuilder("");

        // Only rows that match all three keys are updated; if none exists, the UPDATE changes
        // nothing and the value is lost, so CacheActivity must have created the row first.
        // fieldName is placed into the SQL without quotes, so it must be an existing column, or
        // execSQL throws SQLiteException.
        _appendSqlUpdateColumnAndValueString(updateString, "date", dateString);
        _appendSqlUpdateColumnAndValueString(updateString, "typeID", typeID);
        _appendSqlUpdateColumnAndValueString(updateString, "userID", userID);
        _appendSqlUpdateColumnAndValueString(updateString, fieldName, valueToSet);

        if (updateString.length() > 0)
        { // Perform actual update in database...
            String sqlString;

            sqlString = "UPDATE Activities SET " + updateString.toString() + " WHERE date='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "';";
            _sqlDatabase.execSQL(sqlString);
        }
    }

    public long FetchActivityCount()
    {
        String sqlString = "SELECT count(*) FROM Activities;";
        Cursor cursor;
        long   count = 0;

        // This counts every row, whatever its user or type, and the result stays 0 if the cursor
        // returns no row.
        cursor =  _sqlDatabase.rawQuery(sqlString, null);
        if (cursor.moveToFirst())
        {
            count = cursor.getLong(0);
        }
        cursor.close();

        return count;
    }

    public long FetchActivityCountForDateAndUser(final String dateString, final String typeID, final String userID)
    {
        // Keys must match as exact text, and each one goes through _sqlQuoteValue, so a null key
        // matches the stored text null rather than SQL NULL.
        String sqlString  = "SELECT count(*) FROM Activities WHERE date='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "';";
        int    recordCount  = 0;

        try
        {
            Cursor cursor = _sqlDatabase.rawQuery(sqlString, null);

            if (cursor.moveToFirst())
            {
                recordCount = cursor.getInt(0);
            }

            cursor.close();
        }
        catch (Exception exc)
        { // A failed query counts as no matching entries...
        }

        return recordCount;
    }

    public String FetchActivityForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        // The count works as an existence check, so with no match the method returns null without
        // running the second query.
        long count = FetchActivityCountForDateAndUser(dateString, typeID, userID);
        String serverData = null;

        if (count == 0)
        { // Nothing to do, no entries in database...
            return serverData;
        }

        String sqlString = "SELECT * FROM Activities WHERE date='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "';";
        Cursor cursor = _sqlDatabase.rawQuery(sqlString, null);

        if (cursor.moveToFirst())
        {
            // index counts from 1: an index of 0, 1 or less leaves the cursor on the first row,
            // while index 3 moves it forward twice, to the third match.
            for (int counter = 1; counter < index; counter++)
            {
                cursor.moveToNext();
            }

            // If the stored serverData is SQL NULL, the result is null, because Cursor.getString
            // returns null for it.
            serverData = _sqlFetchStringFieldFromCursor(cursor, "serverData", "");
        }

        cursor.close();

        return serverData;
    }

    public String FetchUserFeelingForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        return FetchStringFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "resultFeeling");
    }

    public int FetchEnergyBudgetForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        return FetchIntegerFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "kcalsBudget");
    }

    public int FetchKcalsUsedForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        return FetchIntegerFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "finalKcalsUsed");
    }

    public int FetchStepsOnDateForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        return FetchIntegerFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "stepsOnDate");
    }

    public int FetchElevatedHeartRateMinutesForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        return FetchIntegerFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "elevatedHeartRateMinutes");
    }

    public String FetchLastTimeCheckedForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        return FetchStringFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "lastTimeChecked");
    }

    public int FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        int stressKcals = FetchIntegerFieldForDateAndUserAtIndex(dateString, typeID, userID, index, "additionalStressKcalsSpent");

        return ( stressKcals < 0 ) ? 0 : stressKcals; // Return 0 if no data currently available instead of -1.
    }

    public int FetchIntegerFieldForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index, final String fieldName)
    {
        long count = FetchActivityCountForDateAndUser(dateString, typeID, userID);
        // The result stays -1 when no row matches or when the column holds SQL NULL, which leaves
        // fieldString null.
        int fieldValue = -1;

        if (count == 0)
        { // Nothing to do, no entries in database...
            return fieldValue;
        }

        String sqlString = "SELECT * FROM Activities WHERE date='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "';";
        String fieldString = null;
        Cursor cursor = _sqlDatabase.rawQuery(sqlString, null);

        if (cursor.moveToFirst())
        {
            for (int counter = 1; counter < index; counter++)
            {
                cursor.moveToNext();
            }

            fieldString = _sqlFetchStringFieldFromCursor(cursor, fieldName, "");
        }
        cursor.close();

        if (fieldString != null)
        {
            // The setters store numbers as decimal text from Integer.toString, so "1850" parses to
            // 1850; parseInt throws NumberFormatException for any other text, including the ""
            // default.
            fieldValue = Integer.parseInt(fieldString);
        }

        return fieldValue;
    }

    public String FetchStringFieldForDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index, final String fieldName)
    {
        long count = FetchActivityCountForDateAndUser(dateString, typeID, userID);
        String fieldValue = null;

        if (count == 0)
        { // Nothing to do, no entries in database...
            return fieldValue;
        }

        String sqlString = "SELECT * FROM Activities WHERE date='" + _sqlQuoteValue(dateString)
                                                   + "' AND typeID='" + _sqlQuoteValue(typeID)
                                                   + "' AND userID='" + _sqlQuoteValue(userID) + "';";

        Cursor cursor = _sqlDatabase.rawQuery(sqlString, null);
        boolean success = cursor.moveToFirst();

        if (success)
        {
            // The loop stops as soon as moveToNext fails, so an index past the last match returns
            // null: with two matches, index 3 needs two moves and the second one fails.
            for (int counter = 1; counter < index && success; counter++)
            {
                success = cursor.moveToNext();
            }

            if (success)
            {
                fieldValue = _sqlFetchStringFieldFromCursor(cursor, fieldName, "");
            }
        }

        cursor.close();

        return fieldValue;
    }

    public String FetchPreviousEntryFromDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        long count = FetchActivityCountForDateAndUser(dateString, typeID, userID);
        String fieldValue = null;
        Cursor cursor;

        if (count == 0)
        { // Nothing to do, no entries in database...
            return fieldValue;
        }
        // This reads rows on or before the given date, newest first, at most two. The first row is
        // usually the given date's own row, so the second is the nearest earlier date: with dates
        // d1 < d2 < d3, asking for d3 returns d2. Dates compare as text, so their format must sort
        // in time order. If the given date has two or more rows, the second row is that same date.
        String sqlString = "SELECT * FROM Activities WHERE date<='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "' ORDER BY date DESC LIMIT 2;";

        cursor = _sqlDatabase.rawQuery(sqlString, null);
        // Both moves must succeed, so when there is no earlier row the result is null.
        if (cursor.moveToFirst() && cursor.moveToNext())
        {
            fieldValue = _sqlFetchStringFieldFromCursor(cursor, "date", "");
        }

        cursor.close();

        return fieldValue;
    }

    public String FetchNextEntryFromDateAndUserAtIndex(final String dateString, final String typeID, final String userID, final long index)
    {
        long count = FetchActivityCountForDateAndUser(dateString, typeID, userID);
        String fieldValue = null;
        Cursor cursor;

        if (count == 0)
        { // Nothing to do, no entries in database...
            return fieldValue;
        }
        // This mirrors the previous lookup, going forward in time: with dates d1 < d2 < d3, asking
        // for d1 returns d2, and asking for d3 returns null.
        String sqlString = "SELECT * FROM Activities WHERE date>='" + _sqlQuoteValue(dateString) + "' AND typeID='" + _sqlQuoteValue(typeID) + "' AND userID='" + _sqlQuoteValue(userID) + "' ORDER BY date ASC LIMIT 2;";

        cursor = _sqlDatabase.rawQuery(sqlString, null);
        if (cursor.moveToFirst() && cursor.moveToNext())
        {
            fieldValue = _sqlFetchStringFieldFromCursor(cursor, "date", "");
        }

        cursor.close();

        return fieldValue;
    }

    //
    // PRIVATE CLASS METHODS
    //

    private String _sqlFetchStringFieldFromCursor(final Cursor cursor, final String fieldName, final String defaultValue)
    { // Returns defaultValue when the column does not exist...
        int columnIndex = cursor.getColumnIndex(fieldName);
        // If the column exists but holds SQL NULL, the result is null, not defaultValue.
        return (columnIndex >= 0) ? cursor.getString(columnIndex) : defaultValue;
    }

    private long _sqlFetchLongFieldFromCursor(final Cursor cursor, final String fieldName, final long defaultValue)
    { // Returns defaultValue when the column does not exist...
        int columnIndex = cursor.getColumnIndex(fieldName);
        return (columnIndex >= 0) ? cursor.getLong(columnIndex) : defaultValue;
    }

    private double _sqlFetchRealFieldFromCursor(final Cursor cursor, final String fieldName, final double defaultValue)
    { // Returns defaultValue when the column does not exist...
        int columnIndex = cursor.getColumnIndex(fieldName);
        return (columnIndex >= 0) ? cursor.getDouble(columnIndex) : defaultValue;
    }

    private String _sqlDecodeString(final String aString)
    {
        // This undoes _sqlEncodeString: "it''s" becomes "it's". Resetting lastChar after a
        // collapse pairs a run of quotes from left to right, so three quotes in a row give two. A
        // null input gives "".
        String decodedString = "";

        if (aString != null)
        {
            char lastChar = '\0';

            for (int ii = 0; ii < aString.length(); ii++)
            {
                char currentChar = aString.charAt(ii);

                if ((currentChar == '\'') && (lastChar == '\''))
                { // Collapse doubled single quotes...
                    lastChar = '\0';
                }
                else
                { // Valid character, inject into new string...
                    decodedString += currentChar;
                    lastChar = currentChar;
                }
            }
        }

        return decodedString;
    }

    private String _sqlEncodeString(final String aString)
    {
        // Each single quote is doubled so the text can sit inside quotes in SQL: "it's" becomes
        // "it''s", and null gives "", which the insert helper then leaves out.
        String encodedString = "";

        if (aString != null)
        {
            for (int ii = 0; ii < aString.length(); ii++)
            {
                char currentChar = aString.charAt(ii);

                if (currentChar == '\'')
                { // Double each single quote...
                    encodedString += "'";
                }

                encodedString += currentChar;
            }
        }

        return encodedString;
    }

    private String _sqlQuoteValue(final String aString)
    { // Escape single quotes for use inside an SQL string literal, keeping null as "null"...
        return String.valueOf(aString).replace("'", "''");
    }

    private void _appendSqlColumnAndValueString(StringBuilder columnsString, StringBuilder valuesString, final String columnName, final String columnValue)
    {
        if (columnName.length() == 0)
        { // Error...
            return;
        }

        // Columns and values are added together, each list separated by commas, so their positions
        // stay matched: after date "x" and typeID "t" they read date, typeID and 'x', 't'. A null
        // or empty value leaves the column out, so SQLite stores NULL in it.
        if ((columnValue != null) && (columnValue.length() != 0))
        { // Update columnNames string...
            if (columnsString.length() > 0)
            {
                columnsString.append(", ");
            }
            columnsString.append(columnName);

            // Update valueNames string...
            if (valuesString.length() > 0)
            {
                valuesString.append(", ");
            }

            valuesString.append("'");
            // The value is appended as given, without escaping; CacheActivity encodes it first
            // with _sqlEncodeString.
            valuesString.append(columnValue);
            valuesString.append("'");
        }
    }

    private void _appendSqlUpdateColumnAndValueString(StringBuilder existingSqlString, final String updateColumnName, final String updateColumnValue)
    {
        if (updateColumnName.length() == 0)
        { // Error...
            return;
        }

        if (existingSqlString.length() > 0)
        {
            existingSqlString.append(", ");
        }

        // Unlike the insert helper, this keeps empty values and does the quoting itself:
        // ("kcalsBudget", "1850") appends kcalsBudget='1850', and a null value becomes 'null'.
        existingSqlString.append(updateColumnName + "='" + _sqlQuoteValue(updateColumnValue) + "'");
    }

    /**
     * Init reads this when it opens the database, so changing it later has no effect on a database
     * that is already open.
     */
    public static String kDatabaseFileName = "FatigueAssistantDB.sqlite";

    private AppUtils _appUtils = null;
    private static FADataManager _sharedSelfInstance = null;
    /**
     * This field is static while the others belong to the instance; only Init assigns it, and only
     * while it is still null.
     */
    private static SQLiteDatabase _sqlDatabase = null;
    /**
     * Holds whatever setCurrentActivity last stored, and supplies the files directory used by
     * FatigueAssistantDataFolder.
     */
    private Activity _currentActivity = null;
}
