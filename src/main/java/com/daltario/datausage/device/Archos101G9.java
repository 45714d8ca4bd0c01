/*
 * Archos 101 G9 device, matched by model "archos 101G9", inheriting every behavior from
 * DefaultDevice unchanged.
 */
package com.daltario.datausage.device;

public class Archos101G9 extends DefaultDevice {
    
    public Archos101G9() {
        super(new String[] { "archos 101G9" }, "Samsung Repp");
    }
    
    protected Archos101G9(String[] modelNames, String commercialName) {
        super(modelNames, commercialName);
    }

}
