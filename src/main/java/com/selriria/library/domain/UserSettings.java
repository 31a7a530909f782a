/*
 * Stores one user's app preferences, such as reverse geocoder choice, map type, home screen, list
 * load size, photo rotation offsets and accepted policy versions, and writes them as a settings
 * XML element. The output file is named after the user id. Most integer fields are indexes into
 * the label and id arrays declared at the top, and both constructors set the same defaults.
 * nextRevGeoCoder cycles the automatic geocoder choice, and getRotate and modifyRotate keep one
 * rotation offset per base angle.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public class UserSettings implements ToXml {
	/**
	 * Each constant is the index of its label in REVERSE_GEOCODER, with 0 as the automatic choice.
	 */
	public static final int REV_GEO_AUTO = 0;
	public static final int REV_GEO_GOOGLE = 1;
	public static final int REV_GEO_YAHOO = 2;
	public static final int REV_GEO_GEO_NAMES = 3;

	public static final String[] REVERSE_GEOCODER = new String[] {"auto", "Google", "Yahoo", "GeoNames"};
	
	public static final String[] MAP_PIN_ACTION = new String[] {"Info", "Edit"};
	
	/**
	 * Home screen choices; 0 to 2 match positions in HOME_SCREEN.
	 */
	public static final int HOME_SCREEN_MENU_BUTTONS = 0;
	public static final int HOME_SCREEN_LIST_VIEW = 1;
	public static final int HOME_SCREEN_MAP_VIEW = 2;
	public static final int HOME_SCREEN_NEW_VIEW = 3;
	
	public static final String[] HOME_SCREEN = new String[] {"Menu Buttons", "List View", "Map View"};
	public static final String[] LIST_LOAD_QUANTITIES = new String[] {"5", "15", "25", "50", "75", "100", "150", "250"};
			
	/**
	 * MAP_TYPES and MAP_TYPE_IDS are parallel arrays, so one mapType value indexes both.
	 */
	public static final String[] MAP_TYPES = new String[]{"Normal", "Hybrid", "Satellite", "Terrain"};
	// Google map type ids matching MAP_TYPES
	public static final int[] MAP_TYPE_IDS = new int[] {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
	
	private Integer reverseGeocoder;
	private Integer autoReverseGeocoder;
	private Integer mapPinTouchAction;
    /**
     * listMapLoadQty holds the quantity itself, parsed from the strings in LIST_LOAD_QUANTITIES,
     * not an index into them.
     */
    public List<String> listMapLoadQtyOptions;	private Integer listMapLoadQty;
	
	private String privacyPolicyVersion;
	private String termsConditionsVersion;
	
	private String userId;
	private String reportTypeId;
	private Integer scope;
	
	/**
	 * Accumulated rotation in degrees for each base angle 0, 90, 180 and 270; see modifyRotate.
	 */
	private Integer rotate_0;
	private Integer rotate_90;
	private Integer rotate_180;
	private Integer rotate_270;
	private Integer mapType;
	private Integer homeScreen;
	private boolean stayLoggedIn;
	
	/**
	 * Defaults: load quantity 5, automatic geocoder with Google first in the cycle, pin action 0
	 * (Info), stay logged in, no home screen or scope, zero rotations, and mapType 1, which
	 * selects Hybrid.
	 */
	public UserSettings() {
        this.listMapLoadQty = Integer.parseInt(LIST_LOAD_QUANTITIES[0]);
        reverseGeocoder = REV_GEO_AUTO;
        autoReverseGeocoder = REV_GEO_GOOGLE;
        this.mapPinTouchAction = 0;
		this.homeScreen = null;
		this.stayLoggedIn = true;
		this.scope = null;
		rotate_0 = 0;
		rotate_90 = 0;
		rotate_180 = 0;
		rotate_270 = 0;
		this.mapType = 1;
	}

	/**
	 * Same defaults as the no-argument constructor, plus the user id that names the settings file.
	 */
	public UserSettings(String userId) {
        this.listMapLoadQty = Integer.parseInt(LIST_LOAD_QUANTITIES[0]);
        reverseGeocoder = REV_GEO_AUTO;
		autoReverseGeocoder = REV_GEO_GOOGLE;
		this.mapPinTouchAction = 0;
		this.homeScreen = null;
		this.stayLoggedIn = true;
		this.userId = userId;
		this.scope = null;
		rotate_0 = 0;
		rotate_90 = 0;
		rotate_180 = 0;
		rotate_270 = 0;
		this.mapType = 1;
	}
	
	/**
	 * Cycles through 1 to 3 and never back to 0 (auto), since the modulus is the label count minus
	 * one. The -1 and +1 cancel, so the result is (x % 3) + 1: Google 1 gives 2 (Yahoo), and
	 * GeoNames 3 gives 1 (Google).
	 */
	public void nextRevGeoCoder() {
		autoReverseGeocoder = ((autoReverseGeocoder -1 + 1) % (REVERSE_GEOCODER.length-1)) + 1;
	}
	
	/**
	 * @return the reverseGeocoder
	 */
	public Integer getReverseGeocoder() {
		return reverseGeocoder;
	}

	/**
	 * @param reverseGeocoder the reverseGeocoder to set
	 */
	public void setReverseGeocoder(Integer reverseGeocoder) {
		this.reverseGeocoder = reverseGeocoder;
	}


    public boolean isStayLoggedIn() {
        return stayLoggedIn;
    }

    public void setStayLoggedIn(boolean stayLoggedIn) {
        this.stayLoggedIn = stayLoggedIn;
    }

    /**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

    /**
     * Builds a new list on every call, from 15 through 250, without reading the stored field.
     */
    public List<String> getListMapLoadQtyOptions() {
        List<String> listMapLoadQtyOptions = new ArrayList<String>();
        listMapLoadQtyOptions.add("15");
        listMapLoadQtyOptions.add("25");
        listMapLoadQtyOptions.add("50");
        listMapLoadQtyOptions.add("75");
        listMapLoadQtyOptions.add("100");
        listMapLoadQtyOptions.add("150");
        listMapLoadQtyOptions.add("250");
        return listMapLoadQtyOptions;
    }

    public void setListMapLoadQtyOptions(List<String> listMapLoadQtyOptions) {
        this.listMapLoadQtyOptions = listMapLoadQtyOptions;
    }

    public Integer getListMapLoadQty() {
        return listMapLoadQty;
    }

    public void setListMapLoadQty(Integer listMapLoadQty) {
        this.listMapLoadQty = listMapLoadQty;
    }

    /**
	 * @return the privacyPolicyVersion
	 */
	public String getPrivacyPolicyVersion() {
		return privacyPolicyVersion;
	}

	/**
	 * @param privacyPolicyVersion the privacyPolicyVersion to set
	 */
	public void setPrivacyPolicyVersion(String privacyPolicyVersion) {
		this.privacyPolicyVersion = privacyPolicyVersion;
	}

	/**
	 * @return the termsConditionsVersion
	 */
	public String getTermsConditionsVersion() {
		return termsConditionsVersion;
	}

	/**
	 * @param termsConditionsVersion the termsConditionsVersion to set
	 */
	public void setTermsConditionsVersion(String termsConditionsVersion) {
		this.termsConditionsVersion = termsConditionsVersion;
	}

	/**
	 * @return the reportTypeId
	 */
	public String getReportTypeId() {
		return reportTypeId;
	}

	/**
	 * @param reportTypeId the reportTypeId to set
	 */
	public void setReportTypeId(String reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	/**
	 * @return the scope
	 */
	public Integer getScope() {
		return scope;
	}

	/**
	 * @param scope the scope to set
	 */
	public void setScope(Integer scope) {
		this.scope = scope;
	}

	/**
	 * @return the autoReverseGeocoder
	 */
	public Integer getAutoReverseGeocoder() {
		return autoReverseGeocoder;
	}

	/**
	 * @param autoReverseGeocoder the autoReverseGeocoder to set
	 */
	public void setAutoReverseGeocoder(Integer autoReverseGeocoder) {
		this.autoReverseGeocoder = autoReverseGeocoder;
	}

	/**
	 * @return the mapPinTouchAction
	 */
	public Integer getMapPinTouchAction() {
		return mapPinTouchAction;
	}

	/**
	 * @param mapPinTouchAction the mapPinTouchAction to set
	 */
	public void setMapPinTouchAction(Integer mapPinTouchAction) {
		this.mapPinTouchAction = mapPinTouchAction;
	}

	/**
	 * @return the mapType
	 */
	public Integer getMapType() {
		return mapType;
	}
	
	/**
	 * @param mapType the mapType to set
	 */
	public void setMapType(Integer mapType) {
		this.mapType = mapType;
	}

	/**
	 * mapType must be 0 to 3; for example, 2 gives GoogleMap.MAP_TYPE_SATELLITE, and a null
	 * mapType fails when unboxed as an index.
	 */
	public Integer getGoogleMapType() {
		return MAP_TYPE_IDS[this.mapType];
	}
	
	/**
	 * Only the four exact angles are recognised; any other value returns null.
	 */
	public Integer getRotate(int degrees) {
		switch (degrees) {
		case 0: return rotate_0;
		case 90: return rotate_90;
		case 180: return rotate_180;
		case 270: return rotate_270;
		default: return null;
		}
	}
	
	/**
	 * Adds rot and wraps modulo 360, so rotate_90 at 270 plus 180 gives 450 % 360 = 90. Java's %
	 * keeps the sign, so 0 plus -90 stays -90. Any other angle changes nothing.
	 */
	public void modifyRotate(int degrees, Integer rot) {
		switch (degrees) {
		case 0: rotate_0 = (rotate_0 + rot) % 360; break;
		case 90: rotate_90 = (rotate_90 + rot) % 360; break;
		case 180: rotate_180 = (rotate_180 + rot) % 360; break;
		case 270: rotate_270 = (rotate_270 + rot) % 360; break;
		}
	}
	
	/**
	 * One file per user; a null userId yields the name settings.null.xml.
	 */
	@Override
	public String fileName() {
		return String.format("settings.%s.xml", userId);
	}
	
	/**
	 * Writes the stored values in a fixed order, with homeScreen last; the load quantity options
	 * list is not written.
	 */
	@Override
	public String toXML() {
		StringBuilder b = new StringBuilder();
		b.append("<settings>");
		Utilities.makeElement(b, "userId", userId);
		Utilities.makeElement(b, "reverseGeocoder", reverseGeocoder);
		Utilities.makeElement(b, "mapPinTouchAction", mapPinTouchAction);
		Utilities.makeElement(b, "listMapLoadQty", listMapLoadQty);
		Utilities.makeElement(b, "autoReverseGeocoder", autoReverseGeocoder);
		Utilities.makeElement(b, "mapType", mapType);
		Utilities.makeElement(b, "stayLoggedIn", stayLoggedIn);
		Utilities.makeElement(b, "privacyPolicyVersion", privacyPolicyVersion);
		Utilities.makeElement(b, "termsConditionsVersion", termsConditionsVersion);
		Utilities.makeElement(b, "reportTypeId", reportTypeId);
		Utilities.makeElement(b, "scope", scope);
		Utilities.makeElement(b, "rotate_0", rotate_0);
		Utilities.makeElement(b, "rotate_90", rotate_90);
		Utilities.makeElement(b, "rotate_180", rotate_180);
		Utilities.makeElement(b, "rotate_270", rotate_270);
		
		Utilities.makeElement(b, "homeScreen", homeScreen);
		b.append("</settings>");
		return b.toString();
	}

	/**
	 * @return the homeScreen
	 */
	public Integer getHomeScreen() {
		return homeScreen;
	}

	/**
	 * @param homeScreen the homeScreen to set
	 */
	public void setHomeScreen(Integer homeScreen) {
		this.homeScreen = homeScreen;
	}
	
}
