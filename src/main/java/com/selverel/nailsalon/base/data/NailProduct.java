/*
 * Plain data for one product applied to a nail layer; Nail fills color and avgColor for its
 * defaults. The constructor leaves index -1, every reference null and both colors 0.
 */
package com.selverel.nailsalon.base.data;

import java.io.File;

public class NailProduct {

	public int			index;
	public String		name; 
	public int			color; 
	public int			avgColor; 
	public String		patternFilename; 
	public String		imageFilename;
	public File			nailImageFile;
	public boolean		isLocked;
	public boolean		isCustomProduct;

    public NailProduct() {
    	index 			= -1;
    	name 			= null;
    	color 			= 0;
    	avgColor 		= 0;
    	patternFilename = null;
    	imageFilename 	= null;
    	nailImageFile	= null;
    	isLocked        = false;
    	isCustomProduct = false;
    }
}
