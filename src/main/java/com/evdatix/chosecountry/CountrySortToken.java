/*
 * Plain holder for three spelling strings, each starting empty rather than null.
 */
package com.evdatix.chosecountry;

public class CountrySortToken {
	public String simpleSpell = "";
	public String wholeSpell = "";
	public String chName = "";
}
