/*
 * Computes pixel sizes for the app's menus, thumbnails, side menu and popups from the screen size
 * and DeviceInfo.ppc(), storing them in public static fields that layout code reads directly. All
 * values are set once, by init from the static initializer, the first time the class is touched.
 * Most sizes come from earlier ones in a fixed order: top menu height drives the bottom menus,
 * which drive thumbnails, the template popup and the style buttons. The field order within init
 * therefore matters, and a value moved above the one it reads would use zero.
 */
package com.selverel.nailsalon.base;

import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;

public class LayoutManager {		
		
	public static int topMenuButtonWidth;
	public static int topMenuButtonPad;
	public static int topMenuHeight;
	public static int topMenuPadX;
	public static int topMenuPadY;
    
    public static int mainBottomMenuHeight;
    public static int mainBottomMenuPadX;
    public static int mainBottomMenuPadY;
    public static int mainBottomMenuButtonOutsidePad;
    public static int mainBottomMenuButtonInsidePad;
    public static int secondaryBottomMenuHeight;
    public static int secondaryBottomMenuPadX;
    public static int secondaryBottomMenuPadY;
    public static int secondaryBottomMenuButtonOutsidePad;
    public static int secondaryBottomMenuButtonInsidePad;
    public static int tertiaryBottomMenuHeight;
    public static int tertiaryBottomMenuPadX;
    public static int tertiaryBottomMenuPadY;
    public static int tertiaryTemplateButtonWidth;
    public static int tertiarySelectedColorWidth;
    public static int tertiarySelectedColorPad;
    public static int tertiarySwitchButtonWidth;
    public static float tertiaryTemplateTextSize;
    
    public static int productThumbWidth;
    public static int productThumbHeight;
    public static int productThumbPadding;
    public static int templateThumbWidth;
    public static int templateThumbHeight;
    public static int templateThumbPadding;
    
    public static int screenWidth;
    public static int screenHeight;
    
    public static int sideMenuWidth;
    public static int sideMenuItemHeight;
    public static int sideMenuItemTextSize;
    public static int sideMenuItemLeftPadding;    
    public static int sideMenuItemSmallPadding;    
    public static int sideMenuItemTopBottomPadding;
    
    public static int productsUsedHeaderHeight;
    public static int productsUsedScrollWidth;
    public static int productsUsedScrollHeight;    
    public static int moreByHeaderHeight;
    public static int moreByIconWidth;
    
    public static int styleTextHeight;
    public static int styleTextWidth;
    public static int styleTextSize;
    public static int styleButtonHeight;
    public static int styleButtonWidth;
    public static int styleButtonLeftRightPadding;
    public static int addonButtonHeight;
    public static int addonButtonWidth;
    public static int addonButtonPadding;
    
    public static int showSideMenuButtonWidth;
    
    public static int handCameraBottomBarHeight;
    
    public static int templatePopupHeight;
    public static int templatePopupWidth;
    public static int templatePopupTopPad;
    public static int templatePopupBottomPad;

    public static int customNailMakerHeight;
    public static int customNailMakerWidth;
    public static int customNailMakerHeaderHeight;
    public static int customNailMakerSidePadding;
    public static int customNailMakerTopButtonWidth;
        
    public static int colorPickerHeight;
    public static int colorPickerWidth;
    
    public static int adjustViewHeight;
    public static int adjustViewWidth;
    
    public static int matchColorHeight;
    public static int matchColorWidth;

    public static int selectModelHeight;
    public static int selectModelWidth;

    public static int tutorialPopupWidth;
    
    static{
    	// Runs once per class load, so DeviceInfo must already report the screen size by the first
    	// use of LayoutManager; nothing in the class recomputes these values later.
    	init();
    }
    
