/*
 * Builds a single text-entry form field from its JSON description and keeps the form's stored
 * value in step with what the user types. getView inflates the layout and picks a background from
 * the neighbouring components. It then configures the EditText from getLines, getMaxLines and
 * getInputType, each of which reads an optional JSON key and falls back to a default. The initial
 * text comes from the value the form manager already holds, or else from the configured default. A
 * text watcher writes every change back through getFormManager().updateValue.
 */
package com.tallera.android.lib.components.form;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.Sibling;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.io.Serializable;
import java.util.Locale;

import org.json.simple.JSONObject;

public class CFormText extends FormComponent {

    protected final static String COMPONENT_KEY_LINES                           = "lines";
    protected final static String COMPONENT_KEY_MAX_LINES                       = "max_lines";
    protected final static String COMPONENT_KEY_INPUT_TYPE                      = "input_type";

    /**
     * isCompatible compares this against getCompatibility(); a component that requires a higher
     * number is not rendered, and getView returns null for it.
     */
    public static final int VERSION																				= 1;

    /**
     * getInputType chooses a constant by matching the upper-cased "input_type" string against
     * these names, so each new constant also needs a case in the switch in getView.
     */
    public enum EditType {
        TEXT,
        DECIMAL,
        FLOAT,
        PASSWORD,
        NUMBERPASSWORD,
        TEXTEMAIL,
        TEXTWEB,
        TEXTNAME
    }

    public CFormText(JSONObject jsonObject, Tab tab) {
        super(jsonObject, tab);
    }
    @Override
    public boolean isCompatible() {
        return (VERSION >= getCompatibility());
    }

    @Override
    public View getView(Context context, ViewGroup listItemParent, ComponentPageFragment componentPageFragment) {
        View view = null;

        // When the component is hidden or needs a newer version, no view is built and the method
        // returns null.
        if(isVisible() && isCompatible()) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.cformtext, listItemParent, false);

            // A neighbour of type NONE or HR counts as a group boundary. For example, a previous
            // NONE with a following field gives the "first" background, and a previous field with
            // a following HR gives "last".
            if(
                    (Sibling.NONE == getPreviousSiblingType() || Sibling.HR == getPreviousSiblingType()) &&
                            (Sibling.NONE == getNextSiblingType() || Sibling.HR == getNextSiblingType())
                ) {
                view.setBackgroundResource(R.drawable.component_background_single);
            }
            else if(Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) {
                if(Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()) {
                    view.setBackgroundResource(R.drawable.component_background_middle);
                }
                else {
                    view.setBackgroundResource(R.drawable.component_background_last);
                }
            }
            else {
                view.setBackgroundResource(R.drawable.component_background_first);
            }

            // Line counts come from the optional JSON keys, with 1 as the default. Text longer
            // than the visible lines is ellipsized at the end.
            EditText editText = (EditText)view.findViewById(R.id.editText);
            editText.setLines(getLines());
            editText.setMaxLines(getMaxLines());
            editText.setEllipsize(TextUtils.TruncateAt.END);
            // With a maximum of one line the field is forced to a single line; otherwise the
            // paragraph icon is shown and the text starts at the top.
            if(getMaxLines() == 1) {
                editText.setSingleLine(true);
            }
            else {
                ((ImageView)view.findViewById(R.id.iconView)).setImageResource(R.drawable.ic_action_edit_paragraph);
                editText.setGravity(Gravity.TOP);
            }
            switch(getInputType()) {
                case TEXT:
                    // A multi-line TEXT field gets the multi-line flags so the keyboard can insert
                    // line breaks; a single-line one is plain text.
                    if(getMaxLines() > 1) {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
                    }
                    else {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    break;
                case DECIMAL:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    editText.setRawInputType(Configuration.KEYBOARD_12KEY);
                    break;

                case FLOAT:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    editText.setRawInputType(Configuration.KEYBOARD_12KEY);
                    break;

                case PASSWORD:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case NUMBERPASSWORD:
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText.setRawInputType(Configuration.KEYBOARD_12KEY);
                    break;
                case TEXTEMAIL:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case TEXTNAME:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    break;
                case TEXTWEB:
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    break;

            }

            // A value already stored in the form manager wins over the default. It is cast to
            // String, so any other stored type would throw ClassCastException.
            Serializable values = getFormManagerValue();
            String preset = null;
            if(values != null) {
                preset = (String)values;
            }
            else if(getDefault() != null) {
                // DATA uses the value literally, APP_TEXT treats it as a string key for
                // StringManager, and SYMBOL resolves it through SymbolManager; any other type
                // leaves no preset.
                switch(getDefault().getType()) {
                    case DATA:
                        preset = getDefault().getValue().toString();
                        break;
                    case APP_TEXT:
                        preset = StringManager.getInstance().getString(getDefault().getValue().toString());
                        break;
                    case SYMBOL:
                        preset = SymbolManager.getInstance().getSymbol(getDefault().getValue().toString());
                        break;
                }
            }

            // The watcher is added before setText below, so the preset itself passes through
            // afterTextChanged and is written into the form manager as soon as the view is built.
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    // An empty field is stored as null, so clearing the text reads the same as
                    // never filling it in.
                    if(value.length() == 0) {
                        value = null;
                    }
                    getFormManager().updateValue(getFormID(), getInputID(), value);
                }
            });

            if(preset != null) {
                editText.setText(preset);
            }

            // The label is a string key; it is resolved through StringManager and shown as the
            // hint while the field is empty.
            if(getLabel() != null) {
                editText.setHint(StringManager.getInstance().getString(getLabel()));
            }
        }
        return view;
    }


    @Override
    public String receiveCommand(Context context ,String command) {
        return null;
    }

    /**
     * Without the key the field shows 1 line. json-simple parses whole numbers as Long, so the
     * cast works for values like 3, but a fractional value such as 2.5 would throw
     * ClassCastException.
     */
    public int getLines() {
        if(!getJsonObject().containsKey(COMPONENT_KEY_LINES)) {
            return 1;
        }
        else {
            return ((Long) getJsonObject().get(COMPONENT_KEY_LINES)).intValue();
        }
    }

    /**
     * Same rule as getLines. A value above 1 turns on the multi-line setup in getView.
     */
    public int getMaxLines() {
        if(!getJsonObject().containsKey(COMPONENT_KEY_MAX_LINES)) {
            return 1;
        }
        else {
            return ((Long) getJsonObject().get(COMPONENT_KEY_MAX_LINES)).intValue();
        }
    }

    public EditType getInputType() {
        String string = (String)getJsonObject().get(COMPONENT_KEY_INPUT_TYPE);
        if(string == null) {
            return EditType.TEXT;
        }
        // A missing key gives TEXT. Upper-casing with Locale.ROOT maps "textemail" to TEXTEMAIL on
        // any device locale; an unknown name makes valueOf throw IllegalArgumentException.
        return EditType.valueOf(string.toUpperCase(Locale.ROOT));
    }
}
