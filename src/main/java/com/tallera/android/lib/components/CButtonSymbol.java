/*
 * Shows one button whose look and action depend on named symbols held in SymbolManager. The
 * constructor parses "states"; each build picks the active state, the first whose
 * enabled_by/disabled_by rules match the current symbols or else the first flagged default, and
 * places its view in a FrameLayout. A tap writes that state's "changes" into SymbolManager, after
 * a confirmation dialog when one is defined, then rebuilds the frame's child so the state that now
 * matches is shown. The frame field is shared by getView and the click handler, so the rebuild
 * goes into the frame most recently built.
 */
package com.tallera.android.lib.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tallera.android.lib.R;
import com.tallera.android.lib.components.button.ButtonDescription;
import com.tallera.android.lib.components.button.CButton;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.tallera.android.lib.symbols.SymbolManager;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CButtonSymbol extends Component {

	private static final String COMPONENT_KEY_STATES = "states";

	public static final int VERSION = 1;

	/**
	 * Order matters: getActiveState takes the first matching state and the first default in this
	 * order.
	 */
	private List<ButtonSymbolState> states = new ArrayList<CButtonSymbol.ButtonSymbolState>();
	/**
	 * Last frame built by getView; the click handler empties and refills it.
	 */
	private FrameLayout frame;

	public CButtonSymbol(JSONObject jsBtnSymbol, Tab iTab) {
		super(jsBtnSymbol, iTab);

		// Without a "states" key there are no states, no active state is found, and the frame
		// stays empty.
		if (jsBtnSymbol.containsKey(COMPONENT_KEY_STATES)) {
			JSONArray jsStates = (JSONArray) jsBtnSymbol.get(COMPONENT_KEY_STATES);
			for (int i = 0; i < jsStates.size(); i++) {
				JSONObject jsState = (JSONObject) jsStates.get(i);
				states.add(new ButtonSymbolState(jsState));
			}
		}
	}

	@Override
	public boolean isCompatible() {
		return CButtonSymbol.VERSION >= getCompatibility();
	}

	@Override
	public View getView(final Context context, ViewGroup parent, final ComponentPageFragment pageFragment) {
		if (isVisible() && isCompatible()) {
			frame = new FrameLayout(context);

			View buttonSymbol = createButtonSymbol(context, frame);
			if (buttonSymbol != null) {
				frame.addView(buttonSymbol);
			}

			return frame;
		} else {
			return null;
		}
	}

	/**
	 * Builds the view for the currently active state and wires its tap; it is called again after
	 * every symbol change, each time reading the symbols anew.
	 */
	private View createButtonSymbol(final Context context, ViewGroup parent) {
		View buttonSymbol = null;

		final ButtonSymbolState state = getActiveState();
		if (state == null) {
			buttonSymbol = null;
		} else {
			// No active state means no child view is built; the frame is then left empty.
			buttonSymbol = CButton.initView(context, parent, getPreviousSiblingType(), getNextSiblingType(), state.getTitle(),
					state.getPhoto(), state.getIcon(), state.getDescription());

			// The inflated button layout must contain overlayLayout, which carries this component
			// as its tag and receives the click.
			View view = buttonSymbol.findViewById(R.id.overlayLayout);
			view.setTag(this);
			view.setOnClickListener(new View.OnClickListener() {

				private void setSymbols() {
					SymbolManager sm = SymbolManager.getInstance();
					// A state that can be tapped needs a "changes" object, since its key set is
					// read directly; every key and string value is written before the rebuild.
					for (Object key : state.getChanges().keySet()) {
						String value = (String) state.getChanges().get(key);
						sm.setSymbol(key.toString(), value, true, false);
					}

					// Rebuild the button for the newly active state
					frame.removeAllViews();
					// Rebuilding only after all changes are written lets getActiveState see the
					// new symbol values together.
					View buttonSymbol = createButtonSymbol(context, frame);
					if (buttonSymbol != null) {
						frame.addView(buttonSymbol);
					}
				}

				@Override
				public void onClick(View v) {
					// With a dialog key the changes apply only on the positive button; the
					// negative button just closes the dialog.
					if (state.getDialog() != null) {
						StringManager sm = StringManager.getInstance();

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						// Title, message and both button labels are string keys resolved through
						// StringManager.
						builder.setTitle(sm.getString(state.getTitle()));
						builder.setMessage(sm.getString(state.getDialog()));
						builder.setPositiveButton(sm.getString(state.getDialogYes()), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setSymbols();
							}
						});
						builder.setNegativeButton(sm.getString(state.getDialogNo()), null);

						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						setSymbols();
					}
				}
			});
		}

		return buttonSymbol;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	/**
	 * A matching state beats any default, even an earlier one, and only the first default is kept:
	 * [A default, B matching] gives B, [A default, B not matching] gives A, and no default with no
	 * match gives null.
	 */
	private ButtonSymbolState getActiveState() {
		ButtonSymbolState returnState = null;
		for (ButtonSymbolState state : states) {
			if ((returnState == null) && (state.isDefault())) {
				returnState = state;
			}
			if (state.isValid()) {
				returnState = state;
				break;
			}
		}
		return returnState;
	}

	/**
	 * One parsed state of the button: what it shows, when it applies, and which symbols it sets
	 * when tapped.
	 */
	public class ButtonSymbolState {

		private static final String COMPONENT_KEY_PHOTO = "photo";
		private static final String COMPONENT_KEY_ICON = "icon";
		private static final String COMPONENT_KEY_TITLE = "title";
		private static final String COMPONENT_KEY_DESCRIPTION = "description";
		private static final String COMPONENT_KEY_DEFAULT = "default";
		private static final String COMPONENT_KEY_ENABLED_BY = "enabled_by";
		private static final String COMPONENT_KEY_DISABLED_BY = "disabled_by";
		private static final String COMPONENT_KEY_CHANGES = "changes";
		private static final String COMPONENT_KEY_DIALOG = "dialog";
		private static final String COMPONENT_KEY_DIALOG_YES = "dialog_yes";
		private static final String COMPONENT_KEY_DIALOG_NO = "dialog_no";

		private String photo;
		private String icon;
		private String title;
		private ButtonDescription description;
		private boolean isDefault;
		/**
		 * Arrays of symbol-name-to-value maps, read by isSymbolsValid.
		 */
		private JSONArray enabledBy;
		private JSONArray disabledBy;
		private JSONObject changes;
		private String dialog;
		private String dialogYes;
		private String dialogNo;

		public ButtonSymbolState(JSONObject jsState) {
			setPhoto((String) jsState.get(COMPONENT_KEY_PHOTO));
			setIcon((String) jsState.get(COMPONENT_KEY_ICON));

			setTitle((String) jsState.get(COMPONENT_KEY_TITLE));

			// The description is optional and stays null when absent.
			if (!jsState.containsKey(COMPONENT_KEY_DESCRIPTION)) {
				this.description = null;
			} else {
				this.description = new ButtonDescription((JSONObject) jsState.get(COMPONENT_KEY_DESCRIPTION));
			}

			// A state is not a default unless "default" is present and true.
			if (!jsState.containsKey(COMPONENT_KEY_DEFAULT)) {
				setDefault(false);
			} else {
				setDefault((Boolean) jsState.get(COMPONENT_KEY_DEFAULT));
			}

			setEnabledBy((JSONArray) jsState.get(COMPONENT_KEY_ENABLED_BY));
			setDisabledBy((JSONArray) jsState.get(COMPONENT_KEY_DISABLED_BY));

			setChanges((JSONObject) jsState.get(COMPONENT_KEY_CHANGES));

			setDialog((String) jsState.get(COMPONENT_KEY_DIALOG));
			setDialogYes((String) jsState.get(COMPONENT_KEY_DIALOG_YES));
			setDialogNo((String) jsState.get(COMPONENT_KEY_DIALOG_NO));
		}

		/**
		 * Without enabled_by a state applies unless disabled_by matches; with enabled_by it
		 * applies only when that matches, and disabled_by is then ignored.
		 */
		public boolean isValid() {
			if (getEnabledBy() == null && !isValidDisabledBy()) {
				return true;
			} else if (getEnabledBy() != null && isValidEnabledBy()) {
				return true;
			} else {
				return false;
			}
		}

		private boolean isValidEnabledBy() {
			if (getEnabledBy() != null) {
				return isSymbolsValid(getEnabledBy());
			}
			return false;
		}

		private boolean isValidDisabledBy() {
			if (getDisabledBy() != null) {
				return isSymbolsValid(getDisabledBy());
			}
			return false;
		}

		/**
		 * Each element maps symbol names to expected values; an element matches when all its pairs
		 * equal the current symbols, and the array matches when any element does.
		 * [{"a":"1","b":"2"},{"c":"3"}] matches when a=1 and b=2, or when c=3; an empty array
		 * never matches.
		 */
		private boolean isSymbolsValid(JSONArray symbols) {
			boolean returnValue = false;
			SymbolManager sm = SymbolManager.getInstance();
			for (int i = 0; i < symbols.size(); i++) {
				JSONObject jsSymbol = (JSONObject) symbols.get(i);
				boolean valid = true;
				for (Object key : jsSymbol.keySet()) {
					String value = (String) jsSymbol.get(key);
					// Values must be strings; comparing with a symbol that is unset gives false
					// rather than throwing.
					valid = value.equals(sm.getSymbol(key.toString())) && valid;
				}
				if (valid) {
					returnValue = true;
					break;
				}
			}
			return returnValue;
		}

		public String getPhoto() {
			return photo;
		}

		public void setPhoto(String photo) {
			this.photo = photo;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public ButtonDescription getDescription() {
			return description;
		}

		public void setDescription(ButtonDescription description) {
			this.description = description;
		}

		public boolean isDefault() {
			return this.isDefault;
		}

		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}

		public void setEnabledBy(JSONArray enabledBy) {
			this.enabledBy = enabledBy;
		}

		public JSONArray getEnabledBy() {
			return this.enabledBy;
		}

		public void setDisabledBy(JSONArray disabledBy) {
			this.disabledBy = disabledBy;
		}

		public JSONArray getDisabledBy() {
			return this.disabledBy;
		}

		public void setChanges(JSONObject changes) {
			this.changes = changes;
		}

		public JSONObject getChanges() {
			return this.changes;
		}

		public String getDialog() {
			return dialog;
		}

		public void setDialog(String dialog) {
			this.dialog = dialog;
		}

		public String getDialogYes() {
			return dialogYes;
		}

		public void setDialogYes(String dialogYes) {
			this.dialogYes = dialogYes;
		}

		public String getDialogNo() {
			return dialogNo;
		}

		public void setDialogNo(String dialogNo) {
			this.dialogNo = dialogNo;
		}
	}

}