    private static void init(){
    	
		screenWidth = DeviceInfo.getScreenWidth();
		screenHeight = DeviceInfo.getScreenHeight();
		
		double ppc = DeviceInfo.ppc();
		
		// Five percent of screen height, passed to NumberUtils.clamp with bounds of half and one
		// and a half ppc. With a 1280-pixel-high screen inside those bounds this is 64, giving
		// padX 32, padY 12 (12.8 truncated), button width 96 and button pad 12.
		topMenuHeight = (int)NumberUtils.clamp(screenHeight * .05, .5*ppc, 1.5*ppc);
		topMenuPadX = (int)(topMenuHeight * .5);		
		topMenuPadY = (int)(topMenuHeight * .2);		
		topMenuButtonWidth = (int)(topMenuHeight * 1.5);
		topMenuButtonPad = (int)(topMenuHeight * .2);
		
		// Twice the top menu: 64 gives 128, then padX 32, padY 0, outside pad 1 (1.28 truncated),
		// inside pad 19 and secondary height 166 (166.4 truncated).
		mainBottomMenuHeight = (int)(topMenuHeight * 2.0);
		mainBottomMenuPadX = (int)(mainBottomMenuHeight * .25);
		mainBottomMenuPadY = (int)(mainBottomMenuHeight * .0);
		mainBottomMenuButtonOutsidePad = (int)(mainBottomMenuHeight * .01);
		mainBottomMenuButtonInsidePad = (int)(mainBottomMenuHeight * .15);
		secondaryBottomMenuHeight = (int)(mainBottomMenuHeight * 1.30);
		secondaryBottomMenuPadX = 0;
		secondaryBottomMenuPadY = 0;
		secondaryBottomMenuButtonOutsidePad = (int)(secondaryBottomMenuHeight * .15);
		secondaryBottomMenuButtonInsidePad = (int)(secondaryBottomMenuHeight * .05);
		
		// heigh = 312, width = 187
		productThumbHeight = (int)(secondaryBottomMenuHeight * .8);
		// Multiplying before dividing keeps the 187:312 ratio; dividing first would be integer
		// 187/312, which is 0. From a secondary height of 166: thumb height 132, width 132*187/312
		// = 79, padding 7.
		productThumbWidth = productThumbHeight * 187/312;
		productThumbPadding = (int)(productThumbWidth * .10);
		
		// Three quarters of the top menu height, clamped with bounds of half and one ppc; 64 gives
		// 48.
		tertiaryBottomMenuHeight = (int)NumberUtils.clamp(topMenuHeight * .75, 0.5*ppc, 1.0*ppc);
		tertiaryBottomMenuPadX = (int)(tertiaryBottomMenuHeight * .5);
		tertiaryBottomMenuPadY = (int)(tertiaryBottomMenuHeight * .2);		
		tertiaryTemplateButtonWidth = (int)(tertiaryBottomMenuHeight * 3.5);
		// The swatch fills the tertiary bar minus its top and bottom padding: 48 - 2*9 = 30, with
		// a pad of 3.
		tertiarySelectedColorWidth = tertiaryBottomMenuHeight - 2 * tertiaryBottomMenuPadY;
		tertiarySelectedColorPad = (int)(tertiarySelectedColorWidth * 0.1);
		tertiarySwitchButtonWidth = (int)(tertiaryBottomMenuHeight * 2.0);
		// Kept as a float without truncation, so 48 gives 19.2.
		tertiaryTemplateTextSize = tertiaryBottomMenuHeight * 0.4f;
		
		// heigh = 764, width = 198
		templatePopupHeight = (int) NumberUtils.clamp(screenHeight*0.4, 0.0, screenHeight - topMenuHeight - mainBottomMenuHeight - secondaryBottomMenuHeight - tertiaryBottomMenuHeight);
		// The popup height is forty percent of the screen, capped by what the four menu bars
		// leave: 1280 - 64 - 128 - 166 - 48 = 874, so 512 is kept. Width follows the 198:764
		// ratio: 512*198/764 = 132, top pad 13, bottom pad 33.
		templatePopupWidth = templatePopupHeight*198/764;
		templatePopupTopPad = (int) (templatePopupWidth*0.10);
		templatePopupBottomPad = (int) (templatePopupWidth*0.25);
        templateThumbWidth = (int) (templatePopupWidth * 0.7);
        // The thumb is 70 percent of popup width with a 156:267 aspect; 132 gives width 92, height
        // 92*267/156 = 157 and padding 4.
        templateThumbHeight = templateThumbWidth * 267/156;
        templateThumbPadding = (int) (templateThumbWidth * .05);
		
		sideMenuWidth = (int)NumberUtils.clamp(screenWidth * .40, 6.0*ppc, 3.0*ppc);

		sideMenuItemHeight = (int)(screenHeight * .06);
		sideMenuItemLeftPadding = (int)(sideMenuWidth * .15);
		sideMenuItemSmallPadding = (int)(sideMenuItemLeftPadding * .2);
		// Item height is six percent of screen height, so 1280 gives 76, and top/bottom padding is
		// 22.
		sideMenuItemTopBottomPadding = (int)(sideMenuItemHeight * .3);
		
		showSideMenuButtonWidth = (int)NumberUtils.clamp(screenWidth*0.03, 2.0*ppc, 1.0*ppc);
				
		sideMenuItemTextSize = (int)NumberUtils.clamp(sideMenuItemHeight*.4, .3*ppc, 0.0);
		
		productsUsedHeaderHeight = (int)(screenHeight * 0.05);
		// The scroll area is square, sized by whichever is smaller: 70 percent of the side menu
		// width or 20 percent of screen height.
		productsUsedScrollWidth = Math.min((int)(sideMenuWidth*0.7), (int)(screenHeight * 0.2));
		productsUsedScrollHeight = productsUsedScrollWidth;
		
		moreByHeaderHeight = (int)(screenHeight * 0.04);
		// One third of the side menu width left after a left padding on each side.
		moreByIconWidth = (int)((sideMenuWidth - 2*sideMenuItemLeftPadding) * 0.33);
		
		// secondaryBottomMenuPadY is 0, so these use the full secondary height: 166 gives a
		// container of 99, text height 49, text size 24, button width 79, button height 49 and
		// side padding 23.
		int styleContainerExpectedHeight = (int)((secondaryBottomMenuHeight - 2*secondaryBottomMenuPadY) * 0.6);
		styleTextHeight = (int)((secondaryBottomMenuHeight - 2*secondaryBottomMenuPadY) * 0.3);
		styleTextSize = (int)(styleTextHeight * .5);
		styleButtonWidth = (int)(styleContainerExpectedHeight * 0.8);
		styleButtonHeight = (int)(styleContainerExpectedHeight * 0.5);
		styleButtonLeftRightPadding = (int)(styleButtonWidth * .3);
		// Addon buttons are 80 percent of the secondary bar with a 0.6 width ratio: 166 gives 132
		// by 79 with padding 7.
		addonButtonHeight = (int)(secondaryBottomMenuHeight * 0.8);
		addonButtonWidth = (int)(addonButtonHeight * 0.6);
		addonButtonPadding = (int)(addonButtonWidth * 0.1);
		
		handCameraBottomBarHeight = (int)NumberUtils.clamp(screenHeight*0.1, 2.0*ppc, 1.5*ppc);
		
		customNailMakerHeight = (int)NumberUtils.clamp(screenHeight, 10.0*ppc, 0.0);
		customNailMakerWidth = (int)NumberUtils.clamp(screenWidth, 8.0*ppc, 0.0);				
		
		colorPickerHeight = (int)NumberUtils.clamp(screenHeight * 0.3, 5.5*ppc, 0.0);		
		colorPickerWidth = (int)NumberUtils.clamp(screenWidth * 0.5, 6.0*ppc, 0.0);
		
		adjustViewHeight = (int)NumberUtils.clamp(screenHeight, 10.0*ppc, 0.0);		
		adjustViewWidth = (int)NumberUtils.clamp(screenWidth, 8.0*ppc, 0.0);

        matchColorHeight = (int)NumberUtils.clamp(screenHeight * 0.8, 11.0*ppc, 0.0);
        matchColorWidth = (int)NumberUtils.clamp(screenWidth * 0.8, 9.0*ppc, 0.0);

        selectModelWidth = (int)NumberUtils.clamp(screenWidth, 6.0*ppc, 0.0);
        selectModelHeight = (int)NumberUtils.clamp(screenHeight, 10.0*ppc, 0.0);

        tutorialPopupWidth =  (int)NumberUtils.clamp(screenWidth * 0.8, 6.0*ppc, 0.0);
    }
}
