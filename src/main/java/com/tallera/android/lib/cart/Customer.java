/*
 * A customer row whose setters turn empty strings into null, so null checks also cover blanks set
 * through them. getButtonTitle and getButtonDescription build label text. The temporary flag marks
 * rows that CartManager.getCustomers leaves out, and equalsCustomer compares contact data only.
 */
package com.tallera.android.lib.cart;

import com.tallera.android.lib.strings.StringManager;
import com.j256.ormlite.field.DatabaseField;

public class Customer {
	
	/**
	 * Filled in by ORMLite when the row is inserted.
	 */
	@DatabaseField(generatedId = true)
	private Long databaseID;
	public Long getDatabaseID() {
		return databaseID;
	}
	public void setDatabaseID(Long databaseID) {
		this.databaseID = databaseID;
	}
	@DatabaseField
	private String name;
	public String getName() {
		return name;
	}
	/**
	 * Empty input is stored as null; every string setter below follows the same rule.
	 */
	public void setName(String name) {
		if (name != null && name.equals("")) {
			name = null;
		}
		this.name = name;
	}
	@DatabaseField
	private String street;
	public String getStreet() {
		return street;
	}
	public void setStreet(String street) {
		if (street != null && street.equals("")) {
			street = null;
		}
		this.street = street;
	}
	@DatabaseField
	private String city;
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		if (city != null && city.equals("")) {
			city = null;
		}
		this.city = city;
	}
	@DatabaseField
	private String zip;
	public String getZip() {
		return zip;
	}
	public void setZip(String zip) {
		if (zip != null && zip.equals("")) {
			zip = null;
		}
		this.zip = zip;
	}
	@DatabaseField
	private String state;
	public String getState() {
		return state;
	}
	public void setState(String state) {
		if (state != null && state.equals("")) {
			state = null;
		}
		this.state = state;
	}
	@DatabaseField
	private String country;
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		if (country != null && country.equals("")) {
			country = null;
		}
		this.country = country;
	}
	@DatabaseField
	private String phone;
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		if (phone != null && phone.equals("")) {
			phone = null;
		}
		this.phone = phone;
	}
	@DatabaseField
	private String email;
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		if (email != null && email.equals("")) {
			email = null;
		}
		this.email = email;
	}
	@DatabaseField
	private String company;
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		if (company != null && company.equals("")) {
			company = null;
		}
		this.company = company;
	}
	@DatabaseField
	private String companyId;
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		if (companyId != null && companyId.equals("")) {
			companyId = null;
		}
		this.companyId = companyId;
	}
	@DatabaseField
	private String vatId;
	public String getVatId() {
		return vatId;
	}
	public void setVatId(String vatId) {
		if (vatId != null && vatId.equals("")) {
			vatId = null;
		}
		this.vatId = vatId;
	}
	
	/**
	 * Falls back to the localized "cart_client_noname" string when there is no name. The isEmpty
	 * check also covers a name that did not pass through setName.
	 */
	public String getButtonTitle() {
		String title = getName();
		if (title == null || title.isEmpty()) {
			title = StringManager.getInstance().getString("cart_client_noname");
		}
		return title;
	}
	
	/**
	 * Email is preferred over phone, and the company goes in front. Company "Shop" with email
	 * "a@b" gives "Shop, a@b", company alone gives "Shop", and no company, email or phone gives
	 * null.
	 */
	public String getButtonDescription() {
		String c = getCompany();
		String detail = getEmail();
		if (detail == null) {
			detail = getPhone();
		}
		if (c != null) {
			if (detail != null) {
				detail = c + ", " + detail;
			} else {
				detail = c;
			}
		}
		return detail;
	}
	
	/**
	 * Column name shared with the filter in CartManager.getCustomers.
	 */
	public final static String COLUMN_NAME_TEMPORARY = "temporary";
	@DatabaseField(columnName=COLUMN_NAME_TEMPORARY)
	private boolean temporary = true;
	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}
	public boolean isTemporary() {
		return temporary;
	}
	
	/**
	 * Null-aware, field-by-field comparison of the eleven contact and address strings. The
	 * database id and the temporary flag are ignored, so two rows with the same details count as
	 * equal.
	 */
	public boolean equalsCustomer(Customer other) {
	    if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (!(other instanceof Customer)) {
			return false;
		}	    	    
	    if (city == null) {
			if (other.city != null) {
				return false;
			}
		} else if (!city.equals(other.city)) {
			return false;
		}
		if (company == null) {
			if (other.company != null) {
				return false;
			}
		} else if (!company.equals(other.company)) {
			return false;
		}
		if (companyId == null) {
			if (other.companyId != null) {
				return false;
			}
		} else if (!companyId.equals(other.companyId)) {
			return false;
		}
		if (country == null) {
			if (other.country != null) {
				return false;
			}
		} else if (!country.equals(other.country)) {
			return false;
		}
		if (email == null) {
			if (other.email != null) {
				return false;
			}
		} else if (!email.equals(other.email)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (phone == null) {
			if (other.phone != null) {
				return false;
			}
		} else if (!phone.equals(other.phone)) {
			return false;
		}
		if (state == null) {
			if (other.state != null) {
				return false;
			}
		} else if (!state.equals(other.state)) {
			return false;
		}
		if (street == null) {
			if (other.street != null) {
				return false;
			}
		} else if (!street.equals(other.street)) {
			return false;
		}
		if (vatId == null) {
			if (other.vatId != null) {
				return false;
			}
		} else if (!vatId.equals(other.vatId)) {
			return false;
		}
		if (zip == null) {
			if (other.zip != null) {
				return false;
			}
		} else if (!zip.equals(other.zip)) {
			return false;
		}
		return true;
	}
}
