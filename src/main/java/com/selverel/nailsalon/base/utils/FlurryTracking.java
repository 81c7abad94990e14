/*
 * Sends analytics events to Flurry: each method builds a one-entry parameter map from its argument
 * and logs it under one of the event-name constants below. The parameter key differs by event:
 * "option" for menu, share, photo pick, product and template events; "mode" for paint mode;
 * "model" for the model and both create-nail events.
 */
package com.selverel.nailsalon.base.utils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryTracking { 
    /**
     * These strings are the exact event names passed to FlurryAgent.logEvent, so changing one
     * starts a new event series in the analytics data.
     */
    public static final String MAIN_MENU        = "Main Menu Selected";
    public static final String SHARE            = "User Shared Photo";
    public static final String NEW_PHOTO        = "User Picked Photo";
    public static final String PRODUCT_SELECTED = "Nail Product Selected";
    public static final String TEMPLATE_SELECTED= "Template Selected";
    public static final String PAINT_MODE       = "Paint Mode Selected";
    public static final String PURCHASED_PREMIUM= "Purchased Premium";    
    public static final String MODEL_SELECTED   = "Model Selected";    
    public static final String CREATE_NAIL_MENU  = "Create Nail Main Menu"; 
    public static final String CREATE_NAIL_STAMP = "Create Nail Stamp"; 
    
    /**
     * Package-private constructor; every member is static, so callers use the class directly.
     */
    FlurryTracking(){}
    
    public static void mainMenuSelected(String menuOption){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("option", menuOption);
        FlurryAgent.logEvent(MAIN_MENU, params);
    }

    /**
     * The URL is logged under the "option" key, the same key the menu, photo, product and template
     * events use.
     */
    public static void sharedPhoto(String withURL){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("option", withURL);
        FlurryAgent.logEvent(SHARE, params);
    }
    public static void pickedPhoto(String withSource){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("option", withSource);
        FlurryAgent.logEvent(NEW_PHOTO, params);
    }
    
    public static void productSelected(String name){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("option", name);
        FlurryAgent.logEvent(PRODUCT_SELECTED, params);
    } 
    
    public static void templateSelected(String name){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("option", name);
        FlurryAgent.logEvent(TEMPLATE_SELECTED, params);
    }

    /**
     * Unlike the events above, the paint mode is stored under the key "mode".
     */
    public static void paintModeSelected(String mode){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("mode", mode);
        FlurryAgent.logEvent(PAINT_MODE, params);
    }
    
    public static void modelSelected(String model){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("model", model);
        FlurryAgent.logEvent(MODEL_SELECTED, params);
    }
    
    /**
     * The menu state is logged under the key "model", as modelSelected does, although the event
     * name differs.
     */
    public static void createNailMenu(String menuState){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("model", menuState);
        FlurryAgent.logEvent(CREATE_NAIL_MENU, params);
    }

    /**
     * Also stores its argument under "model", so create-nail stamp and menu events share one
     * parameter key.
     */
    public static void createNailStamp(String menuState){
        HashMap<String,String> params  = new HashMap<String,String>();
        params.put("model", menuState);
        FlurryAgent.logEvent(CREATE_NAIL_STAMP, params);
    }    
    
}
