/*
 * An activity that shows three rows of cost and unit fields with an on-screen number pad, and
 * shows each row's cost per unit as currency. Touching a cost or unit field looks up all fields
 * again and rebinds every digit, point and back button to that field. It also sets the shared flag
 * justGotFocus, so the next digit or point replaces the field's text instead of appending to it.
 * Each key press edits the bound field and then calls calculate, which refreshes all three
 * results. Font size depends on orientation, and adjustForOrientation must set it before
 * resetTextViews and resetButtonFocus apply it.
 */
package com.DorroLin.ToMarket;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Creates a number panel to perform deal checking calculations.
 * 
 * Allows for the input of up to 3 different deals, unit amounts and item costs, and then calculates
 * the cost per unit for each deal, and displays the results.
 */
public class DealChecker extends Activity 
{
   /**
    * Item cost EditText views.
    */
   EditText costEditText1;
   EditText costEditText2;
   EditText costEditText3;
   
   /**
    * Number of units EditText views.
    */
   EditText unitEditText1;
   EditText unitEditText2;
   EditText unitEditText3;
   
   /**
    * Cost per unit result views.
    */
   EditText resultEditText1;
   EditText resultEditText2;
   EditText resultEditText3;
   
   /**
    * Calculation buttons.
    */
   Button buttonOK;
   Button button0;
   Button button1;
   Button button2;
   Button button3;
   Button button4;
   Button button5;
   Button button6;
   Button button7;
   Button button8;
   Button button9;
   Button buttonPeriod;
   Button buttonBack;
   
   /**
    * Text size for every field and key; adjustForOrientation replaces it with 10 in landscape and
    * 24 otherwise.
    */
   float fontSize = 24.0f;
   float itemCost = 0.0f;
   long itemUnit = 0;
   float itemQuantity = 0.0f;
   int activity = 0;
   private boolean quantityDisabled = false;
   
   /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title

        // A transparent window background lets what lies beneath show through.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        setContentView(R.layout.deal_check);
        Utils.setOrientation(this);
        
       // This must run first, because resetTextViews and resetButtonFocus read fontSize when they
       // size the views.
       adjustForOrientation(); 
       // This also assigns the EditText fields, which stay null until now; the listeners below
       // dereference them, so this call must come before them.
       resetTextViews();
       // Until a field is touched, the number pad writes into the first cost field.
       resetButtonFocus(costEditText1);
       costEditText1.requestFocus();
       costEditText1.setSelectAllOnFocus(true);
       
       // The listener returns true, so it consumes the touch and the EditText's own touch handling
       // does not run; input comes only from the on-screen pad. It runs for every motion event of
       // a touch, and each run rebinds the pad again.
       costEditText1.setOnTouchListener(new View.OnTouchListener()
          {
             @Override
            public boolean onTouch(View v, MotionEvent event)
             {
               resetTextViews();
               resetButtonFocus(costEditText1);
               costEditText1.requestFocus();
               costEditText1.setSelected(true);
               // Arms replace mode: after touching a field holding "12", pressing 3 gives "3", and
               // then pressing 4 gives "34".
               justGotFocus = true;
               return true;
             } 
          });
       
       // Same handling as the first cost field, but bound to the second cost row.
       costEditText2.setOnTouchListener(new View.OnTouchListener()
       {
          @Override
         public boolean onTouch(View v, MotionEvent event)
          {
            resetTextViews();
            resetButtonFocus(costEditText2);
            costEditText2.requestFocus();
            costEditText2.setSelected(true);
            justGotFocus = true;
            return true;
          } 
       });
       
       costEditText3.setOnTouchListener(new View.OnTouchListener()
       {
          @Override
         public boolean onTouch(View v, MotionEvent event)
          {
            resetTextViews();
            resetButtonFocus(costEditText3);
            costEditText3.requestFocus();
            costEditText3.setSelected(true);
            justGotFocus = true;
            return true;
          } 
       });
       
       // The unit fields use the same pattern, so a touch binds the pad to the unit count of that
       // row.
       unitEditText1.setOnTouchListener(new View.OnTouchListener()
       {
          @Override
         public boolean onTouch(View v, MotionEvent event)
          {
            resetTextViews();
            resetButtonFocus(unitEditText1);
            unitEditText1.requestFocus();
            unitEditText1.setSelected(true);
            justGotFocus = true;
            return true;
          } 
       });
       
       unitEditText2.setOnTouchListener(new View.OnTouchListener()
       {
          @Override
         public boolean onTouch(View v, MotionEvent event)
          {
            resetTextViews();
            resetButtonFocus(unitEditText2);
            unitEditText2.requestFocus();
            unitEditText2.setSelected(true);
            justGotFocus = true;
            return true;
          } 
       });
       
       unitEditText3.setOnTouchListener(new View.OnTouchListener()
       {
          @Override
         public boolean onTouch(View v, MotionEvent event)
          {
            resetTextViews();
            resetButtonFocus(unitEditText3);
            unitEditText3.requestFocus();
            unitEditText3.setSelected(true);
            justGotFocus = true;
            return true;
          } 
       });
       
