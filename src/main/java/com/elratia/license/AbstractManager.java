/*
 * Base for managers that carry a name, an optional upper-case suffix and two versions. The manager
 * version is resolved lazily: a value given to setManagerVersion wins; otherwise it is read once
 * by reflection from a product Globals class and cached. The interface version reads as RelMod(0,
 * 0) until it is set.
 */
package com.elratia.license;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

public abstract class AbstractManager implements IAbstractManager {
    private String name;
    private RelMod managerVersion;
    private RelMod interfaceVersion;
    private String suffix;

    public AbstractManager() {
    }

    @Override
    public final String getName() {
        return name;
    }

    public final void setName(String newName) {
        setName(newName, null);
    }

    /**
     * A null or empty suffix sets the plain name and leaves any stored suffix unchanged. Otherwise
     * the suffix is upper-cased, stored and appended, so setName("Enc", "x") gives "Enc.X".
     */
    public final void setName(String newName, String suffix) {
        if (suffix == null || suffix.length() == 0) {
            name = newName;
        } else {
            this.suffix = suffix.toUpperCase();
            name = newName + "." + this.suffix;
        }
    }

    public String getSuffix(){
        return suffix;
    }
    
    @Override
    public void managerRemoved() {
    }

    /**
     * Caches the guessed value, so the reflective lookup runs at most once unless
     * setManagerVersion stores a value first.
     */
    @Override
    public RelMod getManagerVersion() {
        if (managerVersion != null) {
            return managerVersion;
        }
        managerVersion = guessManagerVersion();
        return managerVersion;
    }

    protected void setManagerVersion(RelMod version) {
        ValidationHelper.checkForNull("Manager version", version);
        this.managerVersion = version;
    }

    /**
     * Builds a class name from the third package segment of the runtime class: for
     * com.elratia.license.EncryptUtil it loads com.elratia.license.core.LicenseGlobals. A class
     * name with fewer than three segments, or any failure loading the class or reading the field,
     * yields RelMod(0, 0).
     */
    private RelMod guessManagerVersion() {
        StringTokenizer st = new StringTokenizer(getClass().getName(), ".", false);
        if (st.countTokens() < 3) {
            return new RelMod(0, 0);
        }
        st.nextToken(); // com
        st.nextToken(); // elratia
        String productname = st.nextToken();
        char firstChar = productname.charAt(0);
        StringBuffer sb = new StringBuffer();
        sb.append("com.elratia.");
        sb.append(productname);
        sb.append(".core.");
        sb.append(Character.toUpperCase(firstChar));
        sb.append(productname.substring(1));
        sb.append("Globals");
        String interfaceClassName = sb.toString();
        try {
            // read MANAGER_VERSION from the product's Globals class
            Class<?> clazz = getClass().getClassLoader().loadClass(interfaceClassName);
            // The field must be static, because it is read with a null instance, and must hold an
            // Integer. Otherwise the failure drops into the catch and the fallback is returned.
            Field field = clazz.getDeclaredField("MANAGER_VERSION");
            Integer integer = (Integer) field.get(null);
            return RelMod.parse(integer.intValue());
        } catch (Exception ex) {
            ex.printStackTrace();
            return new RelMod(0, 0);
        }
    }

    @Override
    public RelMod getInterfaceVersion() {
        if (interfaceVersion == null) {
            interfaceVersion = new RelMod(0, 0);
        }
        return interfaceVersion;
    }

    public void setInterfaceVersion(RelMod version) {
        ValidationHelper.checkForNull("Interface version", version);
        interfaceVersion = version;
    }
    
    /**
     * Unlike setName, this leaves the stored name unchanged.
     */
    public void setSuffix(String suffix){
        if (suffix == null){
            this.suffix = null;
        }
        else {
            this.suffix = suffix.toUpperCase();
        }
    }
    
    /**
     * Accepts null and discards any exception from close, so cleanup code can call it without a
     * failed close hiding the main result.
     */
    public static void close(Closeable thing){
        if (thing != null){
            try {
               thing.close();
            }
            catch (Exception ex){
              // ignore
            }
        }
    }
}
