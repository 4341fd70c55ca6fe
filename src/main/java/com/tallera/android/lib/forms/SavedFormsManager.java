/*
 * Single access point for reading and writing saved forms and values through one FormDBHelper.
 * getInstance builds the instance and its helper against the application context on the first
 * call. resetInstance drops the instance, so the next call opens a new helper. Every method
 * catches SQLException, prints it and carries on, so a failed read returns null.
 */
package com.tallera.android.lib.forms;

import com.tallera.android.lib.TalleraApplication;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class SavedFormsManager {

	private static SavedFormsManager instance;
	private FormDBHelper dbHelper;
	
	private SavedFormsManager() {
		dbHelper = new FormDBHelper(TalleraApplication.getInstance());

	}
    
    public static SavedFormsManager getInstance() {
    	if(instance == null) {
    		instance = new SavedFormsManager();
    	}
    	return instance;
    }
    
    public static void resetInstance() {
    	instance = null;
    }
    
    public void createForm(SavedForm newForm) {
		try {
			dbHelper.getFormsDao().create(newForm);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public void updateForm(SavedForm updatedForm) {
    	try {
			dbHelper.getFormsDao().update(updatedForm);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public void createValue(SavedFormValue newValue) {
		try {
			dbHelper.getFormValuesDao().create(newValue);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Updates the given form's row through the forms DAO and does not write the value rows.
     */
    public void updateValue(SavedForm existing) {
    	try {
			dbHelper.getFormsDao().update(existing);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    public List<SavedForm> getSavedForms(String groupID) {
    	QueryBuilder<SavedForm, Long> qb = dbHelper.getFormsDao().queryBuilder();
    	List<SavedForm> entries = null;
		try {
			// Returns null rather than an empty list when the query fails.
			entries = dbHelper.getFormsDao().query(qb.where().eq(SavedForm.COLUMN_NAME_GROUP_ID, groupID).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return entries;
    }

    
    public SavedForm getSavedForm(Long ID) {
    	SavedForm form = null;
		try {
			form = dbHelper.getFormsDao().queryForId(ID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return form;
    }
    
	public void deleteSavedData(SavedForm savedForm) {
		//delete from db
		if(savedForm != null) {
			 try {
				 // Clearing the eager collection deletes the form's value rows first, and then the
				 // form row itself is removed.
				 savedForm.getValues().clear();
				dbHelper.getFormsDao().delete(savedForm);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}		
	}
}
