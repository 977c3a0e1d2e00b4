/*
 * Chooses a working implementation for a subclass. The constructor fetches candidate class names
 * from Repository. initImpl first retries already created instances in order, then instantiates
 * further names by reflection until apply, supplied by the subclass, succeeds on one.
 */
package com.zalmerix.ecc;

import java.util.Enumeration;
import java.util.Vector;

abstract public class Factory {
    private Vector implNames;
    private Vector instances = new Vector();
    private int nextIndex = -1;
    protected Object impl;
    protected byte[][] basisData;
    protected byte[] paramData;

    protected Factory(String name) throws NoSuchECTypeException {

        implNames = Repository.getImplNames(name);
        nextIndex = 0; // set to first implementation name
    }

    protected final void initImpl() throws ECException {
        Enumeration elements = instances.elements();
        while (elements.hasMoreElements()) {
            try {
                impl = elements.nextElement();
                apply();
                break;
            } catch (ECException ee) {
                impl = null;
            }
        }

        // nextIndex persists across calls, and each created instance is cached even when apply
        // fails, so later calls try the cached instances before any new names. Load or
        // instantiation errors just move on to the next name.
        while (impl == null && nextIndex < implNames.size()) {
            try {
                impl =
                        Class.forName((String) implNames.elementAt(nextIndex)).
                        newInstance();
                instances.addElement(impl);
                apply();
                break; // we got it if apply works
            } catch (ECException x) {
                impl = null;
            } catch (Exception e) {
                impl = null;
            }
            nextIndex++;
        }
        if (impl == null) {
            throw new ECException("cannot handle parameters.");
        }
    }

    protected abstract void apply() throws ECException;
}
