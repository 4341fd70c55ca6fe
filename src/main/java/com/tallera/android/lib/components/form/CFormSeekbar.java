/*
 * Builds a form input for a whole number within a configured minimum, maximum and step, shown
 * either as a SeekBar or as a text field with plus and minus buttons, chosen by the seekbar_type
 * JSON key. Both views push the chosen value into the form manager under this component's form and
 * input IDs. The seekbar maps each progress position to a value, while the button view waits 750
 * ms after typing on a Timer thread, snaps the text to the nearest step and posts every change
 * back to the main looper. Both views start from getDefaultValue, which prefers the stored form
 * value, then the configured default, then the minimum or 0.
 */
package com.tallera.android.lib.components.form;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;

/**
 * show numeric values we care about within chosen range
 *
 */
public class CFormSeekbar extends FormComponent {


  /**
   * The JSON string is upper-cased and matched with valueOf, so an unknown name makes getSeekType
   * throw IllegalArgumentException.
   */
  public enum SeekType {
    SEEKBAR,
    BUTTONS
  }

  public static final int VERSION = 1;

  /** Keys which are unique for this component (all keys of generic components are in super class) */
  protected static final String COMPONENT_KEY_MIN = "min";
  protected static final String COMPONENT_KEY_MAX = "max";
  protected static final String COMPONENT_KEY_STEP = "step";
  protected static final String COMPONENT_KEY_SEEKBAR_TYPE = "seekbar_type";

  public CFormSeekbar(JSONObject jsonObject, Tab tab) {
    super(jsonObject, tab);
  }

  @Override
  public boolean isCompatible() {
    // The component renders only when its required compatibility level is no higher than VERSION.
    return VERSION >= getCompatibility();
  }

  @Override
  public View getView(Context context, ViewGroup vg, final ComponentPageFragment componentPageFragment) {
    View view = null;

    // Returns null when the component is hidden or incompatible, so callers must handle a missing
    // view.
    if(isVisible() && isCompatible()) {
      switch (getSeekType()) {
        case SEEKBAR:
          view = getViewSeekbar(context, vg);
          break;
        case BUTTONS:
          view = getViewButtons(context, vg);
          break;
        default:
          break;
      }
    }

    return view;
  }

  @Override
  public String receiveCommand(Context context, String command) {
    // No commands are handled; every command yields null.
    return null;
  }

  /** Maximum value */
  public int getMax() { return !getJsonObject().containsKey(COMPONENT_KEY_MAX)
      ? 0
      : Long.valueOf(((Long) getJsonObject().get(COMPONENT_KEY_MAX)).longValue()).intValue();
  }

  /** Minimum value */
  public int getMin() { return !getJsonObject().containsKey(COMPONENT_KEY_MIN)
      ? 0
      : Long.valueOf(((Long) getJsonObject().get(COMPONENT_KEY_MIN)).longValue()).intValue();
  }

  /** Step size */
  public int getStep() { return !getJsonObject().containsKey(COMPONENT_KEY_STEP)
      ? 1
      : Long.valueOf(((Long) getJsonObject().get(COMPONENT_KEY_STEP)).longValue()).intValue();
  }

  /** seek type (mapped by enum) */
  public SeekType getSeekType() {
    String sType = (String) getJsonObject().get(COMPONENT_KEY_SEEKBAR_TYPE);
    // A missing key defaults to SEEKBAR; upper-casing uses the application's configured locale.
    return sType ==null ? SeekType.SEEKBAR : SeekType.valueOf(sType.toUpperCase(TalleraApplication.getInstance().getResources().getConfiguration().locale));
  }

