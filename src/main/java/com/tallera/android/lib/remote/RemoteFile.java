/*
 * ORM-mapped record of one remote file keyed by its path, with the times it was downloaded and
 * last used.
 */
package com.tallera.android.lib.remote;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class RemoteFile {
	
	/**
	 * Public so queries can name this column; RemoteManager sorts on it ascending to find the
	 * least recently used file.
	 */
	public static final String COLUMN_NAME_LAST_USED = "last_used";
	
	@DatabaseField(id = true)
	private String path;
	
	@DatabaseField
	private Date downloaded;
	
	@DatabaseField(columnName = COLUMN_NAME_LAST_USED)
	private Date lastUsed;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(Date downloaded) {
		this.downloaded = downloaded;
	}

	public Date getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}
	
}
