/*
 * Holds one country entry: name, dialing number and sort key, plus the number with every hyphen
 * and whitespace character removed, which stays null when the number is null.
 */
package com.evdatix.chosecountry;

import android.graphics.drawable.Drawable;

public class CountryModel {
	public String countrySortKey;
	public String countryName;
	public String countryNumber;
	public String simpleCountryNumber;

	public Drawable contactPhoto;

	public CountryModel(String $countryName, String $countryNumber,
			String sort_key) {
		countryName = $countryName;
		countryNumber = $countryNumber;
		countrySortKey = sort_key;
		if ($countryNumber != null) {
			simpleCountryNumber = $countryNumber.replaceAll("\\-|\\s", "");
		}
	}

}
