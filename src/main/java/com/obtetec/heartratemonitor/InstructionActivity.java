/*
 * Shows a 19-page instruction viewer in which each page pairs one drawable with one string
 * resource. The Prev and Next handlers move curInstructionPage within 1 to INSTRUCTION_PAGE_CNT,
 * and then updateDesign rebinds the image and text and hides the arrow at either end. Closing
 * through finish always hands the caller RESULT_OK with an empty Intent. A banner ad is loaded
 * once at creation.
 */
package com.obtetec.heartratemonitor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class InstructionActivity extends FullScreenActivity {
   // Common UI properties
   private int              INSTRUCTION_PAGE_CNT = 19;
   /**
    * One-based page index; the navigation handlers keep it between 1 and INSTRUCTION_PAGE_CNT.
    */
   private int              curInstructionPage = 1;
   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Full screen init
      initOnCreate(R.layout.instruction, R.id.instructionLayout);
      
      // Reset on every creation and never written to saved state, so a recreated activity opens at
      // page 1.
      curInstructionPage = 1;
      // Must follow initOnCreate, because updateDesign looks up views in the layout that call
      // sets.
      updateDesign();
      // Insert ad banner
      addAdView();
   }
   // Finish expose result of viewing. Calling activity can read this value to check 
   //    what happen there.
   @Override
   public void finish() 
   {
      Intent dataBack = new Intent();
      // Set before super.finish so the result reaches the caller. Activity's default Back handling
      // also goes through finish, so the result is the same either way.
      setResult(RESULT_OK,dataBack);
      super.finish();
   }  
   // Activity button finish
   public void onInstructionBack(View v) { this.finish(); }
   // Navigate 
   public void onPrevPage(View v) { 
      // Page 5 goes to 4; page 1 stays at 1.
      if (curInstructionPage > 1) curInstructionPage--; else curInstructionPage = 1; 
      updateDesign(); 
   }
   public void onNextPage(View v) { 
      // Page 18 goes to 19; page 19 stays at 19.
      if (curInstructionPage < INSTRUCTION_PAGE_CNT) curInstructionPage++; else curInstructionPage = INSTRUCTION_PAGE_CNT; 
      updateDesign();
   }
   // Update design after navigation
   private void updateDesign() {
      // Bind UI objects
      ImageView   curInstructionImage = (ImageView) findViewById(R.id.instructionImage);
      // Views are looked up again on every call rather than cached in fields.
      TextView    curInstructionText = (TextView) findViewById(R.id.instructionText);
      ImageButton btnInstructionPrev = (ImageButton) findViewById(R.id.btnInstructionPrev);
      ImageButton btnInstructionNext = (ImageButton) findViewById(R.id.btnInstructionNext);
      // Adjust design for correct display of the current page
      switch (curInstructionPage) {
         // Case labels 1 to 19 must match INSTRUCTION_PAGE_CNT; a page with no case would keep the
         // previous image and text. Pages 1 to 6 are general steps, and pages 7 to 19 each show
         // one control's image with its description.
         case 1: 
            curInstructionImage.setImageResource(R.drawable.instruction01);
            curInstructionText.setText(R.string.string_instruction_01);
            break;
         case 2: 
            curInstructionImage.setImageResource(R.drawable.instruction02);
            curInstructionText.setText(R.string.string_instruction_02);
            break;
         case 3: 
            curInstructionImage.setImageResource(R.drawable.instruction03);
            curInstructionText.setText(R.string.string_instruction_03);
            break;
         case 4: 
            curInstructionImage.setImageResource(R.drawable.instruction04);
            curInstructionText.setText(R.string.string_instruction_04);
            break;
         case 5: 
            curInstructionImage.setImageResource(R.drawable.instruction05);
            curInstructionText.setText(R.string.string_instruction_05);
            break;
         case 6: 
            curInstructionImage.setImageResource(R.drawable.instruction06);
            curInstructionText.setText(R.string.string_instruction_06);
            break;
         case 7: 
            curInstructionImage.setImageResource(R.drawable.start_btn);
            curInstructionText.setText(R.string.string_instruction_start_btn);
            break;
         case 8: 
            curInstructionImage.setImageResource(R.drawable.stop_btn);
            curInstructionText.setText(R.string.string_instruction_stop_btn);
            break;
         case 9: 
            curInstructionImage.setImageResource(R.drawable.camera_back);
            curInstructionText.setText(R.string.string_instruction_camera_back);
            break;
         case 10: 
            curInstructionImage.setImageResource(R.drawable.camera_front);
            curInstructionText.setText(R.string.string_instruction_camera_front);
            break;
         case 11: 
            curInstructionImage.setImageResource(R.drawable.time15_btn);
            curInstructionText.setText(R.string.string_instruction_time15_btn);
            break;
         case 12: 
            curInstructionImage.setImageResource(R.drawable.infinity_btn);
            curInstructionText.setText(R.string.string_instruction_infinity_btn);
            break;
         case 13: 
            curInstructionImage.setImageResource(R.drawable.save_btn);
            curInstructionText.setText(R.string.string_instruction_save_btn);
            break;
         case 14: 
            curInstructionImage.setImageResource(R.drawable.cancel_btn);
            curInstructionText.setText(R.string.string_instruction_cancel_btn);
            break;
         case 15: 
            curInstructionImage.setImageResource(R.drawable.history_btn);
            curInstructionText.setText(R.string.string_instruction_history_btn);
            break;
         case 16: 
            curInstructionImage.setImageResource(R.drawable.put_finger_btn_w);
            curInstructionText.setText(R.string.string_instruction_put_finger_btn);
            break;
         case 17: 
            curInstructionImage.setImageResource(R.drawable.too_noisy_btn_w);
            curInstructionText.setText(R.string.string_instruction_too_noisy_btn);
            break;
         case 18: 
            curInstructionImage.setImageResource(R.drawable.info_btn);
            curInstructionText.setText(R.string.string_instruction_info_btn);
            break;
         case 19: 
            curInstructionImage.setImageResource(R.drawable.start_txt_btn);
            curInstructionText.setText(R.string.string_instruction_start_txt_btn);
            break;
      }
      // Both arrows are made visible first so that a page reached from an end restores the arrow
      // hidden there. The two checks below then hide Prev on page 1 and Next on page 19, and page
      // 10 shows both. Because the count is above 1, both arrows are never hidden at once.
      btnInstructionPrev.setVisibility(View.VISIBLE);
      btnInstructionNext.setVisibility(View.VISIBLE);
      if (curInstructionPage == 1) btnInstructionPrev.setVisibility(View.INVISIBLE);
      if (curInstructionPage == INSTRUCTION_PAGE_CNT) btnInstructionNext.setVisibility(View.INVISIBLE);
   }
   // Add ad banner
   private void addAdView()
   {
      // An exception here, such as a missing ad view, is swallowed so the instructions still work
      // without a banner.
      try {
         // Create an ad.
         AdView curAdView = (AdView)this.findViewById(R.id.adViewInstruction);
         // Create an ad request. Check logcat output for the hashed device ID to
         // get test ads on a physical device.
         AdRequest.Builder curAdRequestBuilder = new AdRequest.Builder();
         // A test device is added to the builder only when that string resource is not empty;
         // otherwise a plain request is built.
         if (!getResources().getString(R.string.ad_test_device_id).isEmpty())
            curAdRequestBuilder = curAdRequestBuilder.addTestDevice(getResources().getString(R.string.ad_test_device_id));
         // Build ad request
         AdRequest curAdRequest =  curAdRequestBuilder.build();                 
         // Start loading the ad for the first time.
         curAdView.loadAd(curAdRequest);
      } catch (Exception e) {
      }
   }   
}
