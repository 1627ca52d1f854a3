/*
 * Tests the history screen, the database query behind it, the rating dialog that can stand in
 * front of it, and the instruction pages, all on the phone set up by AppTestBase. Results are
 * written straight into HeartRateMonitorDatabase under profile -1 with fixed times a minute apart,
 * so the newest-first order and the date header can be worked out in advance. The history is
 * reached the way a user reaches it: button 3 of a started MainActivity is clicked, the intent it
 * starts is captured, and Robolectric builds a HistoryActivity from that intent. The rating tests
 * click the dialog's buttons in order, because each answer changes what the next click of button 3
 * does.
 */
package com.obtetec.heartratemonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** Jobs 9 and 10: the history with its rating dialog, and the instructions. */
public class HistoryInstructionTest extends AppTestBase {
   /**
    * A fixed base time makes the history headers predictable.
    */
   private static final long SOME_TIME_MS = 1700000000000L;

   /**
    * Each result is stored under profile -1, the profile that storedRates reads, at the base time
    * plus i minutes. The last argument is therefore the newest: saveResults(72, 105) stores 72 at
    * the base time and 105 one minute later.
    */
   private void saveResults(int... _rates) {
      HeartRateMonitorDatabase db = new HeartRateMonitorDatabase(app);
      for (int i = 0; i < _rates.length; i++) db.addCounterData(-1, SOME_TIME_MS + i * 60000L, _rates[i]);
   }

   /**
    * Asks the adapter for the row with no view to reuse, so the row's text can be read without the
    * ListView being laid out.
    */
   private static String rowText(ListView _list, int _position, int _id) {
      View row = _list.getAdapter().getView(_position, null, _list);
      return ((TextView) row.findViewById(_id)).getText().toString();
   }

   /** Button 3 in its history role; returns the history screen it opened, or null. */
   private static HistoryActivity openHistory(MainActivity _main) {
      click(_main, R.id.btnNum3);
      Intent intent = shadowOf(_main).getNextStartedActivity();
      // No started activity means button 3 showed the rating dialog instead; callers assert on
      // this null.
      if (intent == null) return null;
      assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
      return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
   }

   @Test
   public void historyListsSavedRatesNewestFirstAndBackClosesIt() {
      saveResults(72, 105);
      HistoryActivity history = openHistory(startMain());
      ListView list = history.findViewById(R.id.historyList);
      assertEquals(2, list.getAdapter().getCount());
      // The newest row is the second save, one minute after the base time, and its header uses the
      // short date and time format of the default locale.
      String newest = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(SOME_TIME_MS + 60000L));
      assertEquals(newest, rowText(list, 0, R.id.historyRowHeader));
      assertEquals("105", rowText(list, 0, R.id.historyRowDetails));
      // The rate is padded to three characters, so 72 shows with a leading space.
      assertEquals(" 72", rowText(list, 1, R.id.historyRowDetails));

      ViewGroup layout = history.findViewById(R.id.historyLayout);
      // The close control is reached as the last child of historyLayout rather than by an id.
      layout.getChildAt(layout.getChildCount() - 1).performClick();
      assertTrue(history.isFinishing());
   }

   @Test
   public void databaseReturnsTheNewestHundredOfTheProfile() {
      // Rates 50 to 154 go to profile -1, and one more goes to profile 7 at a later time. With a
      // limit of 100 only profile -1's newest hundred come back: the first is 154 (i = 104) and
      // the last is 55 (i = 5). The oldest five and the other profile's 99 are left out.
      int[] rates = new int[105];
      for (int i = 0; i < rates.length; i++) rates[i] = 50 + i;
      saveResults(rates);
      new HeartRateMonitorDatabase(app).addCounterData(7, SOME_TIME_MS + 999 * 60000L, 99);
      ArrayList<String> headers = new ArrayList<String>(), values = new ArrayList<String>();
      new HeartRateMonitorDatabase(app).getStatistic(-1, headers, values, 100);
      assertEquals(100, values.size());
      assertEquals(100, headers.size());
      assertEquals("154", values.get(0));
      assertEquals("55", values.get(99));
   }

   @Test
   public void ratingDialogComesFirstWithThreeResults() {
      saveResults(70, 71, 72);
      MainActivity main = startMain();
      // With three results stored, button 3 shows the dialog and starts nothing.
      assertNull(openHistory(main));
      AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      assertEquals(app.getString(R.string.button_NotNow), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // The looper is idled so the work the button posted runs; Not Now still opens the history,
      // with all three values.
      shadowOf(Looper.getMainLooper()).idle();
      Intent history = shadowOf(main).getNextStartedActivity();
      assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
      assertEquals(3, history.getStringArrayListExtra("HistoryValuesInExtra").size());

      // Not Now leaves the app unrated, so the dialog shows again on the next click.
      assertNull(openHistory(main));
      dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      assertEquals(app.getString(R.string.button_Rate), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      Intent store = shadowOf(main).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, store.getAction());
      assertEquals("market://details?id=com.obtetec.heartratemonitor", store.getDataString());
      // Rate opens the store page and records isApplicationRated, and once that is set the next
      // click opens the history with no dialog.
      assertTrue(preferences().getBoolean("isApplicationRated", false));

      assertNotNull(openHistory(main));
   }

   @Test
   public void instructionsStepThroughNineteenPagesAndReturnOk() {
      InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class).setup().get();
      View prev = instruction.findViewById(R.id.btnInstructionPrev);
      View next = instruction.findViewById(R.id.btnInstructionNext);
      ImageView image = instruction.findViewById(R.id.instructionImage);
      TextView text = instruction.findViewById(R.id.instructionText);
      assertEquals(View.INVISIBLE, prev.getVisibility());
      assertEquals(R.drawable.instruction01, imageResource(image));
      assertEquals(app.getString(R.string.string_instruction_01), text.getText().toString());

      Set<Integer> images = new HashSet<Integer>();
      Set<String> texts = new HashSet<String>();
      // Next is clicked before every page except the first. Prev is hidden only on page 1, and
      // Next is hidden only on page 19.
      for (int page = 1; page <= 19; page++) {
         if (page > 1) next.performClick();
         images.add(imageResource(image));
         texts.add(text.getText().toString());
         assertEquals(page == 19 ? View.INVISIBLE : View.VISIBLE, next.getVisibility());
         assertEquals(page == 1 ? View.INVISIBLE : View.VISIBLE, prev.getVisibility());
      }
      // Nineteen different images and texts prove that each page shows its own content.
      assertEquals(19, images.size());
      assertEquals(19, texts.size());
      assertEquals(R.drawable.start_txt_btn, imageResource(image));
      // A further Next on the last page leaves it in place.
      next.performClick();
      assertEquals(R.drawable.start_txt_btn, imageResource(image));

      // Prev goes back to page 18, and Next shows again there.
      prev.performClick();
      assertEquals(R.drawable.info_btn, imageResource(image));
      assertEquals(View.VISIBLE, next.getVisibility());

      clickInstructionBack(instruction);
      assertTrue(instruction.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(instruction).getResultCode());
   }
}
