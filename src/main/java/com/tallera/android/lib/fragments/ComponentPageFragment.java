/*
 * Shows one page described by a JSON config as swipeable tabs of components, and ties those
 * components to a per-page FormManager and to the hosting activity. setArguments stores the config
 * and file name and parses the command string into cmdMap, so it must run before any other step.
 * onCreateTallera then creates the FormManager, preloads values from a saved form named by the
 * FORMS_GROUP_ID command, restores any stored bundle and registers the manager with a
 * TalleraActivity. onCreateViewTallera builds one scroll view per tab behind a loading dialog,
 * onActionBarCreated adds the bar buttons, and onDestroyTallera undoes the registrations.
 */
package com.tallera.android.lib.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ixmevik.miscandroid.LooperPreparedAsyncTask;
import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.ZoomOutPageTransformer;
import com.tallera.android.lib.TalleraApplication;
import com.tallera.android.lib.R;
import com.tallera.android.lib.SimplePagerAdapter;
import com.tallera.android.lib.activity.TalleraActivity;
import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.activity.actionbar.AbstractActionBarHelper;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.components.CAudio;
import com.tallera.android.lib.components.CInAppPurchase;
import com.tallera.android.lib.components.Component;
import com.tallera.android.lib.components.form.CFormSave;
import com.tallera.android.lib.components.form.CFormSubmit;
import com.tallera.android.lib.components.form.CFormUpload;
import com.tallera.android.lib.components.form.FormComponent;
import com.tallera.android.lib.components.form.FormManager;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.forms.SavedForm;
import com.tallera.android.lib.forms.SavedFormValue;
import com.tallera.android.lib.forms.SavedFormsManager;
import com.tallera.android.lib.fragments.face.AbstractMainActivityFragment;
import com.tallera.android.lib.pages.AbstractPage;
import com.tallera.android.lib.pages.BarItem;
import com.tallera.android.lib.pages.ComponentPage;
import com.tallera.android.lib.pages.PageUtil;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;
import com.example.android.common.view.SlidingTabLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Fragment to show a ComponentPage
 */
public class ComponentPageFragment extends AbstractMainActivityFragment
{
	/**
	 * Key that stores the json filename (String).
	 */
	public static final String CONFIG_KEY_JSON_FILENAME = "jsonFilename";
	/**
	 * Define a command to be sent to this object with the commands of the json configuration (target property for components).
	 */
	public static enum Commands
	{
		/**
		 * The saved forms group id. If set the components will be preloaded with the values from the related saved form.
		 */
		FORMS_GROUP_ID;
	}

	// MEMBER VARIABLES /////////////////////////////////////////////////////////////////////////////////
	// SUPER IMPORTANT VARIABLES
	/**
	 * Json object storing the configuration loaded from the json file.
	 */
	private JSONObject jsonObject = null;
	/**
	 * The name of the json file where this configuration comes from.
	 */
	private String jsonFilename;
	/**
	 * Filled while the page is built, only when the host is a TalleraActivity; emptied in
	 * onDestroyTallera after each entry is unregistered by its request code.
	 */
	private Set<CFormUpload> registeredUploadComponents = new HashSet<CFormUpload>();
	/**
	 * Handled like the upload set, except onDestroyTallera also calls destroyBilling on each entry
	 * before clearing it.
	 */
	private Set<CInAppPurchase> registeredInAppPurchaseComponents = new HashSet<CInAppPurchase>();
	// UI
	private SlidingTabLayout stlTabs;
	/**
	 * Holds one ScrollView per tab; its current item decides which tab view refreshTabs marks as
	 * selected.
	 */
	private ViewPager vprPager;
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private SimplePagerAdapter simplePagerAdapter;
	/**
	 * CAudio components met while building tabs; onDestroyTallera stops each of them when the host
	 * is a TalleraActivity.
	 */
	private Set<CAudio> registeredCAudioComponents = new HashSet<CAudio>();
	/**
	 * Map with all the components of this page by their ID.
	 */
	private HashMap<String, Component> components = new HashMap<String, Component>();
	// FORM
	private FormManager formManager = null;
	/**
	 * If in the command there is a {@link Commands#FORMS_GROUP_ID} set the related saved form.
	 */
	private SavedForm savedForm = null;
	/**
	 * A map that associates the defined commands with the received arguments.
	 */
	private Map<String, List<String>> cmdMap = new HashMap<String, List<String>>();

