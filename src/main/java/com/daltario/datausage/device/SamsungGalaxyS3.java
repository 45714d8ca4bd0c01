/*
 * Groups four Galaxy S3 model ids under SamsungGalaxy's behaviour and is the parent of the
 * GT-I9300 profile.
 */
package com.daltario.datausage.device;

public class SamsungGalaxyS3 extends SamsungGalaxy {
	
	public SamsungGalaxyS3() {		
		super(new String[] { "SAMSUNG-SGH-I747"
						   , "SGH-I747*"
						   , "SGH-T999V"
						   , "GT-I9305"
						    }, 
				"Samsung Galaxy S3");
	}
  
	protected SamsungGalaxyS3(String[] deviceIds, String commercialName) {
		super(deviceIds, commercialName);
	}
}
