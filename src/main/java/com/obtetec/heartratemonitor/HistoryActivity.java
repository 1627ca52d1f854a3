package com.obtetec.heartratemonitor;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class HistoryActivity extends FullScreenActivity 
{
   private ListView  historyListView = null;
   private ArrayList<String> headerExtra = null;
   private ArrayList<String> valuesExtra = null;
   private Typeface  detailsTypeFace = null;
   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Full screen init
      initOnCreate(R.layout.history, R.id.historyLayout);
      // Configure activity
      Intent curIntent = getIntent();
      // These keys must match the ones used by the sender. A missing list leaves the field null.
      headerExtra = curIntent.getStringArrayListExtra("HistoryHeaderExtra");
      valuesExtra = curIntent.getStringArrayListExtra("HistoryValuesInExtra");
      detailsTypeFace = Typeface.createFromAsset(getAssets(), "fonts/digital_font.ttf");
      
      historyListView = (ListView) findViewById(R.id.historyList);
      // The adapter shows headerExtra, and row values are read from valuesExtra by the same
      // position, so valuesExtra needs at least as many entries.
      historyListView.setAdapter(new HeaderRowAdapter());
      // Insert ad banner
      addAdView();
   }
   // Activity button finish
   public void onHistoryBack(View v) { 
      this.finish();
   }
   // Add ad banner
   private void addAdView()
   {
      try {
         // Create an ad.
         AdView curAdView = (AdView)this.findViewById(R.id.adViewHistory);
         // Create an ad request. Check logcat output for the hashed device ID to
         // get test ads on a physical device.
         AdRequest.Builder curAdRequestBuilder = new AdRequest.Builder();
         // The test device is registered only when the resource string is non-empty.
         if (!getResources().getString(R.string.ad_test_device_id).isEmpty())
            curAdRequestBuilder = curAdRequestBuilder.addTestDevice(getResources().getString(R.string.ad_test_device_id));
         // Build ad request
         AdRequest curAdRequest =  curAdRequestBuilder.build();                 
         // Start loading the ad for the first time.
         curAdView.loadAd(curAdRequest);
      } catch (Exception e) {
      }
   }   
   // HeaderRowAdapter provide adapter for correct displaying row header (date and BPM value)
   class HeaderRowAdapter extends ArrayAdapter<String> {
      HeaderRowAdapter() {
         super(HistoryActivity.this, R.layout.historyrow, 
               R.id.historyRowHeader, headerExtra);
      }
      // Rewrite getView to correctly display header (define TextView for Header 
      //     and information).
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // The base adapter inflates or recycles the row layout and fills historyRowHeader from
         // headerExtra.
         View row = super.getView(position, convertView, parent);
         TextView txtHeader = (TextView)row.findViewById(R.id.historyRowHeader);
         TextView txtDetails = (TextView)row.findViewById(R.id.historyRowDetails);
         TextView txtDetailsBPM = (TextView)row.findViewById(R.id.historyRowBPM);
         txtDetails.setTypeface(detailsTypeFace);
         txtDetailsBPM.setTypeface(detailsTypeFace);
         txtHeader.setText(headerExtra.get(position));
         // Values are padded to width 3 so rates line up in the fixed-look font, e.g. "72" becomes
         // " 72".
         txtDetails.setText(long2StrFixed(valuesExtra.get(position), 3));

         return(row);
      } 
      // Left-pad the value with spaces to the given length
      private String long2StrFixed(String _value, int _lng) {
         String tmp = _value;
         // Values already 3 or more characters long are returned unchanged.
         while (tmp.length() < _lng)
            tmp = " " + tmp;
         
         return(tmp);
      }
   }   
}