  private View getViewSeekbar(Context context, ViewGroup vg) {

    View view = LayoutInflater.from(context).inflate(R.layout.cformseekbar_seek, vg, false);


    // NONE or HR on a side counts as a group edge: both edges give the single background, only the
    // previous one gives first, only the next one gives last, and neither gives middle.
    if(((Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) &&
        (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()))) {
      view.setBackgroundResource(R.drawable.component_background_single);
    }
    else if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
      view.setBackgroundResource(R.drawable.component_background_first);
    }
    else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
      view.setBackgroundResource(R.drawable.component_background_last);
    }
    else {
      view.setBackgroundResource(R.drawable.component_background_middle);
    }

    // Only the seekbar layout gets the page padding; the button layout keeps its own.
    view.setPadding((int) context.getResources().getDimension(R.dimen.componentPage_horizontalPadding),
        (int) context.getResources().getDimension(R.dimen.componentPage_verticalPadding),
        (int) context.getResources().getDimension(R.dimen.componentPage_horizontalPadding),
        (int) context.getResources().getDimension(R.dimen.componentPage_verticalPadding));

    final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
    final TextView seekProgress = (TextView) view.findViewById(R.id.seekProgress);

    // set seekbar label text
    if(getLabel()!=null) {
      // set seek label text
      ((TextView) view.findViewById(R.id.seekLabel)).setText(StringManager.getInstance().getString(getLabel()));
    } else {
      view.findViewById(R.id.seekLabel).setVisibility(View.GONE);
    }

    // number of necessary snaps, depending on range, min and step size
    int partitions = (getMax() - getMin()) / getStep();
    // add one more partition if range is not divisible by step size evenly
    seekBar.setMax(partitions + ((getMax() - getMin()) % getStep() == 0 ? 0 : 1));

    // Progress positions run from 0 to max, adding one extra position when the range does not
    // divide evenly; with min 10, max 100 and step 25 that is 90/25 = 3 plus 1 for the remainder
    // 15, so positions 0 to 4.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Position 4 in that example gives 10 + 4*25 = 110, which the clamp below cuts back to max
        // 100; this is why the final position still reaches max.
        int calc = getMin()+(progress*getStep());

        // final value (sanity checked against boundaries)
        if(calc < getMin()) { calc = getMin(); }
        if(calc > getMax()) { calc = getMax(); }
        final int thisValue = calc;

        // Fires for programmatic progress changes too, so the initial setProgress calls also store
        // the value.
        getFormManager().updateValue(getFormID(), getInputID(), thisValue);

        // progress
        seekProgress.setText(""+thisValue);
      }
    });

    // value
    int value = getDefaultValue();
    // The default is clamped into range before conversion, and the integer division below floors
    // it, so a value between steps lands on the lower step (min 10, step 25, value 40 gives
    // position 1, shown as 35).
    value = value<getMin()?getMin():value;
    value = value>getMax()?getMax():value;
    // the real position is #steps corresponding to value
    int progress = (value-getMin())/getStep();
    // set value +1 (otherwise it is init value and onProgressChange is not fired!)
    seekBar.setProgress(progress+1);
    // set progress
    seekBar.setProgress(progress);

    return view;
  }


  private View getViewButtons(Context context, ViewGroup vg) {

    View view = LayoutInflater.from(context).inflate(R.layout.cformseekbar_buttons, vg, false);

    if(((Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) &&
        (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()))) {
      view.setBackgroundResource(R.drawable.component_background_single);
    }
    else if (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) {
      view.setBackgroundResource(R.drawable.component_background_first);
    }
    else if (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType()) {
      view.setBackgroundResource(R.drawable.component_background_last);
    }
    else {
      view.setBackgroundResource(R.drawable.component_background_middle);
    }

    // set seekbar label text
    if(getLabel()!=null) {
      // set seek label text
      ((TextView) view.findViewById(R.id.seekLabel)).setText(StringManager.getInstance().getString(getLabel()));
    } else {
      view.findViewById(R.id.seekLabel).setVisibility(View.GONE);
    }

    final EditText field = (EditText) view.findViewById(R.id.editText);
    field.addTextChangedListener(new TextWatcher() {

      // One Timer per watcher; each edit cancels the pending task and starts a fresh timer, so
      // only the last edit within 750 ms is processed.
      private Timer timer = new Timer();
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void afterTextChanged(final Editable editable) {
        // typing delay: 750 ms
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // Runs on the Timer's background thread, which is why every field and form-manager
            // update is posted to the main looper.
            String value = editable.toString();
            // Clearing the field stores null rather than a number.
            if(value.length() == 0) {
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  getFormManager().updateValue(getFormID(), getInputID(), null);
                }
              });
            } else {
              try {
                // If snapping changes the number, the field is rewritten instead of storing it;
                // that rewrite triggers this watcher again, and the second pass matches and
                // stores. With min 10 and step 5, typing 17 shows 15 and then stores 15. Text that
                // fits in a long but not an int makes Integer.valueOf throw and goes to the catch.
                final int finalVal = roundToNearestStep(Long.valueOf(value));
                if(finalVal == Integer.valueOf(value)) {
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                      getFormManager().updateValue(getFormID(), getInputID(), finalVal);
                    }
                  });
                } else {
                  final String t = ""+finalVal;
                  new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                      field.setText(t);
                      field.setSelection(field.getText().length());
                    }
                  });
                }
              } catch(Exception e) {
                e.printStackTrace();
                // remove last digit
                final String t = value.substring(0, value.length() - 1);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                  @Override
                  public void run() {
                    field.setText(t);
                    field.setSelection(field.getText().length());
                  }
                });
              }
            }
          }
        }, 750);
      }
    });

    view.findViewById(R.id.plusButtonLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          String value = field.getText().toString();
          // An empty field counts as 0; the step is added, then snapped and clamped, and the new
          // text is stored through the watcher after its delay. Parse failures are ignored and
          // leave the field unchanged.
          int amt = value.length()==0 ? 0 : Integer.valueOf(value);
          int newvalue = roundToNearestStep((long) amt + getStep());
          field.setText(""+newvalue);
          field.setSelection(field.getText().length());
        } catch(Exception e) {
        }
      }
    });

    view.findViewById(R.id.minusButtonLayout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          String value = field.getText().toString();
          int amt = value.length()==0 ? 0 : Integer.valueOf(value);
          // Subtracts in long arithmetic, so amt minus step cannot overflow before rounding clamps
          // it to min.
          int newValue = roundToNearestStep((long) amt - getStep());
          field.setText(""+newValue);
          field.setSelection(field.getText().length());
        } catch(Exception e) {
        }
      }
    });

    // Setting the initial text runs the watcher, so the default is snapped and stored 750 ms after
    // the view is built.
    field.setText(""+getDefaultValue());

    return view;
  }

  /**
   * Steps are counted from min, not from zero: with min 10 and step 5, 12 gives floor(4.5/5) = 0
   * and returns 10, while 13 gives floor(5.5/5) = 1 and returns 15.
   */
  private int roundToNearestStep(long inputValue) {
    // this one rounds to nearest step within boundaries with 50% threshold
    // (example: 17 with step 5 between 10 and 100 configuration returns following steps:
    // 15 -> because 17>=15 and 17 < 15+5/2 (= 15+2.5 = 17.5)
    long thisValue = (long)(Math.floor((inputValue - getMin() + getStep()/2.0)/getStep())*getStep()+getMin());

    // Clamping to the int bounds min and max keeps the result within int range for the cast below.
    if(thisValue < getMin()) { thisValue = getMin(); }
    if (thisValue > getMax()) { thisValue = getMax(); }

    return thisValue > Integer.MAX_VALUE ? roundToNearestStep(getMax()) : (thisValue < Integer.MIN_VALUE ? roundToNearestStep(getMin()) : (int) thisValue);
  }

  private int getDefaultValue() {
    // The fallback is min, or 0 when min is negative; it is not clamped here, and each view clamps
    // or snaps it later.
    int value = getMin()<0 ? 0 : getMin();
    String symbol;
    try {
      Serializable formManagerValue = getFormManagerValue();
      if (formManagerValue!=null) {
        // The stored form value must be an Integer; any other type throws ClassCastException and
        // falls through to the outer catch.
        return (Integer) formManagerValue;
      } else if (getDefault()!=null){
        switch (getDefault().getType()) {
          case DATA:
            // DATA defaults hold JSON numbers, which are read as Long and narrowed to int.
            return ((Long) getDefault().getValue()).intValue();
          case SYMBOL:
            // The default's value names a symbol; its resolved text must parse as an int,
            // otherwise the fallback is used.
            symbol = SymbolManager.getInstance().getSymbol(getDefault().getValue().toString());
            // if symbol does not exist
            if (symbol == null) {
              return value;
            }
            // if symbol does exist
            try {
              return Integer.valueOf(symbol);
            } catch(Exception e) {
              return value;
            }
          default:
            return value;
        }
      } else {
        return value;
      }
    } catch(Exception e) {
      e.printStackTrace();
      // in case this throws - return min is possible, 0 otherwise
      return getMin() >= 0 ? getMin() : 0;
    }
  }

}