	// MISCELLANEOUS ////////////////////////////////////////////////////////////////////////////////

	/**
	 * Get the {@link Commands#FORMS_GROUP_ID} command (or null if not present or invalid).
	 */
	private Long getFormsGroupIDCmd()
	{
		// Stays null when there is no command, the list is empty, or the first value does not
		// parse; only the first value counts, so "FORMS_GROUP_ID=12|40" gives 12.
		Long formsGroupID = null;
		if (cmdMap != null)
		{
			List<String> ids = cmdMap.get(Commands.FORMS_GROUP_ID.name());
			if (ids != null && !ids.isEmpty())
			{
				try
				{
					// A value such as "abc" throws NumberFormatException, which is caught and
					// printed, leaving the result null.
					formsGroupID = Long.valueOf(ids.get(0));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return formsGroupID;
	}

	/**
	 * Set saved form ID.
	 * 
	 * @param formGroupID
	 *            the ID of the SavedForm to be set.
	 */
	public void setSavedFormID(Long formGroupID)
	{
		// Replaces any earlier list with a single entry; a null ID becomes the text "null", which
		// getFormsGroupIDCmd then fails to parse and returns as null.
		List<String> formGroupIDs = new ArrayList<String>();
		formGroupIDs.add(formGroupID + "");
		cmdMap.put(Commands.FORMS_GROUP_ID.name(), formGroupIDs);
		// Re init
		initSavedForm();
	}
	// INIT METHODS /////////////////////////////////////////////////////////////////////////////////

	@Override
	public void setArguments(Bundle args)
	{
		super.setArguments(args);
		// Every later step reads jsonObject, so arguments without a "config" entry leave the page
		// unusable.
		jsonObject = (JSONObject) args.getSerializable("config");
		jsonFilename = args.getString(CONFIG_KEY_JSON_FILENAME);
		// Get the cmd string
		String command = args.getString("command");
		// A new map on each call, so commands from earlier arguments do not carry over.
		cmdMap = new HashMap<String, List<String>>();
		if (command != null)
		{
			String[] split = command.split(";");
			for (String s : split)
			{
				// An entry without "=" still gets a key, stored with an empty value list.
				String[] keyValue = s.split("=");
				String key = keyValue[0];
				if (key != null)
				{
					List<String> list = cmdMap.get(key);
					if (list == null)
					{
						list = new ArrayList<String>();
					}
					if (keyValue.length > 1)
					{
						// String.split takes a regex, so the pipe is escaped; a bare "|" would
						// split between every character. Example: " 12|40" becomes "12" and "40"
						// after trimming.
						String[] valueSplit = keyValue[1].split("\\|");
						for (String v : valueSplit)
						{
							list.add(v.trim());
						}
					}
					// Keys are stored uppercased with Locale.ROOT and trimmed, so "forms_group_id
					// " matches Commands.FORMS_GROUP_ID.name() whatever the device locale is.
					cmdMap.put(key.toUpperCase(Locale.ROOT).trim(), list);
				}
			}
		}
	}

	@Override
	public View onCreateViewTallera(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("VHD", "OnCreateViewTallera in ComponentPage");
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		ViewGroup inflatedView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_component_page_fragment, container, false);
		// Tabs
		stlTabs = (SlidingTabLayout) inflatedView.findViewById(R.id.fragment_component_page_stlTabs);
		// Each tab uses the component_page_tab layout, and its title goes into the view with id
		// android.R.id.text1.
		stlTabs.setCustomTabView(R.layout.component_page_tab, android.R.id.text1);
		vprPager = (ViewPager) inflatedView.findViewById(R.id.fragment_component_page_vprPager);
		// The false argument keeps the normal drawing order of the pages.
		vprPager.setPageTransformer(false, new ZoomOutPageTransformer(0.95F, 0.35F));
		// Titles are read again from the config's tabs on each call and resolved through
		// StringManager, so position n must be a valid tab index.
		simplePagerAdapter = new SimplePagerAdapter()
		{
			@Override
			public CharSequence getPageTitle(int position)
			{
				return StringManager.getInstance().getString(ComponentPage.getTabs(jsonObject).get(position).getTitle());
			}
		};
		// Update page
		final LooperPreparedAsyncTask<Void, Void, Void> updateTask = new LooperPreparedAsyncTask<Void, Void, Void>()
		{
			// Created on the UI thread in onPreExecute and filled in the background, one entry per
			// tab, in tab order.
			private List<ScrollView> scrollViews;
			Activity activity = getActivity();
			// A blocking loading dialog is shown while the tabs are built; on API 21 and above it
			// also colours the status bar with the configured dark header colour.
			Dialog dialog = new Dialog(getActivity(), R.style.Tallera_Theme_LoadingDialog)
			{
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				protected void onCreate(android.os.Bundle savedInstanceState)
				{
					// setStatusBarColor exists only from API 21, and it takes effect only with
					// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
					if (Build.VERSION.SDK_INT >= 21)
					{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
						getWindow().setStatusBarColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark()));
					}
					super.onCreate(savedInstanceState);
					// An ARGB colour with partial alpha, so the page stays dimly visible behind
					// the loader.
					getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
					setContentView(R.layout.dialog_loading);
				};
			};

			@Override
			protected void onPreExecute()
			{
				Log.i("VHD", "OnPreExecute");
				// Not cancelable, so the user cannot dismiss it while views are still being built.
				dialog.setCancelable(false);
				dialog.show();
				// The scroll views are created here on the UI thread; index i must match tab i in
				// doInBackgroundLooperPrepared, and both loops count tabs with
				// getTabs(jsonObject).
				scrollViews = new ArrayList<ScrollView>();
				for (int i = 0; i < ComponentPage.getTabs(jsonObject).size(); i++)
				{
					ScrollView sv = new ScrollView(activity);
					scrollViews.add(sv);
				};
			};

			@Override
			protected Void doInBackgroundLooperPrepared(Void... params)
			{
				Log.i("VHD", "DoInBackgroundLooperPrepared");
				// Views built here are not yet attached to the pager; they reach it only through
				// the adapter in onPostExecute.
				List<Tab> tabs = ComponentPage.getTabs(jsonObject);
				for (int i = 0; i < tabs.size(); i++)
				{
					Tab tab = tabs.get(i);
					ScrollView sv = scrollViews.get(i);
					sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					LinearLayout layout = new LinearLayout(activity);
					// The dimension values are cast to int, so fractional pixels are dropped.
					layout.setPadding((int) activity.getResources().getDimension(R.dimen.componentPage_horizontalPadding), (int) activity.getResources()
							.getDimension(R.dimen.componentPage_verticalPadding), (int) activity.getResources().getDimension(
							R.dimen.componentPage_horizontalPadding), (int) activity.getResources().getDimension(R.dimen.componentPage_verticalPadding));
					layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					layout.setOrientation(LinearLayout.VERTICAL);
					sv.addView(layout);
					for (Component component : tab.getComponents())
					{
						// The form manager is set before getView so the component has it while
						// creating its view; it is set again afterwards, before updateView.
						if (component instanceof FormComponent)
						{
							FormComponent fc = (FormComponent) component;
							fc.setFormManager(formManager);
							// A save component gets the config file name, the saved form currently
							// loaded (null if none) and this fragment.
							if (fc instanceof CFormSave)
							{
								CFormSave save = (CFormSave) fc;
								save.setJsonFilename(jsonFilename);
								save.setSavedForm(savedForm);
								save.setFragment(ComponentPageFragment.this);
							}
						}
						if (component instanceof CAudio)
						{
							registeredCAudioComponents.add((CAudio) component);
						}
						// Components without an ID cannot be reached by COMPONENT bar actions; a
						// repeated ID replaces the earlier entry.
						if (component.getId() != null)
						{
							components.put(component.getId(), component);
						}
						// A null view is skipped, but it is still passed to formManager.updateView
						// below.
						View ret = component.getView(activity, layout, ComponentPageFragment.this);
						if (ret != null)
						{
							layout.addView(ret);
						}
						if (component instanceof FormComponent)
						{
							FormComponent fc = (FormComponent) component;
							fc.setFormManager(formManager);
							// Links the form and input pair to the view just built, so the manager
							// knows which view shows that input.
							formManager.updateView(fc.getFormID(), fc.getInputID(), ret);
							// Upload and in-app purchase components are tracked so
							// onDestroyTallera can unregister them from the activity by request
							// code.
							if (fc instanceof CFormUpload && activity instanceof TalleraActivity)
							{
								CFormUpload cFormUpload = (CFormUpload) fc;
								((TalleraActivity) activity).registerUploadComponent(cFormUpload);
								registeredUploadComponents.add(cFormUpload);
							}
							if (fc instanceof CFormSubmit)
							{
								((CFormSubmit) fc).setFragment(ComponentPageFragment.this);
							}
						}
						// Checked separately from the form branch, so an in-app purchase component
						// is registered whether or not it is a FormComponent.
						if (component instanceof CInAppPurchase && activity instanceof TalleraActivity)
						{
							((TalleraActivity) activity).registerInAppPurchaseComponent((CInAppPurchase) component);
							registeredInAppPurchaseComponents.add((CInAppPurchase) component);
						}
					}
					// Added in tab order, so an adapter position equals the tab index used by
					// getPageTitle.
					simplePagerAdapter.add(sv);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				Log.i("VHD", "OnPostExecute");
				// The adapter is attached only once every tab is built, so the pager never shows a
				// half-built list.
				vprPager.setAdapter(simplePagerAdapter);
				simplePagerAdapter.notifyDataSetChanged();
				// With a single tab the tab strip is hidden; with zero tabs it stays visible.
				if (simplePagerAdapter.getCount() == 1)
				{
					stlTabs.setVisibility(View.GONE);
				}
				stlTabs.setViewPager(vprPager);
				stlTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
				{
					public void onPageSelected(int arg0)
					{
						refreshTabs();
					}

					public void onPageScrolled(int arg0, float arg1, int arg2)
					{
						// Nothing
					}

					public void onPageScrollStateChanged(int arg0)
					{
						// Nothing
					}
				});
				// The first call marks the initial tab as selected; after that the listener calls
				// it on each page change.
				refreshTabs();
				dialog.dismiss();
			};

			@Override
			protected void onCancelled()
			{
				dialog.dismiss();
				super.onCancelled();
			}

		};
		// A zero delay still queues the start on the view's message queue, so the task begins
		// after onCreateViewTallera has returned the view.
		inflatedView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				MiscMethods.startTask(updateTask, (Void[]) null);
			}
		}, 0);
		return inflatedView;
	}

	/**
	 * Refresh the selected state of the tabs.
	 */
	private void refreshTabs()
	{
		// Treats the first child of the SlidingTabLayout as a strip with one child per tab.
		// Example: with current item 2, only child 2 is selected.
		LinearLayout stv = (LinearLayout) stlTabs.getChildAt(0);
		for (int i = 0; i < stv.getChildCount(); i++)
		{
			stv.getChildAt(i).setSelected(i == vprPager.getCurrentItem());
		}
	}

	@Override
	public void onActionBarCreated()
	{
		// Adds one right-side button per bar item, in config order.
		List<BarItem> bars = ComponentPage.getBar(jsonObject);
		for (int i = 0; i < bars.size(); i++)
		{
			final BarItem bar = bars.get(i);
			// The button starts without an icon; the icon is loaded in a separate task further
			// down.
			final View button = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), (Bitmap) null);
			button.findViewById(R.id.actionbarButtonIconLayout).setVisibility(View.VISIBLE);
			// Only PAGE and COMPONENT get click listeners; any other action leaves a button that
			// does nothing when clicked.
			switch (bar.getAction())
			{
				case PAGE:
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((MainActivity) getActivity()).showPage(bar.getTarget(), bar.getData(), ComponentPageFragment.this);
						}
					});
					break;
				case COMPONENT:
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								// An unknown target ID gives null from the map, and the resulting
								// exception is swallowed, so the click does nothing.
								components.get(bar.getTarget()).receiveCommand(getActivity(), bar.getData());
							}
							catch (Exception e)
							{
								// Nothing
							}
						}
					});
					break;
			}
			getRightBar().addView(button);
			// Icon
			final String filename = StringManager.getInstance().getString(bar.getIcon());
			// Refresh the navigation bar button
			MiscMethods.startTask(new AsyncTask<Object, Object, InputStream>()
			{
				// The activity is captured when the task is created on the UI thread, before any
				// background work runs.
				final Activity activity = getActivity();

				/**
				 * Is executed in background
				 * 
				 * @param params
				 *            not used
				 * @return the inputstream
				 */
				@Override
				protected InputStream doInBackground(Object... params)
				{
					return FileLoader.getInstance().loadIconAsStream(activity, filename, null);
				};

				@Override
				protected void onPostExecute(InputStream is)
				{
					// If decoding yields no bitmap, the button keeps no image.
					Bitmap bm = BitmapFactory.decodeStream(is);
					if (bm != null)
					{
						((ImageView) button.findViewById(R.id.actionbarButtonIconView)).setImageBitmap(bm);
						button.findViewById(R.id.actionbarButtonIconLayout).setVisibility(View.VISIBLE);
					}
					try
					{
						// A null stream has nothing to close.
						if (is != null)
						{
							is.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		// Delete button if saved form is loaded
		createDeleteFormButton();
	}

	@Override
	public void onCreateTallera(Bundle savedInstanceState)
	{
		// The manager's ID comes from the config's hashCode, and the same hash finds the stored
		// bundle below; pages with equal configs share an ID. The manager must exist before
		// initSavedForm writes values into it.
		formManager = new FormManager(jsonObject.hashCode()); // Form manager per page
		// Init saved form
		initSavedForm();
		// Get the form manager main bundle
		if (getActivity() instanceof TalleraActivity)
		{
			TalleraActivity efActivity = (TalleraActivity) getActivity();
			// Eat the form manager bundle (if any)
			Bundle myFormManagerBundle = efActivity.getSavedFormManagersMap().get(jsonObject.hashCode());
			formManager.eatBundle(myFormManagerBundle);
			// Register the form manager
			efActivity.registerFormManager(formManager);
		}
	}

	/**
	 * Init saved form.
	 */
	public void initSavedForm()
	{
		// If needed init saved form
		Long formGroupID = getFormsGroupIDCmd();
		// Without the command, savedForm keeps whatever value it already had.
		if (formGroupID != null)
		{
			try
			{
				// Each stored value is written to formManager under the saved form's form ID and
				// its input ID, to be shown by the inputs when they are built.
				savedForm = SavedFormsManager.getInstance().getSavedForm(formGroupID);
				if (savedForm != null)
				{
					// Init the form values (will be set in form inputs)
					for (SavedFormValue sfv : savedForm.getValues())
					{
						formManager.updateValue(savedForm.getFormID(), sfv.getInputID(), sfv.getValue());
					}
				}
			}
			catch (Exception e)
			{
				// A failure here can leave savedForm set with only some of its values applied.
				e.printStackTrace();
			}
		}
	}

	// ABSTRACT METHODS FROM EFFORTIXFRAGMENT ///////////////////////////////////////////////////////

	@Override
	public void onActivityCreatedTallera(Bundle savedInstanceState)
	{
		// Nothing
	}

	@Override
	public void onResumeTallera()
	{
		// Nothing
	}

	@Override
	public void onPauseTallera()
	{
		// Nothing
	}

	@Override
	public void onDestroyTallera()
	{
		// Cleanup only happens when the activity is an TalleraActivity, which matches the only
		// case in which components were registered.
		FragmentActivity activity = getActivity();
		// With any other host nothing was registered during building; in that case the audio
		// components are not stopped either.
		if (activity instanceof TalleraActivity)
		{
			TalleraActivity efActivity = (TalleraActivity) activity;
			// Unregister upload components
			for (CFormUpload registeredUpload : registeredUploadComponents)
			{
				// Removal goes by request code, so the component must report the same code it was
				// registered with.
				efActivity.unregisterUploadComponent(registeredUpload.getActivityRequestCode());
			}
			registeredUploadComponents.clear();
			// Unregister iap components
			for (CInAppPurchase registeredIAP : registeredInAppPurchaseComponents)
			{
				efActivity.unregisterInAppPurchaseComponent(registeredIAP.getRequestCode());
				registeredIAP.destroyBilling();
			}
			registeredInAppPurchaseComponents.clear();
			// Unregister form managers
			efActivity.unregisterFormManager(formManager.getManagerID());
			// Stop audio components
			for (CAudio audio : registeredCAudioComponents)
			{
				audio.stop();
			}
		}
	}

	@Override
	public String getTitle()
	{
		// The title comes straight from the page config.
		return PageUtil.getTitle(jsonObject);
	}
	// MISC ////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * If savedForm != null create a delete the related form button.
	 */
	public void createDeleteFormButton()
	{
		// Checks the command, not the savedForm field, and fetches the saved form again, so the
		// button appears only if the form exists right now.
		if (getFormsGroupIDCmd() != null)
		{
			final SavedForm savedForm = SavedFormsManager.getInstance().getSavedForm(getFormsGroupIDCmd());
			if (savedForm != null)
			{
				View button = AbstractActionBarHelper.createRightButton(getActivity(), getRightBar(), R.drawable.ic_action_delete);
				button.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
						b.setTitle(StringManager.getInstance().getString("delete_form_title"));
						b.setPositiveButton(StringManager.getInstance().getString("dialog_yes"), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Deletes the stored data, broadcasts so that listeners of
								// saved-form updates can refresh, then clears the current form and
								// rebuilds the page.
								SavedFormsManager.getInstance().deleteSavedData(savedForm);
								Intent intent = new Intent(CFormSave.INTENT_ACTION_SAVED_FORMS_UPDATED);
								TalleraApplication.getInstance().sendBroadcast(intent);
								// Passing null makes clearForm use the form ID of the loaded
								// savedForm.
								clearForm(null);
							}
						});
						b.setNegativeButton(StringManager.getInstance().getString("dialog_no"), null);
						b.create().show();
					}
				});
				getRightBar().addView(button);
			}
		}
	}

	/**
	 * Clear the form with the given id. If not set the initially loaded saved form is used.
	 */
	public void clearForm(String formID)
	{
		// Example: clearForm(null) with a loaded form "f1" clears "f1"; with no saved form and a
		// null ID, no values are cleared but the page is still rebuilt.
		if (formID == null && savedForm != null)
		{
			formID = savedForm.getFormID();
		}
		if (formID != null)
		{
			Map<String, Serializable> map = formManager.getFormValues(formID);
			// Loops over a copy of the keys, so changes updateValue may make to the returned map
			// do not affect the loop.
			Set<String> keys = new HashSet<String>(map.keySet());
			for (String key : keys)
			{
				// Every input of the form is set to null; for example, inputs "name" and "email"
				// both become null.
				formManager.updateValue(formID, key, null);
			}
		}
		// Reinit the saved form
		initSavedForm();
		// Detach and re-attach this fragment to rebuild its view
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// initSavedForm above runs after the clearing, so if the command still names an existing
		// saved form, its values are written back before the rebuild.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Detaching and then reattaching in one transaction re-runs onCreateViewTallera,
		// rebuilding every tab from formManager's now-cleared values.
		fragmentTransaction.detach(this);
		fragmentTransaction.attach(this);
		// commit schedules the transaction, so the view is rebuilt after this method returns, not
		// inside it.
		fragmentTransaction.commit();
	}
	/**
	 * Get Inline Texts, see {@link AbstractPage#getInlineTexts()}
	 */
	@Override
	public Map<String, Map<String, String>> getInlineTexts()
	{
		// AbstractPage is instantiated through an empty anonymous subclass, built fresh from the
		// config on every call.
		AbstractPage abstractPage = new AbstractPage(jsonObject){};
		return abstractPage.getInlineTexts();
	}

	/**
	 * Precache, see {@link AbstractPage#getPrecache()}
	 */
	@Override
	public List<String> getPrecache()
	{
		// Uses the same throwaway wrapper as getInlineTexts, so the precache list is read from the
		// current config on each call.
		return new AbstractPage(jsonObject){}.getPrecache();
	}
}
