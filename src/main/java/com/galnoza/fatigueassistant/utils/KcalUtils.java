/*
 * Estimates daily energy use from gender, age in years, height in cm and weight in kg with two
 * linear formulas. The gender strings are matched exactly, case included. The constructor also
 * picks up the AppPrefs and AppUtils singletons. Null arguments throw NullPointerException through
 * equals or unboxing.
 */
package com.galnoza.fatigueassistant.utils;

public class KcalUtils {
	
	public final static String FEELING_EXHAUSTED = "exhausted";
	public final static String FEELING_GREAT = "great";
	public final static String FEELING_OK = "ok";
	public final static String FEELING_TIRED = "tired";
	public final static String FEELING_WELL = "well";
	
	private static final String TAG = "Fatigue Assistant";
	
	private static KcalUtils sKcalUtils = null;
	
	private AppPrefs _appPrefs = null;
	private AppUtils _appUtils = null;
	
	public static KcalUtils getInstance() {
		if (null == sKcalUtils) {
			sKcalUtils = new KcalUtils();
		}
		return sKcalUtils;
	}
	
	public KcalUtils () {
		_appPrefs = AppPrefs.getInstance();
		_appUtils = AppUtils.getInstance();
	}
	
	public final static String GENDER_MALE = "male";
	public final static String GENDER_FEMALE = "female";
	public final static String GENDER_OTHER = "other";
	public final static String GENDER_TRANS = "transgender";
	
	/**
	 * For male, age 30, 180 cm, 80 kg: 799.2 + 1125 - 147.6 + 5 = 1781.6. Genders other than male
	 * and female get no additive term.
	 */
	public double basalMetabolicRate(String user_gender, Integer age /* years */, Integer height /* cm */, Integer weight_kg) {
		
		//	gender-dependent additive; any other gender uses 0
		Integer bmr_additive = 0;
		if (user_gender.equals(GENDER_MALE)) bmr_additive = 5;
		if (user_gender.equals(GENDER_FEMALE)) bmr_additive = -161;
				
		double bmr = (9.99 * weight_kg) + (6.25 * height) - (4.92 * age) + bmr_additive;
		
		return bmr;
	}
	
	/**
	 * Scaled by 1.1 after the sum. For male, age 30, 180 cm, 80 kg: (1100 + 900 - 202.8 + 66) ×
	 * 1.1 = 2049.52.
	 */
	public double restingMetabolicRate(String user_gender, Integer age /* years */, Integer height /* cm */, Integer weight_kg) {
		
		//	0 for any gender other than male or female
		double rmr = 0;
		if (user_gender.equals(GENDER_MALE)) {
			rmr = ((weight_kg * 13.75) + (height * 5) - (age * 6.76) + 66)*1.1;
		}
		if (user_gender.equals(GENDER_FEMALE)) {
			rmr = ((weight_kg * 9.56) + (height * 1.85) - (age * 4.68) + 655)*1.1;
		}
		return rmr;
	}
	
}
