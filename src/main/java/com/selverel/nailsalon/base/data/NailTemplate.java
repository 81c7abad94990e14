/*
 * Describes a nail shape; numberOfLayers sets how many product slots a Nail allocates.
 */
package com.selverel.nailsalon.base.data;

public class NailTemplate {

	public String   name;
	public String   thumbFilename;
    public String[] layerFilenames;
    public int		numberOfLayers;
    
}
