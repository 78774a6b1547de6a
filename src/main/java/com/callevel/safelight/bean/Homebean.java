/*
 * Serializable holder pairing display values (color, image, name, count) with person and family
 * ids.
 */
package com.callevel.safelight.bean;

import java.io.Serializable;

public class Homebean implements Serializable {
    public int color;
    public int img;
    public String name;
    public int num;
    public String peopleid;
    public String familyid;
}