       // buttonOK is found only inside resetButtonFocus, so this listener has to be attached after
       // that call. Unlike the back key, it finishes without calling setResult.
       buttonOK.setOnClickListener(new View.OnClickListener() 
       {
          @Override
         public void onClick(View v)
          {
             finish();
          }
       });
    }
    /**
     * Recomputes cost per unit for each of the three rows separately, so a bad row does not stop
     * the others. For example, cost 3.00 over 4 units shows 0.75 formatted as currency. Empty or
     * unparsable text, including a lone point, throws and shows 0. Float division by zero does not
     * throw, so an infinite or NaN result from 0 units is shown as 0 too.
     */
    private void calculate()
    {
      try
      {
         // parseFloat accepts a trailing point, so cost "5." over unit "2" gives 2.5.
         float result = (Float.parseFloat(costEditText1.getText().toString()) /
               Float.parseFloat(unitEditText1.getText().toString()));
         if (Float.isInfinite(result) || Float.isNaN(result)) result = 0;
         resultEditText1.setText(Utils.formatCurrency(result, ToMarket.settings));
      }
      catch(Exception e) {resultEditText1.setText(Utils.formatCurrency(0.0f, ToMarket.settings));}
       
      try
      {
         float result = (Float.parseFloat(costEditText2.getText().toString()) /
               Float.parseFloat(unitEditText2.getText().toString()));
         if (Float.isInfinite(result) || Float.isNaN(result)) result = 0;
         resultEditText2.setText(Utils.formatCurrency(result, ToMarket.settings));
      }
      catch(Exception e) {resultEditText2.setText(Utils.formatCurrency(0.0f, ToMarket.settings));}
       
      try
      {
         float result = (Float.parseFloat(costEditText3.getText().toString()) /
               Float.parseFloat(unitEditText3.getText().toString()));
         if (Float.isInfinite(result) || Float.isNaN(result)) result = 0;
         resultEditText3.setText(Utils.formatCurrency(result, ToMarket.settings));
      }
      catch(Exception e) {resultEditText3.setText(Utils.formatCurrency(0.0f, ToMarket.settings));}
    }
   
   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }
   
   /**
    * Each call looks up the nine fields again with findViewById and applies the current fontSize.
    * Only the cost and unit fields get select-all on focus, since the pad is never bound to a
    * result field.
    */
   private void resetTextViews ()
   {
      costEditText1 = (EditText) findViewById(R.id.dealCostEditText1);
      costEditText1.setTextSize(fontSize);
      costEditText1.setSelectAllOnFocus(true);
      
      costEditText2 = (EditText) findViewById(R.id.dealCostEditText2);
      costEditText2.setTextSize(fontSize);
      costEditText2.setSelectAllOnFocus(true);
      
      costEditText3 = (EditText) findViewById(R.id.dealCostEditText3);
      costEditText3.setTextSize(fontSize);
      costEditText3.setSelectAllOnFocus(true);
      
      unitEditText1 = (EditText) findViewById(R.id.dealUnitEditText1);
      unitEditText1.setTextSize(fontSize);
      unitEditText1.setSelectAllOnFocus(true);
      
      unitEditText2 = (EditText) findViewById(R.id.dealUnitEditText2);
      unitEditText2.setTextSize(fontSize);
      unitEditText2.setSelectAllOnFocus(true);
      
      unitEditText3 = (EditText) findViewById(R.id.dealUnitEditText3);
      unitEditText3.setTextSize(fontSize);
      unitEditText3.setSelectAllOnFocus(true);
      
      resultEditText1 = (EditText) findViewById(R.id.dealResultEditText1);
      resultEditText1.setTextSize(fontSize);
      
      resultEditText2 = (EditText) findViewById(R.id.dealResultEditText2);
      resultEditText2.setTextSize(fontSize);
      
      resultEditText3 = (EditText) findViewById(R.id.dealResultEditText3);
      resultEditText3.setTextSize(fontSize);
   }
   
   /**
    * Static, so it is shared by every touch handler and key listener. A touch sets it, and the
    * next digit or point clears it; the back key leaves it as it is.
    */
   public static boolean justGotFocus = false;
   /**
    * Each call creates new listeners that capture the given field and replace the previous ones,
    * so only the most recently touched field receives key presses.
    */
   private void resetButtonFocus(final EditText lastClickedTextView)
   {
      button0 = (Button) findViewById(R.id.n0);
      button0.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "0"));
      button0.setTextSize(fontSize);
      button1 = (Button) findViewById(R.id.n1);
      button1.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "1"));
      button1.setTextSize(fontSize);
      button2 = (Button) findViewById(R.id.n2);
      button2.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "2"));
      button2.setTextSize(fontSize);
      button3 = (Button) findViewById(R.id.n3);
      button3.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "3"));
      button3.setTextSize(fontSize);
      button4 = (Button) findViewById(R.id.n4);
      button4.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "4"));
      button4.setTextSize(fontSize);
      button5 = (Button) findViewById(R.id.n5);
      button5.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "5"));
      button5.setTextSize(fontSize);
      button6 = (Button) findViewById(R.id.n6);
      button6.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "6"));
      button6.setTextSize(fontSize);
      button7 = (Button) findViewById(R.id.n7);
      button7.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "7"));
      button7.setTextSize(fontSize);
      button8 = (Button) findViewById(R.id.n8);
      button8.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "8"));
      button8.setTextSize(fontSize);
      button9 = (Button) findViewById(R.id.n9);
      button9.setOnClickListener(new DealCheckerButtonListener(lastClickedTextView, "9"));
      button9.setTextSize(fontSize);
      buttonPeriod = (Button) findViewById(R.id.period);
      buttonPeriod.setTextSize(fontSize);
      buttonPeriod.setOnClickListener(new View.OnClickListener() 
      {
         @Override
         public void onClick(View v)
         {
            // After a touch, the point replaces the whole text. Otherwise it is appended only if
            // the text has no point yet, so "1.5" stays "1.5" when the point is pressed.
            if(justGotFocus)
            {
               lastClickedTextView.setText(getResources().getString(R.string.calc_point));
               justGotFocus = false;
            }
            else if(lastClickedTextView.getText().toString().indexOf(getResources().getString(R.string.calc_point)) < 0)
               lastClickedTextView.append(getResources().getString(R.string.calc_point));
            calculate();
         }
      });
      buttonBack = (Button) findViewById(R.id.back);
      buttonBack.setTextSize(fontSize);
      buttonBack.setOnClickListener(new View.OnClickListener() 
      {
         @Override
         public void onClick(View v)
         {
            // The text is taken before any conversion. If it is not Editable, it is set again as
            // an EDITABLE buffer so the cast below succeeds.
            final CharSequence text = lastClickedTextView.getText();
            if (!(text instanceof Editable)) 
            {      
                lastClickedTextView.setText(text, TextView.BufferType.EDITABLE);      
            }
            final Editable edit = (Editable) lastClickedTextView.getText();
            // Removes only the last character, so "2.5" becomes "2."; an empty field is left
            // unchanged, and the results are still recalculated.
            if (text.length() > 0)
               edit.delete(text.length()-1, text.length());
            calculate();
         }
      });
      // The view is only looked up here; its click listener is attached once, in onCreate.
      buttonOK = (Button) findViewById(R.id.ok_button);
      buttonOK.setTextSize(fontSize);
   }
   
   
   /**
    * Private class to generate number button listeners.
    * 
    * Provides the field the calculator is writing into,
    * as well as what digit it is to input.
    */
   private class DealCheckerButtonListener implements View.OnClickListener 
   {
      /**
       * The field this key writes into, fixed when resetButtonFocus creates the listener.
       */
      private EditText field;
      private String character;
      
      /**
       * Every listener sets a scrolling movement method on its field, so one rebind sets it ten
       * times on the same field.
       */
      public DealCheckerButtonListener(final EditText enteredField, final String enteredCharacter)
      {
          field = enteredField;
          field.setMovementMethod(new ScrollingMovementMethod());
          character = enteredCharacter;
      }

      @Override
      public void onClick(final View v) 
      {
         // In replace mode the digit becomes the whole text; otherwise it is appended, so "2"
         // followed by 5 gives "25".
         if(justGotFocus)
         {
            field.setText(character);
            justGotFocus = false;
         }
         else
            field.setText(field.getText() + character);
         // Digit, point and back keys all recompute the results.
         calculate();
      }
   }
   
   /**
    * This only updates fontSize; views take the new size the next time resetTextViews and
    * resetButtonFocus run.
    */
   private void adjustForOrientation()
   {
      final int orientation = getResources().getConfiguration().orientation;
      
      if(orientation == Configuration.ORIENTATION_LANDSCAPE)
          fontSize = 10.0f;
      else 
          fontSize = 24.0f;
     
   }
  
   /**
    * The back key sets result code 668 and then finishes. The method returns false for every key,
    * so none is consumed here.
    */
   @Override
   public boolean onKeyDown(final int keyCode, final KeyEvent event) 
   {
      if (keyCode == KeyEvent.KEYCODE_BACK) 
      {
         setResult(668);
         finish();
      } 
      return false;
   }
   
   /**
    * This also runs right after onCreate, which makes the first call redundant at startup. Views
    * already shown keep their size until a touch resets them.
    */
   @Override
   protected void onResume() 
   {
      super.onResume();
      adjustForOrientation();
   }
   
   public static final String KEY_PAD_COST_RETURN = "KEY_PAD_COST_RETURN";
   public static final String KEY_PAD_QUANTITY_RETURN = "KEY_PAD_QUANTITY_RETURN";
   public static final String KEY_PAD_UNIT_RETURN = "KEY_PAD_UNIT_RETURN";
   public static final String  DISABLE_QUANTITY = "DISABLE_QUANTITY";
}
