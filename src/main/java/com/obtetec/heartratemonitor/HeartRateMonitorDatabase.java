package com.obtetec.heartratemonitor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HeartRateMonitorDatabase extends SQLiteOpenHelper {
   // Database constants
   private static final     int    DATABASE_VERSION = 1;
   private static final     String DATABASE_NAME = "HeartRateMonitorDB";      
   // Database class constructor, which automatically create and update database.
   public HeartRateMonitorDatabase(Context context)
   {
      // Bumping DATABASE_VERSION makes the helper call onUpgrade on existing installs.
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }
   // Database creation.
   @Override
   public void onCreate(SQLiteDatabase _db) {
      _db.execSQL("CREATE TABLE IF NOT EXISTS DataRateTable " +
                         "( " + 
                             "ProfileNum INTEGER, " +
                             "TimeStamp INTEGER, " +
                             "DataRate INTEGER" +
                         ")");
      _db.execSQL("CREATE INDEX IF NOT EXISTS DataRateTable_ProfTimeStampIdx " +
                  "ON DataRateTable (ProfileNum, TimeStamp)");
   }
   // Upgrade re-runs the creation statements
   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // CREATE ... IF NOT EXISTS leaves an existing table untouched, so a column change would not
      // reach old databases.
      onCreate(db);  // Simple update table if any thing change
   }
   // Add heart rate counter data (time stamp stored in seconds)
   public void addCounterData(int _profileNum, long _timeStamp, int _dataRate)
   {
      try {
         SQLiteDatabase db = this.getWritableDatabase();
         try {
            // _timeStamp is in milliseconds and is stored as whole seconds, e.g. 1500000000123 ms
            // becomes 1500000000.
            String sqlString = String.format("INSERT INTO DataRateTable (ProfileNum, TimeStamp, DataRate) VALUES " +
                                             "(%d, %d, %d)",
                                             _profileNum, _timeStamp / DateUtils.SECOND_IN_MILLIS, _dataRate);
            db.execSQL(sqlString);
         } catch (Exception e) {
            
         }
         // The inner try lets the database close even when the insert fails.
         db.close();
      } catch (Exception e) {
         
      }
   }
   // Function getStatistic returns for the specified profile the stored heart rate
   //   records (date/time headers and rate values), newest first, up to _limitNum entries
   //   (no limit if _limitNum <= 0).
   public void getStatistic(int _profileNum, ArrayList<String> _headers, ArrayList<String> _values, int _limitNum)
   {
      try {
         // Create SQL string 
         String sqlString = String.format("SELECT ProfileNum, TimeStamp, DataRate FROM DataRateTable " +
                                          "WHERE (ProfileNum = %d) " +
                                          "ORDER BY TimeStamp DESC", 
                                          _profileNum);
         // Read statistic from database
         SQLiteDatabase db = this.getWritableDatabase();
         Cursor curCursor = db.rawQuery(sqlString, null);
         int lineCnt = 0;
         if (curCursor.moveToFirst()) {
            // Read all data from cursor
            do {
               // Stored seconds are converted back to milliseconds for Date, e.g. 1500000000
               // becomes 1500000000000.
               long timeStamp = curCursor.getInt(1) * DateUtils.SECOND_IN_MILLIS;
               int  dataRate  = curCursor.getInt(2);
               Date curTimeStamp = new Date(timeStamp);
               String curDetails = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(curTimeStamp);
               // Headers and values are appended in step, so equal indexes describe the same
               // record. Rows are added to whatever the lists already hold.
               _headers.add(curDetails);
               _values.add(String.valueOf(dataRate));
               lineCnt++;
            } while (((_limitNum <= 0) || (lineCnt < _limitNum)) && (curCursor.moveToNext()));
         }
         curCursor.close();
         db.close();
      } catch (Exception e) {
         
      }         
   }   
}
