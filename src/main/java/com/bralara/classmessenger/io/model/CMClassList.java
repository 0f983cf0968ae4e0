/*
 * Keeps the class list in a static field, so every CMClassList instance reads and writes one
 * shared list.
 */
package com.bralara.classmessenger.io.model;

import java.util.List;

public class CMClassList {

    public static List<CMClass> classList;

    public void setCMClassList(List<CMClass> cmclasses) {
        classList = cmclasses;
    }
    public List<CMClass> getCMClassList() {
        return classList;
    }

}
